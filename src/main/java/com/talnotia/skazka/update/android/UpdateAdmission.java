/*
 * Holds the published update snapshot and hands out leases that stay valid only while nothing has
 * changed. Publishing, cancelling and invalidating each raise a generation counter, so any lease
 * taken earlier fails its next check. A lease also fails once the selection's access, rollout flag
 * or evidence time window no longer allows the update. All state is guarded by this object's
 * monitor, which the lease's checks reuse.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.update.android.UpdateAdapter.Access;
import com.talnotia.skazka.update.android.UpdateAdapter.Selection;
import com.talnotia.skazka.update.android.UpdateAdapter.Snapshot;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class UpdateAdmission {

    private final String app;
    private final String packageId;
    private final LongSupplier clock;
    private Snapshot current;
    /**
     * Only ever increases. A lease records the value it saw and compares against it later.
     */
    private long generation;
    private boolean invalidated;

    UpdateAdmission(String app, String packageId, LongSupplier clock) {
        this.app = app;
        this.packageId = packageId;
        this.clock = clock;
    }

    synchronized void publish(Snapshot value) {
        Objects.requireNonNull(value);
        Selection selection = value.selected();
        // A snapshot with no selection is accepted, but any lease taken from it fails.
        if (selection != null
                && (!app.equals(selection.identity().appId())
                || !packageId.equals(selection.identity().packageId()))) {
            throw new IllegalArgumentException("Snapshot belongs to another app");
        }
        current = value;
        // Publishing clears an earlier invalidate(), so only the new snapshot's own checks apply.
        invalidated = false;
        generation++;
    }

    synchronized Snapshot current() {
        return current;
    }

    synchronized void cancel() {
        generation++;
    }

    synchronized void invalidate() {
        invalidated = true;
        generation++;
    }

    synchronized Lease lease() {
        return lease(selected -> {});
    }

    synchronized Lease lease(Consumer<Selection> currentCheck) {
        // When nothing is published, the snapshot is null. check() then throws in checkSelection
        // before selection() could dereference it.
        Lease lease = new Lease(current, generation, currentCheck);
        lease.check();
        return lease;
    }

    final class Lease {

        private final Snapshot snapshot;
        private final long selectedGeneration;
        private final Consumer<Selection> currentCheck;

        Lease(
                Snapshot snapshot,
                long selectedGeneration,
                Consumer<Selection> currentCheck
        ) {
            this.snapshot = snapshot;
            this.selectedGeneration = selectedGeneration;
            this.currentCheck = currentCheck;
        }

        Selection selection() {
            return snapshot.selected();
        }

        /**
         * The caller's check may run without the lock held. The second checkSelection catches a
         * publish, cancel or invalidate that happened while it ran. The caller's check can throw
         * to refuse the lease.
         */
        void check() {
            checkSelection();
            currentCheck.accept(selection());
            checkSelection();
        }

        void checkSelection() {
            synchronized (UpdateAdmission.this) {
                if (invalidated
                        || snapshot == null
                        || current != snapshot
                        || generation != selectedGeneration
                        || snapshot.selected() == null) {
                    throw new IllegalStateException("Update selection changed or cancelled");
                }
                Selection selection = snapshot.selected();
                long now = clock.getAsLong();
                // The valid time window includes verifiedAt but excludes expiresAt. For example,
                // with verifiedAt 100 and expiresAt 200, a now of 200 is rejected.
                if (selection.access() != Access.ALLOWED
                        || !selection.rolloutAllowed()
                        || now < selection.evidence().verifiedAt()
                        || now >= selection.evidence().expiresAt()) {
                    throw new IllegalStateException("Update access unavailable or expired");
                }
            }
        }
    }
}

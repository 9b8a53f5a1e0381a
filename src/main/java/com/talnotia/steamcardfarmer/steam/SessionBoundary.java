/*
 * Keeps one epoch counter whose parity marks state: even is stable, odd means credentials are
 * being changed. beginIdentityMutation moves n to n+1 under LOCK, and the returned mutation,
 * closed by the same thread under LOCK, moves it to n+2. identityChanged jumps straight from n to
 * n+2 for a change already made. Each return to an even value notifies the one registered
 * observer, if any.
 */
package com.talnotia.steamcardfarmer.steam;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide account-session boundary.
 *
 * Saved credentials are only valid inside the epoch in which
 * the authenticated session was observed.
 */
public final class SessionBoundary {
    public static final Object LOCK = new Object();
    private static final AtomicLong EPOCH = new AtomicLong();
    private static final AtomicReference<Runnable> STABLE_OBSERVER = new AtomicReference<>();

    private SessionBoundary() {
    }

    /** Registers the single stable-boundary observer for this process. */
    public static AutoCloseable observeStable(Runnable observer) {
        Objects.requireNonNull(observer);
        STABLE_OBSERVER.set(observer);
        // The returned closer unregisters only if this observer is still the registered one, so
        // closing an old registration cannot remove a newer one.
        return () -> STABLE_OBSERVER.compareAndSet(observer, null);
    }

    private static void stableChanged() {
        Runnable target = STABLE_OBSERVER.get();
        if (target != null) {
            try {
                // Observer exceptions are swallowed so a failing observer cannot break the caller
                // after the epoch has already moved.
                target.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static long epoch() {
        return EPOCH.get();
    }

    public static boolean isEpoch(long observed) {
        // Odd epochs are transient. Never capture one as a stable account boundary.
        long current = EPOCH.get();
        // For example, observed 4 matches only while the counter reads 4. While it reads 5 during
        // a mutation, no value matches.
        return (current & 1L) == 0L && current == observed;
    }

    /** Opens a transient epoch; the returned mutation closes it. */
    public static IdentityMutation beginIdentityMutation() {
        requireLock();
        long current = EPOCH.get();
        if ((current & 1L) != 0L) {
            throw new IllegalStateException("identity_mutation_nested");
        }
        long open = current + 1L;
        IdentityMutation mutation = new IdentityMutation(Thread.currentThread(), open);
        if (!EPOCH.compareAndSet(current, open)) {
            throw new IllegalStateException("identity_mutation_order");
        }
        return mutation;
    }

    /** Opens and closes a transient epoch after credentials have already changed. */
    public static void identityChanged() {
        requireLock();
        if ((EPOCH.get() & 1L) != 0L) {
            throw new IllegalStateException("identity_mutation_open");
        }
        // Adding two in one step means readers never see an odd value for this change. The
        // observer runs right after.
        EPOCH.addAndGet(2L);
        stableChanged();
    }

    private static void requireLock() {
        if (!Thread.holdsLock(LOCK)) {
            throw new IllegalStateException("session_boundary_lock");
        }
    }

    /** In-process credential mutation that requires the shared session lock. */
    public static final class IdentityMutation implements AutoCloseable {
        private final Thread owner;
        private final long opened;
        private volatile boolean closed;

        private IdentityMutation(Thread owner, long opened) {
            this.owner = owner;
            this.opened = opened;
        }

        @Override
        public void close() {
            requireLock();
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("identity_mutation_owner");
            }
            // A repeated close returns early, so closing twice does not trip the ordering check.
            if (closed) {
                return;
            }
            if (!EPOCH.compareAndSet(opened, opened + 1L)) {
                throw new IllegalStateException("identity_mutation_order");
            }
            closed = true;
            stableChanged();
        }

        /** Stable epoch reached once this mutation has been closed. */
        public long stableEpoch() {
            // For example, a mutation opened at 5 reports 6 once closed.
            if (!closed) {
                throw new IllegalStateException("identity_mutation_open");
            }
            return opened + 1L;
        }
    }
}

/*
 * Lets the user generate, copy and check a recovery key, pick a document with the system picker,
 * and then export an encrypted backup to it or import and restore one from it. A button press
 * checks the key and claims the single in-flight slot. It then captures the current login on a
 * background thread and, if nothing changed meanwhile, opens the picker. onActivityResult starts a
 * transfer that goes through a temporary cache file. The operation generation counter and the
 * session epoch make stale results drop quietly, and each Transfer lease ties its streams to
 * cancellation, a 60-second deadline and onDestroy.
 */
package com.talnotia.steamcardfarmer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnotia.steamcardfarmer.data.CardsBackupManager;
import com.talnotia.steamcardfarmer.net.TransportAbort;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Exports and imports an encrypted backup protected by a recovery key.
 */
public final class BackupActivity extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult ignores every other code
     * and uses these two to choose export or import.
     */
    private static final int CREATE_BACKUP = 701;
    private static final int OPEN_BACKUP = 702;
    /**
     * Upper bound on bytes copied in either direction; copy throws once its running total passes
     * this, so an oversized source fails instead of filling the cache directory.
     */
    private static final long MAX_ENCRYPTED_BYTES = 25165824L;
    /**
     * Shared by all instances: one worker and a queue of one allow one running and one waiting
     * task. A further submission is rejected by AbortPolicy, which callers catch as
     * RejectedExecutionException and report as a failure.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), runnable -> {
                Thread worker = new Thread(runnable, "cards-backup-io");
                worker.setDaemon(true);
                return worker;
            }, new ThreadPoolExecutor.AbortPolicy());
    private static final ScheduledThreadPoolExecutor DEADLINES;

    static {
        // Lets the single core thread exit after 30 idle seconds, so the static pool holds no
        // thread between backups.
        IO.allowCoreThreadTimeOut(true);
        // Single daemon thread that fires each Transfer's timeout; remove-on-cancel keeps finished
        // transfers from leaving their scheduled close queued for the full 60 seconds.
        DEADLINES = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread deadline = new Thread(runnable, "cards-backup-deadline");
            deadline.setDaemon(true);
            return deadline;
        });
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    /**
     * Lease for one transfer. Every stream opened for it is registered here, so close, whether
     * called by the deadline timer, onDestroy or a rejected submission, can abort blocked I/O from
     * another thread.
     */
    private static final class Transfer implements Closeable {
        final CancellationSignal signal = new CancellationSignal();
        final Set<Closeable> streams = ConcurrentHashMap.newKeySet();
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * The nanoTime deadline and the scheduled close use the same 60 seconds: valid turns false
         * at the deadline even if the timer runs late, while close aborts a read or write that is
         * blocked and would never reach another valid check.
         */
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        final ScheduledFuture<?> timeout =
                DEADLINES.schedule(this::close, 60, TimeUnit.SECONDS);

        boolean valid() {
            return !cancelled.get() && System.nanoTime() < deadline
                    && !Thread.currentThread().isInterrupted();
        }

        /**
         * Registering before checking closes a race: either close already sees the stream in the
         * set, or this call sees the lease invalid and closes the stream itself.
         */
        void bind(Closeable stream) {
            streams.add(stream);
            if (!valid()) TransportAbort.close(stream);
        }

        /**
         * Throws instead of returning a flag, so a cancellation, timeout, interrupt or login
         * change unwinds the whole transfer into the worker's catch.
         */
        void check(Context context, CardsBackupManager.Login login) {
            if (!valid() || !CardsBackupManager.isCurrent(context, login)) {
                throw new IllegalStateException("backup_operation_cancelled");
            }
        }

        /**
         * Normal-completion path: stops the timer without setting cancelled and drops the
         * references to streams that the try-with-resources blocks have already closed.
         */
        void finish() {
            timeout.cancel(false);
            streams.clear();
        }

        @Override
        public void close() {
            // compareAndSet makes close run its work once, even when the timer and cancelTransfer
            // both call it.
            if (!cancelled.compareAndSet(false, true)) return;
            timeout.cancel(false);
            // Cancelling the signal aborts an openAssetFileDescriptor call still waiting on the
            // provider; the cancel method reference is passed as a Closeable.
            TransportAbort.close(signal::cancel);
            for (Closeable stream : streams) TransportAbort.close(stream);
        }
    }

    /**
     * Key and login captured before the picker opened; onActivityResult takes them and clears
     * them.
     */
    private String pendingKey = "";
    private CardsBackupManager.Login pendingLogin;
    private EditText key;
    private TextView status;
    private ExecutorService io;
    /**
     * Set in onDestroy; posted callbacks and startTransfer check it before touching views or
     * starting work.
     */
    private volatile boolean destroyed;
    /**
     * Incremented when a picker request starts and in onDestroy; callbacks compare it with the
     * value they captured. Example: export is pressed (generation 1), then the activity is
     * destroyed (generation 2); the capture callback sees 2 ≠ 1 and only clears ioInFlight.
     */
    private final AtomicLong operationGeneration = new AtomicLong();
    /**
     * Single-operation flag, held from the button press through the picker and cleared in
     * onActivityResult. startTransfer takes it again, and the transfer's finally clears it.
     */
    private final AtomicBoolean ioInFlight = new AtomicBoolean();
    private final AtomicReference<Transfer> transfer = new AtomicReference<>();

    /**
     * getAndSet lets only one caller close a given transfer.
     */
    private void cancelTransfer() {
        Transfer active = transfer.getAndSet(null);
        if (active != null) active.close();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Setup is skipped while recoveryBootPending is true; onActivityResult makes the same
        // check, so no handler runs against views that were never bound.
        if (recoveryBootPending()) return;
        setContentView(R.layout.activity_backup);
        io = IO;
        key = findViewById(R.id.backupRecoveryKey);
        status = findViewById(R.id.backupStatus);
        Button generate = findViewById(R.id.backupGenerateKey);
        Button copy = findViewById(R.id.backupCopyKey);
        Button export = findViewById(R.id.backupExport);
        Button importBackup = findViewById(R.id.backupImport);

        generate.setOnClickListener(v -> {
            key.setText(CardsBackupManager.newRecoveryKey());
            status.setText(R.string.backup_key_generated);
        });
        copy.setOnClickListener(v -> copyKey());
        export.setOnClickListener(v -> chooseExport());
        importBackup.setOnClickListener(v -> chooseImport());
    }

    /**
     * Returns an empty string after showing the error, so callers treat empty as a signal to stop.
     */
    private String checkedKey() {
        try {
            return CardsBackupManager.normalizeRecoveryKey(
                    key.getText().toString().trim());
        } catch (Exception e) {
            status.setText(R.string.backup_key_invalid);
            return "";
        }
    }

    private void copyKey() {
        String normalized = checkedKey();
        if (normalized.isEmpty()) return;
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    "Skazka Cards recovery key", normalized));
            status.setText(R.string.backup_key_copied);
        }
    }

    private void chooseExport() { chooseDocument(false); }
    private void chooseImport() { chooseDocument(true); }

    private void chooseDocument(boolean importing) {
        String normalized = checkedKey();
        if (normalized.isEmpty()) return;
        // A second press while a request or transfer holds the slot only shows the working status.
        if (!ioInFlight.compareAndSet(false, true)) {
            status.setText(R.string.backup_working);
            return;
        }
        status.setText(R.string.backup_working);
        // The generation and session epoch taken here are compared again on the worker and on the
        // main thread; a change in either marks the captured login as belonging to an outdated
        // request.
        long generation = operationGeneration.incrementAndGet();
        long boundary = SessionBoundary.epoch();
        Context context = getApplicationContext();
        // Background lambdas hold only the application context, a weak reference and copied
        // locals, so a queued task does not keep a destroyed activity reachable.
        WeakReference<BackupActivity> owner = new WeakReference<>(this);
        AtomicBoolean inFlight = ioInFlight;
        AtomicLong currentGeneration = operationGeneration;
        try {
            io.execute(() -> {
                CardsBackupManager.Login captured = null;
                try {
                    if (currentGeneration.get() == generation
                            && SessionBoundary.isEpoch(boundary)) {
                        captured = CardsBackupManager.captureLogin(context);
                    }
                    // Checked again after captureLogin because the epoch or generation can change
                    // while it runs; a stale login is discarded and reported as a failure below.
                    if (currentGeneration.get() != generation
                            || !SessionBoundary.isEpoch(boundary)) {
                        captured = null;
                    }
                } catch (Exception ignored) { }
                // Any exception during capture leaves this null, which the main-thread callback
                // reports as a failure.
                CardsBackupManager.Login result = captured;
                // Field writes and the picker launch happen on the main thread, where
                // onActivityResult later reads pendingKey and pendingLogin.
                new Handler(Looper.getMainLooper()).post(() -> {
                    BackupActivity current = owner.get();
                    // A superseded or dead activity gets no status text, but the flag is still
                    // cleared so the next press is not blocked.
                    if (current == null || current.destroyed
                            || current.isFinishing()
                            || current.operationGeneration.get() != generation) {
                        inFlight.set(false);
                        return;
                    }
                    if (result == null || !SessionBoundary.isEpoch(boundary)
                            || !result.currentIdentityEpoch()) {
                        inFlight.set(false);
                        current.status.setText(importing
                                ? R.string.backup_import_failed
                                : R.string.backup_export_failed);
                        return;
                    }
                    current.pendingKey = normalized;
                    current.pendingLogin = result;
                    Intent picker = new Intent(importing
                            ? Intent.ACTION_OPEN_DOCUMENT
                            : Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(importing ? "*/*" : "application/octet-stream");
                    if (!importing) {
                        picker.putExtra(Intent.EXTRA_TITLE,
                                "Skazka-Cards-backup.skb");
                    }
                    try {
                        current.startActivityForResult(picker, importing
                                ? OPEN_BACKUP : CREATE_BACKUP);
                    } catch (RuntimeException error) {
                        // If the picker cannot be started, no result will arrive, so the pending
                        // state is rolled back and the slot freed here.
                        current.pendingKey = "";
                        current.pendingLogin = null;
                        inFlight.set(false);
                        current.status.setText(importing
                                ? R.string.backup_import_failed
                                : R.string.backup_export_failed);
                    }
                });
            });
        } catch (RejectedExecutionException rejected) {
            inFlight.set(false);
            status.setText(importing ? R.string.backup_import_failed
                    : R.string.backup_export_failed);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (recoveryBootPending()) return;
        if (request != CREATE_BACKUP && request != OPEN_BACKUP) return;
        // Pending state is taken and cleared before any early return, so a cancelled picker leaves
        // no key behind and frees the slot.
        String storedKey = pendingKey;
        CardsBackupManager.Login claimedLogin = pendingLogin;
        pendingKey = "";
        pendingLogin = null;
        ioInFlight.set(false);
        // A cancelled picker or one that returns no URI ends with no status change.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        // The login may have lost its identity epoch while the picker was open; in that case the
        // chosen document is never opened.
        if (claimedLogin == null || !claimedLogin.currentIdentityEpoch()) {
            status.setText(request == OPEN_BACKUP
                    ? R.string.backup_import_failed
                    : R.string.backup_export_failed);
            return;
        }
        Uri uri = data.getData();
        if (request == CREATE_BACKUP) exportBackup(uri, storedKey, claimedLogin);
        else importBackup(uri, storedKey, claimedLogin);
    }

    private void exportBackup(Uri uri, String normalizedKey,
                              CardsBackupManager.Login claimedLogin) {
        startTransfer(uri, normalizedKey, claimedLogin, false);
    }

    private void importBackup(Uri uri, String normalizedKey,
                              CardsBackupManager.Login claimedLogin) {
        startTransfer(uri, normalizedKey, claimedLogin, true);
    }

    private void startTransfer(Uri uri, String normalizedKey,
                               CardsBackupManager.Login claimedLogin,
                               boolean importing) {
        // Takes back the slot that onActivityResult just freed; a destroyed activity or a running
        // operation makes this return without starting anything.
        if (destroyed || !ioInFlight.compareAndSet(false, true)) return;
        status.setText(R.string.backup_working);
        Context context = getApplicationContext();
        // Reads the generation without incrementing it: the value set when the picker request
        // began stays current, so an increment in onDestroy still suppresses this transfer's
        // status.
        long generation = operationGeneration.get();
        Transfer lease = new Transfer();
        // The lease's validity test is passed to guarded, and the resulting login is what every
        // check and manager call below receives.
        CardsBackupManager.Login cancellable =
                claimedLogin.guarded(lease::valid);
        WeakReference<BackupActivity> owner = new WeakReference<>(this);
        AtomicReference<Transfer> currentTransfer = transfer;
        AtomicBoolean inFlight = ioInFlight;
        // Published before submission so cancelTransfer in onDestroy can close it even while the
        // task waits in the queue.
        currentTransfer.set(lease);
        try {
            io.execute(() -> {
                boolean success = false;
                boolean cleanupTemp = false;
                Path temp = null;
                try {
                    try {
                        lease.check(context, cancellable);
                        if (importing) {
                            // Import copies the chosen document into a cache temp file under the
                            // size cap, then restores from that local file.
                            temp = Files.createTempFile(context.getCacheDir().toPath(),
                                    "cards-import-", ".skb");
                            cleanupTemp = true;
                            try (AssetFileDescriptor input =
                                         context.getContentResolver().openAssetFileDescriptor(
                                                 uri, "r", lease.signal)) {
                                if (input == null)
                                    throw new IllegalStateException("input_unavailable");
                                lease.bind(input);
                                lease.check(context, cancellable);
                                try (InputStream raw = input.createInputStream();
                                     OutputStream local = Files.newOutputStream(temp)) {
                                    lease.bind(raw);
                                    lease.bind(local);
                                    copy(raw, local, lease, context, cancellable,
                                            MAX_ENCRYPTED_BYTES);
                                }
                            }
                        } else {
                            // Export writes the encrypted backup to a temporary file
                            // first, then copies it to the user-selected destination.
                            temp = CardsBackupManager.create(context, normalizedKey,
                                    cancellable);
                            cleanupTemp = true;
                            lease.check(context, cancellable);
                            try (AssetFileDescriptor output =
                                         context.getContentResolver().openAssetFileDescriptor(
                                                 uri, "w", lease.signal)) {
                                if (output == null)
                                    throw new IllegalStateException("output_unavailable");
                                lease.bind(output);
                                lease.check(context, cancellable);
                                try (InputStream local = Files.newInputStream(temp);
                                     OutputStream stream = output.createOutputStream()) {
                                    lease.bind(local);
                                    lease.bind(stream);
                                    copy(local, stream, lease, context, cancellable,
                                            MAX_ENCRYPTED_BYTES);
                                }
                            }
                        }
                        // Restore runs only after the copy finished and its streams were closed.
                        if (importing) {
                            lease.check(context, cancellable);
                            CardsBackupManager.restore(context, temp, normalizedKey,
                                    cancellable);
                        }
                        success = true;
                    } catch (Exception ignored) {
                    }
                    // showStatus posts only while the login is still current, then checks the
                    // generation and activity state again on the main thread.
                    showStatus(context, owner, claimedLogin, generation, success
                            ? importing ? R.string.backup_import_ok
                            : R.string.backup_export_ok
                            : importing ? R.string.backup_import_failed
                            : R.string.backup_export_failed);
                } finally {
                    // Always runs: the temp file is deleted in both directions, the timer is
                    // stopped, and the slot is cleared only if it still holds this lease, so a
                    // newer transfer is left in place.
                    if (cleanupTemp && temp != null) {
                        try { Files.deleteIfExists(temp); }
                        catch (Exception ignored) { }
                    }
                    lease.finish();
                    currentTransfer.compareAndSet(lease, null);
                    inFlight.set(false);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // The task never ran, so this path does the finally block's work itself, closing the
            // lease instead of finishing it.
            lease.close();
            currentTransfer.compareAndSet(lease, null);
            inFlight.set(false);
            if (!destroyed && claimedLogin.currentIdentityEpoch()) {
                status.setText(importing ? R.string.backup_import_failed
                        : R.string.backup_export_failed);
            }
        }
    }

    private static void copy(InputStream input, OutputStream output,
                             Transfer lease, Context context,
                             CardsBackupManager.Login claimedLogin,
                             long limit) throws Exception {
        // Reads in chunks of 64 KiB.
        byte[] buffer = new byte[65536];
        int read;
        long total = 0;
        for (;;) {
            // Checks before and after each blocking read, so a cancellation noticed during a read
            // stops the copy before the chunk is written.
            lease.check(context, claimedLogin);
            read = input.read(buffer);
            lease.check(context, claimedLogin);
            if (read < 0) break;
            total += read;
            // Example: with the total at the limit, a read that adds one more byte makes it limit
            // + 1 and throws before that chunk is written, so the output never exceeds the limit.
            if (total > limit) {
                throw new IllegalArgumentException("backup_too_large");
            }
            output.write(buffer, 0, read);
        }
        // The flush also sits between checks, so a cancellation at the very end still fails the
        // transfer.
        lease.check(context, claimedLogin);
        output.flush();
        lease.check(context, claimedLogin);
    }

    private static void showStatus(Context context,
            WeakReference<BackupActivity> owner,
            CardsBackupManager.Login claimedLogin, long generation,
            int stringId) {
        // Checked on the worker before posting, and checked again through currentIdentityEpoch on
        // the main thread.
        if (!CardsBackupManager.isCurrent(context, claimedLogin)) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            BackupActivity current = owner.get();
            if (current != null && !current.destroyed && !current.isFinishing()
                    && current.operationGeneration.get() == generation
                    && claimedLogin.currentIdentityEpoch()) {
                current.status.setText(stringId);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Marks the activity dead, makes every outstanding generation stale and aborts the running
        // transfer; clearing the pending fields drops the held key and login.
        destroyed = true;
        operationGeneration.incrementAndGet();
        cancelTransfer();
        pendingKey = "";
        pendingLogin = null;
        super.onDestroy();
    }
}

/*
 * Restores a saved Steam session in the background after a broadcast and finishes the receiver's
 * PendingResult within a time limit. enqueue wraps the PendingResult in a Job, schedules a
 * deadline timer that cancels the job, and runs restore on one IO thread. restore marks the
 * owner's state "restoring" if that owner wants a session, then starts SteamSessionService to
 * restore it, recording "restore_pending" and the exception name if the start throws. Job.finish
 * makes sure the PendingResult is finished exactly once, whether the task, the timer or a rejected
 * submit reaches it first.
 */
package com.talnotia.steamcardfarmer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.CardsBackupManager;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class BootSessionRestore {
    /**
     * One thread and a one-slot queue under AbortPolicy: at most one restore runs and one waits,
     * and a further enqueue is rejected and finished at once.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), r -> {
                Thread thread = new Thread(r, "cards-boot-restore");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    private static final ScheduledThreadPoolExecutor DEADLINES =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread thread = new Thread(r, "cards-boot-deadline");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Idle threads in both pools end after 30 seconds instead of lingering.
        IO.allowCoreThreadTimeOut(true);
        // Cancelled deadline timers are removed from the queue right away.
        DEADLINES.setRemoveOnCancelPolicy(true);
        DEADLINES.setKeepAliveTime(30, TimeUnit.SECONDS);
        DEADLINES.allowCoreThreadTimeOut(true);
    }

    private static final class Job {
        final Context app;
        final BroadcastReceiver.PendingResult result;
        final long epoch;
        /**
         * Absolute deadline on the nanoTime clock; with the default 8000 ms it is now plus
         * 8,000,000,000 ns.
         */
        final long deadline;
        final AtomicBoolean finished = new AtomicBoolean();
        final FutureTask<Void> task;
        volatile ScheduledFuture<?> timeout;

        Job(Context context, BroadcastReceiver.PendingResult pendingResult, long targetEpoch, long timeoutMs) {
            app = context;
            result = pendingResult;
            epoch = targetEpoch;
            deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            task = new FutureTask<>(() -> {
                try {
                    restore(this);
                } catch (Exception ignored) {
                    // Best-effort boot recovery.
                } finally {
                    // Finishes on every path, including failure and cancellation.
                    finish();
                }
                return null;
            });
        }

        boolean current() {
            // Stale once finished, interrupted by the timer's cancel(true), past the deadline, or
            // after the session epoch has moved.
            return !finished.get() && !Thread.currentThread().isInterrupted()
                    && System.nanoTime() < deadline
                    && SessionBoundary.isEpoch(epoch);
        }

        void finish() {
            // The compare-and-set lets only the first caller finish. The timer is cancelled
            // without interrupting it.
            if (!finished.compareAndSet(false, true)) return;
            ScheduledFuture<?> timer = timeout;
            if (timer != null) timer.cancel(false);
            result.finish();
        }
    }

    private BootSessionRestore() {}

    static void enqueue(Context context, BroadcastReceiver.PendingResult result, long epoch) {
        enqueue(context, result, epoch, 8_000L);
    }

    static void enqueue(Context context, BroadcastReceiver.PendingResult result, long epoch, long timeoutMs) {
        Job job = new Job(context.getApplicationContext(), result, epoch, timeoutMs);
        // If the task finishes before this field is assigned, the timer still fires later, but its
        // finish call does nothing.
        job.timeout = DEADLINES.schedule(() -> {
            job.task.cancel(true);
            // Also removes the task if it is still waiting in the queue, so it never starts after
            // the deadline.
            IO.remove(job.task);
            job.finish();
        }, timeoutMs, TimeUnit.MILLISECONDS);
        try {
            IO.execute(job.task);
        } catch (RejectedExecutionException ignored) {
            job.task.cancel(false);
            job.finish();
        }
    }

    private static void restore(Job boot) throws Exception {
        Context app = boot.app;
        if (!boot.current() || !CardsBackupManager.preferencesReady(app)) return;
        SteamSessionStore store = new SteamSessionStore(app);
        SteamSessionStore.Snapshot session = store.snapshot();
        // Without stored tokens there is no owner to restore.
        if (session.tokens == null || !boot.current()) return;
        CardsKeyValueStore owner = OwnerCardsStore.forOwner(app, session.tokens.steamId);
        try (CardsKeyValueStore.Scope scope = owner.operation()) {
            CardsWriteBatch batch = new CardsWriteBatch(owner);
            SessionStateStore state = new SessionStateStore(batch);
            boolean desired = state.desired();
            // Only owners whose state asks for a running session are restored.
            if (!desired) return;
            state.setState("restoring");
            // The commit goes ahead only while the job is current and the store still holds the
            // same session; a check that throws counts as false.
            if (!batch.commitIf(() -> {
                try {
                    return boot.current() && store.isCurrent(session);
                } catch (Exception ignored) {
                    return false;
                }
            }, boot::current)) return;
        }
        if (!boot.current() || !store.isCurrent(session) || !boot.current()) return;
        Intent intent = new Intent(app, SteamSessionService.class)
                .setAction(SteamSessionService.ACTION_RESTORE)
                .putExtra(SteamSessionService.EXTRA_COMMAND_OWNER, session.tokens.steamId)
                .putExtra(SteamSessionService.EXTRA_COMMAND_EPOCH, boot.epoch);
        try {
            app.startForegroundService(intent);
        } catch (RuntimeException exception) {
            // The failure is recorded only while the job is current, and only if the owner still
            // wants a session.
            if (!boot.current()) return;
            try (CardsKeyValueStore.Scope scope = owner.operation()) {
                CardsWriteBatch batch = new CardsWriteBatch(owner);
                SessionStateStore state = new SessionStateStore(batch);
                if (!state.desired()) return;
                state.setState("restore_pending");
                state.setLastError(exception.getClass().getSimpleName());
                batch.commitIf(() -> {
                    try {
                        return boot.current() && store.isCurrent(session);
                    } catch (Exception ignored) {
                        return false;
                    }
                }, boot::current);
            }
        }
    }
}

/*
 * An Android service that owns one authenticated session and its transport, and coordinates
 * stopping them on either an external owner request or its own stop. A static lock guards the
 * runtime-intent counter, the pending-stop record and the weak reference to the live instance.
 * Every stop path bumps the instance's command version under that lock and takes a
 * DetachedTransport from detachTransportLocked, then hands it to finishRetirement after releasing
 * the lock. Durable cleanup goes to OwnerSessionCleanup with a guard that holds only while the
 * runtime-intent counter is unchanged. stopSelf runs only if the command version still matches the
 * stop that asked for it.
 */
package com.talnotia.steamcardfarmer.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.stats.FarmStatsSync;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import com.talnotia.steamcardfarmer.steam.ws.ConnectionAttempt;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SteamSessionService extends Service {
    /**
     * Shared by the static requestOwnerStop and each instance's stop and destroy paths, so their
     * counter and field updates never interleave.
     */
    private static final Object RUNTIME_LOCK = new Object();
    /**
     * When cleanup is not a restart, its guard compares this counter with serviceInstance and
     * passes only while they are equal.
     */
    private static final AtomicLong SERVICE_INSTANCES = new AtomicLong();
    /**
     * onDestroy resets this only if it still points to the dying instance, so a newer instance
     * stored here is kept. Each stop increments RUNTIME_INTENT, and cleanup guards that captured
     * an older value then fail.
     */
    private static volatile WeakReference<SteamSessionService> LIVE =
            new WeakReference<>(null); private static final AtomicLong RUNTIME_INTENT = new AtomicLong();
    /**
     * Overwritten by every stop with its epoch and intent value; the shown code only writes it.
     */
    private static final AtomicReference<RuntimeStop> PENDING_RUNTIME_STOP =
            new AtomicReference<>();
    private volatile SteamSessionStore.Snapshot accountLogin;
    private volatile Handler conflictHandler;
    private ScheduledExecutorService controlExecutor;
    private volatile ScheduledFuture<?> discoveryFuture;
    private volatile ScheduledFuture<?> dropCheckFuture;
    /**
     * The RUNTIME_INTENT value taken by the latest stop; stopOnWorker and cleanupOnWorker build
     * their guards from it.
     */
    private volatile long durableStopRuntime;
    private ScheduledExecutorService executor;
    private FarmHistoryStore farmHistory;
    private volatile boolean initialized;
    /**
     * cleanupOnWorker treats the last stop as current only when durableStopVersion is at least
     * this value.
     */
    private volatile long lastStartedVersion;
    private FarmLifetimeStatsStore lifetimeStats;
    private volatile ManualConflict manualConflict;
    private NetworkRecoveryMonitor networkMonitor;
    private SessionNotification notification;
    /**
     * When positive, closeSession caps the stop time at this value; it is also passed to every
     * cleanup call.
     */
    private volatile long offlineClockAt;
    /**
     * closeSession skips writing an empty plan to farmHistory while it is the same object as this
     * field.
     */
    private volatile FarmHistoryStore pendingHistoryRecovery;
    private ExecutorService readerExecutor;
    private volatile long serviceInstance;
    private volatile SteamAuthenticatedSession session;
    private FarmStatsSync statsSync;
    private SteamSessionStore tokens;
    private ScheduledExecutorService webExecutor;
    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicReference<Runnable> latestConflictEffect = new AtomicReference<>();
    private final AtomicBoolean conflictEffectPosted = new AtomicBoolean();
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * Bumped by every stop and by onDestroy. Delayed stop actions compare it with the value they
     * captured, so any newer command keeps the service running.
     */
    private final AtomicLong commandVersion = new AtomicLong();
    private final AtomicReference<Runnable> latestCommand = new AtomicReference<>();
    private final AtomicReference<Runnable> latestRefresh = new AtomicReference<>();
    /**
     * With these defaults, cleanupOnWorker's restart test fails: -1 is below the initial
     * lastStartedVersion of 0.
     */
    private volatile long durableStopEpoch = Long.MIN_VALUE;
    private volatile long durableStopVersion = -1L;
    private final AtomicReference<NotificationCommand> latestNotification = new AtomicReference<>();

    /**
     * Returns a future of whether owner cleanup cleared the session, or false at once if authEpoch
     * is no longer the current epoch.
     */
    public static CompletableFuture<Boolean> requestOwnerStop(
            Context context, SteamSessionStore.Snapshot expected, long authEpoch) {
        SteamSessionService service;
        long runtime;
        long version; long h;
        DetachedTransport detached = null;
        synchronized (RUNTIME_LOCK) {
            if (!SessionBoundary.isEpoch(authEpoch)) {
                return CompletableFuture.completedFuture(false);
            }
            // Taken before the live instance is read, so the cleanup guard below fails as soon as
            // any later stop increments the counter.
            runtime = RUNTIME_INTENT.incrementAndGet();
            PENDING_RUNTIME_STOP.set(new RuntimeStop(authEpoch, runtime));
            service = LIVE.get();
            // Holds the live instance's offlineClockAt, or 0 when no instance is registered; it is
            // passed on to the cleanup request.
            h = service == null ? 0L : service.offlineClockAt;
            version = -1L;
            if (service != null) {
                version = service.commandVersion.incrementAndGet();
                service.durableStopEpoch = authEpoch;
                service.durableStopVersion = version;
                service.durableStopRuntime = runtime;
                // Dropping queued commands and refreshes means nothing queued before this stop can
                // restart work after it.
                service.latestCommand.set(null);
                service.latestRefresh.set(null);
                service.active.set(false);
                service.clearLossPause();
                detached = service.detachTransportLocked(true);
            }
        }
        // Runs outside RUNTIME_LOCK; only the bookkeeping above is done under the lock.
        if (service != null) service.finishRetirement(detached);
        // For example, if runtime is 5 and a later stop makes the counter 6, the guard returns
        // false for this request.
        final CompletableFuture<Boolean> future =
                OwnerSessionCleanup.request(
                        context,
                        expected,
                        authEpoch,
                        () -> RUNTIME_INTENT.get() == runtime,
                        h);
        if (service != null) {
            final SteamSessionService owner = service;
            final long stopVersion = version;
            future.thenAccept(
                    cleared -> {
                        // The service stops itself only if cleanup succeeded and the same instance
                        // is still live and not destroyed. No newer command may have bumped the
                        // version, and the epoch must still be current.
                        if (Boolean.TRUE.equals(cleared)
                                && LIVE.get() == owner
                                && !owner.destroyed.get()
                                && owner.commandVersion.get() == stopVersion
                                && SessionBoundary.isEpoch(authEpoch)) {
                            owner.stopForeground(STOP_FOREGROUND_REMOVE);
                            owner.stopSelf();
                        }
                    });
        }
        return future;
    }

    /**
     * The in-service counterpart of requestOwnerStop, using the current epoch. The stop is queued
     * while the lock is held, so the queued action carries the version this call created.
     */
    private void stopRequested() {
        final long version;
        final long authEpoch;
        DetachedTransport detached;
        synchronized (RUNTIME_LOCK) {
            authEpoch = SessionBoundary.epoch();
            version = commandVersion.incrementAndGet();
            durableStopEpoch = authEpoch;
            durableStopVersion = version;
            durableStopRuntime = RUNTIME_INTENT.incrementAndGet();
            PENDING_RUNTIME_STOP.set(new RuntimeStop(authEpoch, durableStopRuntime));
            active.set(false);
            clearLossPause();
            detached = detachTransportLocked(true);
            enqueueStop(() -> stopOnWorker(version, authEpoch));
        }
        finishRetirement(detached);
    }

    private void stopOnWorker(long version, long authEpoch) {
        // Does nothing if the service never initialized or the epoch changed after the stop was
        // queued.
        if (!initialized || !SessionBoundary.isEpoch(authEpoch)) return;
        final long stopRuntime = durableStopRuntime;
        boolean cleared;
        try {
            cleared =
                    OwnerSessionCleanup.apply(
                            getApplicationContext(),
                            accountLogin,
                            authEpoch,
                            true,
                            () -> RUNTIME_INTENT.get() == stopRuntime,
                            0,
                            offlineClockAt);
        } catch (Exception error) {
            // A failed cleanup leaves the controls, events and transport as they were.
            return;
        }
        if (!cleared) return;
        // Controls and events are retired only after cleanup has cleared the session.
        if (notification != null) { notification.closeControls();
            notification.retireEvents(); }
        retireTransport(false);
        // Transport is retired even if a newer command arrived, but foreground removal and
        // stopSelf are skipped then.
        if (commandVersion.get() != version || destroyed.get()) return; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    /**
     * For example, with the clock at 1000 and offlineClockAt at 900 the stop time is 900; with
     * offlineClockAt at 0 it is 1000.
     */
    private void closeSession() {
        long stopMillis;
        retireTransport();
        stopMillis = System.currentTimeMillis();
        final long truthfulNow =
                offlineClockAt > 0 ? Math.min(stopMillis, offlineClockAt) : stopMillis;
        stopMillis = truthfulNow;
        if (lifetimeStats != null) lifetimeStats.markFarmPlan(false, stopMillis);
        if (farmHistory != null && pendingHistoryRecovery != farmHistory) {
            // An empty game array records that nothing is planned from the stop time on.
            farmHistory.markPlan(new int[0], stopMillis);
        }
    }

    /**
     * The field is cleared before cancelling, and cancel(false) lets a check that is already
     * running finish.
     */
    private void cancelDropCheck() {
        final ScheduledFuture<?> check = dropCheckFuture;
        dropCheckFuture = null;
        if (check != null && !check.isDone()) check.cancel(false);
    }

    private void cancelDiscovery() {
        // Invalidation comes before cancelling the scheduled future.
        DiscoveryCoordinator.invalidate();
        final ScheduledFuture<?> pending = discoveryFuture;
        discoveryFuture = null;
        if (pending != null && !pending.isDone()) pending.cancel(false);
    }

    /**
     * Null gives "error" and a blank message gives the simple class name. An IOException with
     * message "a\nb" gives "IOException: a b", cut to 180 characters.
     */
    private static String safeMessage(Exception value) {
        final String type = value == null ? "error" : value.getClass().getSimpleName();
        final String message = value == null ? "" : value.getMessage();
        if (message == null || message.isBlank()) return type;
        final String singleLine = (type + ": " + message).replace('\n', ' ').replace('\r', ' ');
        return singleLine.substring(0, Math.min(180, singleLine.length()));
    }

    /**
     * destroyed is set under the lock, so a pending requestOwnerStop callback that checks it
     * afterwards will not call stopSelf.
     */
    @Override
    public void onDestroy() {
        final Handler pendingConflict;
        DetachedTransport detached;
        synchronized (RUNTIME_LOCK) {
            destroyed.set(true);
            active.set(false);
            commandVersion.incrementAndGet();
            latestNotification.set(null);
            if (notification != null) notification.closeControls();
            clearLossPause();
            latestConflictEffect.set(null);
            conflictEffectPosted.set(false);
            pendingConflict = conflictHandler;
            latestCommand.set(null);
            latestRefresh.set(null);
            detached = detachTransportLocked(true);
        }
        // Removes every callback and message on the conflict handler, outside the lock.
        if (pendingConflict != null) pendingConflict.removeCallbacksAndMessages(null);
        finishRetirement(detached);
        if (LIVE.get() == this) LIVE = new WeakReference<>(null);
        if (networkMonitor != null) networkMonitor.close();
        // If the executor already rejects tasks, worker cleanup and executor shutdown are skipped.
        if (executor != null) {
            try {
                executor.execute(this::cleanupOnWorker);
            } catch (RejectedExecutionException ignored) {
            }
        }
        super.onDestroy();
    }

    private void cleanupOnWorker() {
        try {
            if (notification != null) notification.retireEvents();
            if (initialized && accountLogin != null) {
                final long cleanupEpoch = SessionBoundary.epoch();
                final long durableRuntime = durableStopRuntime;
                // Cleanup counts as a restart only if no start came after the last stop, that
                // stop's epoch is still current and no other stop has incremented RUNTIME_INTENT
                // since.
                final boolean restart =
                        durableStopVersion >= lastStartedVersion
                                && SessionBoundary.isEpoch(durableStopEpoch)
                                && RUNTIME_INTENT.get() == durableRuntime;
                final ManualConflict conflict = manualConflict;
                int result;
                // A manual conflict's result is used only while its login is still current; a
                // failed check counts as 0.
                if (conflict != null) {
                    try {
                        result = tokens.isCurrent(conflict.login) ? conflict.result : 0;
                    } catch (Exception error) {
                        result = 0;
                    }
                } else {
                    result = 0;
                }
                try {
                    OwnerSessionCleanup.apply(
                            getApplicationContext(),
                            accountLogin,
                            cleanupEpoch,
                            restart,
                            restart
                                    ? (() -> RUNTIME_INTENT.get() == durableRuntime)
                                    : (() -> SERVICE_INSTANCES.get() == serviceInstance),
                            result,
                            offlineClockAt);
                } catch (Exception ignored) {
                }
            }
        } finally {
            // Runs even if cleanup threw. The executor running this task is closed last with
            // shutdown rather than shutdownNow, so this task is not interrupted.
            if (webExecutor != null) webExecutor.shutdownNow();
            if (controlExecutor != null) controlExecutor.shutdownNow();
            if (readerExecutor != null) readerExecutor.shutdownNow();
            if (statsSync != null) statsSync.close();
            executor.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The epoch and intent counter value recorded by one stop.
     */
    private static final class RuntimeStop {
        final long authEpoch, intent;

        RuntimeStop(long authEpoch, long intent) {
            this.authEpoch = authEpoch;
            this.intent = intent;
        }
    }

    /**
     * In the shown code only login and result are read, in cleanupOnWorker; retired is the one
     * mutable field.
     */
    private static final class ManualConflict {
        final SteamSessionStore.Snapshot login;
        final int result;
        final long receivedAt, observedEpoch;
        final SteamAuthenticatedSession connection;
        final int startId;
        boolean retired;

        ManualConflict(
                SteamSessionStore.Snapshot login,
                int result,
                long receivedAt,
                SteamAuthenticatedSession connection,
                long observedEpoch,
                int startId) {
            this.login = login;
            this.result = result;
            this.receivedAt = receivedAt;
            this.connection = connection;
            this.observedEpoch = observedEpoch;
            this.startId = startId;
        }
    }

    /**
     * Pairs an owner string with an epoch.
     */
    private record AccountFence(String owner, long epoch) {}

    /**
     * The login snapshot, epoch and time of a pause; failureReported is atomic so it can be set
     * once across threads.
     */
    private static final class LossPause {
        final SteamSessionStore.Snapshot original;
        final long epoch, at;
        final AtomicBoolean failureReported = new AtomicBoolean();

        LossPause(SteamSessionStore.Snapshot original, long epoch, long at) {
            this.original = original;
            this.epoch = epoch;
            this.at = at;
        }
    }

    /**
     * Holds a start intent, its flags and start id, with the command version at which it arrived.
     */
    private record NotificationCommand(Intent intent, int flags, int startId, long version) {}

    /**
     * Holds what detachTransportLocked returns under the lock, for finishRetirement to handle
     * after the lock is released.
     */
    private record DetachedTransport(
            SteamAuthenticatedSession session,
            ConnectionAttempt dial,
            DiscoveryCoordinator.Operation discovery,
            List<Future<?>> timers,
            List<AuthRequest> calls,
            FarmStatsSync stats,
            long epoch,
            boolean invalidateDiscovery) {}

    /**
     * Groups a connection with its login snapshot and epoch.
     */
    private record PlayingTransition(
            SteamAuthenticatedSession connection,
            SteamSessionStore.Snapshot login,
            long epoch) {}
}

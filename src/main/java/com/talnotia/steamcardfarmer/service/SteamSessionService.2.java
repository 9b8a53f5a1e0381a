/*
 * Keeps one authenticated Steam connection alive in an Android service and handles losing and
 * regaining the network. A network loss detaches the transport under RUNTIME_LOCK, records a
 * LossPause and registers a stable-boundary observer. The observer and scheduleLossPause then run
 * settleLossPause on the executor, which writes a checkpoint to the owner's card store only while
 * login, session, connection epoch, command version and boundary epoch are all unchanged. Network
 * return runs recoverNetwork, which settles any pause, honours login cooldowns, may retire a
 * suspect transport, reconnects and queues discovery or drop checks on webExecutor. Locks nest as
 * serviceDiscovery, then RUNTIME_LOCK, then lossObserverLock.
 */
package com.talnotia.steamcardfarmer.service;

import android.app.Service;
import android.content.Intent;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.ops.OpsMetricsStore;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SteamSessionService extends Service {
    /**
     * Static, so every instance of the service shares this lock for detaching the transport.
     */
    private static final Object RUNTIME_LOCK = new Object();
    private volatile SteamAuthenticatedSession session;
    private volatile SteamSessionStore.Snapshot accountLogin;
    private AutoCloseable lossObserver;

    /**
     * Captures one outage: the login current at loss, the connection epoch then, and the wall time
     * of the earliest loss; failureReported lets each pause report a failure at most once.
     */
    private static final class LossPause {
        final SteamSessionStore.Snapshot original;
        final long epoch;
        final long at;
        final AtomicBoolean failureReported = new AtomicBoolean();
        LossPause(SteamSessionStore.Snapshot original, long epoch, long at) {
            this.original = original;
            this.epoch = epoch;
            this.at = at;
        }
    }
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Null means no pause is waiting to be settled.
     */
    private final AtomicReference<LossPause> lossPause = new AtomicReference<>();
    /**
     * Set while a settle task is queued or running, so at most one exists at a time.
     */
    private final AtomicBoolean lossPauseQueued = new AtomicBoolean();
    /**
     * Bumped on every stable signal and every new loss, so a running settle task can tell that
     * something arrived during its run.
     */
    private final AtomicLong lossPauseSignal = new AtomicLong();
    private final Object lossObserverLock = new Object();
    private ScheduledExecutorService executor;
    private ScheduledExecutorService webExecutor;
    private SteamSessionStore tokens;
    private SessionStateStore state;
    private FarmControlStore farmControl;
    private OpsMetricsStore metrics;
    private volatile boolean connectAfterLossPause;
    private volatile boolean commandAwaitingStable;
    private volatile boolean networkUnavailable;
    private volatile long offlineClockAt;
    /**
     * Set by checkpointRecovery; it stays empty unless the last attempt ended in an exception. It
     * is read right after the call on the same thread.
     */
    private String recoveryPauseError = "";
    private DiscoveryStateStore discoveryState;
    private final AtomicReference<DiscoveryCoordinator.Operation> serviceDiscovery =
            new AtomicReference<>();
    private final AtomicLong connectionEpoch = new AtomicLong();
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * Callers snapshot commandVersion and connectionEpoch and compare them later to detect any
     * command or reconnect in between.
     */
    private final AtomicLong commandVersion = new AtomicLong();
    private final AtomicReference<Runnable> latestCommand = new AtomicReference<>();
    private final AtomicReference<NotificationCommand> latestNotification =
            new AtomicReference<>();

    /**
     * Runs outside all locks; a null argument does nothing. Timers are cancelled without
     * interrupting a running task, and the session gets a 100 ms asynchronous close.
     */
    private void finishRetirement(DetachedTransport detached) {
        if (detached == null) return;
        if (detached.discovery != null) detached.discovery.close();
        for (final AuthRequest call : detached.calls) call.close();
        if (detached.invalidateDiscovery) DiscoveryCoordinator.invalidate();
        if (detached.stats != null) detached.stats.disconnected(detached.epoch);
        if (detached.dial != null) detached.dial.cancel();
        for (final Future<?> timer : detached.timers) timer.cancel(false);
        if (detached.session != null) detached.session.closeAsync(100L);
    }

    private void retireTransport() {
        retireTransport(true);
    }

    /**
     * Detaches under the lock but closes outside it, so slow close calls never hold RUNTIME_LOCK.
     */
    private void retireTransport(boolean cancelDial) {
        final DetachedTransport detached;
        synchronized (RUNTIME_LOCK) {
            detached = detachTransportLocked(cancelDial);
        }
        finishRetirement(detached);
    }

    /**
     * Returns true only if it retired the transport. It returns false if login is null or no
     * longer current, if the token check throws, if any snapshot value changed, if the service is
     * inactive or destroyed, or if the boundary epoch keeps moving for all three tries.
     */
    private boolean retireTransport(
            SteamSessionStore.Snapshot login,
            SteamAuthenticatedSession target,
            long epoch,
            long version) {
        // Retries while the session boundary epoch moves during the check.
        for (int attempt = 0; attempt < 3; ++attempt) {
            // Read before the token check so that a boundary change during isCurrent is caught by
            // the isEpoch test under the locks.
            final long boundaryEpoch = SessionBoundary.epoch();
            if (login == null) return false;
            try {
                if (!tokens.isCurrent(login)) return false;
            } catch (Exception error) {
                return false;
            }
            final DetachedTransport detached;
            synchronized (serviceDiscovery) {
                synchronized (RUNTIME_LOCK) {
                    if (accountLogin != login || session != target
                            || connectionEpoch.get() != epoch
                            || commandVersion.get() != version
                            || !active.get() || destroyed.get()) {
                        return false;
                    }
                    // Continuing releases both locks before the next try.
                    if (!SessionBoundary.isEpoch(boundaryEpoch)) continue;
                    detached = detachTransportLocked(false);
                }
            }
            finishRetirement(detached);
            return true;
        }
        return false;
    }

    /**
     * Registers only once. The weak reference keeps the registration from holding the service
     * alive; a pending pause takes priority over a command waiting for stability.
     */
    private void observeLossPause() {
        synchronized (lossObserverLock) {
            if (lossObserver != null) return;
            final var reference = new WeakReference<>(this);
            lossObserver = SessionBoundary.observeStable(() -> {
                final var service = reference.get();
                if (service == null || service.destroyed.get()) return;
                service.lossPauseSignal.incrementAndGet();
                if (service.lossPause.get() != null) service.scheduleLossPause();
                else if (service.commandAwaitingStable && service.latestCommand.get() != null) {
                    service.commandAwaitingStable = false;
                    service.scheduleCommandDrain();
                }
            });
        }
    }

    /**
     * Drops the pause and both waiting flags, then closes the observer whatever else is pending.
     */
    private void clearLossPause() {
        lossPause.set(null);
        connectAfterLossPause = false;
        commandAwaitingStable = false;
        synchronized (lossObserverLock) {
            final AutoCloseable removed = lossObserver;
            lossObserver = null;
            if (removed != null) try { removed.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Closes the observer only when nothing still waits on a stable signal: no pause, no latest
     * command and no waiting flag.
     */
    private void closeLossObserverIfEmpty() {
        synchronized (lossObserverLock) {
            if (lossPause.get() != null || latestCommand.get() != null
                    || commandAwaitingStable) return;
            final AutoCloseable removed = lossObserver;
            lossObserver = null;
            if (removed != null) try { removed.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Returns true when no pause remains. A pause for a login that is no longer current is dropped
     * without a checkpoint. It returns false on a moved boundary epoch, a failed checkpoint or any
     * exception.
     */
    private boolean settleLossPause() {
        final var pause = lossPause.get();
        if (pause == null) return true;
        try {
            if (pause.original == null || pause.original != accountLogin
                    || !tokens.isCurrent(pause.original)) {
                // compareAndSet keeps a newer pause installed meanwhile by onNetworkUnavailable;
                // the return reports whether such a pause exists.
                if (lossPause.compareAndSet(pause, null)) closeLossObserverIfEmpty();
                return lossPause.get() == null;
            }
            if (!SessionBoundary.isEpoch(SessionBoundary.epoch())) return false;
            // Target is null, so the checkpoint passes only while no session is attached, and it
            // is stamped with the pause's earliest loss time.
            if (!checkpointRecovery(
                    pause.original, null, pause.epoch, commandVersion.get(), pause.at,
                    "network_unavailable")) {
                // Only failures caused by an exception are reported; stale state or a rejected
                // commit just waits for the next signal.
                if (!recoveryPauseError.isEmpty()) {
                    reportRecoveryPauseFailure(pause, recoveryPauseError);
                }
                return false;
            }
            if (lossPause.compareAndSet(pause, null)) {
                synchronized (lossObserverLock) {
                    // The offline clock is cleared only if no newer pause slipped in between the
                    // compareAndSet and this lock.
                    if (lossPause.get() == null) offlineClockAt = 0L;
                }
                closeLossObserverIfEmpty();
            }
            return lossPause.get() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * If the executor rejects the task, the queued flag is reset so a later signal can try again.
     */
    private void scheduleLossPause() {
        if (destroyed.get() || lossPause.get() == null
                || !lossPauseQueued.compareAndSet(false, true)) return;
        try {
            executor.execute(() -> {
                // Captured before settling and compared in the finally block.
                final long signal = lossPauseSignal.get();
                try {
                    if (!settleLossPause()) return;
                    scheduleCommandDrain();
                    // Completes a connect that recoverNetwork deferred, unless the network has
                    // dropped again since.
                    if (connectAfterLossPause && !networkUnavailable) {
                        connectAfterLossPause = false;
                        connect();
                    }
                } finally {
                    lossPauseQueued.set(false);
                    // A stable signal that arrived while running needs another pass.
                    if (lossPause.get() != null && lossPauseSignal.get() != signal
                            && !destroyed.get()) {
                        scheduleLossPause();
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            lossPauseQueued.set(false);
        }
    }

    /**
     * Bumps the pending metric, then writes "reconnecting" with the error code. Both commit
     * conditions require the same pause and an unchanged recovery state against the version
     * captured here; the first also rechecks the token and treats an exception as false.
     */
    private void reportRecoveryPauseFailure(LossPause pause, String code) {
        if (!pause.failureReported.compareAndSet(false, true)) return;
        try {
            if (metrics != null) metrics.increment("network.pause.pending");
        } catch (Exception ignored) {
        }
        try {
            final long boundaryEpoch = SessionBoundary.epoch();
            final long version = commandVersion.get();
            if (!tokens.isCurrent(pause.original)
                    || !SessionBoundary.isEpoch(boundaryEpoch)) {
                return;
            }
            final var cards = OwnerCardsStore.forOwner(
                    this, pause.original.tokens.steamId);
            try (var scope = cards.operation()) {
                final var batch = new CardsWriteBatch(cards);
                final var state = new SessionStateStore(batch);
                state.setState("reconnecting");
                state.setLastError(code);
                batch.commitIf(
                        () -> {
                            try {
                                return lossPause.get() == pause
                                        && tokens.isCurrent(pause.original)
                                        && recoveryCurrent(pause.original, null,
                                        pause.epoch, version, boundaryEpoch);
                            } catch (Exception ignored) {
                                return false;
                            }
                        },
                        () -> lossPause.get() == pause
                                && recoveryCurrent(pause.original, null,
                                pause.epoch, version, boundaryEpoch));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares login and session by reference, not equality; at is a boundary epoch checked with
     * isEpoch.
     */
    private boolean recoveryCurrent(SteamSessionStore.Snapshot login,
                                    SteamAuthenticatedSession target,
                                    long epoch, long version, long at) {
        return login == accountLogin && session == target
                && connectionEpoch.get() == epoch
                && commandVersion.get() == version && active.get()
                && !destroyed.get() && SessionBoundary.isEpoch(at);
    }

    /**
     * Up to three attempts. Each writes an empty farm plan to status, history and lifetime stats
     * at time at, plus an optional state and error, and returns true once commitIf accepts. A
     * stale snapshot retries at once. An exception stops the attempts and stores a code, for
     * example "network_pause_IllegalStateException", with the class name cut to 64 characters.
     */
    private boolean checkpointRecovery(SteamSessionStore.Snapshot login,
                                       SteamAuthenticatedSession target,
                                       long epoch, long version, long at, String code) {
        recoveryPauseError = "";
        for (int attempt = 0; attempt < 3; ++attempt) try {
            final long boundaryEpoch = SessionBoundary.epoch();
            // These early returns leave recoveryPauseError empty.
            if (login == null || login.tokens == null || !tokens.isCurrent(login)) return false;
            if (!recoveryCurrent(login, target, epoch, version, boundaryEpoch)) continue;
            final var cards = OwnerCardsStore.forOwner(this, login.tokens.steamId);
            try (var scope = cards.operation()) {
                final var batch = new CardsWriteBatch(cards);
                new FarmStatusStore(batch).markPlan(new int[0], at);
                new FarmHistoryStore(batch).markPlan(new int[0], at);
                new FarmLifetimeStatsStore(batch).markFarmPlan(false, at);
                if (code != null) {
                    final var writer = new SessionStateStore(batch);
                    writer.setState("reconnecting");
                    writer.setLastError(code);
                }
                if (batch.commitIf(
                        () -> {
                            try {
                                return tokens.isCurrent(login) && recoveryCurrent(
                                        login, target, epoch, version, boundaryEpoch);
                            } catch (Exception ignored) {
                                return false;
                            }
                        },
                        () -> recoveryCurrent(login, target, epoch, version, boundaryEpoch))) {
                    return true;
                }
            }
        } catch (Exception error) {
            recoveryPauseError = "network_pause_" + error.getClass().getSimpleName()
                    .substring(0, Math.min(64, error.getClass().getSimpleName().length()));
            break;
        }
        return false;
    }

    /**
     * Daemon threads do not keep the JVM from exiting.
     */
    private static Thread daemon(Runnable runnable, String name) {
        final Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * The pause keeps the earliest loss time for the same login: a current pause at 1000 and a new
     * loss at 5000 give 1000, while a different login gives 5000. offlineClockAt is 0 when the
     * login has no tokens. The detached transport is closed only after the settle task is queued.
     */
    private void onNetworkUnavailable() {
        final long wallAt = System.currentTimeMillis();
        final DetachedTransport torn;
        // The flag is set before the active check, so a later recoverNetwork sees wasUnavailable
        // even if the service was inactive here.
        synchronized (RUNTIME_LOCK) { networkUnavailable = true;
            if (!active.get() || destroyed.get()) return;
            final var login = accountLogin;
            torn = detachTransportLocked(false);
            final var epoch = connectionEpoch.get();
            synchronized (lossObserverLock) {
                final var current = lossPause.get();
                // Keep the earliest loss time for the same login.
                final var pause = new LossPause(login, epoch,
                        current != null && current.original == login
                                ? Math.min(wallAt, current.at) : wallAt);
                lossPause.set(pause);
                offlineClockAt = login != null && login.tokens != null ? pause.at : 0L;
                observeLossPause();
                lossPauseSignal.incrementAndGet();
            }
        }
        scheduleLossPause();
        finishRetirement(torn);
    }

    /**
     * Once the executor is shut down, the rejected task is silently dropped.
     */
    private void onNetworkReady(boolean internetProbe) {
        if (!active.get()) return;
        try {
            executor.execute(() -> recoverNetwork(internetProbe));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Snapshots login, session, epoch and version first, so later steps act only if nothing
     * changed.
     */
    private void recoverNetwork(boolean internetProbe) {
        final SteamSessionStore.Snapshot login = accountLogin;
        final SteamAuthenticatedSession target = session;
        final long epoch = connectionEpoch.get();
        final long version = commandVersion.get();
        if (!shouldRun()) return;
        final boolean wasUnavailable = networkUnavailable;
        networkUnavailable = false;
        // If the pause cannot settle yet, the connect is left to scheduleLossPause through
        // connectAfterLossPause.
        if (!settleLossPause()) {
            connectAfterLossPause = true;
            return;
        }
        final String error = state.lastError();
        final long now = System.currentTimeMillis();
        // With no session, reconnecting is skipped while a login cooldown runs, or while the last
        // error is one of the two listed codes and the next reconnect time is still ahead.
        if (session == null && (state.loginCooldownUntil() > now || (
                ("steam_result_84".equals(error)
                        || "steam_result_87".equals(error))
                        && state.nextReconnectAt() > now))) {
            if (wasUnavailable) deferLoginCooldown(now);
            return;
        }
        // A drop check is needed after an internet probe or when the last error starts with
        // "drop_check:".
        final boolean verifyDrop = internetProbe
                || error.startsWith("drop_check:");
        // A probe checkpoints an empty plan without a state code, then retires the transport. If
        // retirement is refused but nothing changed and the service should still run, the farm
        // plan is reapplied instead.
        if (internetProbe) {
            if (!checkpointRecovery(login, target, epoch, version,
                    System.currentTimeMillis(), null)) return;
            if (!retireTransport(login, target, epoch, version)) {
                if (accountLogin == login && session == target
                        && commandVersion.get() == version && shouldRun()) applyFarmPlan();
                return;
            }
        }
        if (session == null) {
            cancelReconnect();
            connect();
        }
        if (!shouldRun() || session == null || !farmControl.mode().shouldPlay()) {
            return;
        }
        try {
            // Conditions are checked again on webExecutor because state may change before the task
            // runs. Active discovery takes priority over a drop check.
            webExecutor.execute(() -> {
                if (!shouldRun() || session == null
                        || !farmControl.mode().shouldPlay()) return;
                if (discoveryState.active()) scheduleDiscovery(0L, TimeUnit.MILLISECONDS);
                else if (verifyDrop) scheduleDropCheck(0L, TimeUnit.MILLISECONDS);
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown controls, or any control after destroy, are not restarted. A known control is
        // copied, tagged with the current command version and replaces any older undrained one.
        if (SessionNotification.isControlIntent(intent)) {
            if (destroyed.get() || !SessionNotification.knownControl(intent)) {
                return START_NOT_STICKY;
            }
            latestNotification.set(new NotificationCommand(
                    new Intent(intent), flags, startId, commandVersion.get()));
            scheduleCommandDrain();
            return START_STICKY;
        }
        // Non-control intents are accepted at once with version -1.
        return acceptStartCommand(intent, flags, startId, -1L);
    }

    /**
     * Under SessionBoundary.LOCK, checks again that the control is still current before accepting
     * it with the version recorded when it arrived.
     */
    private void admitNotification(NotificationCommand command) {
        if (destroyed.get() || command == null) return;
        synchronized (SessionBoundary.LOCK) {
            if (SessionNotification.currentControl(this, command.intent())) {
                acceptStartCommand(command.intent(), command.flags(),
                        command.startId(), command.version());
            }
        }
    }
}

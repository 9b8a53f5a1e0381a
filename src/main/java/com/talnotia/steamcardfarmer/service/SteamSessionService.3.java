/*
 * Takes start commands for the Steam session foreground service, stamps each with a version under
 * a lock shared by the whole process, and queues it for a worker. acceptStartCommand checks that a
 * command is still current, records a session stop that lasts across commands, and picks one of
 * three queues: stop, refresh or command. processPausedStart retries a start while a paused login
 * settles. processCommand and processAdmittedCommand recheck the version and auth epoch, apply
 * farm mode changes and start or reuse the connection. Later workers read the volatile fields and
 * atomics to find out whether their command has been replaced.
 */
package com.talnotia.steamcardfarmer.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Foreground service that owns the Steam session and handles its lifecycle intents.
 */
public final class SteamSessionService extends Service {
    /**
     * Static, so command admission is serialized across every instance of this service in the
     * process, not only within one instance.
     */
    private static final Object RUNTIME_LOCK = new Object();
    /**
     * Runtime counter raised by every start action and every STOP_SESSION; being static, it
     * outlives a single service instance.
     */
    private static final AtomicLong RUNTIME_INTENT = new AtomicLong();
    /**
     * The last STOP_SESSION with the auth epoch and runtime value it was admitted under; a later
     * start action clears it.
     */
    private static final AtomicReference<RuntimeStop> PENDING_RUNTIME_STOP = new AtomicReference<>();

    private FarmSettingsStore farmSettings;
    private FarmCatalogStore farmCatalog;
    private FarmQueueStore farmQueue;
    private FarmControlStore farmControl;
    private FarmLifetimeStatsStore lifetimeStats;
    private ScheduledExecutorService executor;
    private ScheduledExecutorService controlExecutor;
    private SessionNotification notification;
    private SessionStateStore state;
    private SteamSessionStore tokens;
    private volatile SteamAuthenticatedSession session;
    /**
     * Written inside synchronized (this) in deferLoginCooldown and its scheduled task, so at most
     * one delayed reconnect is pending.
     */
    private volatile ScheduledFuture<?> reconnectFuture;
    /**
     * Set to a store that needs recovering; recoverHistoryBeforeDial consumes it once and then
     * clears it.
     */
    private volatile FarmHistoryStore pendingHistoryRecovery;
    private volatile AccountFence accountFence;
    private volatile SteamSessionStore.Snapshot accountLogin;
    private volatile boolean commandAwaitingStable;
    /**
     * Set under farmIntentLock when a farm control action is admitted, and cleared only when that
     * command reaches the start stage.
     */
    private volatile boolean farmTransitionPending;
    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * processAdmittedCommand checks this so it does not queue a second connect while one is
     * already running.
     */
    private final AtomicBoolean connectInFlight = new AtomicBoolean();
    private final AtomicReference<LossPause> lossPause = new AtomicReference<>();
    private volatile String accountOwner = "";
    /**
     * processPausedStart compares this with its own version to tell whether its processCommand
     * call got through.
     */
    private volatile long lastStartedVersion;
    private volatile int latestStartId;
    private volatile long durableStopRuntime;
    private volatile boolean discoveryRequested;
    private volatile boolean initialized;
    private volatile ManualConflict manualConflict;
    private boolean recoveryStopped;

    /**
     * Every admitted command except REFRESH_FARM_PLAN increments this; a queued worker whose
     * version no longer matches gives up.
     */
    private final AtomicLong commandVersion = new AtomicLong();
    /**
     * Slot for one parked command, filled only by compareAndSet from null, so at most one start
     * waits at a time.
     */
    private final AtomicReference<Runnable> latestCommand = new AtomicReference<>();
    private final Object farmIntentLock = new Object();
    private volatile long durableStopEpoch = Long.MIN_VALUE;
    /**
     * Versions come from incrementAndGet on a counter that starts at zero, so they begin at 1 and
     * never equal -1 before the first stop.
     */
    private volatile long durableStopVersion = -1L;

    /**
     * Ties a stop to the auth epoch and runtime value that were current when it was admitted.
     */
    private static final class RuntimeStop {
        final long authEpoch;
        final long intent;

        RuntimeStop(long authEpoch, long intent) {
            this.authEpoch = authEpoch;
            this.intent = intent;
        }
    }

    /**
     * Snapshot of a manual session conflict: the login, the result code, the time it was received,
     * the connection, the observed epoch and the start id; retired is the only field that can
     * change.
     */
    private static final class ManualConflict {
        final SteamSessionStore.Snapshot login;
        final int result;
        final long receivedAt;
        final SteamAuthenticatedSession connection;
        final long observedEpoch;
        final int startId;
        boolean retired;

        ManualConflict(
            SteamSessionStore.Snapshot login,
            int result,
            long receivedAt,
            SteamAuthenticatedSession connection,
            long observedEpoch,
            int startId
        ) {
            this.login = login;
            this.result = result;
            this.receivedAt = receivedAt;
            this.connection = connection;
            this.observedEpoch = observedEpoch;
            this.startId = startId;
        }
    }

    /**
     * Marks a paused login loss; original is compared by identity with accountLogin to decide
     * whether a START_SESSION may resume it.
     */
    private static final class LossPause {
        final AtomicBoolean failureReported = new AtomicBoolean();
        final SteamSessionStore.Snapshot original;
        final long epoch;
        final long at;

        LossPause(SteamSessionStore.Snapshot original, long epoch, long at) {
            this.original = original;
            this.epoch = epoch;
            this.at = at;
        }
    }

    /**
     * Admits one start request under RUNTIME_LOCK, turns it into a versioned command and queues
     * it; a negative receivedVersion skips the version check. Any transport detached for a stop is
     * finished in the finally block, after the lock is released.
     */
    private int acceptStartCommand(Intent intent, int flags, int startId, long receivedVersion) {
        DetachedTransport retiring = null;
        try {
            synchronized (RUNTIME_LOCK) {
                // For example, a command sent with receivedVersion 5 while commandVersion is
                // already 6 is dropped as stale.
                if (
                    destroyed.get()
                        || (receivedVersion >= 0L && commandVersion.get() != receivedVersion)
                ) {
                    return START_NOT_STICKY;
                }
                if (
                    intent != null && intent.hasExtra("farm_command_epoch")
                        && !SessionBoundary.isEpoch(intent.getLongExtra(
                            "farm_command_epoch",
                            -1L
                        ))
                ) {
                    return START_NOT_STICKY;
                }
                // The owner check applies only when the fence carries an epoch that
                // SessionBoundary accepts; without one, any owner extra passes.
                AccountFence admittedOwner = accountFence;
                if (
                    intent != null && intent.hasExtra("farm_command_owner")
                        && admittedOwner != null
                        && SessionBoundary.isEpoch(admittedOwner.epoch)
                        && !admittedOwner.owner.equals(intent.getStringExtra(
                            "farm_command_owner"
                        ))
                ) {
                    return START_NOT_STICKY;
                }
                // Queued work runs on a copy, so later changes to the caller's Intent cannot reach
                // it.
                Intent admitted = intent == null ? null : new Intent(intent);
                String action = admitted == null ? null : admitted.getAction();
                latestStartId = startId;
                // Start actions go to the foreground with the bootstrap notification before any
                // worker has run.
                if (isStartIntent(action)) {
                    startForegroundSafely(SessionNotification.bootstrap(this));
                }
                long authEpoch = SessionBoundary.epoch();
                RuntimeStop pendingStop = PENDING_RUNTIME_STOP.get();
                long runtime = RUNTIME_INTENT.get();
                // A stop still pending for this auth epoch replaces any non-start command.
                boolean recoverPendingStop = !isStartIntent(action)
                    && !"com.talnotia.steamcardfarmer.action.STOP_SESSION".equals(action)
                    && pendingStop != null
                    && pendingStop.authEpoch == authEpoch
                    && pendingStop.intent == RUNTIME_INTENT.get();
                // Example: a STOP_SESSION recorded runtime 7; a PAUSE_FARM arriving in the same
                // auth epoch with runtime still 7 becomes a STOP_SESSION. A start in between would
                // have raised the runtime to 8 and cleared the pending stop.
                if (recoverPendingStop) {
                    admitted = new Intent().setAction("com.talnotia.steamcardfarmer.action.STOP_SESSION");
                    runtime = pendingStop.intent;
                    action = "com.talnotia.steamcardfarmer.action.STOP_SESSION";
                } else if (isStartIntent(action)) {
                    runtime = RUNTIME_INTENT.incrementAndGet();
                    PENDING_RUNTIME_STOP.set(null);
                } else if ("com.talnotia.steamcardfarmer.action.STOP_SESSION".equals(action)) {
                    runtime = RUNTIME_INTENT.incrementAndGet();
                    PENDING_RUNTIME_STOP.set(new RuntimeStop(authEpoch, runtime));
                }
                // Resume applies only to START_SESSION carrying both owner and epoch extras, with
                // the owner matching accountOwner and a loss pause recorded for the very same
                // login snapshot.
                LossPause pending = lossPause.get();
                SteamSessionStore.Snapshot resumeLogin = "com.talnotia.steamcardfarmer.action.START_SESSION".equals(action)
                    && pending != null
                    && pending.original == accountLogin
                    && intent != null
                    && intent.hasExtra("farm_command_owner")
                    && intent.hasExtra("farm_command_epoch")
                    && accountOwner.equals(intent.getStringExtra("farm_command_owner"))
                    ? pending.original
                    : null;
                // A refresh reuses the current version, so earlier queued commands stay valid;
                // every other action increments it and so replaces them.
                long admittedVersion = "com.talnotia.steamcardfarmer.action.REFRESH_FARM_PLAN".equals(action)
                    ? commandVersion.get()
                    : commandVersion.incrementAndGet();
                // The stop is recorded here and the session is deactivated and detached before its
                // worker runs, so commands admitted in the meantime already see the service as
                // inactive.
                if ("com.talnotia.steamcardfarmer.action.STOP_SESSION".equals(action)) {
                    durableStopEpoch = authEpoch;
                    durableStopVersion = admittedVersion;
                    durableStopRuntime = runtime;
                    active.set(false);
                    clearLossPause();
                    retiring = detachTransportLocked(true);
                } else if (
                    "com.talnotia.steamcardfarmer.action.PAUSE_FARM".equals(action)
                        || "com.talnotia.steamcardfarmer.action.STOP_FARM".equals(action)
                        || "com.talnotia.steamcardfarmer.action.RESUME_FARM".equals(action)
                        || "com.talnotia.steamcardfarmer.action.SKIP_FARM".equals(action)
                ) {
                    // The flag is set before invalidateFarmWork runs, and it stays set until
                    // processAdmittedCommand claims the version for this command.
                    synchronized (farmIntentLock) {
                        farmTransitionPending = true;
                    }
                    invalidateFarmWork();
                }
                // Stops, refreshes and all other commands each go to their own queue.
                if ("com.talnotia.steamcardfarmer.action.STOP_SESSION".equals(action)) {
                    enqueueStop(() -> stopOnWorker(admittedVersion, authEpoch));
                } else {
                    final Intent finalIntent = admitted;
                    final long finalVersion = admittedVersion;
                    if ("com.talnotia.steamcardfarmer.action.REFRESH_FARM_PLAN".equals(action)) {
                        enqueueRefresh(() -> processCommand(finalIntent, finalVersion, authEpoch, startId));
                    } else {
                        enqueueCommand(() -> processPausedStart(
                            finalIntent,
                            finalVersion,
                            authEpoch,
                            startId,
                            resumeLogin
                        ));
                    }
                }
                // A stop returns START_NOT_STICKY so the system does not bring the service back
                // for it; all other commands return START_STICKY.
                return "com.talnotia.steamcardfarmer.action.STOP_SESSION".equals(action)
                    ? START_NOT_STICKY
                    : START_STICKY;
            }
        } finally {
            finishRetirement(retiring);
        }
    }

    /**
     * With no resume login this simply forwards to processCommand. Otherwise it tries up to three
     * times while the version and login snapshot stay the same, and then parks itself in
     * latestCommand.
     */
    private void processPausedStart(
        Intent admitted,
        long admittedVersion,
        long enqueuedEpoch,
        int startId,
        SteamSessionStore.Snapshot resumeLogin
    ) {
        if (resumeLogin == null) {
            processCommand(admitted, admittedVersion, enqueuedEpoch, startId);
            return;
        }
        for (int attempt = 0; attempt < 3; attempt++) {
            if (
                destroyed.get()
                    || commandVersion.get() != admittedVersion
                    || resumeLogin != accountLogin
            ) {
                return;
            }
            long epoch = SessionBoundary.epoch();
            try {
                // If the saved tokens no longer match the paused login, the command runs once as
                // an ordinary command, provided it is still current.
                if (!tokens.isCurrent(resumeLogin)) {
                    if (currentCommand(admittedVersion, enqueuedEpoch)) {
                        processCommand(admitted, admittedVersion, enqueuedEpoch, startId);
                    }
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
            // The command runs only under an epoch SessionBoundary accepts. A new
            // lastStartedVersion or commandVersion shows that it was handled or replaced, which
            // ends the retries.
            if (SessionBoundary.isEpoch(epoch)) {
                processCommand(admitted, admittedVersion, epoch, startId);
                if (lastStartedVersion == admittedVersion || commandVersion.get() != admittedVersion) {
                    return;
                }
            }
        }
        // Park the start until the login settles.
        synchronized (RUNTIME_LOCK) {
            // Parks only when the slot is empty and nothing has changed; if another command is
            // already parked, this one is dropped.
            if (
                !destroyed.get()
                    && commandVersion.get() == admittedVersion
                    && resumeLogin == accountLogin
                    && latestCommand.compareAndSet(
                        null,
                        () -> processPausedStart(
                            admitted,
                            admittedVersion,
                            enqueuedEpoch,
                            startId,
                            resumeLogin
                        )
                    )
            ) {
                commandAwaitingStable = true;
                observeLossPause();
            }
        }
    }

    /**
     * RESUME_FARM counts as a start, so it raises the runtime and clears a pending stop.
     * PAUSE_FARM, STOP_FARM, SKIP_FARM, REFRESH_FARM_PLAN and STOP_SESSION do not.
     */
    private static boolean isStartIntent(String action) {
        return "com.talnotia.steamcardfarmer.action.START_SESSION".equals(action)
            || "com.talnotia.steamcardfarmer.action.AUTOMATE".equals(action)
            || "com.talnotia.steamcardfarmer.action.DISCOVER_NOW".equals(action)
            || "com.talnotia.steamcardfarmer.action.RETRY_NOW".equals(action)
            || "com.talnotia.steamcardfarmer.action.RESUME_FARM".equals(action);
    }

    /**
     * Notification control intents are checked and run under SessionBoundary.LOCK with the epoch
     * current at that moment, not the epoch from when they were queued.
     */
    private void processCommand(Intent intent, long admittedVersion, long authEpoch, int startId) {
        if (SessionNotification.isControlIntent(intent)) {
            synchronized (SessionBoundary.LOCK) {
                if (!SessionNotification.currentControl(this, intent)) {
                    return;
                }
                processAdmittedCommand(intent, admittedVersion, SessionBoundary.epoch(), startId);
            }
            return;
        }
        processAdmittedCommand(intent, admittedVersion, authEpoch, startId);
    }

    /**
     * Runs the gates in order: service state, version and epoch, account binding, owner, discovery
     * generation. Then it handles a manual conflict, applies the farm mode and finally starts,
     * reuses or reconnects the session.
     */
    private void processAdmittedCommand(
        Intent intent,
        long admittedVersion,
        long authEpoch,
        int startId
    ) {
        if (!initialized || recoveryStopped || !currentCommand(admittedVersion, authEpoch)) {
            return;
        }
        // Binding the account stores can change the version or epoch, so the command is checked
        // again afterwards.
        bindAccountStores();
        if (!currentCommand(admittedVersion, authEpoch)) {
            return;
        }
        if (
            intent != null
                && intent.hasExtra("farm_command_owner")
                && !accountOwner.equals(intent.getStringExtra(
                    "farm_command_owner"
                ))
        ) {
            return;
        }
        String action = intent == null ? null : intent.getAction();
        // A discovery intent must name the current owner and a generation that
        // DiscoveryCoordinator still accepts.
        if (
            intent != null
                && intent.hasExtra("discovery_generation")
                && (!accountOwner.equals(intent.getStringExtra(
                        "discovery_owner"
                    ))
                    || !DiscoveryCoordinator.isGeneration(intent.getLongExtra(
                        "discovery_generation",
                        -1L
                    )))
        ) {
            return;
        }
        if ("com.talnotia.steamcardfarmer.action.STOP_SESSION".equals(action)) {
            stopOnWorker(admittedVersion, authEpoch);
            return;
        }
        // While a manual conflict is held, only an explicit resume gets past. Pause, stop and skip
        // still change the farm state; then the conflict is settled, the session is deactivated
        // and a notice is posted.
        if (manualConflictHeld()) {
            if (!explicitConflictResume(action)) {
                if ("com.talnotia.steamcardfarmer.action.PAUSE_FARM".equals(action)) {
                    farmControl.setMode(FarmMode.PAUSED);
                } else if ("com.talnotia.steamcardfarmer.action.STOP_FARM".equals(action)) {
                    farmControl.setMode(FarmMode.STOPPED);
                    lifetimeStats.markAutoFlowStopped(System.currentTimeMillis());
                } else if ("com.talnotia.steamcardfarmer.action.SKIP_FARM".equals(action)) {
                    skipCurrentGame(
                        intent.getStringExtra("com.talnotia.steamcardfarmer.extra.SKIP_REASON")
                    );
                }
                ManualConflict conflict = manualConflict;
                if (conflict != null) {
                    settleSessionConflict(conflict, admittedVersion, 0);
                }
                if (currentCommand(admittedVersion, authEpoch)) {
                    active.set(false);
                    postConflictNotice(
                        conflict,
                        admittedVersion,
                        startId,
                        accountLogin
                    );
                }
                return;
            }
            // If the conflict cannot be resumed, the command ends here without touching the farm
            // mode.
            if (!resumeSessionConflict(manualConflict, admittedVersion, authEpoch)) {
                return;
            }
        }
        if ("com.talnotia.steamcardfarmer.action.PAUSE_FARM".equals(action)) {
            farmControl.setMode(FarmMode.PAUSED);
        } else if ("com.talnotia.steamcardfarmer.action.STOP_FARM".equals(action)) {
            farmControl.setMode(FarmMode.STOPPED);
            lifetimeStats.markAutoFlowStopped(System.currentTimeMillis());
        } else if ("com.talnotia.steamcardfarmer.action.RESUME_FARM".equals(action)) {
            farmControl.setMode(FarmMode.RUNNING);
            state.setDesired(true);
        } else if ("com.talnotia.steamcardfarmer.action.SKIP_FARM".equals(action)) {
            skipCurrentGame(intent == null
                ? null
                : intent.getStringExtra("com.talnotia.steamcardfarmer.extra.SKIP_REASON"));
        } else if ("com.talnotia.steamcardfarmer.action.AUTOMATE".equals(action)) {
            farmControl.setMode(FarmMode.RUNNING);
            state.setDesired(true);
            lifetimeStats.markAutoFlowStarted(System.currentTimeMillis());
            discoveryRequested = true;
        } else if ("com.talnotia.steamcardfarmer.action.DISCOVER_NOW".equals(action)) {
            state.setDesired(true);
            discoveryRequested = true;
        } else if ("com.talnotia.steamcardfarmer.action.RETRY_NOW".equals(action)) {
            state.setDesired(true);
            lifetimeStats.markRetry(System.currentTimeMillis());
        }
        if ("com.talnotia.steamcardfarmer.action.START_SESSION".equals(action)) {
            state.setDesired(true);
        }
        // Example: a PAUSE_FARM while the session is not desired stops the service instead of
        // connecting.
        if (!state.desired()) {
            stopSelf();
            return;
        }
        // Claiming the version under farmIntentLock clears the flag set at admission only if no
        // newer command has arrived since.
        synchronized (farmIntentLock) {
            if (!currentCommand(admittedVersion, authEpoch)) {
                return;
            }
            farmTransitionPending = false;
            lastStartedVersion = admittedVersion;
        }
        if (!active.get()) {
            startForegroundSafely(notification.starting());
        } else if (session != null && !session.playingBlocked() && !"connected".equals(state.state())) {
            state.setState("connected");
        }
        boolean farmControlAction = "com.talnotia.steamcardfarmer.action.PAUSE_FARM".equals(action)
            || "com.talnotia.steamcardfarmer.action.STOP_FARM".equals(action)
            || "com.talnotia.steamcardfarmer.action.RESUME_FARM".equals(action)
            || "com.talnotia.steamcardfarmer.action.SKIP_FARM".equals(action);
        boolean discoveryAction = "com.talnotia.steamcardfarmer.action.AUTOMATE".equals(action)
            || "com.talnotia.steamcardfarmer.action.DISCOVER_NOW".equals(action);
        boolean retryAction = "com.talnotia.steamcardfarmer.action.RETRY_NOW".equals(action);
        // Actions outside the known set, or any action while inactive, start a fresh connection;
        // the compareAndSet lets only one caller begin it.
        if (
            !("com.talnotia.steamcardfarmer.action.START_SESSION".equals(action)
                || "com.talnotia.steamcardfarmer.action.REFRESH_FARM_PLAN".equals(action)
                || farmControlAction
                || discoveryAction
                || retryAction)
                || !active.get()
        ) {
            if (active.compareAndSet(false, true)) {
                state.setState("starting");
                controlExecutor.execute(this::refreshControlPlane);
                executor.execute(this::connect);
            }
        } else if (session == null) {
            ScheduledFuture<?> pending = reconnectFuture;
            if (retryAction && pending != null && !pending.isDone()) {
                cancelReconnect();
                pending = null;
            }
            if (!connectInFlight.get() && (pending == null || pending.isDone())) {
                executor.execute(this::connect);
            }
        } else {
            // With a live session, a skip applies the plan and starts final verification if the
            // queue is then empty. DISCOVER_NOW does not reapply the plan.
            if ("com.talnotia.steamcardfarmer.action.SKIP_FARM".equals(action)) {
                executor.execute(() -> {
                    applyFarmPlan();
                    if (session != null && farmControl.mode().shouldPlay()
                        && farmQueue.orderedAppIds(farmCatalog, farmSettings).isEmpty()) {
                        startFinalVerification();
                    }
                });
            } else if (!"com.talnotia.steamcardfarmer.action.DISCOVER_NOW".equals(action)) {
                executor.execute(this::applyFarmPlan);
            }
            // && binds tighter than ||, so discovery actions always schedule discovery, while
            // RESUME_FARM does so only when the ordered queue is empty.
            if (discoveryAction || "com.talnotia.steamcardfarmer.action.RESUME_FARM".equals(action)
                && farmQueue.orderedAppIds(farmCatalog, farmSettings).isEmpty()) {
                scheduleDiscovery(0, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * API 34 and later use the startForeground overload that takes a type flag; older releases use
     * the two-argument form. Both use ID 1001, so each later notification replaces the earlier
     * one.
     */
    private void startForegroundSafely(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1001,
                notification,
                1073741824
            );
        } else {
            startForeground(1001, notification);
        }
    }

    /**
     * Returns true and schedules one reconnect when a login cooldown is still running. For the two
     * listed errors, the wait stretches to nextReconnectAt. Example: now 1000, cooldown until 500,
     * nextReconnectAt 4000 gives until 4000, which is saved and leads to a connect 3000 ms later.
     */
    private synchronized boolean deferLoginCooldown(long now) {
        long until = state.loginCooldownUntil();
        String error = state.lastError();
        if ("steam_result_84".equals(error) || "steam_result_87".equals(error)) {
            until = Math.max(until, state.nextReconnectAt());
        }
        if (until <= now) return false;
        if (until > state.loginCooldownUntil()) state.markLoginCooldown(until);
        if (reconnectFuture == null || reconnectFuture.isDone()) {
            reconnectFuture = executor.schedule(() -> {
                // The future is cleared under the same monitor before connect runs, so connect can
                // schedule a new one.
                synchronized (this) { reconnectFuture = null; }
                connect();
            }, until - now, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    /**
     * Returns true when no recovery is pending. It checks shouldRun before and after recovering,
     * and clears the field only if no other store has replaced it meanwhile.
     */
    private boolean recoverHistoryBeforeDial() {
        FarmHistoryStore store = pendingHistoryRecovery;
        if (store == null) return true;
        if (!shouldRun()) return false;
        store.recoverInactive();
        if (!shouldRun()) return false;
        synchronized (this) {
            if (pendingHistoryRecovery == store) pendingHistoryRecovery = null;
        }
        return true;
    }

}

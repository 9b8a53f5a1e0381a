/*
 * Runs as an Android foreground service that keeps one authenticated Steam connection per
 * signed-in account and runs farm commands against per-account stores. onCreate builds four
 * single-thread executors, shows a bootstrap notification, and then moves store setup onto the
 * supervisor thread, where bindAccountStores rebuilds every owner-keyed store whenever the token
 * snapshot's steamId changes. Commands land in latest-wins slots and are drained one at a time on
 * the supervisor thread, with notification commands first and stops next. Work runs inside
 * workScope, whose thread-local admission check and optional AuthRequest go stale once farmIntent
 * is bumped by invalidateFarmWork or detachTransportLocked.
 */
package com.talnotia.steamcardfarmer.service;

import android.content.Context;
import android.os.Handler;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.analytics.CardObservationStore;
import com.talnotia.steamcardfarmer.analytics.CardSetSnapshotStore;
import com.talnotia.steamcardfarmer.data.CardsBackupManager;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCommitStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.ops.OpsMetricsStore;
import com.talnotia.steamcardfarmer.stats.FarmStatsSync;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import com.talnotia.steamcardfarmer.steam.ws.ConnectionAttempt;
import com.talnotia.steamcardfarmer.update.DynamicUpdateEngine;
import com.talnotia.steamcardfarmer.update.RuntimeControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.BooleanSupplier;

public final class SteamSessionService extends android.app.Service {
    public static final String ACTION_AUTOMATE = "com.talnotia.steamcardfarmer.action.AUTOMATE";
    public static final String ACTION_RESTORE = "com.talnotia.steamcardfarmer.action.RESTORE_SESSION";
    public static final String ACTION_START = "com.talnotia.steamcardfarmer.action.START_SESSION";
    public static final String ACTION_STOP = "com.talnotia.steamcardfarmer.action.STOP_SESSION";
    public static final String ACTION_DISCOVER_NOW = "com.talnotia.steamcardfarmer.action.DISCOVER_NOW";
    public static final String ACTION_STOP_FARM = "com.talnotia.steamcardfarmer.action.STOP_FARM";
    public static final String ACTION_REFRESH_FARM_PLAN = "com.talnotia.steamcardfarmer.action.REFRESH_FARM_PLAN";
    public static final String ACTION_PAUSE_FARM = "com.talnotia.steamcardfarmer.action.PAUSE_FARM";
    public static final String ACTION_RESUME_FARM = "com.talnotia.steamcardfarmer.action.RESUME_FARM";
    public static final String ACTION_SKIP_FARM = "com.talnotia.steamcardfarmer.action.SKIP_FARM";
    public static final String ACTION_RETRY_NOW = "com.talnotia.steamcardfarmer.action.RETRY_NOW";
    public static final String EXTRA_SKIP_REASON = "com.talnotia.steamcardfarmer.extra.SKIP_REASON";
    public static final String SKIP_REASON_HOME = "home";
    public static final String SKIP_REASON_NOTIFICATION = "notification";
    public static final String EXTRA_COMMAND_OWNER = "farm_command_owner";
    public static final String EXTRA_COMMAND_EPOCH = "farm_command_epoch";
    public static final String EXTRA_DISCOVERY_OWNER = "discovery_owner";
    public static final String EXTRA_DISCOVERY_GENERATION = "discovery_generation";
    /**
     * Weak reference to the most recently created instance, replaced in onCreate, so this static
     * field never keeps a torn-down service reachable.
     */
    private static volatile java.lang.ref.WeakReference<SteamSessionService> LIVE =
            new java.lang.ref.WeakReference<>(null);
    // Atomic swaps of the live session and the pending dial, used when the transport is detached.
    private static final AtomicReferenceFieldUpdater<SteamSessionService, SteamAuthenticatedSession> SESSION =
            AtomicReferenceFieldUpdater.newUpdater(SteamSessionService.class,
                    SteamAuthenticatedSession.class, "session");
    private static final AtomicReferenceFieldUpdater<SteamSessionService, ConnectionAttempt> DIAL =
            AtomicReferenceFieldUpdater.newUpdater(SteamSessionService.class,
                    ConnectionAttempt.class, "pendingConnect");
    private static final Object RUNTIME_LOCK = new Object();
    /**
     * Counter shared by all instances; onCreate takes the next value, so the first instance is 1
     * and each later one is one higher.
     */
    private static final AtomicLong SERVICE_INSTANCES = new AtomicLong();
    private static final AtomicLong RUNTIME_INTENT = new AtomicLong();
    private static final AtomicReference<RuntimeStop> PENDING_RUNTIME_STOP =
            new AtomicReference<>();
    /**
     * Pairs an auth epoch with an intent counter value, captured together so both can be compared
     * as one unit.
     */
    private static final class RuntimeStop {
        final long authEpoch;
        final long intent;
        RuntimeStop(long epoch, long intent) { authEpoch = epoch; this.intent = intent; }
    }
    /**
     * Everything except retired is fixed at construction; retired is the only field that can
     * change afterwards.
     */
    private static final class ManualConflict {
        final SteamSessionStore.Snapshot login; final int result; final long receivedAt;
        final SteamAuthenticatedSession connection;
        final long observedEpoch; final int startId; boolean retired;
        ManualConflict(SteamSessionStore.Snapshot login, int result, long receivedAt,
                SteamAuthenticatedSession connection, long observedEpoch, int startId) {
            this.login = login; this.result = result; this.receivedAt = receivedAt;
            this.connection = connection; this.observedEpoch = observedEpoch;
            this.startId = startId;
        }
    }
    /**
     * failureReported is an AtomicBoolean, so compareAndSet lets only one thread flip it from
     * false to true.
     */
    private static final class LossPause {
        final SteamSessionStore.Snapshot original; final long epoch, at;
        final AtomicBoolean failureReported = new AtomicBoolean();
        LossPause(SteamSessionStore.Snapshot s, long e, long at) { original = s; epoch = e; this.at = at; }
    }
    /**
     * Built in bindAccountStores for the bound login; it reports false once that snapshot's tokens
     * are unusable or the store no longer treats it as current.
     */
    private volatile BooleanSupplier accountCurrent;
    /**
     * Null whenever the bound account was not current, or the SessionBoundary epoch had already
     * moved on, at binding time.
     */
    private volatile AccountFence accountFence;
    private volatile SteamSessionStore.Snapshot accountLogin;
    private volatile long blockedClockAt;
    private volatile SteamAuthenticatedSession blockedClockSession;
    private volatile boolean commandAwaitingStable;
    private volatile boolean connectAfterLossPause;
    private volatile ScheduledFuture<?> controlUpdateFuture;
    private DiscoveryCommitStore discoveryCommits;
    private volatile ScheduledFuture<?> discoveryFuture;
    private volatile boolean discoveryRequested;
    private DiscoveryStateStore discoveryState;
    private volatile ScheduledFuture<?> dropCheckFuture;
    private volatile long durableStopRuntime;
    private DynamicUpdateEngine dynamicUpdates;
    private volatile boolean farmTransitionPending;
    private volatile ScheduledFuture<?> heartbeatFuture;
    private long lastHeartbeatDiagnosticAt;
    private long lastHistoryCheckpointAt;
    private volatile int latestStartId;
    private volatile long loginThrottleUntilMs;
    private AutoCloseable lossObserver;
    private volatile ManualConflict manualConflict;
    private OpsMetricsStore metrics;
    private NetworkRecoveryMonitor networkMonitor;
    private volatile boolean networkUnavailable;
    private SessionNotification notification;
    private volatile long offlineClockAt;
    private volatile long pausedClockAt;
    private volatile SteamAuthenticatedSession pausedClockSession;
    private volatile ConnectionAttempt pendingConnect;
    private volatile FarmHistoryStore pendingHistoryRecovery;
    private int reconnectAttempt;
    private volatile ScheduledFuture<?> reconnectFuture;
    private RuntimeControl runtimeControl;
    private volatile SteamAuthenticatedSession session;
    private SteamSessionStore tokens;
    /**
     * Cleared when bindAccountStores switches owners; farm AuthRequests created by workScope(true)
     * fail while it is false.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicBoolean connectInFlight = new AtomicBoolean();
    private final AtomicBoolean discoveryInFlight = new AtomicBoolean();
    private final ConcurrentHashMap<Integer, Long> publicCardSyncAt = new ConcurrentHashMap<>();
    private final AtomicReference<LossPause> lossPause = new AtomicReference<>();
    private final AtomicBoolean lossPauseQueued = new AtomicBoolean();
    /**
     * drainCommands compares this value before and after a drain to tell whether loss-pause
     * activity happened while the command ran.
     */
    private final AtomicLong lossPauseSignal = new AtomicLong();
    private final Object lossObserverLock = new Object();
    private String recoveryPauseError = "";
    private final AtomicReference<DiscoveryCoordinator.Operation> serviceDiscovery = new AtomicReference<>();
    private final AtomicReference<Runnable> latestConflictEffect = new AtomicReference<>();
    private final AtomicBoolean conflictEffectPosted = new AtomicBoolean();
    /**
     * Incremented on every detach, so each connection lifetime gets its own number.
     */
    private final AtomicLong connectionEpoch = new AtomicLong();
    private volatile String accountOwner = "";
    /**
     * Per-thread admission check installed by workScope; nested scopes chain to the outer one and
     * restore it on close.
     */
    private final ThreadLocal<BooleanSupplier> workAdmission = new ThreadLocal<>();
    private final ThreadLocal<AuthRequest> webRequest = new ThreadLocal<>();
    /**
     * MIN_VALUE and -1 act as "no durable stop recorded" markers, because they differ from any
     * epoch or version already seen.
     */
    private volatile long durableStopEpoch = Long.MIN_VALUE;
    private volatile long durableStopVersion = -1L;
    private volatile Handler conflictHandler;
    private final java.util.concurrent.atomic.AtomicBoolean playingTransitionQueued =
            new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicReference<PlayingTransition> latestPlayingTransition =
            new java.util.concurrent.atomic.AtomicReference<>();
    private SessionStateStore state; private FarmQueueStore farmQueue;
    private FarmCatalogStore farmCatalog;
    private FarmControlStore farmControl; private FarmStatusStore farmStatus;
    private FarmHistoryStore farmHistory;
    private FarmLifetimeStatsStore lifetimeStats;
    private CardSetSnapshotStore cardSnapshots;
    private CardObservationStore cardObservations;
    private FarmSettingsStore farmSettings; private FarmStatsSync statsSync;
    /**
     * Farm AuthRequests currently open. invalidateFarmWork closes and clears them;
     * detachTransportLocked removes them and hands them off.
     */
    private final Set<AuthRequest> webCalls = ConcurrentHashMap.newKeySet();
    private volatile long lastStartedVersion;
    private java.util.concurrent.ScheduledExecutorService executor,
            webExecutor, controlExecutor;
    private ExecutorService readerExecutor;
    /**
     * currentCommand accepts a command only while this still equals the version it captured.
     */
    private final AtomicLong commandVersion = new AtomicLong();
    /**
     * Latest-wins slots: a new value replaces an undrained one, so a burst of commands of one kind
     * runs only the newest.
     */
    private final AtomicReference<NotificationCommand> latestNotification = new AtomicReference<>();
    private final AtomicReference<Runnable> latestCommand = new AtomicReference<>();
    private final AtomicReference<Runnable> latestStop = new AtomicReference<>();
    private final AtomicReference<Runnable> latestRefresh =
            new AtomicReference<>();
    /**
     * True while a drain task is queued or running, so at most one drain is pending on the
     * supervisor executor.
     */
    private final AtomicBoolean commandDrainQueued = new AtomicBoolean();
    private boolean recoveryStopped;

    private volatile boolean initialized;
    private final java.util.concurrent.atomic.AtomicBoolean destroyed =
            new java.util.concurrent.atomic.AtomicBoolean();
    private final Object farmIntentLock = new Object();
    private volatile long serviceInstance;
    /**
     * Generation for farm work; every increment invalidates admissions and AuthRequests captured
     * under an earlier value.
     */
    private final java.util.concurrent.atomic.AtomicLong farmIntent =
            new java.util.concurrent.atomic.AtomicLong();
    /**
     * Does only quick setup on the main thread and pushes store loading to the supervisor
     * executor.
     */
    @Override public void onCreate() {
        super.onCreate();
        serviceInstance = SERVICE_INSTANCES.incrementAndGet();
        // Each role gets its own single-thread executor, so tasks on one run in submission order
        // and a slow queue cannot stall the others.
        executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                runnable -> daemon(runnable, "steam-session-supervisor"));
        webExecutor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                runnable -> daemon(runnable, "steam-drop-monitor"));
        controlExecutor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                runnable -> daemon(runnable, "skazka-control-plane"));
        readerExecutor = Executors.newSingleThreadExecutor(
                runnable -> daemon(runnable, "steam-cm-reader"));
        statsApp = getApplicationContext();
        statsSync = new FarmStatsSync(); LIVE = new WeakReference<>(this);
        // Promotes to foreground before the slower initialization, because a started foreground
        // service must call startForeground promptly.
        startForegroundSafely(SessionNotification.bootstrap(this));
        executor.execute(this::initializeOnWorker);
    }

    private Context statsApp;

    /**
     * Runs first on the supervisor executor, so commands drained later on that same executor see
     * the stores it builds.
     */
    private void initializeOnWorker() {
        // onDestroy may already have run before this task started; setup is skipped in that case.
        if (destroyed.get()) return;
        // Without readable preferences nothing can be loaded, so the service drops its
        // notification and stops itself; recoveryStopped records why.
        if (!CardsBackupManager.preferencesReady(this)) {
            recoveryStopped = true;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        tokens = new SteamSessionStore(this);
        // Runs while notification and runtimeControl are still null; both are bound to the account
        // explicitly a few lines below.
        bindAccountStores();
        farmSettings = new FarmSettingsStore(this);
        metrics = new OpsMetricsStore(this);
        runtimeControl = new RuntimeControl(this); applyKnownBlacklist();
        dynamicUpdates = new DynamicUpdateEngine(this);
        notification = new SessionNotification(this);
        notification.bindAccount(accountLogin);
        networkMonitor = new NetworkRecoveryMonitor(
                this, this::onNetworkReady, this::onNetworkUnavailable);
        networkMonitor.start();
        initialized = true;
        // Checks destroyed again after starting the monitor, so a teardown that began during setup
        // still gets the monitor closed.
        if (destroyed.get()) networkMonitor.close();
    }

    /**
     * Synchronized so two rebinds cannot interleave their swaps of owner, login and stores.
     */
    private synchronized void bindAccountStores() {
        long epoch = SessionBoundary.epoch();
        SteamSessionStore.Snapshot login = null;
        // A snapshot that throws counts as signed out, which gives an empty owner.
        try { login = tokens.snapshot(); } catch (Exception ignored) {}
        String owner = login != null && login.tokens != null
                ? login.tokens.steamId : "";
        // Same owner and still usable keeps every existing store and only refreshes the fence.
        // Example: token refresh for steamId A leaves A bound; switching from A to B, or to ""
        // after sign-out, falls through to a full rebuild.
        boolean current = accountCurrent != null && owner.equals(accountOwner) &&
                accountCurrent.getAsBoolean();
        if (current) {
            accountFence = SessionBoundary.isEpoch(epoch)
                    ? new AccountFence(owner, epoch) : null;
            if (notification != null) notification.bindAccount(accountLogin);
            return;
        }
        // A non-null state means an earlier account was bound, so its connection and pending
        // reconnect are torn down before new stores replace the old ones.
        if (state != null) { active.set(false); closeSession(); cancelReconnect(); }
        clearLossPause();
        offlineClockAt = 0L;
        accountOwner = owner; accountLogin = login;
        manualConflict = null;
        // The supplier captures this exact snapshot, not the accountLogin field, so it keeps
        // judging the login it was built for even after a later rebind.
        SteamSessionStore.Snapshot cursor = login;
        accountCurrent = () -> {
            try { return cursor != null && cursor.tokens != null &&
                    cursor.tokens.isUsable() && tokens.isCurrent(cursor); }
            catch (Exception ignored) { return false; }
        };
        accountFence = accountCurrent.getAsBoolean() &&
                SessionBoundary.isEpoch(epoch) ? new AccountFence(owner, epoch) : null;
        if (notification != null) notification.bindAccount(accountLogin);
        state = new SessionStateStore(this, owner);
        farmQueue = new FarmQueueStore(this, owner);
        farmCatalog = new FarmCatalogStore(this, owner);
        farmControl = new FarmControlStore(this, owner);
        farmStatus = new FarmStatusStore(this, owner);
        farmHistory = new FarmHistoryStore(this, owner);
        // Marks the new history store as still needing recovery.
        pendingHistoryRecovery = farmHistory;
        lifetimeStats = new FarmLifetimeStatsStore(this, owner);
        cardSnapshots = new CardSetSnapshotStore(this, owner);
        cardObservations = new CardObservationStore(this, owner);
        discoveryState = new DiscoveryStateStore(this, owner);
        discoveryCommits = new DiscoveryCommitStore(OwnerCardsStore.forOwner(this, owner));
        // On the first call runtimeControl is still null; initializeOnWorker applies the blacklist
        // itself once it exists.
        if (runtimeControl != null) applyKnownBlacklist();
    }

    /**
     * Rejects stale work. Example: a command captures version 5; a newer command raises
     * commandVersion to 6, so the first now returns false even when its epoch still matches.
     */
    private boolean currentCommand(long version, long epoch) {
        return !destroyed.get() && commandVersion.get() == version &&
                SessionBoundary.isEpoch(epoch);
    }

    private CardsKeyValueStore.Scope workScope() { return workScope(false); }

    /**
     * Returns a closer that the caller must close on the same thread, because it restores that
     * thread's ThreadLocals. Example: workScope(false) and then workScope(true) inside it admit
     * work only while the outer check still passes and farmIntent has not moved; closing the inner
     * scope restores the outer check and request.
     */
    private CardsKeyValueStore.Scope workScope(boolean farm) {
        BooleanSupplier previous = workAdmission.get();
        BooleanSupplier account = accountCurrent;
        // Captured once, so any later invalidation makes both the AuthRequest guard and the
        // admission check fail for this scope.
        final long generation = farmIntent.get();
        AuthRequest request = farm ? new AuthRequest(() -> {
            if (!active.get() || destroyed.get() || farmIntent.get() != generation ||
                    account == null || !account.getAsBoolean()) {
                // Thrown from the AuthRequest guard when the service stopped or was destroyed, the
                // farm generation moved, or the account is no longer current.
                throw new java.io.IOException("auth_account_changed");
            }
        }) : null;
        AuthRequest previousRequest = webRequest.get();
        if (request != null) { webRequest.set(request); webCalls.add(request); }
        workAdmission.set(() -> account != null && account.getAsBoolean() &&
                (previous == null || previous.getAsBoolean()) &&
                (!farm || farmIntent.get() == generation));
        // Reads accountOwner at entry, so the scope stays bound to the owner of that moment even
        // if a rebind happens before close.
        CardsKeyValueStore.Scope scope = OwnerCardsStore.ownerScope(accountOwner);
        AuthRequest closing = request;
        // Undoes the setup in reverse order: request, then owner scope, then admission.
        return () -> {
            if (closing != null) {
                closing.finish(); webCalls.remove(closing);
                if (previousRequest == null) webRequest.remove();
                else webRequest.set(previousRequest);
            }
            scope.close();
            if (previous == null) workAdmission.remove(); else workAdmission.set(previous);
        };
    }

    /**
     * Clearing commandAwaitingStable lets the drain loop reschedule immediately for this fresh
     * command.
     */
    private void enqueueCommand(Runnable command) {
        commandAwaitingStable = false;
        latestCommand.set(command);
        scheduleCommandDrain();
    }

    /**
     * Pending command and refresh are dropped so neither runs after the stop.
     */
    private void enqueueStop(Runnable stop) {
        latestCommand.set(null); latestRefresh.set(null);
        latestStop.set(stop);
        scheduleCommandDrain();
    }

    private void enqueueRefresh(Runnable refresh) {
        latestRefresh.set(refresh);
        scheduleCommandDrain();
    }

    /**
     * The compareAndSet keeps this to one queued drain; later callers only fill slots that the
     * queued drain will pick up.
     */
    private void scheduleCommandDrain() {
        if (!commandDrainQueued.compareAndSet(false, true)) return;
        try {
            executor.execute(this::drainCommands);
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            commandDrainQueued.set(false);
            latestCommand.set(null);
        }
    }

    /**
     * Runs at most one command per pass, by priority: notification, then stop, then command, then
     * refresh. The finally block decides whether another pass is needed.
     */
    private void drainCommands() {
        long drainingSignal = lossPauseSignal.get();
        try {
            // While a loss pause is present and cannot be settled yet, nothing is taken; commands
            // stay queued for a later pass.
            if (lossPause.get() != null && !settleLossPause()) return;
            NotificationCommand notificationCommand = latestNotification.getAndSet(null);
            Runnable command = notificationCommand == null ? null :
                    () -> admitNotification(notificationCommand);
            if (command == null) command = latestStop.getAndSet(null);
            if (command == null) command = latestCommand.getAndSet(null);
            if (command == null) command = latestRefresh.getAndSet(null);
            if (command != null) command.run();
        } finally {
            commandDrainQueued.set(false);
            // A pending stop still counts after destroy, so teardown commands are not stranded,
            // while other kinds are ignored once destroyed.
            boolean hasCommand = latestStop.get() != null ||
                    !destroyed.get() && (latestNotification.get() != null
                    || latestCommand.get() != null || latestRefresh.get() != null);
            if (lossPause.get() != null || !hasCommand) closeLossObserverIfEmpty();
            else if (!commandAwaitingStable || lossPauseSignal.get() != drainingSignal) {
                commandAwaitingStable = false;
                scheduleCommandDrain();
            }
        }
    }

    private void invalidateFarmWork() { invalidateFarmWork(true); }

    /**
     * Bumps the farm generation under farmIntentLock, then closes every open farm request so
     * in-flight calls end early; discovery is invalidated too unless the caller opts out.
     */
    private void invalidateFarmWork(boolean discoveryWork) {
        synchronized (farmIntentLock) { farmIntent.incrementAndGet(); }
        for (AuthRequest request : webCalls) request.close();
        webCalls.clear();
        if (discoveryWork) DiscoveryCoordinator.invalidate();
    }

    /**
     * Strips every piece of per-connection state out of the service and returns it as one
     * DetachedTransport, so the caller can release it separately.
     */
    private DetachedTransport detachTransportLocked(boolean releaseDiscovery) {
        // getAndIncrement returns the epoch of the connection being detached, while later work
        // sees the next value.
        long detachedEpoch = connectionEpoch.getAndIncrement();
        latestPlayingTransition.set(null); blockedClockSession = null;
        pausedClockSession = null; blockedClockAt = 0L; pausedClockAt = 0L;
        DiscoveryCoordinator.Operation discovery = serviceDiscovery.getAndSet(null);
        discoveryInFlight.set(false);
        synchronized (farmIntentLock) { farmIntent.incrementAndGet(); }
        // Requests are removed but not closed here; closing is left to whoever receives the
        // DetachedTransport.
        ArrayList<AuthRequest> requests = new ArrayList<>(webCalls);
        for (AuthRequest request : requests) webCalls.remove(request);
        // getAndSet hands each attempt and session off exactly once; anyone reading the fields
        // afterwards sees null.
        ConnectionAttempt attempt = DIAL.getAndSet(this, null);
        SteamAuthenticatedSession connection = SESSION.getAndSet(this, null);
        // Futures are collected and their fields cleared, but none is cancelled here; cancellation
        // is left to the holder of the returned object.
        ArrayList<ScheduledFuture<?>> futures = new ArrayList<>();
        if (heartbeatFuture != null) futures.add(heartbeatFuture);
        heartbeatFuture = null;
        if (dropCheckFuture != null) futures.add(dropCheckFuture);
        dropCheckFuture = null;
        if (discoveryFuture != null) futures.add(discoveryFuture);
        discoveryFuture = null;
        if (reconnectFuture != null) futures.add(reconnectFuture);
        reconnectFuture = null;
        if (controlUpdateFuture != null) futures.add(controlUpdateFuture);
        controlUpdateFuture = null;
        return new DetachedTransport(connection, attempt, discovery, futures,
                requests, statsSync, detachedEpoch, releaseDiscovery);
    }

}

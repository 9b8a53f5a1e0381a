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

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamTokenClaims;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.Observability;
import com.talnotia.steamcardfarmer.analytics.CardObservationStore;
import com.talnotia.steamcardfarmer.analytics.CardSetSnapshotStore;
import com.talnotia.steamcardfarmer.core.BackoffPolicy;
import com.talnotia.steamcardfarmer.data.CardsBackupManager;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.BadgeArtworkParser;
import com.talnotia.steamcardfarmer.farm.BadgePageParser;
import com.talnotia.steamcardfarmer.farm.CardDropCorrelator;
import com.talnotia.steamcardfarmer.farm.CardDropDiscoveryResult;
import com.talnotia.steamcardfarmer.farm.CardSetSnapshot;
import com.talnotia.steamcardfarmer.farm.DiscoveryCommitStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryScan;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmDropLedger;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.farm.FarmTarget;
import com.talnotia.steamcardfarmer.farm.SteamCommunityClient;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.ops.OpsMetricsStore;
import com.talnotia.steamcardfarmer.stats.FarmStatsSync;
import com.talnotia.steamcardfarmer.stats.SteamCardRegistryClient;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthClients;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import com.talnotia.steamcardfarmer.steam.SteamLoggedOffException;
import com.talnotia.steamcardfarmer.steam.SteamLogonRejectedException;
import com.talnotia.steamcardfarmer.steam.ws.ConnectionAttempt;
import com.talnotia.steamcardfarmer.update.DynamicUpdateEngine;
import com.talnotia.steamcardfarmer.update.RuntimeControl;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.BooleanSupplier;

/**
 * Foreground service that owns the Steam session and handles its lifecycle intents.
 */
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
        SteamSessionStore.Snapshot boundLogin = login;
        accountCurrent = () -> {
            try { return boundLogin != null && boundLogin.tokens != null &&
                    boundLogin.tokens.isUsable() && tokens.isCurrent(boundLogin); }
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
        // Undoes the setup in reverse order: request, then owner scope, then admission.
        return () -> {
            if (request != null) {
                request.finish(); webCalls.remove(request);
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
        ArrayList<Future<?>> futures = new ArrayList<>();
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

    /*
     * Takes start commands for the Steam session foreground service, stamps each with a version under
     * a lock shared by the whole process, and queues it for a worker. acceptStartCommand checks that a
     * command is still current, records a session stop that lasts across commands, and picks one of
     * three queues: stop, refresh or command. processPausedStart retries a start while a paused login
     * settles. processCommand and processAdmittedCommand recheck the version and auth epoch, apply
     * farm mode changes and start or reuse the connection. Later workers read the volatile fields and
     * atomics to find out whether their command has been replaced.
     */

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
                    intent != null && intent.hasExtra(EXTRA_COMMAND_EPOCH)
                        && !SessionBoundary.isEpoch(intent.getLongExtra(
                            EXTRA_COMMAND_EPOCH,
                            -1L
                        ))
                ) {
                    return START_NOT_STICKY;
                }
                // The owner check applies only when the fence carries an epoch that
                // SessionBoundary accepts; without one, any owner extra passes.
                AccountFence admittedOwner = accountFence;
                if (
                    intent != null && intent.hasExtra(EXTRA_COMMAND_OWNER)
                        && admittedOwner != null
                        && SessionBoundary.isEpoch(admittedOwner.epoch)
                        && !admittedOwner.owner.equals(intent.getStringExtra(
                            EXTRA_COMMAND_OWNER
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
                    && !ACTION_STOP.equals(action)
                    && pendingStop != null
                    && pendingStop.authEpoch == authEpoch
                    && pendingStop.intent == RUNTIME_INTENT.get();
                // Example: a STOP_SESSION recorded runtime 7; a PAUSE_FARM arriving in the same
                // auth epoch with runtime still 7 becomes a STOP_SESSION. A start in between would
                // have raised the runtime to 8 and cleared the pending stop.
                if (recoverPendingStop) {
                    admitted = new Intent().setAction(ACTION_STOP);
                    runtime = pendingStop.intent;
                    action = ACTION_STOP;
                } else if (isStartIntent(action)) {
                    runtime = RUNTIME_INTENT.incrementAndGet();
                    PENDING_RUNTIME_STOP.set(null);
                } else if (ACTION_STOP.equals(action)) {
                    runtime = RUNTIME_INTENT.incrementAndGet();
                    PENDING_RUNTIME_STOP.set(new RuntimeStop(authEpoch, runtime));
                }
                // Resume applies only to START_SESSION carrying both owner and epoch extras, with
                // the owner matching accountOwner and a loss pause recorded for the very same
                // login snapshot.
                LossPause pending = lossPause.get();
                SteamSessionStore.Snapshot resumeLogin = ACTION_START.equals(action)
                    && pending != null
                    && pending.original == accountLogin
                    && intent != null
                    && intent.hasExtra(EXTRA_COMMAND_OWNER)
                    && intent.hasExtra(EXTRA_COMMAND_EPOCH)
                    && accountOwner.equals(intent.getStringExtra(EXTRA_COMMAND_OWNER))
                    ? pending.original
                    : null;
                // A refresh reuses the current version, so earlier queued commands stay valid;
                // every other action increments it and so replaces them.
                long admittedVersion = ACTION_REFRESH_FARM_PLAN.equals(action)
                    ? commandVersion.get()
                    : commandVersion.incrementAndGet();
                // The stop is recorded here and the session is deactivated and detached before its
                // worker runs, so commands admitted in the meantime already see the service as
                // inactive.
                if (ACTION_STOP.equals(action)) {
                    durableStopEpoch = authEpoch;
                    durableStopVersion = admittedVersion;
                    durableStopRuntime = runtime;
                    active.set(false);
                    clearLossPause();
                    retiring = detachTransportLocked(true);
                } else if (
                    ACTION_PAUSE_FARM.equals(action)
                        || ACTION_STOP_FARM.equals(action)
                        || ACTION_RESUME_FARM.equals(action)
                        || ACTION_SKIP_FARM.equals(action)
                ) {
                    // The flag is set before invalidateFarmWork runs, and it stays set until
                    // processAdmittedCommand claims the version for this command.
                    synchronized (farmIntentLock) {
                        farmTransitionPending = true;
                    }
                    invalidateFarmWork();
                }
                // Stops, refreshes and all other commands each go to their own queue.
                if (ACTION_STOP.equals(action)) {
                    enqueueStop(() -> stopOnWorker(admittedVersion, authEpoch));
                } else {
                    final Intent finalIntent = admitted;
                    final long finalVersion = admittedVersion;
                    if (ACTION_REFRESH_FARM_PLAN.equals(action)) {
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
                return ACTION_STOP.equals(action)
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
        return ACTION_START.equals(action)
            || ACTION_AUTOMATE.equals(action)
            || ACTION_DISCOVER_NOW.equals(action)
            || ACTION_RETRY_NOW.equals(action)
            || ACTION_RESUME_FARM.equals(action);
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
                && intent.hasExtra(EXTRA_COMMAND_OWNER)
                && !accountOwner.equals(intent.getStringExtra(
                    EXTRA_COMMAND_OWNER
                ))
        ) {
            return;
        }
        String action = intent == null ? null : intent.getAction();
        // A discovery intent must name the current owner and a generation that
        // DiscoveryCoordinator still accepts.
        if (
            intent != null
                && intent.hasExtra(EXTRA_DISCOVERY_GENERATION)
                && (!accountOwner.equals(intent.getStringExtra(
                        EXTRA_DISCOVERY_OWNER
                    ))
                    || !DiscoveryCoordinator.isGeneration(intent.getLongExtra(
                        EXTRA_DISCOVERY_GENERATION,
                        -1L
                    )))
        ) {
            return;
        }
        if (ACTION_STOP.equals(action)) {
            stopOnWorker(admittedVersion, authEpoch);
            return;
        }
        // While a manual conflict is held, only an explicit resume gets past. Pause, stop and skip
        // still change the farm state; then the conflict is settled, the session is deactivated
        // and a notice is posted.
        if (manualConflictHeld()) {
            if (!explicitConflictResume(action)) {
                if (ACTION_PAUSE_FARM.equals(action)) {
                    farmControl.setMode(FarmMode.PAUSED);
                } else if (ACTION_STOP_FARM.equals(action)) {
                    farmControl.setMode(FarmMode.STOPPED);
                    lifetimeStats.markAutoFlowStopped(System.currentTimeMillis());
                } else if (ACTION_SKIP_FARM.equals(action)) {
                    skipCurrentGame(
                        intent.getStringExtra(EXTRA_SKIP_REASON)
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
        if (ACTION_PAUSE_FARM.equals(action)) {
            farmControl.setMode(FarmMode.PAUSED);
        } else if (ACTION_STOP_FARM.equals(action)) {
            farmControl.setMode(FarmMode.STOPPED);
            lifetimeStats.markAutoFlowStopped(System.currentTimeMillis());
        } else if (ACTION_RESUME_FARM.equals(action)) {
            farmControl.setMode(FarmMode.RUNNING);
            state.setDesired(true);
        } else if (ACTION_SKIP_FARM.equals(action)) {
            skipCurrentGame(intent == null
                ? null
                : intent.getStringExtra(EXTRA_SKIP_REASON));
        } else if (ACTION_AUTOMATE.equals(action)) {
            farmControl.setMode(FarmMode.RUNNING);
            state.setDesired(true);
            lifetimeStats.markAutoFlowStarted(System.currentTimeMillis());
            discoveryRequested = true;
        } else if (ACTION_DISCOVER_NOW.equals(action)) {
            state.setDesired(true);
            discoveryRequested = true;
        } else if (ACTION_RETRY_NOW.equals(action)) {
            state.setDesired(true);
            lifetimeStats.markRetry(System.currentTimeMillis());
        }
        if (ACTION_START.equals(action)) {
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
        boolean farmControlAction = ACTION_PAUSE_FARM.equals(action)
            || ACTION_STOP_FARM.equals(action)
            || ACTION_RESUME_FARM.equals(action)
            || ACTION_SKIP_FARM.equals(action);
        boolean discoveryAction = ACTION_AUTOMATE.equals(action)
            || ACTION_DISCOVER_NOW.equals(action);
        boolean retryAction = ACTION_RETRY_NOW.equals(action);
        // Actions outside the known set, or any action while inactive, start a fresh connection;
        // the compareAndSet lets only one caller begin it.
        if (
            !(ACTION_START.equals(action)
                || ACTION_REFRESH_FARM_PLAN.equals(action)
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
            if (ACTION_SKIP_FARM.equals(action)) {
                executor.execute(() -> {
                    applyFarmPlan();
                    if (session != null && farmControl.mode().shouldPlay()
                        && farmQueue.orderedAppIds(farmCatalog, farmSettings).isEmpty()) {
                        startFinalVerification();
                    }
                });
            } else if (!ACTION_DISCOVER_NOW.equals(action)) {
                executor.execute(this::applyFarmPlan);
            }
            // && binds tighter than ||, so discovery actions always schedule discovery, while
            // RESUME_FARM does so only when the ordered queue is empty.
            if (discoveryAction || ACTION_RESUME_FARM.equals(action)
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
                SessionNotification.NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );
        } else {
            startForeground(SessionNotification.NOTIFICATION_ID, notification);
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

    /*
     * Keeps one authenticated Steam connection alive for the farming service and reapplies the farm
     * plan to it. connect() passes a series of gates, claims a single dial slot, connects with
     * credentials tied to the login snapshot taken at dial time, then publishes the session and starts
     * reading, heartbeats and farm scheduling. connectionEpoch and commandVersion are captured before
     * the dial so any result that arrives after a stop or restart can be recognised as stale and
     * dropped. Failures close the session and either schedule a reconnect or hand off to the
     * re-authentication path.
     */

    private void connect() {
        // The work scope covers the whole method, and any Throwable is passed through rethrow
        // rather than being swallowed here.
        try (CardsKeyValueStore.Scope ignored = workScope()) {
            if (!shouldRun() || session != null) return;
            if (!settleLossPause()) { connectAfterLossPause = true; return; }
            if (!recoverHistoryBeforeDial()) return;
            if (networkMonitor != null && !networkMonitor.usable()) return;
            if (deferLoginCooldown(System.currentTimeMillis())) return;
            // This claim comes after the cheaper gates, so a call rejected earlier never sets the
            // flag; the inner finally is what releases it.
            if (!connectInFlight.compareAndSet(false, true)) return;
            metrics.increment("cm.connect.attempt");
            state.setState("connecting");
            notification.update(notification.starting());
            long epoch = connectionEpoch.get();
            long version = commandVersion.get();
            ConnectionAttempt attempt = new ConnectionAttempt(30000L);
            SteamSessionStore.Snapshot accountSnapshot = null;
            try {
                // Runs only one pass: it either installs this attempt and breaks, or returns
                // because another attempt already holds the slot or the run is stale.
                for (;;) {
                    if (!shouldRun() || connectionEpoch.get() != epoch) return;
                    if (DIAL.compareAndSet(this, null, attempt)) break;
                    return;
                }
                if (!shouldRun() || connectionEpoch.get() != epoch) {
                    return;
                }
                accountSnapshot = accountLogin;
                AuthTokens current = currentCredentialSnapshot(accountSnapshot).tokens;
                if (current == null || !current.isUsable()) { handleAuthRequired("missing_session"); return; }
                long refreshExpiry = SteamTokenClaims.expiresAtEpochSeconds(current.refreshToken);
                // A zero expiry is treated as unknown and allowed. Otherwise the token must stay
                // valid for more than 60 seconds: with expiry 1000 and now 950, 1000 <= 1010, so
                // re-authentication is required.
                if (refreshExpiry > 0L && refreshExpiry <= System.currentTimeMillis() / 1000L + 60L) {
                    handleAuthRequired("refresh_token_expired", accountSnapshot);
                    return;
                }
                // Starts at -1 and records the identity epoch from the last stable credential
                // read; the liveness check below needs that epoch to still be current.
                AtomicLong activeIdentity = new AtomicLong(-1L);
                SteamSessionStore.Snapshot loginSnapshot = accountSnapshot;
                SteamAuthenticatedSession session = SteamAuthenticatedSession.connect(current, attempt,
                        () -> {
                            // Re-read the credentials until the identity epoch stays stable across the read.
                            for (int retry = 0; retry < 3; retry++) {
                                // Makes up to three attempts before giving up with
                                // CancellationException.
                                long identityEpoch = SessionBoundary.epoch();
                                SteamSessionStore.Snapshot snapshot = currentCredentialSnapshot(loginSnapshot);
                                if (SessionBoundary.isEpoch(identityEpoch)) { activeIdentity.set(identityEpoch); return snapshot.tokens; }
                            }
                            throw new java.util.concurrent.CancellationException("steam_identity_changing");
                        }, () -> !destroyed.get() && active.get()
                        && connectionEpoch.get() == epoch && SessionBoundary.isEpoch(activeIdentity.get()));
                // The session is published only if the service still runs, the epoch and login are
                // unchanged and no session is installed; otherwise the new session is closed.
                if (!shouldRun() || connectionEpoch.get() != epoch
                        || !tokens.isCurrent(accountSnapshot) || !SESSION.compareAndSet(this, null, session)) {
                    session.closeAsync(100L);
                    return;
                }
                // A stop can race the publish, so this is checked again, and the field is cleared
                // only if it still holds this session.
                if (!shouldRun() || connectionEpoch.get() != epoch) {
                    SESSION.compareAndSet(this, session, null);
                    session.closeAsync(100L);
                    return;
                }
                attempt.complete();
                if (statsSync != null) statsSync.connected(epoch);
                reconnectAttempt = 0;
                loginThrottleUntilMs = 0L;
                state.markLoginCooldown(0L);
                cancelReconnect();
                readerExecutor.execute(() -> readPump(session));
                // The throwing variant is used so a plan failure lands in the catch blocks below
                // and leads to a reconnect.
                applyFarmPlanOrThrow();
                state.markConnected(System.currentTimeMillis());
                metrics.increment("cm.connect.success");
                metrics.setLastSuccess("cm.connect", System.currentTimeMillis());
                updateFarmNotification();
                scheduleHeartbeat(session);
                // A drop check is scheduled in 5 minutes unless discovery was requested, or play
                // mode is on with an empty queue; in those cases discovery runs at once.
                if (!discoveryRequested && (!farmControl.mode().shouldPlay()
                        || !farmQueue.orderedAppIds(farmCatalog, farmSettings).isEmpty())) {
                    scheduleDropCheck(5, TimeUnit.MINUTES);
                } else {
                    scheduleDiscovery(0, TimeUnit.SECONDS);
                }
            } catch (SteamLogonRejectedException e) {
                // Session conflicts are recorded before the epoch check, so they are kept even if
                // this dial has already gone stale.
                if (isSessionConflict(e.result)) { recordSessionConflict(accountSnapshot, null, epoch, version, e.result); return; }
                if (!shouldRun() || connectionEpoch.get() != epoch) return;
                metrics.increment("cm.connect.failure");
                lifetimeStats.markError(System.currentTimeMillis());
                closeSession();
                if (e.isTransient()) {
                    // Raising the attempt counter for these two result codes makes the next
                    // reconnect start from a higher point.
                    if (e.result == 84 || e.result == 87) reconnectAttempt = Math.max(6, reconnectAttempt);
                    scheduleReconnect("steam_result_" + e.result);
                } else {
                    handleAuthRequired("steam_result_" + e.result, accountSnapshot);
                }
            } catch (Exception e) {
                if (!shouldRun() || connectionEpoch.get() != epoch) return;
                metrics.increment("cm.connect.failure");
                lifetimeStats.markError(System.currentTimeMillis());
                closeSession();
                scheduleReconnect(safeMessage(e));
            } finally {
                // The attempt is always closed and the in-flight flag released, whether the dial
                // succeeded, failed or returned early.
                DIAL.compareAndSet(this, attempt, null);
                attempt.close();
                connectInFlight.set(false);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Passes any Throwable on unchecked, so connect and runDiscovery need not declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Checks that the expected snapshot is current both before and after reading a fresh one, so a
     * login change during the read is caught. The fresh tokens must be usable and belong to the
     * same steamId, or CancellationException is thrown.
     */
    private SteamSessionStore.Snapshot currentCredentialSnapshot(
            SteamSessionStore.Snapshot expected)
            throws Exception {
        if (expected == null || expected.tokens == null || !tokens.isCurrent(expected)) {
            throw new java.util.concurrent.CancellationException("steam_original_login_retired");
        }
        SteamSessionStore.Snapshot current = tokens.snapshot();
        if (current.tokens == null || !current.tokens.isUsable()
                || !expected.tokens.steamId.equals(current.tokens.steamId)
                || !tokens.isCurrent(expected)) {
            throw new java.util.concurrent.CancellationException("steam_original_login_retired");
        }
        return current;
    }

    /**
     * Does nothing without a live session. If applying the plan fails while the service still
     * runs, it marks an error, closes the session and schedules a reconnect.
     */
    private void applyFarmPlan() {
        if (!shouldRun() || session == null) return;
        try {
            applyFarmPlanOrThrow();
        } catch (Exception e) {
            if (!shouldRun()) return;
            lifetimeStats.markError(System.currentTimeMillis());
            closeSession();
            scheduleReconnect(safeMessage(e));
        }
    }

    /*
     * Keeps one authenticated Steam connection alive inside an Android service, reads its frames on a
     * pump, and reacts when the server blocks or unblocks playing or reports a session conflict. Each
     * reaction captures guards first (the session object, connectionEpoch, commandVersion, farmIntent,
     * the SessionBoundary epoch) and checks them again after each slow step, dropping the work when
     * any has changed. Playing changes and conflict notices are coalesced: only the newest is kept in
     * an atomic reference, and a flag lets at most one drain be queued on the serial executor or the
     * main looper. State writes go through per-owner CardsWriteBatch commits that land only if
     * commitIf's two conditions hold.
     */

    private void applyFarmPlanOrThrow() throws Exception {
        try (CardsKeyValueStore.Scope ignored = workScope()) {
            SteamAuthenticatedSession owned = session;
            // A pending farm transition takes priority, so no plan is sent and no intent is
            // captured.
            if (farmTransitionPending) return;
            long intent = farmIntent.get();
            if (owned == null) throw new IllegalStateException("session_missing");
            // If playing is blocked, or this session still has a recorded block, the paused state
            // is checkpointed first. A failed checkpoint means the context is stale, so nothing is
            // sent; if still blocked, only the notification is refreshed.
            if (owned.playingBlocked() || blockedClockSession == owned && blockedClockAt > 0) {
                if (!checkpointPlaying(owned, accountLogin, connectionEpoch.get(), intent)) return;
                if (owned.playingBlocked()) {
                    updateFarmNotification();
                    return;
                }
            }
            FarmMode mode = farmControl.mode();
            // apps is an empty array when farming is not allowed or the mode should not play, so
            // an empty set is passed on.
            int[] apps = runtimeControl.farmingAllowed() && mode.shouldPlay()
                    ? farmQueue.activeAppIds(farmCatalog, farmSettings)
                    : new int[0];
            if (!shouldRun()) return;
            // This condition turns false as soon as a block appears, a transition is pending, the
            // intent changes, the session is replaced or the service stops.
            owned.setGamesPlayed(() -> !owned.playingBlocked()
                    && !farmTransitionPending
                    && farmIntent.get() == intent
                    && session == owned
                    && shouldRun(), apps);
            // setGamesPlayed may be slow; session and run state are checked again before recording
            // anything.
            if (!shouldRun() || session != owned) return;
            // A block that arrived during the send is checkpointed with the current intent instead
            // of recording a plan.
            if (owned.playingBlocked()) {
                checkpointPlaying(owned, accountLogin, connectionEpoch.get(), farmIntent.get());
                return;
            }
            // One timestamp is shared by status, history and lifetime stats so the three records
            // agree.
            long sentAt = System.currentTimeMillis();
            farmStatus.markPlan(apps, sentAt);
            farmHistory.markPlan(apps, sentAt);
            lifetimeStats.markFarmPlan(apps.length > 0, sentAt);
            if (lossPause.get() == null) offlineClockAt = 0;
            List<Integer> order = farmQueue.orderedAppIds(farmCatalog, farmSettings);
            int initialDrops = farmStatus.queueInitialDrops();
            // Falls back to the catalog when the status has no positive count; for example 0
            // becomes totalInitial(order) over the ordered queue.
            if (initialDrops <= 0) initialDrops = farmCatalog.totalInitial(order);
            int remaining = farmCatalog.totalRemaining(order);
            Observability.farmPlan(this, mode.name(), apps, initialDrops, remaining, "applied");
            updateFarmNotification();
        }
    }

    private void readPump(SteamAuthenticatedSession owned) {
        try (CardsKeyValueStore.Scope ignored = workScope()) {
            // The login is captured once, so a conflict or transition raised by this pump names
            // the login this connection was issued for.
            SteamSessionStore.Snapshot issued = this.accountLogin;
            while (session == owned && shouldRun()) {
                // Read before readFrame, so a transition seen during the read is matched to the
                // epoch that was current when the read began.
                long epoch = connectionEpoch.get();
                try {
                    boolean before = owned.playingBlocked();
                    owned.readFrame();
                    boolean after = owned.playingBlocked();
                    // Only a change across one frame counts; repeated frames with the same blocked
                    // state trigger nothing.
                    if (before != after) {
                        playingStateChanged(owned, issued, epoch);
                    }
                } catch (SocketTimeoutException timeout) {
                    // A read timeout is not an error; keep reading.
                } catch (SteamLoggedOffException error) {
                    // A conflict ends the pump without closing the session or scheduling a
                    // reconnect; recordSessionConflict takes over.
                    if (isSessionConflict(error.result)) {
                        recordSessionConflict(issued, owned, epoch, commandVersion.get(), error.result);
                        return;
                    }
                    if (session != owned || !shouldRun()) return;
                    closeSessionIfCurrent(owned);
                    // Results 84 and 87 lift reconnectAttempt to at least 6 before scheduling; for
                    // example 2 becomes 6 and 9 stays 9.
                    if (error.result == 84 || error.result == 87) {
                        reconnectAttempt = Math.max(6, reconnectAttempt);
                    }
                    scheduleReconnect("steam_result_" + error.result);
                    return;
                } catch (Exception error) {
                    if (session != owned || !shouldRun()) return;
                    closeSessionIfCurrent(owned);
                    scheduleReconnect(safeMessage(error));
                    return;
                }
            }
        }
    }

    /**
     * Keeps the earliest block time for the current session. For the same session, 1000 then 1200
     * keeps 1000; a different session, or a cleared clock, starts over at now.
     */
    private void rememberPlayingBlock(SteamAuthenticatedSession owned, long now) {
        synchronized (RUNTIME_LOCK) {
            if (session != owned || destroyed.get()) return;
            if (blockedClockSession != owned || blockedClockAt <= 0) {
                blockedClockSession = owned;
                blockedClockAt = now;
            } else {
                blockedClockAt = Math.min(blockedClockAt, now);
            }
        }
    }

    private void playingStateChanged(
            SteamAuthenticatedSession owned,
            SteamSessionStore.Snapshot issued,
            long epoch
    ) {
        // Events from a replaced connection or a destroyed service are ignored.
        if (session != owned || connectionEpoch.get() != epoch || destroyed.get()) return;
        if (owned.playingBlocked()) rememberPlayingBlock(owned, System.currentTimeMillis());
        latestPlayingTransition.set(new PlayingTransition(owned, issued, epoch));
        schedulePlayingTransition();
    }

    private void schedulePlayingTransition() {
        // The compareAndSet lets only one caller queue a drain; the rest rely on that drain to
        // pick up their transition.
        if (destroyed.get() || !playingTransitionQueued.compareAndSet(false, true)) return;
        try {
            executor.execute(() -> {
                try {
                    PlayingTransition transition = latestPlayingTransition.getAndSet(null);
                    if (transition != null) {
                        applyPlayingTransition(transition);
                    }
                } finally {
                    // The flag is cleared before the recheck, so a transition set after the
                    // recheck can queue its own drain.
                    playingTransitionQueued.set(false);
                    // Pick up a transition that arrived while this one ran.
                    if (latestPlayingTransition.get() != null && !destroyed.get()) {
                        schedulePlayingTransition();
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // When the executor refuses work, the pending transition is discarded and the flag is
            // reset so later calls can try again.
            playingTransitionQueued.set(false);
            latestPlayingTransition.set(null);
        }
    }

    private boolean playingCurrent(SteamAuthenticatedSession owned, long epoch) {
        return !destroyed.get() && active.get() && session == owned && connectionEpoch.get() == epoch;
    }

    private void applyPlayingTransition(PlayingTransition transition) {
        try {
            try (CardsKeyValueStore.Scope ignored = workScope()) {
                // The boundary epoch is captured before the token check, so isEpoch detects a
                // boundary change that happens in between.
                long sessionEpoch = SessionBoundary.epoch();
                if (transition.login == null
                        || !playingCurrent(transition.connection, transition.epoch)
                        || !tokens.isCurrent(transition.login)
                        || !SessionBoundary.isEpoch(sessionEpoch)) return;
                cancelDropCheck();
                DiscoveryCoordinator.Operation discovery = serviceDiscovery.get();
                // Only a discovery that belongs to this login's owner is closed.
                if (discovery != null && discovery.owner.equals(transition.login.tokens.steamId)) {
                    discovery.close();
                }
                invalidateFarmWork(false);
                // invalidateFarmWork may take time, so the connection and tokens are checked again
                // before the plan is reapplied.
                if (!playingCurrent(transition.connection, transition.epoch)
                        || !tokens.isCurrent(transition.login)) return;
                applyFarmPlan();
                if (!playingCurrent(transition.connection, transition.epoch)
                        || transition.connection.playingBlocked()
                        || farmTransitionPending) return;
                // Discovery runs at once when it was requested, is already active, or the queue is
                // empty. Otherwise a drop check is scheduled after 5 minutes when the mode plays,
                // or after 15 when it does not.
                if (farmControl.mode().shouldPlay()
                        && (discoveryRequested || discoveryState.active()
                        || farmQueue.orderedAppIds(farmCatalog, farmSettings).isEmpty())) {
                    scheduleDiscovery(0, TimeUnit.SECONDS);
                } else {
                    scheduleDropCheck(farmControl.mode().shouldPlay() ? 5 : 15, TimeUnit.MINUTES);
                }
            }
        } catch (Exception ignored) {
            // A failed transition is dropped.
        }
    }

    /**
     * Returns true only after the paused or resumed state has been committed; false means the
     * context was stale or a step threw.
     */
    private boolean checkpointPlaying(
            SteamAuthenticatedSession owned,
            SteamSessionStore.Snapshot issued,
            long epoch,
            long intent
    ) {
        try {
            boolean blocked = owned.playingBlocked();
            if (blocked) rememberPlayingBlock(owned, System.currentTimeMillis());
            long sessionEpoch = SessionBoundary.epoch();
            if (issued == null
                    || !playingCurrent(owned, epoch)
                    || farmTransitionPending
                    || !tokens.isCurrent(issued)
                    || !SessionBoundary.isEpoch(sessionEpoch)) return false;
            // The earliest recorded block time of this session is used when there is one, so the
            // pause is dated from when the block began and not from when it was processed.
            long pausedAt = blockedClockSession == owned && blockedClockAt > 0
                    ? blockedClockAt : System.currentTimeMillis();
            CardsKeyValueStore accountStore = OwnerCardsStore.forOwner(this, issued.tokens.steamId);
            try (CardsKeyValueStore.Scope ignored = accountStore.operation()) {
                CardsWriteBatch commit = new CardsWriteBatch(accountStore);
                SessionStateStore scopedState = new SessionStateStore(commit);
                // The state is written only when it actually changes between playing_blocked and
                // connected; other states are left as they are.
                if (blocked && !"playing_blocked".equals(scopedState.state())) {
                    scopedState.setState("playing_blocked");
                } else if (!blocked && "playing_blocked".equals(scopedState.state())) {
                    scopedState.setState("connected");
                }
                DiscoveryStateStore scopedDiscovery = new DiscoveryStateStore(commit);
                if (scopedDiscovery.active()) scopedDiscovery.pause();
                // Empty plans dated pausedAt record that farming stopped at that moment in status,
                // history and lifetime stats.
                new FarmStatusStore(commit).markPlan(new int[0], pausedAt);
                new FarmHistoryStore(commit).markPlan(new int[0], pausedAt);
                new FarmLifetimeStatsStore(commit).markFarmPlan(false, pausedAt);
                // The second condition runs under farmIntentLock and leaves out the token check;
                // if commitIf returns false, the checkpoint reports failure and no clock is
                // changed.
                if (!commit.commitIf(
                        () -> {
                            try {
                                return playingCurrent(owned, epoch)
                                        && farmIntent.get() == intent
                                        && !farmTransitionPending
                                        && owned.playingBlocked() == blocked
                                        && tokens.isCurrent(issued)
                                        && SessionBoundary.isEpoch(sessionEpoch);
                            } catch (Exception failure) {
                                return false;
                            }
                        },
                        () -> {
                            synchronized (farmIntentLock) {
                                return playingCurrent(owned, epoch)
                                        && farmIntent.get() == intent
                                        && !farmTransitionPending
                                        && owned.playingBlocked() == blocked
                                        && SessionBoundary.isEpoch(sessionEpoch);
                            }
                        })) return false;
            }
            // After a commit, a block remembers its pause time. An unblock clears both clocks, but
            // only if the same session is still current and has not been blocked again.
            if (blocked) {
                pausedClockSession = owned;
                pausedClockAt = pausedAt;
            } else {
                synchronized (RUNTIME_LOCK) {
                    if (session == owned && !owned.playingBlocked()) {
                        blockedClockSession = null;
                        blockedClockAt = 0;
                        pausedClockSession = null;
                        pausedClockAt = 0;
                    }
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isSessionConflict(int result) {
        // Results 6 and 50 are treated as session conflicts.
        return result == 6 || result == 50;
    }

    private static boolean explicitConflictResume(String action) {
        // Only these start actions may resume a session held by a conflict.
        return ACTION_START.equals(action)
                || ACTION_AUTOMATE.equals(action)
                || ACTION_RETRY_NOW.equals(action);
    }

    /**
     * A held conflict whose login is still current counts as held, and so does one whose token
     * check throws; otherwise the persisted "session_conflict" state decides.
     */
    private boolean manualConflictHeld() {
        ManualConflict held = manualConflict;
        if (held != null) {
            try {
                if (tokens.isCurrent(held.login)) return true;
            } catch (Exception ignored) {
                return true;
            }
        }
        return "session_conflict".equals(state.state());
    }

    private void recordSessionConflict(
            SteamSessionStore.Snapshot issued,
            SteamAuthenticatedSession receiver,
            long epoch,
            long command,
            int result
    ) {
        // A login without tokens cannot name an owner, so nothing is recorded.
        if (issued == null || issued.tokens == null) return;
        ManualConflict conflict;
        synchronized (RUNTIME_LOCK) {
            if (destroyed.get() || commandVersion.get() != command
                    || !accountOwner.equals(issued.tokens.steamId)) return;
            // The receiver may already have been detached, advancing the epoch by one.
            boolean retiring = session == null && receiver != null
                    && connectionEpoch.get() == epoch + 1;
            if (session != receiver && !retiring) return;
            conflict = manualConflict = new ManualConflict(
                    issued,
                    result,
                    System.currentTimeMillis(),
                    receiver,
                    epoch,
                    latestStartId
            );
        }
        try {
            // Settle on the serial executor.
            executor.execute(() -> settleSessionConflict(conflict, command, 0));
        } catch (RejectedExecutionException ignored) {
            // The executor is shut down.
        }
    }

    /**
     * A conflict stays valid only while it is still the held one, no newer command has arrived,
     * the service is alive and the owner matches.
     */
    private boolean conflictAdmission(ManualConflict conflict, long command) {
        return manualConflict == conflict
                && commandVersion.get() == command
                && !destroyed.get()
                && accountOwner.equals(conflict.login.tokens.steamId);
    }

    private boolean currentConflict(ManualConflict conflict, long command) {
        // Beyond admission, the connection must already be retired and no new session attached.
        return conflictAdmission(conflict, command) && conflict.retired && session == null;
    }

    private boolean retireAdmittedConflict(ManualConflict conflict, long command)
            throws Exception {
        // Admission is checked without the lock first, then again under RUNTIME_LOCK together with
        // the boundary epoch, because the token check runs between the two.
        if (!conflictAdmission(conflict, command)) return false;
        long sessionEpoch = SessionBoundary.epoch();
        if (!tokens.isCurrent(conflict.login)) return false;
        DetachedTransport old = null;
        synchronized (RUNTIME_LOCK) {
            if (!conflictAdmission(conflict, command) || !SessionBoundary.isEpoch(sessionEpoch)) {
                return false;
            }
            // The retired flag makes this idempotent: only the first successful call detaches the
            // transport, and later calls just report currentConflict.
            if (!conflict.retired) {
                if (session != conflict.connection
                        && (conflict.connection == null
                        || session != null
                        || connectionEpoch.get() != conflict.observedEpoch + 1)) return false;
                active.set(false);
                old = detachTransportLocked(true);
                conflict.retired = true;
            }
        }
        // Finished outside RUNTIME_LOCK; old stays null when retirement had already been done.
        finishRetirement(old);
        return currentConflict(conflict, command);
    }

    /**
     * conflict may be null for a resume without a held conflict. On success it writes a starting
     * state and clears manualConflict.
     */
    private boolean resumeSessionConflict(
            ManualConflict conflict,
            long command,
            long authEpoch
    ) {
        try {
            SteamSessionStore.Snapshot issued = accountLogin;
            if (issued == null || !tokens.isCurrent(issued) || !currentCommand(command, authEpoch)) {
                return false;
            }
            if (conflict != null && !retireAdmittedConflict(conflict, command)) return false;
            CardsKeyValueStore accountStore =
                    OwnerCardsStore.forOwner(this, issued.tokens.steamId);
            // A conflict resume dates its empty plans at the time the conflict was received;
            // otherwise the time is now.
            long resumedAt = conflict == null ? System.currentTimeMillis() : conflict.receivedAt;
            boolean committed;
            try (CardsKeyValueStore.Scope ignored = accountStore.operation()) {
                CardsWriteBatch commit = new CardsWriteBatch(accountStore);
                SessionStateStore scopedState = new SessionStateStore(commit);
                scopedState.setState("starting");
                scopedState.setLastError("");
                FarmHistoryStore scopedHistory = new FarmHistoryStore(commit);
                // While recovery is pending for the current history store, inactive history is
                // recovered instead of an empty plan being marked.
                if (pendingHistoryRecovery == farmHistory) {
                    scopedHistory.recoverInactive();
                } else {
                    scopedHistory.markPlan(new int[0], resumedAt);
                }
                new FarmLifetimeStatsStore(commit).markFarmPlan(false, resumedAt);
                committed = commit.commitIf(
                        () -> {
                            try {
                                return currentCommand(command, authEpoch)
                                        && manualConflict == conflict
                                        && tokens.isCurrent(issued);
                            } catch (Exception failure) {
                                return false;
                            }
                        },
                        () -> {
                            synchronized (RUNTIME_LOCK) {
                                return currentCommand(command, authEpoch)
                                        && manualConflict == conflict;
                            }
                        });
            }
            // manualConflict is cleared only after a committed batch, so a failed resume leaves
            // the conflict held.
            if (!committed || !currentCommand(command, authEpoch)) return false;
            manualConflict = null;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void postConflictNotice(
            ManualConflict conflict,
            long command,
            int startId,
            SteamSessionStore.Snapshot issued
    ) {
        try {
            long sessionEpoch = SessionBoundary.epoch();
            if (issued == null || !tokens.isCurrent(issued) || !SessionBoundary.isEpoch(sessionEpoch)) {
                return;
            }
            // The notification is built on the calling thread; the main-looper effect only swaps
            // it in.
            Notification replacement = notification.sessionConflict();
            latestConflictEffect.set(() -> {
                // Checked again when the effect runs on the main thread, since a newer command, a
                // boundary change or a new conflict may have come in.
                if (!destroyed.get() && LIVE.get() == this && commandVersion.get() == command
                        && SessionBoundary.isEpoch(sessionEpoch)
                        && (conflict == null || manualConflict == conflict)) {
                    // stopSelf(startId) stops the service only if startId is still its most recent
                    // start request.
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    notification.update(replacement);
                    stopSelf(startId);
                }
            });
            scheduleConflictEffect();
        } catch (Exception ignored) {
        }
    }

    private void scheduleConflictEffect() {
        if (destroyed.get()) {
            latestConflictEffect.set(null);
            return;
        }
        // The main-looper handler is created on first use and reused afterwards.
        Handler handler = conflictHandler;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            conflictHandler = handler;
        }
        if (destroyed.get()) {
            latestConflictEffect.set(null);
            return;
        }
        // At most one drain is posted to the main looper at a time.
        if (!conflictEffectPosted.compareAndSet(false, true)) return;
        // The posted runnable holds only a weak reference, so a queued drain does not keep a dead
        // service reachable.
        WeakReference<SteamSessionService> owner = new WeakReference<>(this);
        if (!handler.post(() -> {
            SteamSessionService service = owner.get();
            if (service == null) return;
            Runnable effect = service.latestConflictEffect.getAndSet(null);
            // The flag is cleared before the effect runs, so an effect set meanwhile can post its
            // own drain.
            service.conflictEffectPosted.set(false);
            try {
                if (effect != null) effect.run();
            } finally {
                // Drain an effect that was set while this one ran.
                if (service.latestConflictEffect.get() != null && !service.destroyed.get()) {
                    service.scheduleConflictEffect();
                }
            }
        })) {
            // If the looper refuses the post, the flag is reset so the next effect can try to post
            // again.
            conflictEffectPosted.set(false);
        }
    }

    /*
     * Runs as an Android service that keeps one authenticated Steam session and drives card-drop
     * farming around it by scheduling heartbeats, drop checks and discovery scans, and by recording
     * their outcomes in stores. Discovery is submitted to DiscoveryCoordinator together with two
     * predicates that capture the login, session, farm intent and connection epoch seen at request
     * time, so work started for an outdated state can be refused or abandoned. A session conflict is
     * settled by staging state, discovery, status, history and lifetime-stats changes in one write
     * batch whose commit depends on the conflict still being current. Session and plan tasks run on
     * executor, while drop checks and discovery run on webExecutor. Shared counters and flags such as
     * farmIntent, connectionEpoch and farmTransitionPending are read both before and after scheduling,
     * so that changes made concurrently are detected.
     */

    /**
     * attempt is 0 on the first call and 1 on its single retry, so at most two settlement passes
     * run for one conflict and command version. Any exception drops the settlement silently.
     */
    private void settleSessionConflict(ManualConflict conflict, long command, int attempt) {
        if (!conflictAdmission(conflict, command)) return;
        try {
            // When retirement is refused, a retry is queued only from the first attempt and only
            // while the conflict is still admitted and its login is still current.
            if (!retireAdmittedConflict(conflict, command)) {
                if (attempt == 0
                    && conflictAdmission(conflict, command)
                    && tokens.isCurrent(conflict.login)) {
                    executor.execute(() -> settleSessionConflict(
                        conflict,
                        command,
                        1
                    ));
                }
                return;
            }
            // The store is chosen from the conflict's own steamId, not from the current
            // accountLogin, so the writes land on the account that saw the conflict.
            CardsKeyValueStore cards = OwnerCardsStore.forOwner(
                this,
                conflict.login.tokens.steamId
            );
            boolean committed;
            // The operation scope stays open while the batch is built and committed.
            try (CardsKeyValueStore.Scope ignored = cards.operation()) {
                CardsWriteBatch batch = new CardsWriteBatch(cards);
                // Each store below wraps the same batch, so commitIf decides all of these writes
                // together.
                new SessionStateStore(batch).markSessionConflict(
                    conflict.result,
                    conflict.receivedAt
                );
                DiscoveryStateStore boundDiscovery = new DiscoveryStateStore(batch);
                // The discovery state is paused only when it is active, which leaves an idle one
                // untouched.
                if (boundDiscovery.active()) boundDiscovery.pause();
                // An empty app-id array records an empty plan in both status and history, stamped
                // with the conflict time.
                new FarmStatusStore(batch).markPlan(
                    new int[]{},
                    conflict.receivedAt
                );
                new FarmHistoryStore(batch).markPlan(
                    new int[]{},
                    conflict.receivedAt
                );
                new FarmLifetimeStatsStore(batch).markFarmPlan(
                    false,
                    conflict.receivedAt
                );
                // The first check requires the conflict and its login to still be current and
                // treats any exception as false; the second check re-reads currentConflict under
                // RUNTIME_LOCK.
                committed = batch.commitIf(
                    () -> {
                        try {
                            return currentConflict(conflict, command)
                                && tokens.isCurrent(conflict.login);
                        } catch (Exception ignoredCurrent) {
                            return false;
                        }
                    },
                    () -> {
                        synchronized (RUNTIME_LOCK) {
                            return currentConflict(conflict, command);
                        }
                    }
                );
            }
            // A commit that was refused gets the same single retry rule as a refused retirement,
            // this time gated on currentConflict.
            if (!committed) {
                if (attempt == 0
                    && currentConflict(conflict, command)
                    && tokens.isCurrent(conflict.login)) {
                    executor.execute(() -> settleSessionConflict(
                        conflict,
                        command,
                        1
                    ));
                }
                return;
            }
            // The notice is posted only when the conflict is still current after the commit
            // succeeded.
            if (currentConflict(conflict, command)) {
                postConflictNotice(
                    conflict,
                    command,
                    conflict.startId,
                    conflict.login
                );
            }
        } catch (Exception ignored) {
            // Best effort: a failed settlement is dropped.
        }
    }

    /**
     * synchronized, so the identity comparison and closeSession cannot interleave with the other
     * synchronized methods of this service.
     */
    private synchronized void closeSessionIfCurrent(SteamAuthenticatedSession observed) {
        if (session == observed) closeSession();
    }

    /**
     * Replaces any pending heartbeat. The delay is never under 5 seconds: heartbeatSeconds 0 gives
     * 5 and 30 gives 30. The epoch is captured so that the heartbeat receives the connection
     * generation it was scheduled for.
     */
    private synchronized void scheduleHeartbeat(SteamAuthenticatedSession observed) {
        if (!shouldRun() || session != observed) {
            return;
        }
        if (heartbeatFuture != null) heartbeatFuture.cancel(false);
        long expected = connectionEpoch.get();
        heartbeatFuture = executor.schedule(
            () -> heartbeat(observed, expected),
            Math.max(5L, observed.logon.heartbeatSeconds),
            TimeUnit.SECONDS
        );
    }

    private void scheduleDropCheck(long delay, TimeUnit unit) {
        if (!shouldRun() || session == null || session.playingBlocked()) return;
        ScheduledFuture<?> previous = dropCheckFuture;
        // cancel(false) lets a check that is already running finish; only a pending one is
        // dropped.
        if (previous != null && !previous.isDone()) previous.cancel(false);
        long delayMillis = unit.toMillis(delay);
        // The next check time is recorded before scheduling; a 5-minute delay records now plus
        // 300000 ms.
        farmStatus.markNextDropCheck(System.currentTimeMillis() + delayMillis);
        dropCheckFuture = webExecutor.schedule(
            this::checkActiveDrops,
            delay,
            unit
        );
    }

    /**
     * Replaces any pending discovery, and the timer re-checks farmIntent and farmTransitionPending
     * when it fires.
     */
    private synchronized void scheduleDiscovery(long delay, TimeUnit unit) {
        if (
            !shouldRun()
                || farmTransitionPending
                || session == null
                || session.playingBlocked()
        ) return;
        long expectedIntent = farmIntent.get();
        ScheduledFuture<?> previous = discoveryFuture;
        if (previous != null && !previous.isDone()) previous.cancel(false);
        // Only the recorded time is clamped; a negative delay records the current time, and the
        // executor runs such a task without waiting.
        long delayMillis = Math.max(0L, unit.toMillis(delay));
        discoveryState.markScheduled(System.currentTimeMillis() + delayMillis);
        ScheduledFuture<?> next = webExecutor.schedule(
            () -> {
                if (farmIntent.get() == expectedIntent && !farmTransitionPending) {
                    discoverCardDrops();
                }
            },
            delay,
            unit
        );
        discoveryFuture = next;
        // Re-checked after the assignment, so an intent change or a pending transition that
        // happened while scheduling cancels the new timer as well.
        if (farmIntent.get() != expectedIntent || farmTransitionPending) {
            next.cancel(false);
        }
    }

    /**
     * Skips null and non-positive ids and apps whose known drop count is exactly 0; a negative
     * count is kept. For ids [0, null, 440], only 440 can yield a target, and only if its catalog
     * count is not 0.
     */
    private List<FarmTarget> seedTargets(List<Integer> appIds) {
        List<FarmTarget> targets = new ArrayList<>();
        for (Integer appId : appIds) {
            if (appId == null || appId <= 0) continue;
            int known = farmCatalog.dropsRemaining(appId);
            if (known == 0) continue;
            targets.add(new FarmTarget(
                appId,
                farmCatalog.name(appId),
                known,
                farmCatalog.playtimeMinutes(appId),
                true
            ));
        }
        return targets;
    }

    /**
     * Returns an unmodifiable list that is empty for null input and skips null targets and
     * non-positive ids.
     */
    private static List<Integer> targetAppIds(List<FarmTarget> targets) {
        List<Integer> ids = new ArrayList<>();
        if (targets == null) return List.copyOf(ids);
        for (FarmTarget target : targets) {
            if (target != null && target.appId > 0) ids.add(target.appId);
        }
        return List.copyOf(ids);
    }

    /**
     * Adds only positive counts, so drops of 3, -1 and 2 sum to 5. The sum is not guarded against
     * int overflow.
     */
    private static int targetDrops(List<FarmTarget> targets) {
        int total = 0;
        if (targets == null) return total;
        for (FarmTarget target : targets) {
            if (target != null && target.dropsRemaining > 0) total += target.dropsRemaining;
        }
        return total;
    }

    /**
     * Uses FINAL_RETRY while the discovery state is in final verification and AUTOMATIC otherwise.
     */
    private void discoverCardDrops() {
        requestDiscovery(discoveryState.finalVerification()
            ? DiscoveryCoordinator.Purpose.FINAL_RETRY
            : DiscoveryCoordinator.Purpose.AUTOMATIC);
    }

    /**
     * Captures the intent, epoch, login and session up front; the predicates compare against these
     * values later.
     */
    private void requestDiscovery(DiscoveryCoordinator.Purpose purpose) {
        if (
            !shouldRun()
                || session == null
                || session.playingBlocked()
                || farmTransitionPending
                || !farmControl.mode().shouldPlay()
        ) return;
        long observedIntent = farmIntent.get();
        long observedEpoch = connectionEpoch.get();
        SteamSessionStore.Snapshot login = accountLogin;
        SteamAuthenticatedSession observedSession = session;
        // Predicates hold the service only weakly, so a queued operation does not keep a destroyed
        // service reachable.
        WeakReference<SteamSessionService> owner = new WeakReference<>(this);
        SteamSessionStore currentLogin = new SteamSessionStore(getApplicationContext());
        // Requires a login snapshot with tokens that report themselves usable.
        if (login == null || login.tokens == null || !login.tokens.isUsable()) return;
        FarmControlStore loginFarmControl =
            new FarmControlStore(getApplicationContext(), login.tokens.steamId);
        // At most three tries. Each try reads the boundary epoch and gives up if the login is no
        // longer current or the check throws. It moves to the next try only when the epoch changed
        // under it, or when submit returned null and the epoch also changed.
        for (int attempt = 0; attempt < 3; attempt++) {
            long loginEpoch = SessionBoundary.epoch();
            try {
                if (!currentLogin.isCurrent(login)) return;
            } catch (Exception ignored) {
                return;
            }
            if (!SessionBoundary.isEpoch(loginEpoch)) continue;
            long submittedEpoch = loginEpoch;
            if (DiscoveryCoordinator.submit(
                login.tokens.steamId,
                purpose,
                () -> {
                    SteamSessionService service = owner.get();
                    try {
                        return service != null
                            && service.accountLogin == login
                            && service.active.get()
                            && service.session == observedSession
                            && !observedSession.playingBlocked()
                            && service.farmIntent.get() == observedIntent
                            && !service.farmTransitionPending
                            && service.connectionEpoch.get() == observedEpoch
                            && currentLogin.isCurrent(login)
                            && loginFarmControl.mode().shouldPlay();
                    } catch (Exception ignored) {
                        return false;
                    }
                },
                () -> discoveryStillCurrent(
                    owner,
                    login,
                    observedSession,
                    observedIntent,
                    observedEpoch,
                    submittedEpoch
                ),
                operation -> runDiscovery(operation, login)
            ) != null || SessionBoundary.isEpoch(loginEpoch)) return;
        }
    }

    /**
     * Package-private and static, so it reaches the service only through the weak reference. It
     * returns true only while every captured value still matches and the boundary is still at
     * loginEpoch.
     */
    static boolean discoveryStillCurrent(
        WeakReference<SteamSessionService> owner,
        SteamSessionStore.Snapshot login,
        SteamAuthenticatedSession observedSession,
        long observedIntent,
        long observedEpoch,
        long loginEpoch
    ) {
        SteamSessionService service = owner.get();
        return service != null
            && !service.destroyed.get()
            && service.accountLogin == login
            && service.active.get()
            && service.session == observedSession
            && !observedSession.playingBlocked()
            && service.farmIntent.get() == observedIntent
            && !service.farmTransitionPending
            && service.connectionEpoch.get() == observedEpoch
            && SessionBoundary.isEpoch(loginEpoch);
    }

    private void runDiscovery(
        DiscoveryCoordinator.Operation serviceOperation,
        SteamSessionStore.Snapshot login
    ) {
        try {
            // The epoch is read before anything else, so a reconnect at any later point shows up
            // as a mismatch.
            long observedEpoch = connectionEpoch.get();
            if (!serviceOperation.valid()) return;
            // Registration happens under the serviceDiscovery monitor, the same monitor the
            // finally block uses to clear it.
            synchronized (serviceDiscovery) {
                if (
                    !serviceOperation.generationCurrent()
                        || connectionEpoch.get() != observedEpoch
                ) return;
                serviceDiscovery.set(serviceOperation);
                discoveryInFlight.set(true);
            }
            // If the epoch moved just after registering, the registration is undone only if it is
            // still this operation, and the operation is closed without scanning.
            if (connectionEpoch.get() != observedEpoch) {
                if (serviceDiscovery.compareAndSet(serviceOperation, null)) {
                    discoveryInFlight.set(false);
                }
                serviceOperation.close();
                return;
            }
            try (CardsKeyValueStore.Scope ignored = workScope()) {
                try {
                    CardDropDiscoveryResult result = new DiscoveryScan(
                        getApplicationContext(),
                        login,
                        currentCredentialSnapshot(login),
                        (operation, completed, dropDelta, retries) -> {}
                    ).run(serviceOperation);
                    if (result == null || !serviceOperation.valid() || !shouldRun()) return;
                    List<FarmTarget> targets = farmQueue.filterAutoFlowTargets(result.targets);
                    // On a completed scan, an empty result on the final pass either hands off to
                    // finishAutoFlowCompleted, skipping the plan update, or queues the completed
                    // notice. Otherwise the plan is reapplied on executor. Empty targets then
                    // start final verification when this was not the final pass and auto-stop is
                    // on, or else rescan after 60 minutes. Non-empty targets schedule a drop check
                    // in 5 minutes.
                    if (result.completed) {
                        discoveryRequested = false;
                        int drops = targetDrops(targets);
                        Observability.discovery(
                            this,
                            result.pagesScanned,
                            targets.size(),
                            drops,
                            "ok"
                        );
                        metrics.increment("discovery.success");
                        metrics.setLastSuccess("discovery", System.currentTimeMillis());
                        state.setLastError("");
                        // The operation is re-validated after every step that reads settings, so
                        // an operation voided in the meantime stops before scheduling anything.
                        boolean finalPass = serviceOperation.finalPass();
                        if (targets.isEmpty() && finalPass) {
                            boolean automatic = farmSettings.autoStopWhenComplete();
                            if (!serviceOperation.valid()) return;
                            if (automatic) {
                                executor.execute(() -> finishAutoFlowCompleted(
                                    serviceOperation
                                ));
                                return;
                            }
                            notification.queueCompleted();
                        }
                        if (!serviceOperation.valid()) return;
                        executor.execute(() -> {
                            if (serviceOperation.valid()) applyFarmPlan();
                        });
                        if (targets.isEmpty()) {
                            boolean startVerification = !finalPass
                                && farmSettings.autoStopWhenComplete();
                            if (!serviceOperation.valid()) return;
                            if (startVerification) {
                                startFinalVerification();
                            } else {
                                scheduleDiscovery(60L, TimeUnit.MINUTES);
                            }
                        } else {
                            scheduleDropCheck(5L, TimeUnit.MINUTES);
                        }
                    } else if (serviceOperation.valid()) {
                        // An incomplete scan whose operation is still valid is retried after 2
                        // minutes.
                        scheduleDiscovery(2L, TimeUnit.MINUTES);
                    }
                } catch (Exception exception) {
                    if (!serviceOperation.valid() || !shouldRun()) return;
                    discoveryRequested = true;
                    // The failure attempt counts up from the stored state. The delay is
                    // BackoffPolicy's value times 5, clamped to the range 15 s to 5 min: 2000 ms
                    // becomes 10000 and then 15000, and 100000 ms becomes 500000 and then 300000.
                    int attempt = discoveryState.failureAttempt() + 1;
                    long backoff = BackoffPolicy.delayMs(
                        Math.max(0, attempt - 1),
                        System.nanoTime() ^ android.os.Process.myPid()
                    );
                    backoff = Math.min(
                        TimeUnit.MINUTES.toMillis(5),
                        Math.max(15_000L, backoff * 5L)
                    );
                    discoveryState.markFailure(
                        "discovery: " + safeMessage(exception),
                        attempt,
                        System.currentTimeMillis() + backoff
                    );
                    Observability.discovery(this, 0, 0, 0, "failed");
                    metrics.increment("discovery.failure");
                    lifetimeStats.markError(System.currentTimeMillis());
                    lifetimeStats.markRetry(System.currentTimeMillis());
                    state.setLastError("discovery: " + safeMessage(exception));
                    scheduleDiscovery(backoff, TimeUnit.MILLISECONDS);
                } finally {
                    synchronized (serviceDiscovery) {
                        // Clears the registration only if it still holds this operation, so a
                        // newer operation that registered meanwhile is not cleared.
                        if (serviceDiscovery.compareAndSet(serviceOperation, null)) {
                            discoveryInFlight.set(false);
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked failures (such as from closing the scope) unchecked.
            throw rethrow(thrown);
        }
    }

    /**
     * True only for the same session object, an unchanged connection epoch, and a service that
     * should still run.
     */
    private boolean isCurrentConnectionEpoch(
        SteamAuthenticatedSession observed,
        long expected
    ) {
        return session == observed
            && connectionEpoch.get() == expected
            && shouldRun();
    }

    /*
     * Keeps an authenticated session alive and polls the badge pages of queued games to record card
     * drops, completions and stalled games for an Android service. heartbeat runs on the executor,
     * checks the connection epoch before and after the remote heartbeat, reschedules itself, and on
     * failure closes the session and asks for a reconnect. checkActiveDrops refreshes web tokens,
     * hands each game's remaining-drop count to the catalog, and lets it commit only through
     * tryFarmCommit under farmIntentLock. It then reschedules itself or, once the queue is empty,
     * starts final verification. All work runs inside a workScope, and the volatile session is re-read
     * after every network call because other threads may replace or clear it.
     */
    /**
     * History checkpoints are written at most once per this many milliseconds (30 s), however
     * often heartbeats arrive.
     */
    private static final long HISTORY_CHECKPOINT_MS = 30_000L;

    /**
     * Sends one heartbeat for the given session and, if that session is still current, schedules
     * the next one and updates state, lifetime, history, diagnostic and stats bookkeeping.
     */
    private void heartbeat(SteamAuthenticatedSession owner, long epoch) {
        try (CardsKeyValueStore.Scope ignored = workScope()) {
            // A heartbeat scheduled for an older connection stops here before any network traffic.
            if (!isCurrentConnectionEpoch(owner, epoch)) return;
            try {
                // The supplier lets the session abandon the heartbeat midway if a reconnect
                // changes the epoch.
                owner.heartbeat(() -> isCurrentConnectionEpoch(owner, epoch));
                // Checked again after the network call, so a stale chain never schedules a second
                // heartbeat next to the new connection's chain.
                if (!isCurrentConnectionEpoch(owner, epoch)) return;
                scheduleHeartbeat(owner);
                long now = System.currentTimeMillis();
                state.markHeartbeat(now);
                // While play is blocked, lifetime play time is not advanced; the pause is
                // checkpointed instead.
                if (owner.playingBlocked()) {
                    if (pausedClockSession != owner || pausedClockAt != blockedClockAt) {
                        checkpointPlaying(owner, accountLogin, epoch, farmIntent.get());
                    }
                } else {
                    lifetimeStats.heartbeat(now);
                }
                FarmHistoryStore history = farmHistory;
                // For example, with the last checkpoint at 0 and heartbeats at 10, 20 and 30 s,
                // history is written only at 30 s; blocked play writes none.
                if (!owner.playingBlocked() && history != null && now - lastHistoryCheckpointAt >= HISTORY_CHECKPOINT_MS) {
                    history.heartbeat(now);
                    lastHistoryCheckpointAt = now;
                }
                // Successful heartbeats are reported at most once every five minutes (300,000 ms).
                if (now - lastHeartbeatDiagnosticAt >= TimeUnit.MINUTES.toMillis(5)) {
                    lastHeartbeatDiagnosticAt = now;
                    Observability.cmHeartbeat(this, owner.logon.heartbeatSeconds, "ok");
                }
                FarmStatsSync sync = statsSync;
                if (sync != null) {
                    sync.heartbeat(epoch);
                    syncSharedFarmStats(accountOwner);
                }
            } catch (Exception exception) {
                // Failures from a superseded connection are dropped so they cannot tear down the
                // connection that replaced it.
                if (!isCurrentConnectionEpoch(owner, epoch)) return;
                Observability.cmHeartbeat(this, owner.logon.heartbeatSeconds, "failed");
                lifetimeStats.markError(System.currentTimeMillis());
                // The failed session is closed before the reconnect is scheduled, so the two never
                // run side by side.
                closeSessionIfCurrent(owner);
                scheduleReconnect(safeMessage(exception));
            }
        }
    }

    // A drop observation may only be committed while farming is still running under the same intent and epoch.
    private boolean tryFarmCommit(long expectedIntent, long expectedEpoch) {
        synchronized (farmIntentLock) {
            return active.get()
                    && !destroyed.get()
                    && session != null
                    && !session.playingBlocked()
                    && farmIntent.get() == expectedIntent
                    && SessionBoundary.isEpoch(expectedEpoch);
        }
    }

    /**
     * Runs one drop check for every active game and, unless it returns early, schedules the next
     * check or final verification at the end.
     */
    private void checkActiveDrops() {
        try (CardsKeyValueStore.Scope ignored = workScope(true)) {
            if (!shouldRun()) return;
            SteamAuthenticatedSession owner = session;
            if (owner == null || owner.playingBlocked()) return;
            // Returns without scheduling another check from this call.
            if (farmTransitionPending) return;
            // Intent and epoch are captured before any network call; if either changes meanwhile,
            // tryFarmCommit rejects the drop observations.
            long expectedIntent = farmIntent.get();
            long expectedEpoch = SessionBoundary.epoch();
            new SteamCardRegistryClient().retryPending(this, 1, webRequest.get());
            // When the mode does not play, the check makes no requests and waits 15 minutes.
            if (!farmControl.mode().shouldPlay()) {
                scheduleDropCheck(15, TimeUnit.MINUTES);
                return;
            }
            int[] appIds = farmQueue.activeAppIds(farmCatalog, farmSettings);
            if (appIds.length == 0) {
                startFinalVerification();
                return;
            }
            boolean changed = false;
            boolean progress = false;
            // Minutes until the next drop check.
            long delay = 15;
            try {
                SteamSessionStore.Snapshot stored = tokens.snapshot();
                AuthTokens current = stored.tokens;
                // A return inside this try also skips the scheduling at the end, so no further
                // check is queued from this run.
                if (current == null || !current.isUsable()) return;
                // ensureWebAccess may yield refreshed tokens; they are stored only if the stored
                // snapshot is still the one read above, otherwise the check is abandoned.
                current = SteamAuthClients.create(webRequest.get()).ensureWebAccess(current);
                if (!shouldRun() || !tokens.refreshIfCurrent(stored, current)) return;
                SteamCommunityClient community = new SteamCommunityClient(current.steamId, current.accessToken, webRequest.get());
                long now = System.currentTimeMillis();
                for (int appId : appIds) {
                    // The revision is read before the local and remote fetches and is passed to
                    // observeDrops with the result.
                    long observationRevision = farmCatalog.observationRevision();
                    CardSetSnapshot localPlain = cardSnapshots.load(appId, false);
                    CardSetSnapshot localFoil = cardSnapshots.load(appId, true);
                    CardSetSnapshot remotePlain = safeCardSet(community, appId, false);
                    CardSetSnapshot remoteFoil = safeCardSet(community, appId, true);
                    String badgePage = community.gameCardsPage(appId);
                    // A negative count means the page could not be parsed, which the diagnostic
                    // below reports as "unparseable".
                    int remaining = BadgePageParser.parseGameDrops(badgePage);
                    String badgeImageUrl = BadgeArtworkParser.badgeImageUrl(badgePage);
                    if (!shouldRun()) return;
                    if (!tokens.isCurrent(stored)) return;
                    int initial = farmCatalog.initialDrops(appId);
                    // The first supplier asks whether farming still wants to play; the second is
                    // the commit guard tied to the captured intent and epoch.
                    FarmDropLedger.Observation observation = farmCatalog.observeDrops(
                            appId,
                            remaining,
                            now,
                            observationRevision,
                            () -> shouldRun() && farmControl.mode().shouldPlay(),
                            () -> tryFarmCommit(expectedIntent, expectedEpoch));
                    // Rejected observations skip the snapshot saves; if every game is rejected,
                    // progress stays false and the check fails below.
                    if (!observation.accepted) continue;
                    progress = true;
                    int previous = observation.previous;
                    int delta = observation.delta;
                    if (delta > 0) {
                        // Correlation runs before the snapshots are saved, so it compares the old
                        // local sets against the fresh remote ones. The notification clamps a
                        // remaining count of -1 to 0.
                        correlateConcreteCards(community, localPlain, remotePlain, localFoil, remoteFoil, delta, now);
                        notification.cardDropped(farmCatalog.displayName(appId), delta, Math.max(0, remaining));
                    }
                    if (remotePlain != null) cardSnapshots.save(remotePlain);
                    if (remoteFoil != null) cardSnapshots.save(remoteFoil);
                    syncPublicCardArtwork(appId, remotePlain, remoteFoil, badgeImageUrl, now);
                    if (observation.completed) {
                        notification.gameCompleted(farmCatalog.displayName(appId));
                        changed = true;
                    } else if (remaining > 0) {
                        // A game with one drop left shortens the next check from 15 to 5 minutes.
                        if (remaining == 1) {
                            delay = 5;
                        }
                        long noProgress = farmHistory.noProgressActiveMs(appId, now);
                        // For example, with watchdogMinutes of 60, a game that has made no active
                        // progress for 3,600,000 ms is moved to the end of the queue.
                        if (noProgress >= TimeUnit.MINUTES.toMillis(farmSettings.watchdogMinutes())) {
                            farmQueue.moveToEnd(appId);
                            farmHistory.watchdog(appId, now);
                            notification.watchdog(farmCatalog.displayName(appId));
                            changed = true;
                        }
                    }
                    List<Integer> ordered = farmQueue.orderedAppIds(farmCatalog, farmSettings);
                    int diagnosticInitial = farmStatus.queueInitialDrops();
                    // If no queue total was recorded, the initial total is summed from the catalog
                    // for the current order.
                    if (diagnosticInitial <= 0) diagnosticInitial = farmCatalog.totalInitial(ordered);
                    Observability.dropCheck(
                            this,
                            appId,
                            initial,
                            previous,
                            remaining,
                            delta,
                            diagnosticInitial,
                            farmCatalog.totalRemaining(ordered),
                            remaining >= 0 ? "ok" : "unparseable",
                            (int) delay);
                }
                if (session == null || session.playingBlocked() || !shouldRun()) return;
                // When no game produced an accepted observation, throwing routes the run into the
                // failure path and its 30-minute retry.
                if (!progress) {
                    throw new IOException("drop_check_unparseable");
                }
                farmStatus.markDropCheck(now);
                syncSharedFarmStats(current.steamId);
                metrics.increment("dropcheck.success");
                metrics.setLastSuccess("dropcheck", now);
                updateFarmNotification();
            } catch (Exception exception) {
                // If farming stopped or the session is gone or blocked, the failure is not
                // recorded and nothing is rescheduled.
                if (!shouldRun() || session == null || session.playingBlocked()) return;
                int queueInitial = farmStatus.queueInitialDrops();
                int remaining = farmCatalog.totalRemaining(farmQueue.orderedAppIds(farmCatalog, farmSettings));
                delay = 30;
                Observability.dropCheck(this, 0, -1, -1, -1, 0, queueInitial, remaining, "failed", 30);
                metrics.increment("dropcheck.failure");
                lifetimeStats.markError(System.currentTimeMillis());
                lifetimeStats.markRetry(System.currentTimeMillis());
                state.setLastError("drop_check: " + safeMessage(exception));
            }
            // Queue changes from completions or watchdog moves are applied later on the executor,
            // not inside this check.
            if (changed && session != null) executor.execute(this::applyFarmPlan);
            // An empty queue leads to final verification instead of another periodic check.
            if (session != null && farmQueue.orderedAppIds(farmCatalog, farmSettings).isEmpty()) startFinalVerification();
            else if (session != null) scheduleDropCheck(delay, TimeUnit.MINUTES);
        }
    }

    /**
     * Skips the first active game for the current cycle and records the skip only if skipForCycle
     * accepts it.
     */
    private void skipCurrentGame(String reason) {
        int[] active = farmQueue.activeAppIds(farmCatalog, farmSettings);
        if (active.length == 0) return;
        int appId = active[0];
        if (!farmQueue.skipForCycle(appId)) return;
        long now = System.currentTimeMillis();
        farmHistory.skip(appId, reason, now);
        lifetimeStats.markGameSkipped(now);
        metrics.increment("farm.skip");
        updateFarmNotification();
    }

    /**
     * Asks the sync to push stats for steamId, but only for the account that owns the running
     * session.
     */
    private void syncSharedFarmStats(String steamId) {
        SteamAuthenticatedSession owner = session;
        long epoch = connectionEpoch.get();
        FarmStatsSync sync = statsSync;
        if (sync == null || owner == null || !shouldRun() || !accountOwner.equals(steamId)) return;
        // The request holds the service and the account supplier only weakly, so a pending sync
        // does not keep them alive.
        WeakReference<SteamSessionService> service = new WeakReference<>(this);
        WeakReference<BooleanSupplier> ownerSupplier = new WeakReference<>(accountCurrent);
        sync.request(statsApp, steamId, epoch, () -> {
            SteamSessionService value = service.get();
            BooleanSupplier current = ownerSupplier.get();
            // Identity comparison makes the request stale as soon as accountCurrent is replaced,
            // even if the epoch is unchanged.
            return value != null
                    && current != null
                    && value.accountCurrent == current
                    && value.isCurrentConnectionEpoch(owner, epoch);
        });
    }

    /**
     * Starts final discovery only while farming still runs, plays, and has an unblocked session;
     * the flag is set before the request is made.
     */
    private void startFinalVerification() {
        if (!shouldRun()) return;
        if (session == null || session.playingBlocked()) return;
        if (!farmControl.mode().shouldPlay()) return;
        discoveryRequested = true;
        requestDiscovery(DiscoveryCoordinator.Purpose.FINAL);
    }

    /*
     * Runs the Android service that keeps one Steam account's session open for card farming and ties
     * every delayed side effect to the state that existed when that effect was planned. Work reaches
     * the service through a static weak reference, its two scheduled executors and posts to the main
     * looper. Before acting, each path re-checks the same shared markers: the current login snapshot,
     * the SessionBoundary epoch, commandVersion, the destroyed flag and whether it is still the live
     * instance. Reconnects use a backoff delay, the control plane refreshes every 30 minutes, and a
     * completed auto flow or lost authorization stops the service and removes its notification.
     */
    /**
     * The account, notice, epoch and version are captured before the commit, so the later
     * main-thread and executor steps act only if nothing changed. If completeAutoFlow refuses the
     * commit, nothing is deactivated.
     */
    private void finishAutoFlowCompleted(DiscoveryCoordinator.Operation operation) {
        if (!operation.valid() || !shouldRun()) return;
        var account = accountLogin;
        var notice = (Runnable) notification::queueCompleted;
        long epoch = SessionBoundary.epoch();
        long version = commandVersion.get();
        if (!discoveryCommits.completeAutoFlow(operation, this::shouldRun)) return;
        active.set(false);
        discoveryRequested = false;
        retireTransport(false);
        metrics.increment("autoflow.complete");
        // The check runs on the main thread before the task is handed to the executor. If the
        // executor is already shut down, the rejection is swallowed and neither the notice nor the
        // stop happens.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!completionEffectCurrent(operation, account, epoch, version)) return;
            try {
                executor.execute(() -> deliverAutoFlowCompletion(operation, account, epoch, version, notice));
            } catch (java.util.concurrent.RejectedExecutionException ex) { }
        });
    }
    /**
     * accountLogin is compared by reference, so an equal but reloaded snapshot still counts as a
     * different login.
     */
    private boolean completionEffectCurrent(DiscoveryCoordinator.Operation operation,
                                            SteamSessionStore.Snapshot account, long epoch,
                                            long version) {
        return account != null && accountLogin == account && operation.generationCurrent()
                && commandVersion.get() == version && LIVE.get() == this
                && !destroyed.get() && SessionBoundary.isEpoch(epoch);
    }
    private void deliverAutoFlowCompletion(DiscoveryCoordinator.Operation operation,
                                           SteamSessionStore.Snapshot account, long epoch,
                                           long version, Runnable notice) {
        synchronized (SessionBoundary.LOCK) {
            try {
                // The whole completion check runs both before and after tokens.isCurrent, and
                // again after the notice. A logout or epoch change at any of these points aborts
                // the stop, and any exception aborts it too.
                if (!completionEffectCurrent(operation, account, epoch, version)
                        || !tokens.isCurrent(account)
                        || !completionEffectCurrent(operation, account, epoch, version)) return;
                notice.run();
                if (!tokens.isCurrent(account)
                        || !completionEffectCurrent(operation, account, epoch, version)) return;
            } catch (Exception ignored) {
                return;
            }
        }
        // On the main thread, after a final check, every app task is finished and the foreground
        // notification is removed before stopSelf. A failure on one task is ignored so that the
        // remaining tasks still close.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!completionEffectCurrent(operation, account, epoch, version)) return;
            ActivityManager activityManager = getSystemService(ActivityManager.class);
            if (activityManager != null) {
                for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                    try {
                        task.finishAndRemoveTask();
                    } catch (RuntimeException ignored) { }
                }
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }
    /**
     * Returns null both for an empty card set and for any failure, so callers cannot tell "no
     * cards" apart from "request failed".
     */
    private CardSetSnapshot safeCardSet(SteamCommunityClient c, int app, boolean foil) {
        try {
            var snapshot = c.cardSet(app, foil);
            return snapshot.cards.isEmpty() ? null : snapshot;
        } catch (Exception ignored) {
            return null;
        }
    }
    /**
     * The throttle works like this: if last is 1,000,000 and now is 29 minutes later, the method
     * returns; at 30 minutes or more it uploads. A value of 0 means never synced. The time is
     * stored only after post succeeds, so a failed upload is retried on the next call.
     */
    private void syncPublicCardArtwork(int appId, CardSetSnapshot normal, CardSetSnapshot foil, String badge, long now) {
        long last = publicCardSyncAt.getOrDefault(appId, 0L);
        if (last > 0 && now - last < java.util.concurrent.TimeUnit.MINUTES.toMillis(30)) return;
        var cards = new java.util.ArrayList<SteamCardRegistryClient.PublicCard>();
        var artworkList = new java.util.ArrayList<SteamCardRegistryClient.Artwork>();
        for (var set : new CardSetSnapshot[]{normal, foil}) {
            if (set == null || set.cards.isEmpty()) continue;
            for (var card : set.cards) {
                // Cards without a market hash are skipped entirely, and cards without an image are
                // counted but add no artwork entry.
                if (card == null || card.marketHash.isBlank()) continue;
                cards.add(new SteamCardRegistryClient.PublicCard(card.marketHash, card.name, set.foil, set.setSize(), 0, card.imageUrl, 0, "", "", "", "", java.time.Instant.now().toString()));
                if (!card.imageUrl.isBlank()) artworkList.add(new SteamCardRegistryClient.Artwork("TRADING_CARD", card.imageUrl, card.marketHash, card.name, set.foil, set.setSize()));
            }
        }
        // Badge art takes its set size from the normal set, or 0 when there is no normal set.
        if (badge != null && !badge.isBlank()) artworkList.add(new SteamCardRegistryClient.Artwork("BADGE_ART", badge, "", "", false, normal != null ? normal.setSize() : 0));
        // When neither list has entries, the method returns without a network call or a timestamp
        // update.
        if (cards.isEmpty() && artworkList.isEmpty()) return;
        try {
            new SteamCardRegistryClient().post(this, appId, 0, cards, artworkList, null, webRequest.get());
            publicCardSyncAt.put(appId, now);
        } catch (Exception ignored) { }
    }
    /**
     * Derives per-card deltas from the before and after snapshots, then matches them to class ids
     * from the live inventory. Any exception is counted as a skipped attribution and never reaches
     * the farming loop.
     */
    private void correlateConcreteCards(SteamCommunityClient c, CardSetSnapshot beforeNormal, CardSetSnapshot afterNormal, CardSetSnapshot beforeFoil, CardSetSnapshot afterFoil, int drops, long now) {
        try {
            var deltas = CardDropCorrelator.correlate(beforeNormal, afterNormal, beforeFoil, afterFoil, drops);
            if (deltas.isEmpty()) return;
            var resolved = CardDropCorrelator.resolveClassIds(deltas, c.cardInventory());
            if (resolved.isEmpty()) return;
            cardObservations.record(resolved, now);
            for (var row : resolved) {
                Observability.cardObservation(this, row.item.appId, row.item.classId, row.item.foil, row.count, row.setSize, now);
            }
            metrics.increment("cardstats.attributed");
        } catch (Exception ignored) {
            metrics.increment("cardstats.attribution_skipped");
        }
    }
    /**
     * The view is chosen in this order: a playing-blocked view first; otherwise a farming view for
     * the first active app if the mode is not STOPPED; otherwise a connected view. Negative drop
     * counts are clamped to 0.
     */
    private void updateFarmNotification() {
        var observed = session;
        var login = accountLogin;
        if (observed == null || login == null) return;
        try {
            long epoch = SessionBoundary.epoch();
            long version = commandVersion.get();
                if (!tokens.isCurrent(login) || !SessionBoundary.isEpoch(epoch)) return;
            var mode = farmControl.mode();
            boolean blocked = observed.playingBlocked();
            Notification view;
            if (blocked) {
                view = notification.playingBlocked(mode);
            } else {
                int[] apps = farmQueue.activeAppIds(farmCatalog, farmSettings);
                view = apps.length > 0 && mode != FarmMode.STOPPED
                        ? notification.farming(farmCatalog.displayName(apps[0]),
                        Math.max(0, farmCatalog.dropsRemaining(apps[0])),
                        Math.max(0, farmCatalog.initialDrops(apps[0])), mode)
                        : notification.connected(observed.server.endpoint);
            }
                // The view is built outside any lock, so the session, login and epoch are checked
                // again before it is queued.
                if (this.session != observed || !tokens.isCurrent(login)
                    || !SessionBoundary.isEpoch(epoch)) return;
            // The runnable checks again when it runs, including whether playingBlocked still
            // matches the value used to build the view.
            latestConflictEffect.set(() -> {
                if (!destroyed.get() && LIVE.get() == this && this.session == observed
                        && commandVersion.get() == version
                        && observed.playingBlocked() == blocked
                        && SessionBoundary.isEpoch(epoch)) {
                    notification.update(view);
                }
            });
            scheduleConflictEffect();
        } catch (Exception ignored) { }
    }
    /**
     * Returns without scheduling while the service should not run, while a session already exists,
     * or while an earlier reconnect is still pending. The first call uses attempt 0 and records 1
     * in state. The jitter seed mixes nanoTime with the process id.
     */
    private synchronized void scheduleReconnect(String reason) {
        if (!shouldRun() || session != null) return;
        if (reconnectFuture != null && !reconnectFuture.isDone()) return;
        metrics.increment("cm.reconnect");
        lifetimeStats.markRetry(System.currentTimeMillis());
        int attempt = reconnectAttempt++;
        long delay = BackoffPolicy.delayMs(attempt, System.nanoTime() ^ android.os.Process.myPid());
        long nextAttemptAt = System.currentTimeMillis() + delay;
        if ("steam_result_84".equals(reason) || "steam_result_87".equals(reason)) {
            loginThrottleUntilMs = nextAttemptAt;
            state.markLoginCooldown(nextAttemptAt);
        }
        state.markReconnect(attempt + 1, nextAttemptAt, reason);
        notification.update(notification.reconnecting(delay));
        // The task clears reconnectFuture under the monitor before it calls connect. A failure
        // inside connect can then schedule the next attempt, which this task's own future would
        // block while it is still running.
        reconnectFuture = executor.schedule(() -> {
            synchronized (SteamSessionService.this) { reconnectFuture = null; }
            connect();
        }, delay, TimeUnit.MILLISECONDS);
    }
    /**
     * cancel(false) does not interrupt a connect that is already running; it only stops a task
     * that has not started yet.
     */
    private synchronized void cancelReconnect() {
        var pending = reconnectFuture;
        reconnectFuture = null;
        if (pending != null && !pending.isDone()) pending.cancel(false);
    }
    /**
     * The finally block always asks for the next refresh in 30 minutes, even after a failure. The
     * loop ends only because scheduleControlUpdate does nothing once shouldRun is false.
     */
    private void refreshControlPlane() {
        if (!shouldRun()) return;
        try {
            dynamicUpdates.refreshRuntime();
            applyKnownBlacklist();
            metrics.increment("control.update.success");
            metrics.setLastSuccess("control.update", System.currentTimeMillis());
            if (session != null) executor.execute(this::applyFarmPlan);
        } catch (Exception exception) {
            metrics.increment("control.update.failure");
            lifetimeStats.markError(System.currentTimeMillis());
            lifetimeStats.markRetry(System.currentTimeMillis());
            state.setLastError("control_update: " + safeMessage(exception));
        } finally {
            scheduleControlUpdate(30, TimeUnit.MINUTES);
        }
    }
    /**
     * If the registry read fails, the queue keeps whatever remote blacklist it already had.
     */
    private void applyKnownBlacklist() {
        try { farmQueue.setRemoteBlacklist(runtimeControl.registry().farmBlacklist); }
        catch (RuntimeException ignored) { }
    }
    /**
     * Any earlier pending refresh is cancelled first, so at most one scheduled refresh exists at a
     * time.
     */
    private void scheduleControlUpdate(long delay, TimeUnit unit) {
        if (!shouldRun()) return;
        ScheduledFuture<?> old = controlUpdateFuture;
        if (old != null && !old.isDone()) old.cancel(false);
        controlUpdateFuture = controlExecutor.schedule(this::refreshControlPlane, delay, unit);
    }
    private void cancelControlUpdate() {
        ScheduledFuture<?> old = controlUpdateFuture;
        controlUpdateFuture = null;
        if (old != null && !old.isDone()) old.cancel(false);
    }
    /**
     * Has a side effect: when every guard passes but state.desired() is false, it closes the
     * session and clears active. When an earlier guard fails, it only returns false and leaves the
     * session open.
     */
    private boolean shouldRun() {
        var override = workAdmission.get();
        if (!active.get() || destroyed.get() || accountCurrent == null
                || !accountCurrent.getAsBoolean() || (override != null && !override.getAsBoolean())
                || !OwnerCardsStore.matchesScope(accountOwner) || manualConflictHeld()) return false;
        if (active.get() && state.desired()) return true;
        // The session is no longer wanted: shut it down.
        closeSession();
        active.set(false);
        return false;
    }
    private void handleAuthRequired(String reason) { handleAuthRequired(reason, null); }
    /**
     * With a snapshot, the method acts only while that snapshot is still the current login and
     * belongs to accountOwner. Without one, it acts only when no stored login can be loaded. All
     * steps hold SessionBoundary.LOCK. If the login changed before clearIfCurrent, or any step
     * throws, the method returns before the notification and stop steps.
     */
    private void handleAuthRequired(String reason, SteamSessionStore.Snapshot invalidatedLogin) {
        synchronized (SessionBoundary.LOCK) {
            try {
                if (invalidatedLogin != null && (!tokens.isCurrent(invalidatedLogin)
                        || !invalidatedLogin.tokens.steamId.equals(accountOwner))) return;
                if (invalidatedLogin == null && tokens.load() != null) return;
                try (CardsKeyValueStore.Scope stopScope = OwnerCardsStore.ownerScope(accountOwner)) {
                    state.setDesired(false);
                    state.setLastError(reason);
                    state.setState("auth_required");
                    active.set(false);
                    discoveryState.pause();
                    lifetimeStats.markAutoFlowStopped(System.currentTimeMillis());
                    closeSession();
                    if (invalidatedLogin != null) {
                        try (SessionBoundary.IdentityMutation ignored =
                                     SessionBoundary.beginIdentityMutation()) {
                            // The stored login is cleared only while it is still the current one.
                            if (!tokens.clearIfCurrent(invalidatedLogin)) return;
                        }
                    }
                }
            } catch (Exception ignored) {
                return;
            }
            // These steps run only after the state was marked not desired and the session was
            // closed, and they are still under the lock.
            stopForeground(STOP_FOREGROUND_REMOVE);
            notification.update(notification.authRequired());
            stopSelf();
        }
    }
    /**
     * Returning true means the refresh was queued, not applied. The queued task checks liveness,
     * the epoch and token currency again before it calls applyFarmPlan.
     */
    public static boolean refreshFarmPlanIfRunning(SteamSessionStore.Snapshot account, long epoch) {
        if (account == null || account.tokens == null || !SessionBoundary.isEpoch(epoch)) return false;
        var service = LIVE.get();
        if (service == null || service.destroyed.get() || !service.active.get()
                || !account.tokens.steamId.equals(service.accountOwner)) return false;
        service.enqueueRefresh(() -> {
            try {
                if (LIVE.get() != service || service.destroyed.get() || !service.active.get()
                        || !SessionBoundary.isEpoch(epoch) || !service.tokens.isCurrent(account)
                        || !service.active.get()) return;
                service.applyFarmPlan();
            } catch (Exception ignored) { }
        });
        return true;
    }
    /**
     * Passes a null in the middle argument and keeps the caller's epoch.
     */
    public static CompletableFuture<Boolean> requestOwnerStop(Context context, long epoch) {
        return requestOwnerStop(context, null, epoch);
    }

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

    /**
     * Returns a future of whether owner cleanup cleared the session, or false at once if authEpoch
     * is no longer the current epoch.
     */
    public static CompletableFuture<Boolean> requestOwnerStop(
            Context context, SteamSessionStore.Snapshot expected, long authEpoch) {
        SteamSessionService service;
        long runtime;
        long version; long offlineAt;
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
            offlineAt = service == null ? 0L : service.offlineClockAt;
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
                        offlineAt);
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
        stopMillis = offlineClockAt > 0 ? Math.min(stopMillis, offlineClockAt) : stopMillis;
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
     * Pairs an owner string with an epoch.
     */
    private record AccountFence(String owner, long epoch) {}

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

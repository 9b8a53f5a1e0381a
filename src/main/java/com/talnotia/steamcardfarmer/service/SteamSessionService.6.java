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
package com.talnotia.steamcardfarmer.service;
import android.app.Service;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.Observability;
import com.talnotia.steamcardfarmer.core.BackoffPolicy;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.CardDropDiscoveryResult;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryScan;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.farm.FarmTarget;
import com.talnotia.steamcardfarmer.ops.OpsMetricsStore;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SteamSessionService extends Service {

    /**
     * Captures what is needed to settle one session conflict later: the login it belongs to, the
     * result code and receive time to record, the connection and epoch it was seen on, and the
     * start id later handed to postConflictNotice. retired is its only mutable field.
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
     * Static, so it is one monitor shared by every instance of the service; the conflict commit
     * re-checks currentConflict while holding it.
     */
    private static final Object RUNTIME_LOCK = new Object();

    private SteamSessionStore tokens;
    private SessionStateStore state;
    private OpsMetricsStore metrics;
    private FarmControlStore farmControl;
    private FarmCatalogStore farmCatalog;
    private FarmSettingsStore farmSettings;
    private FarmQueueStore farmQueue;
    private FarmStatusStore farmStatus;
    private FarmLifetimeStatsStore lifetimeStats;
    private DiscoveryStateStore discoveryState;
    private SessionNotification notification;
    private volatile SteamSessionStore.Snapshot accountLogin;
    private volatile SteamAuthenticatedSession session;
    private volatile boolean discoveryRequested;
    private volatile ScheduledFuture<?> heartbeatFuture;
    private volatile ScheduledFuture<?> dropCheckFuture;
    private volatile ScheduledFuture<?> discoveryFuture;
    private ScheduledExecutorService executor;
    private ScheduledExecutorService webExecutor;
    /**
     * Every discovery predicate requires this flag to be set.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicBoolean discoveryInFlight = new AtomicBoolean();
    private final AtomicReference<DiscoveryCoordinator.Operation> serviceDiscovery =
        new AtomicReference<>();
    /**
     * Work captures this value when it is scheduled and compares it when it runs; any difference
     * marks the work as belonging to an older connection.
     */
    private final AtomicLong connectionEpoch = new AtomicLong();
    /**
     * While this is true, discovery is neither scheduled nor started, and a discovery timer that
     * is already queued skips its scan.
     */
    private volatile boolean farmTransitionPending;
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * Serves as a generation counter for farming intent: queued discovery and submitted operations
     * compare their captured value, and any increment since then voids them.
     */
    private final AtomicLong farmIntent = new AtomicLong();

    /**
     * attempt is 0 on the first call and 1 on its single retry, so at most two settlement passes
     * run for one conflict and generation. Any exception drops the settlement silently.
     */
    private void settleSessionConflict(ManualConflict conflict, long generation, int attempt) {
        if (!conflictAdmission(conflict, generation)) return;
        try {
            // When retirement is refused, a retry is queued only from the first attempt and only
            // while the conflict is still admitted and its login is still current.
            if (!retireAdmittedConflict(conflict, generation)) {
                if (attempt == 0
                    && conflictAdmission(conflict, generation)
                    && tokens.isCurrent(conflict.login)) {
                    executor.execute(() -> settleSessionConflict(
                        conflict,
                        generation,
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
                            return currentConflict(conflict, generation)
                                && tokens.isCurrent(conflict.login);
                        } catch (Exception ignoredCurrent) {
                            return false;
                        }
                    },
                    () -> {
                        synchronized (RUNTIME_LOCK) {
                            return currentConflict(conflict, generation);
                        }
                    }
                );
            }
            // A commit that was refused gets the same single retry rule as a refused retirement,
            // this time gated on currentConflict.
            if (!committed) {
                if (attempt == 0
                    && currentConflict(conflict, generation)
                    && tokens.isCurrent(conflict.login)) {
                    executor.execute(() -> settleSessionConflict(
                        conflict,
                        generation,
                        1
                    ));
                }
                return;
            }
            // The notice is posted only when the conflict is still current after the commit
            // succeeded.
            if (currentConflict(conflict, generation)) {
                postConflictNotice(
                    conflict,
                    generation,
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
            throw rethrow$(thrown);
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

}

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
package com.talnotia.steamcardfarmer.service;
import android.app.Notification;
import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.Observability;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import com.talnotia.steamcardfarmer.steam.SteamLoggedOffException;
import com.talnotia.steamcardfarmer.update.RuntimeControl;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SteamSessionService extends Service {
    /**
     * Weak reference to the live instance; a queued conflict effect runs only while LIVE still
     * points at the service that queued it.
     */
    private static volatile WeakReference<SteamSessionService> LIVE = new WeakReference<>(null);
    /**
     * Static, so every instance shares it; it guards session detachment, the block clocks and the
     * creation of manualConflict.
     */
    private static final Object RUNTIME_LOCK = new Object();

    private volatile SteamAuthenticatedSession session;
    /**
     * playingCurrent requires this flag, and conflict retirement clears it before detaching the
     * transport.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicReference<LossPause> lossPause = new AtomicReference<>();
    /**
     * Newest-wins slot: a later transition overwrites an earlier one that has not been applied
     * yet.
     */
    private final AtomicReference<PlayingTransition> latestPlayingTransition = new AtomicReference<>();
    /**
     * True while a drain task is queued or running on the executor.
     */
    private final AtomicBoolean playingTransitionQueued = new AtomicBoolean();
    private final AtomicReference<DiscoveryCoordinator.Operation> serviceDiscovery =
            new AtomicReference<>();
    /**
     * Newest-wins slot for a conflict notice, drained on the main looper.
     */
    private final AtomicReference<Runnable> latestConflictEffect = new AtomicReference<>();
    private final AtomicBoolean conflictEffectPosted = new AtomicBoolean();
    /**
     * Captured before reads and compared afterwards, so work tied to a replaced connection is
     * dropped.
     */
    private final AtomicLong connectionEpoch = new AtomicLong();
    private SessionNotification notification;
    private RuntimeControl runtimeControl;
    private SessionStateStore state;
    private SteamSessionStore tokens;
    private volatile SteamSessionStore.Snapshot accountLogin;
    private volatile String accountOwner = "";
    /**
     * Copied into each ManualConflict when it is recorded.
     */
    private volatile int latestStartId;
    private FarmControlStore farmControl;
    private DiscoveryStateStore discoveryState;
    private FarmCatalogStore farmCatalog;
    private FarmQueueStore farmQueue;
    private FarmSettingsStore farmSettings;
    private FarmStatusStore farmStatus;
    private FarmHistoryStore farmHistory;
    private FarmLifetimeStatsStore lifetimeStats;
    // While this is the current history store, a resume recovers inactive history instead of marking a plan.
    private volatile FarmHistoryStore pendingHistoryRecovery;
    private ScheduledExecutorService executor;
    private int reconnectAttempt;
    private volatile boolean discoveryRequested;
    private volatile boolean farmTransitionPending;
    private volatile Handler conflictHandler;
    /**
     * Earliest time a block was seen for blockedClockSession; zero means no pending block.
     */
    private volatile SteamAuthenticatedSession blockedClockSession;
    private volatile long blockedClockAt;
    /**
     * Time used by the last committed blocked checkpoint, kept with the session it belongs to.
     */
    private volatile SteamAuthenticatedSession pausedClockSession;
    private volatile long pausedClockAt;
    private volatile ManualConflict manualConflict;
    private volatile long offlineClockAt;
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * A conflict record or effect carries the value captured when it began and is dropped if this
     * has moved on.
     */
    private final AtomicLong commandVersion = new AtomicLong();
    private final Object farmIntentLock = new Object();
    /**
     * Captured as a token at the start of plan and checkpoint work; commit conditions fail once it
     * changes.
     */
    private final AtomicLong farmIntent = new AtomicLong();

    /**
     * A conflict waiting for an explicit resume. It is created under RUNTIME_LOCK, and retired
     * turns true, under the same lock, once its connection has been detached.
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
                } catch (SocketTimeoutException ignored2) {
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
        return "com.talnotia.steamcardfarmer.action.START_SESSION".equals(action)
                || "com.talnotia.steamcardfarmer.action.AUTOMATE".equals(action)
                || "com.talnotia.steamcardfarmer.action.RETRY_NOW".equals(action);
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
            long intent
    ) {
        try {
            SteamSessionStore.Snapshot issued = accountLogin;
            if (issued == null || !tokens.isCurrent(issued) || !currentCommand(command, intent)) {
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
                                return currentCommand(command, intent)
                                        && manualConflict == conflict
                                        && tokens.isCurrent(issued);
                            } catch (Exception failure) {
                                return false;
                            }
                        },
                        () -> {
                            synchronized (RUNTIME_LOCK) {
                                return currentCommand(command, intent)
                                        && manualConflict == conflict;
                            }
                        });
            }
            // manualConflict is cleared only after a committed batch, so a failed resume leaves
            // the conflict held.
            if (!committed || !currentCommand(command, intent)) return false;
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

}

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
package com.talnotia.steamcardfarmer.service;
import android.app.Service;
import android.content.Context;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.Observability;
import com.talnotia.steamcardfarmer.analytics.CardSetSnapshotStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.farm.BadgeArtworkParser;
import com.talnotia.steamcardfarmer.farm.BadgePageParser;
import com.talnotia.steamcardfarmer.farm.CardSetSnapshot;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmDropLedger;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.farm.SteamCommunityClient;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.ops.OpsMetricsStore;
import com.talnotia.steamcardfarmer.stats.FarmStatsSync;
import com.talnotia.steamcardfarmer.stats.SteamCardRegistryClient;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthClients;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

public final class SteamSessionService extends Service {
    /**
     * History checkpoints are written at most once per this many milliseconds (30 s), however
     * often heartbeats arrive.
     */
    private static final long HISTORY_CHECKPOINT_MS = 30_000L;

    private SteamSessionStore tokens;
    private SessionStateStore state;
    private FarmControlStore farmControl;
    private SessionNotification notification;
    private OpsMetricsStore metrics;
    private ScheduledExecutorService executor;
    /**
     * Read many times per method rather than cached, so that checks made after slow network calls
     * see a session that was closed or replaced meanwhile.
     */
    private volatile SteamAuthenticatedSession session;

    private CardSetSnapshotStore cardSnapshots;
    private FarmCatalogStore farmCatalog;
    private FarmQueueStore farmQueue;
    private FarmSettingsStore farmSettings;
    private FarmStatusStore farmStatus;

    private FarmHistoryStore farmHistory;
    private FarmLifetimeStatsStore lifetimeStats;
    private FarmStatsSync statsSync;
    private Context statsApp;
    private long lastHistoryCheckpointAt;
    private long lastHeartbeatDiagnosticAt;
    private volatile SteamSessionStore.Snapshot accountLogin;
    private volatile String accountOwner = "";
    private volatile BooleanSupplier accountCurrent;
    private volatile boolean discoveryRequested;
    private volatile boolean farmTransitionPending;
    /**
     * Together with pausedClockAt and blockedClockAt, this lets heartbeat call checkpointPlaying
     * only once per block: it calls again unless this owner's pause time already equals the block
     * time.
     */
    private volatile SteamAuthenticatedSession pausedClockSession;
    private volatile long pausedClockAt;
    private volatile long blockedClockAt;

    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Each heartbeat and stats request carries the epoch it was scheduled under and is ignored
     * once isCurrentConnectionEpoch no longer accepts that pair.
     */
    private final AtomicLong connectionEpoch = new AtomicLong();
    private final ThreadLocal<AuthRequest> webRequest = new ThreadLocal<>();
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * tryFarmCommit holds this lock while it reads farmIntent, so the intent check and the other
     * commit conditions are evaluated as one step.
     */
    private final Object farmIntentLock = new Object();
    private final AtomicLong farmIntent = new AtomicLong();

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
}

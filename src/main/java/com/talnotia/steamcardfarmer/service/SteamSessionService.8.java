/*
 * Runs the Android service that keeps one Steam account's session open for card farming and ties
 * every delayed side effect to the state that existed when that effect was planned. Work reaches
 * the service through a static weak reference, its two scheduled executors and posts to the main
 * looper. Before acting, each path re-checks the same shared markers: the current login snapshot,
 * the SessionBoundary epoch, commandVersion, the destroyed flag and whether it is still the live
 * instance. Reconnects use a backoff delay, the control plane refreshes every 30 minutes, and a
 * completed auto flow or lost authorization stops the service and removes its notification.
 */
package com.talnotia.steamcardfarmer.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.Observability;
import com.talnotia.steamcardfarmer.analytics.CardObservationStore;
import com.talnotia.steamcardfarmer.core.BackoffPolicy;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.CardDropCorrelator;
import com.talnotia.steamcardfarmer.farm.CardSetSnapshot;
import com.talnotia.steamcardfarmer.farm.DiscoveryCommitStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.SteamCommunityClient;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.ops.OpsMetricsStore;
import com.talnotia.steamcardfarmer.stats.SteamCardRegistryClient;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import com.talnotia.steamcardfarmer.update.DynamicUpdateEngine;
import com.talnotia.steamcardfarmer.update.RuntimeControl;
import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public final class SteamSessionService extends Service {
    /**
     * Static entry points reach the running instance through this reference, and deferred effects
     * compare LIVE.get() with this so that a replaced instance drops its pending work; the weak
     * reference does not keep a stopped service alive.
     */
    private static volatile WeakReference<SteamSessionService> LIVE = new WeakReference<>(null);
    /**
     * Read by shouldRun on every admission check; while it is null, shouldRun always returns
     * false.
     */
    private volatile BooleanSupplier accountCurrent;
    private volatile SteamSessionStore.Snapshot accountLogin;
    private CardObservationStore cardObservations;
    private ScheduledExecutorService controlExecutor;
    private volatile ScheduledFuture<?> controlUpdateFuture;
    private DiscoveryCommitStore discoveryCommits;
    private volatile boolean discoveryRequested;
    private DiscoveryStateStore discoveryState;
    private DynamicUpdateEngine dynamicUpdates;
    private ScheduledExecutorService executor;
    private FarmCatalogStore farmCatalog;
    private FarmControlStore farmControl;
    private FarmQueueStore farmQueue;
    private FarmSettingsStore farmSettings;
    private FarmLifetimeStatsStore lifetimeStats;
    /**
     * Wall-clock deadline in milliseconds, set only by scheduleReconnect and only for the two
     * reason strings it matches.
     */
    private volatile long loginThrottleUntilMs;
    private OpsMetricsStore metrics;
    private SessionNotification notification;
    /**
     * Grows by one on each scheduled reconnect and is read and written only inside synchronized
     * scheduleReconnect, so the backoff delay lengthens with repeated failures.
     */
    private int reconnectAttempt;
    private volatile ScheduledFuture<?> reconnectFuture;
    private RuntimeControl runtimeControl;
    private volatile SteamAuthenticatedSession session;
    private SessionStateStore state;
    private SteamSessionStore tokens;
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Maps an app id to the time of its last successful registry upload, which
     * syncPublicCardArtwork uses to limit uploads to one per app every 30 minutes.
     */
    private final ConcurrentHashMap<Integer, Long> publicCardSyncAt = new ConcurrentHashMap<>();
    /**
     * Holds only the newest notification update; each call to updateFarmNotification replaces the
     * runnable that is still pending, so an older view is never shown after a newer one.
     */
    private final AtomicReference<Runnable> latestConflictEffect = new AtomicReference<>();
    private volatile String accountOwner = "";
    /**
     * An optional per-thread condition that shouldRun also requires, so one worker thread can be
     * stopped without changing the shared flags.
     */
    private final ThreadLocal<BooleanSupplier> workAdmission = new ThreadLocal<>();
    private final ThreadLocal<AuthRequest> webRequest = new ThreadLocal<>();
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * Callers read this before asynchronous steps and compare it afterwards; any change in between
     * cancels the deferred effect.
     */
    private final AtomicLong commandVersion = new AtomicLong();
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
    private void correlateConcreteCards(SteamCommunityClient c, CardSetSnapshot beforeNormal, CardSetSnapshot afterNormal, CardSetSnapshot beforeFoil, CardSetSnapshot afterFoil, int app, long now) {
        try {
            var deltas = CardDropCorrelator.correlate(beforeNormal, afterNormal, beforeFoil, afterFoil, app);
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
        var account = session;
        var loginAccount = accountLogin;
        if (account == null || loginAccount == null) return;
        try {
            long epoch = SessionBoundary.epoch();
            long version = commandVersion.get();
                if (!tokens.isCurrent(loginAccount) || !SessionBoundary.isEpoch(epoch)) return;
            var mode = farmControl.mode();
            boolean playing = account.playingBlocked();
            Notification view;
            if (playing) {
                view = notification.playingBlocked(mode);
            } else {
                int[] apps = farmQueue.activeAppIds(farmCatalog, farmSettings);
                view = apps.length > 0 && mode != FarmMode.STOPPED
                        ? notification.farming(farmCatalog.displayName(apps[0]),
                        Math.max(0, farmCatalog.dropsRemaining(apps[0])),
                        Math.max(0, farmCatalog.initialDrops(apps[0])), mode)
                        : notification.connected(account.server.endpoint);
            }
                // The view is built outside any lock, so the session, login and epoch are checked
                // again before it is queued.
                if (this.session != account || !tokens.isCurrent(loginAccount)
                    || !SessionBoundary.isEpoch(epoch)) return;
            // The runnable checks again when it runs, including whether playingBlocked still
            // matches the value used to build the view.
            latestConflictEffect.set(() -> {
                if (!destroyed.get() && LIVE.get() == this && this.session == account
                        && commandVersion.get() == version
                        && account.playingBlocked() == playing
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
                        try (SessionBoundary.IdentityMutation owner =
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
}

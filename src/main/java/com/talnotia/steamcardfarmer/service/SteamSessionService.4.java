/*
 * Keeps one authenticated Steam connection alive for the farming service and reapplies the farm
 * plan to it. connect() passes a series of gates, claims a single dial slot, connects with
 * credentials tied to the login snapshot taken at dial time, then publishes the session and starts
 * reading, heartbeats and farm scheduling. connectionEpoch and commandVersion are captured before
 * the dial so any result that arrives after a stop or restart can be recognised as stale and
 * dropped. Failures close the session and either schedule a reconnect or hand off to the
 * re-authentication path.
 */
package com.talnotia.steamcardfarmer.service;
import android.app.Service;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamTokenClaims;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.ops.OpsMetricsStore;
import com.talnotia.steamcardfarmer.stats.FarmStatsSync;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import com.talnotia.steamcardfarmer.steam.SteamLogonRejectedException;
import com.talnotia.steamcardfarmer.steam.ws.ConnectionAttempt;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class SteamSessionService extends Service {
    /**
     * Lets connect() publish the volatile session field with compare-and-set, so at most one
     * connected session is installed and a late dial never replaces a newer one.
     */
    private static final AtomicReferenceFieldUpdater<SteamSessionService, SteamAuthenticatedSession>
            SESSION = AtomicReferenceFieldUpdater.newUpdater(
                    SteamSessionService.class, SteamAuthenticatedSession.class, "session");
    /**
     * Holds the one in-flight ConnectionAttempt; connect() installs it before dialling and clears
     * it in its finally only if it still holds that same attempt.
     */
    private static final AtomicReferenceFieldUpdater<SteamSessionService, ConnectionAttempt>
            DIAL = AtomicReferenceFieldUpdater.newUpdater(
                    SteamSessionService.class, ConnectionAttempt.class, "pendingConnect");

    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicBoolean connectInFlight = new AtomicBoolean();
    /**
     * Captured at the start of each dial; if the value differs later, everything that dial
     * produced is discarded.
     */
    private final AtomicLong connectionEpoch = new AtomicLong();
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * Captured with the epoch and passed to recordSessionConflict, so the conflict is tied to the
     * command state seen when the dial began.
     */
    private final AtomicLong commandVersion = new AtomicLong();

    private volatile SteamAuthenticatedSession session;
    private ExecutorService readerExecutor;
    private SessionNotification notification;
    private NetworkRecoveryMonitor networkMonitor;
    private SessionStateStore state;
    private SteamSessionStore tokens;
    private OpsMetricsStore metrics;
    private FarmSettingsStore farmSettings;
    private FarmCatalogStore farmCatalog;
    private FarmQueueStore farmQueue;
    private FarmControlStore farmControl;
    private FarmLifetimeStatsStore lifetimeStats;
    private FarmStatsSync statsSync;

    /**
     * Reset to 0 after a successful connect and raised to at least 6 for two specific transient
     * logon results.
     */
    private int reconnectAttempt;
    private volatile long loginThrottleUntilMs;
    /**
     * Login snapshot read once per dial; the credentials used and the published session must both
     * still match it.
     */
    private volatile SteamSessionStore.Snapshot accountLogin;
    private volatile boolean discoveryRequested;
    /**
     * Set when settleLossPause() refuses, so the connect can be retried once the pause ends.
     */
    private volatile boolean connectAfterLossPause;

    private void connect() {
        // The work scope covers the whole method, and any Throwable is passed through rethrow$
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
                                long epoch2 = SessionBoundary.epoch();
                                SteamSessionStore.Snapshot snapshot = currentCredentialSnapshot(loginSnapshot);
                                if (SessionBoundary.isEpoch(epoch2)) { activeIdentity.set(epoch2); return snapshot.tokens; }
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
            throw rethrow$(thrown);
        }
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

}

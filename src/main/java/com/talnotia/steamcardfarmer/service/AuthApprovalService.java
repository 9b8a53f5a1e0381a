/*
 * Runs as a foreground service that polls a saved pending Steam sign-in on one worker thread until
 * it is approved, replaced, cleared or past its deadline. On approval it stores the session,
 * stages the owner's desired session state and starts SteamSessionService, then brings
 * MainActivity forward. Every step checks isCurrentRun, which compares the run's token and epoch
 * against the shared generation, active flag and AuthAttemptBoundary epoch. Main-thread work goes
 * through postCurrent and is checked again there. Pending and session writes happen under
 * SessionBoundary.LOCK. Every run ends in one of the finish or complete methods, and each of them
 * calls stopSelf.
 */
package com.talnotia.steamcardfarmer.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.AuthPollResult;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamAuthReturnController;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.MainActivity;
import com.talnotia.steamcardfarmer.data.CardsBackupManager;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.steam.AuthAttemptBoundary;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthClients;
import com.talnotia.steamcardfarmer.steam.auth.AuthReturnNotifier;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AuthApprovalService extends Service {
    public static final String ACTION_START = "com.talnotia.steamcardfarmer.action.START_AUTH_APPROVAL";
    public static final String ACTION_STOP = "com.talnotia.steamcardfarmer.action.STOP_AUTH_APPROVAL";
    /**
     * Passed to requestUntilVisible: up to five attempts to show MainActivity, 500 ms apart.
     */
    private static final int RETURN_MAX_ATTEMPTS = 5;
    private static final long RETURN_VERIFY_DELAY_MS = 500L;
    private ExecutorService executor;
    private PendingAuthStore pending;
    private SessionStateStore sessionState;
    private AuthReturnNotifier notification;
    /**
     * Request now in flight on the worker, published so that stop, destroy or a restart from the
     * main thread can close it.
     */
    private volatile AuthRequest authTransport;
    /**
     * Set when preferences were not ready in onCreate and no executor or stores were built, so
     * later callbacks only stop.
     */
    private boolean recoveryStopped;
    private void cancelAuthTransport() {
        // Reads the field and clears it before closing, so a later cancel does not close the same
        // request twice.
        AuthRequest transport = authTransport;
        authTransport = null;
        if (transport != null) transport.close();
    }
    /**
     * Run token: every start, stop, restart and destroy bumps it, so a worker holding an older
     * token fails isCurrentRun and exits.
     */
    private volatile int generation;
    private final AtomicBoolean active = new AtomicBoolean();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Snapshot of the auth attempt epoch for the current run; once AuthAttemptBoundary moves on,
     * the run counts as stale.
     */
    private volatile long authAuthorityEpoch = AuthAttemptBoundary.epoch();
    @Override public void onCreate() {
        super.onCreate();
        if (!CardsBackupManager.preferencesReady(this)) {
            recoveryStopped = true;
            stopSelf();
            return;
        }
        // A single daemon thread means only one poll loop runs at a time; resumed polls queue
        // behind the current task.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "steam-auth-approval");
            thread.setDaemon(true);
            return thread;
        });
        pending = new PendingAuthStore(this);
        sessionState = new SessionStateStore(this);
        notification = new AuthReturnNotifier(this);
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (recoveryStopped || !CardsBackupManager.preferencesReady(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent, as after a sticky restart, is handled as a start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopRequested();
            return START_NOT_STICKY;
        }
        if (AuthAttemptBoundary.resumeBlocked()) {
            stopRequested();
            return START_NOT_STICKY;
        }
        // A repeated start while a run is active and its epoch is still current keeps that run.
        if (active.get() && AuthAttemptBoundary.isCurrent(authAuthorityEpoch)) return START_STICKY;
        // If the active run's epoch is stale, bump the generation and close its request so the old
        // worker exits before the new run begins.
        if (active.get()) {
            generation++;
            active.set(false);
            cancelAuthTransport();
        }
        authAuthorityEpoch = AuthAttemptBoundary.epoch();
        startForegroundSafely(notification.waitingNotification());
        active.set(true);
        // Example: if generation is 3, the new run gets token 4; any later stop bumps it to 5 and
        // the token-4 worker fails every check.
        int token = ++generation;
        long epoch = authAuthorityEpoch;
        executor.execute(() -> pollPendingApproval(token, epoch));
        return START_STICKY;
    }
    private void startForegroundSafely(Notification notification) {
        // From API 34 a foreground service type is passed; older releases use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(AuthReturnNotifier.NOTIFICATION_ID, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(AuthReturnNotifier.NOTIFICATION_ID, notification);
        }
    }
    private void pollPendingApproval(int token, long epoch) {
        if (!isCurrentRun(token, epoch)) return;
        try {
            PendingAuthStore.SavedPendingAuth saved = pending.load(System.currentTimeMillis());
            // No saved pending sign-in means nothing to poll, so the service just stops.
            if (saved == null) {
                postCurrent(token, epoch, this::finishWithoutPending);
                return;
            }
            AuthSession session = saved.session;
            long deadline = saved.deadlineMs;
            int failures = 0;
            while (isCurrentRun(token, epoch) && System.currentTimeMillis() < deadline) {
                // Sleeps before each poll, so even the first request waits the session's poll
                // interval (at least one second).
                if (!sleepUntilNextPoll(session.pollIntervalMs) || !isCurrentRun(token, epoch)) return;
                AuthPollResult result;
                try {
                    AuthRequest request = SteamAuthClients.pendingRequest(getApplicationContext(), saved);
                    // Published before the currency check below: if a stop ran just before this
                    // line it found nothing to close, so the check closes the request here
                    // instead.
                    authTransport = request;
                    try {
                        if (!isCurrentRun(token, epoch)) {
                            request.close();
                            return;
                        }
                        result = SteamAuthClients.create(request).poll(session);
                    } finally {
                        // Finishes the request on every path, but clears the shared field only if
                        // no newer request has replaced it.
                        request.finish();
                        if (authTransport == request) authTransport = null;
                    }
                } catch (IOException exception) {
                    if (!isCurrentRun(token, epoch)) return;
                    // A network error may mean the pending attempt was replaced, so it is reloaded
                    // before counting the failure.
                    PendingAuthStore.SavedPendingAuth latest = pending.load(System.currentTimeMillis());
                    if (latest == null) {
                        postCurrent(token, epoch, this::finishWithoutPending);
                        return;
                    }
                    // A changed deadline, request id or client id means a different attempt:
                    // switch to it and reset the failure count instead of retrying the old one.
                    if (latest.deadlineMs != saved.deadlineMs
                            || !latest.session.requestId.equals(saved.session.requestId)
                            || !latest.session.clientId.equals(session.clientId)) {
                        saved = latest;
                        session = latest.session;
                        deadline = latest.deadlineMs;
                        failures = 0;
                        continue;
                    }
                    failures++;
                    // Shows the retrying notice on failures 1, 3, 6, 9 and so on, rather than on
                    // every failed poll.
                    if (failures == 1 || failures % 3 == 0) {
                        postCurrent(token, epoch, notification::retrying);
                    }
                    continue;
                }
                if (!isCurrentRun(token, epoch)) return;
                // A poll can return a new client id. It is persisted under the lock, and only if
                // the stored pending record still equals the one being polled.
                if (!result.newClientId.isEmpty() && !result.newClientId.equals(session.clientId)) {
                    session = session.withClientId(result.newClientId);
                    synchronized (SessionBoundary.LOCK) {
                        if (!isCurrentRun(token, epoch)) return;
                        // The record changed or vanished underneath this run, so this run is no
                        // longer the owner and it finishes.
                        if (!pending.updateIfCurrent(saved, session)) {
                            postCurrent(token, epoch, this::finishWithoutPending);
                            return;
                        }
                        if (!isCurrentRun(token, epoch)) return;
                        saved = saved.withSession(session);
                    }
                }
                if (result.authenticated()) {
                    if (isCurrentRun(token, epoch)) completeSuccess(token, epoch, saved, result.tokens);
                    return;
                }
                // A successful poll that is not yet approved clears the error streak, so later
                // notices restart at the first failure.
                failures = 0;
            }
            // Reached once the deadline passes while the run is still current; the expired attempt
            // is then cleared.
            if (isCurrentRun(token, epoch)) completeExpired(token, epoch, saved);
        } catch (Exception exception) {
            // Any other error ends the run with the failure notification, applied on the main
            // thread only if the run is still current.
            postCurrent(token, epoch, this::completeFailure);
        }
    }
    private boolean isCurrentRun(int token, long epoch) {
        // All four must hold: still active, same generation, same epoch field, and that epoch
        // still current globally.
        return active.get() && generation == token && authAuthorityEpoch == epoch
                && AuthAttemptBoundary.isCurrent(epoch);
    }
    private void postCurrent(int token, long epoch, Runnable action) {
        // The run may be stopped between posting and running, so the check is repeated on the main
        // thread.
        main.post(() -> {
            if (isCurrentRun(token, epoch)) action.run();
        });
    }
    private boolean sleepUntilNextPoll(long intervalMs) {
        try {
            // The interval has a floor of one second, so 0 or 250 ms sleep 1000 ms. Returning the
            // active flag ends the loop after a stop.
            Thread.sleep(Math.max(1_000L, intervalMs));
            return active.get();
        } catch (InterruptedException exception) {
            // shutdownNow in onDestroy interrupts the sleep; the flag is restored and the loop
            // ends.
            Thread.currentThread().interrupt();
            return false;
        }
    }
    private void completeSuccess(int token,
                                 long epoch,
                                 PendingAuthStore.SavedPendingAuth completed,
                                  AuthTokens tokens) throws Exception {
        boolean started;
        SteamSessionStore.Snapshot session;
        // Completing the pending attempt, checking the session and starting the farm session all
        // happen under one lock.
        synchronized (SessionBoundary.LOCK) {
            if (!isCurrentRun(token, epoch)) return;
            SteamSessionStore sessionStore = new SteamSessionStore(getApplicationContext());
            // A session is already stored, so it is not overwritten and the run just finishes.
            if (sessionStore.load() != null) {
                postCurrent(token, epoch, this::finishWithoutPending);
                return;
            }
            boolean saved;
            try (SessionBoundary.IdentityMutation ignored =
                         SessionBoundary.beginIdentityMutation()) {
                saved = pending.completeIfCurrent(completed, tokens);
                // If the run went stale during completion, the session that completion stored is
                // cleared again, and the run is treated as not saved.
                if (saved && !isCurrentRun(token, epoch)) {
                    sessionStore.clearIfCurrent(sessionStore.snapshot());
                    saved = false;
                }
            }
            if (!saved) {
                // Completion was refused because the pending record changed; poll the record that
                // is there now, or finish if there is none.
                if (isCurrentRun(token, epoch)) resumeCurrentPendingOrFinish(token, epoch);
                return;
            }
            session = sessionStore.snapshot();
            // The stored snapshot must still be current and the run still live; otherwise the
            // fresh session is rolled back.
            if (!isCurrentRun(token, epoch) || !sessionStore.isCurrent(session)) {
                try (SessionBoundary.IdentityMutation ignored =
                             SessionBoundary.beginIdentityMutation()) {
                    sessionStore.clearIfCurrent(session);
                }
                return;
            }
            // Started while still holding the lock, so no other session change can happen between
            // the checks and the start request.
            started = startSteamSession(token, epoch, session);
            if (!isCurrentRun(token, epoch)) {
                try (SessionBoundary.IdentityMutation ignored =
                             SessionBoundary.beginIdentityMutation()) {
                    sessionStore.clearIfCurrent(session);
                }
                return;
            }
        }
        // Outside the lock: on the main thread, shows the returning notice and keeps asking
        // MainActivity to become visible until it does or attempts run out.
        postCurrent(token, epoch, () -> {
            notification.returning();
            SteamAuthReturnController.requestUntilVisible(this,
                    MainActivity.class, main, () -> isCurrentRun(token, epoch),
                    RETURN_MAX_ATTEMPTS, RETURN_VERIFY_DELAY_MS, displayed -> {
                if (!isCurrentRun(token, epoch)) return;
                finishSuccessfulAuth(started, displayed);
            });
        });
    }
    private void finishSuccessfulAuth(boolean started, boolean pageVisible) {
        active.set(false);
        removeForeground();
        // The notification is removed only when the session started and the page is visible;
        // otherwise the success notice stays up.
        if (started && pageVisible) notification.cancel();
        else notification.success();
        stopSelf();
    }
    private boolean startSteamSession(int token,
                                      long epoch,
                                      SteamSessionStore.Snapshot expectedSession) throws Exception {
        // Captures the identity epoch; if any identity change happens before the checks below,
        // isEpoch fails and nothing is started.
        long identity = SessionBoundary.epoch();
        SteamSessionStore current = new SteamSessionStore(getApplicationContext());
        if (!isCurrentRun(token, epoch) || !SessionBoundary.isEpoch(identity)
                || !current.isCurrent(expectedSession)) {
            return false;
        }
        // State is written to the store of the session's own steamId.
        CardsKeyValueStore store = OwnerCardsStore.forOwner(
                getApplicationContext(), expectedSession.tokens.steamId);
        FarmSettingsStore settings = new FarmSettingsStore(this);
        boolean automate = settings.autoStart();
        // Desired flag, "starting" state and, with auto-start on, the RUNNING farm mode are
        // committed together, and only while the run is still current.
        try (CardsKeyValueStore.Scope scope = store.operation()) {
            CardsWriteBatch batch = new CardsWriteBatch(store);
            SessionStateStore sessionState = new SessionStateStore(batch);
            sessionState.setDesired(true);
            sessionState.setState("starting");
            if (automate) FarmControlStore.stageMode(batch, FarmMode.RUNNING);
            if (!batch.commitIf(
                    () -> isCurrentRun(token, epoch),
                    () -> isCurrentRun(token, epoch))) {
                return false;
            }
        }
        // Checked again after the commit, because the session, the run or the identity can change
        // while the batch is written.
        if (!current.isCurrent(expectedSession) || !isCurrentRun(token, epoch)
                || !SessionBoundary.isEpoch(identity)) return false;
        // The action follows the auto-start setting, and the owner and identity epoch travel with
        // the command.
        Intent intent = new Intent(this, SteamSessionService.class)
                .setAction(automate ? SteamSessionService.ACTION_AUTOMATE
                        : SteamSessionService.ACTION_START)
                .putExtra(SteamSessionService.EXTRA_COMMAND_OWNER,
                        expectedSession.tokens.steamId)
                .putExtra(SteamSessionService.EXTRA_COMMAND_EPOCH, identity);
        try {
            startForegroundService(intent);
            return true;
        } catch (RuntimeException exception) {
            // If the service start is rejected, the failure is recorded through the service's own
            // state store, not the committed batch.
            if (isCurrentRun(token, epoch)) {
                sessionState.setState("restore_pending");
            }
            return false;
        }
    }
    private void resumeCurrentPendingOrFinish(int token, long epoch) {
        // Reloads the pending record; a new poll is queued on the single executor and starts after
        // the current task returns.
        if (!isCurrentRun(token, epoch)) return;
        try {
            if (pending.load(System.currentTimeMillis()) != null) {
                if (isCurrentRun(token, epoch)) executor.execute(() -> pollPendingApproval(token, epoch));
                return;
            }
        } catch (Exception ignored) {
        }
        postCurrent(token, epoch, this::finishWithoutPending);
    }
    /**
     * Clears the expired record only if it is still the one that was polled; a replaced or
     * unreadable record leads to a resume instead.
     */
    private void completeExpired(int token, long epoch, PendingAuthStore.SavedPendingAuth expected) {
        synchronized (SessionBoundary.LOCK) {
            if (!isCurrentRun(token, epoch)) return;
            try {
                if (!pending.clearIfCurrent(expected)) {
                    resumeCurrentPendingOrFinish(token, epoch);
                    return;
                }
            } catch (Exception exception) {
                resumeCurrentPendingOrFinish(token, epoch);
                return;
            }
        }
        postCurrent(token, epoch, () -> {
        active.set(false);
        removeForeground();
        notification.failure();
        stopSelf();
        });
    }
    /**
     * Ends the run and shows the failure notification.
     */
    private void completeFailure() {
        active.set(false);
        removeForeground();
        notification.failure();
        stopSelf();
    }
    private void finishWithoutPending() {
        active.set(false);
        removeForeground();
        stopSelf();
    }
    /**
     * Bumping the generation makes the worker's next check fail, and closing the transport
     * interrupts a poll already in flight.
     */
    private void stopRequested() {
        generation++;
        cancelAuthTransport();
        active.set(false);
        removeForeground();
        stopSelf();
    }
    private void removeForeground() {
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
    @Override public void onDestroy() {
        // After a recovery stop no executor was built, so only the framework teardown runs.
        if (recoveryStopped) {
            super.onDestroy();
            return;
        }
        generation++;
        cancelAuthTransport();
        active.set(false);
        // shutdownNow interrupts a sleeping worker so it exits at once instead of waiting out its
        // poll interval.
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }
}

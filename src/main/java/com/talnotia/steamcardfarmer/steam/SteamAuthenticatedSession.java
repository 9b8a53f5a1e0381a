/*
 * Holds an authenticated Steam CM session over a TLS WebSocket. connect tries up to three CM
 * candidates, sends a logon carrying a refresh token obtained from tokenSource, and waits for an
 * OK logon response before returning the session. Afterwards callers send games-played and
 * heartbeat frames and pull frames with readFrame. readFrame closes the session on a logged-off
 * message and keeps the volatile playing state up to date. The closed flag is shared by every send
 * guard, so close, closeAsync and abort all make later guards return false. closeAsync alone
 * performs a background logoff, backed by a forced close when its deadline passes.
 */
package com.talnotia.steamcardfarmer.steam;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.steamcardfarmer.steam.protocol.SteamCodec;
import com.talnotia.steamcardfarmer.steam.protocol.SteamFrame;
import com.talnotia.steamcardfarmer.steam.protocol.SteamLogonResponse;
import com.talnotia.steamcardfarmer.steam.protocol.SteamMessages;
import com.talnotia.steamcardfarmer.steam.protocol.SteamMulti;
import com.talnotia.steamcardfarmer.steam.ws.ConnectionAttempt;
import com.talnotia.steamcardfarmer.steam.ws.WebSocketTlsClient;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class SteamAuthenticatedSession implements AutoCloseable {
    /**
     * A single daemon thread runs the force-close deadlines. The remove-on-cancel policy set below
     * drops cancelled deadlines from its queue, so finished graceful closes leave no pending tasks
     * behind.
     */
    private static final ScheduledThreadPoolExecutor CLOSE_DEADLINES =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "steam-close-deadline");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * No core threads, at most two, idle threads end after 30 s, and up to 32 tasks queue. A
     * second thread starts only when the queue is full. Beyond that, execute throws
     * RejectedExecutionException, which closeAsync ignores.
     */
    private static final ThreadPoolExecutor CLOSERS = new ThreadPoolExecutor(
            0, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32),
            runnable -> {
                Thread thread = new Thread(runnable, "steam-graceful-close");
                thread.setDaemon(true);
                return thread;
            });
    static {
        CLOSE_DEADLINES.setRemoveOnCancelPolicy(true);
    }
    public final CmServer server;
    public final SteamLogonResponse logon;
    private final WebSocketTlsClient ws;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Starts unblocked with app id 0 until readFrame sees a playing-state message.
     */
    private volatile SteamMessages.PlayingSessionState playingState =
            new SteamMessages.PlayingSessionState(false, 0L);

    public boolean playingBlocked() {
        return playingState.blocked;
    }

    public long playingAppId() {
        return playingState.appId;
    }

    private SteamAuthenticatedSession(CmServer server, WebSocketTlsClient ws, SteamLogonResponse logon) {
        this.server = server;
        this.ws = ws;
        this.logon = logon;
    }

    public static SteamAuthenticatedSession connect(AuthTokens tokens) throws Exception {
        // The whole connect, across all candidates, shares one 30-second attempt; complete() is
        // reached only on success.
        try (ConnectionAttempt attempt = new ConnectionAttempt(30_000L)) {
            SteamAuthenticatedSession session = connect(tokens, attempt);
            attempt.complete();
            return session;
        }
    }

    public static SteamAuthenticatedSession connect(
            AuthTokens tokens, ConnectionAttempt attempt) throws Exception {
        // Uses a fixed token source that always returns the same tokens and a gate that always
        // admits.
        return connect(tokens, attempt, () -> tokens, () -> true);
    }

    public static SteamAuthenticatedSession connect(
            AuthTokens tokens,
            ConnectionAttempt attempt,
            Callable<AuthTokens> tokenSource,
            BooleanSupplier active
    ) throws Exception {
        Objects.requireNonNull(tokenSource);
        Objects.requireNonNull(active);
        return attempt.execute(() -> connectInternal(tokens, attempt, tokenSource, active));
    }

    private static SteamAuthenticatedSession connectInternal(
            AuthTokens tokens,
            ConnectionAttempt attempt,
            Callable<AuthTokens> tokenSource,
            BooleanSupplier active
    ) throws Exception {
        // Invalid tokens are rejected before any CM candidates are fetched.
        if (tokens == null || !tokens.isUsable()) throw new IllegalArgumentException("tokens");
        Exception last = null;
        // Errors from one candidate are remembered and the next candidate is tried. Cancellation
        // and logon rejection are rethrown at once without trying the rest. After all candidates
        // fail, only the last error is thrown.
        for (CmServer server : new CmDirectoryClient().fetchCandidates(3, attempt)) {
            try {
                return connectCandidate(tokens, server, attempt, tokenSource, active);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (SteamLogonRejectedException rejected) {
                throw rejected;
            } catch (Exception error) {
                last = error;
            }
        }
        if (last != null) throw last;
        throw new IllegalStateException("No Steam CM candidate");
    }

    private static SteamAuthenticatedSession connectCandidate(
            AuthTokens tokens,
            CmServer server,
            ConnectionAttempt attempt,
            Callable<AuthTokens> tokenSource,
            BooleanSupplier active
    ) throws Exception {
        // The socket belongs to this method until it is handed to the new session; the catch below
        // closes it on any failure, including the frame-count timeout.
        WebSocketTlsClient ws = WebSocketTlsClient.connect(server.endpoint, attempt);
        try {
            sendAuthorizedLogon(ws, tokens, attempt, tokenSource, active);
            // Up to twelve frames are read, with remainingMillis(15_000) checked before each read.
            for (int i = 0; i < 12; i++) {
                attempt.remainingMillis(15_000);
                SteamLogonResponse logon = findLogon(SteamCodec.decode(ws.readBinary()), 0, new SteamMulti.ExpansionBudget());
                if (logon != null) {
                    if (!logon.isOk()) {
                        throw new SteamLogonRejectedException(logon.result);
                    }
                    return new SteamAuthenticatedSession(server, ws, logon);
                }
            }
            throw new IllegalStateException("Steam logon response timeout");
        } catch (Exception error) {
            try {
                ws.close();
            } catch (Exception ignored) {
            }
            throw error;
        }
    }

    private static void sendAuthorizedLogon(
            WebSocketTlsClient ws, AuthTokens tokens, ConnectionAttempt attempt,
            Callable<AuthTokens> tokenSource, BooleanSupplier active
    ) throws Exception {
        // Makes up to three rounds. Each round fetches current tokens, and the login is retired if
        // they are missing, unusable or belong to a different steamId than the original tokens.
        for (int renewal = 0; renewal < 3; renewal++) {
            attempt.remainingMillis(15_000);
            AuthTokens current = tokenSource.call();
            if (current == null || !current.isUsable()
                    || !tokens.steamId.equals(current.steamId))
                throw new CancellationException("steam_original_login_retired");
            AtomicBoolean admitted = new AtomicBoolean();
            try {
                // The steam id comes from the original tokens and the refresh token from the
                // current ones. parseSteamId turns null, empty or non-numeric text into 0.
                ws.sendBinary(SteamMessages.authorizedLogonFrame(
                        parseSteamId(tokens.steamId), current.refreshToken), () -> {
                            // The admission guard records whether active admitted the send. An
                            // IOException from remainingMillis counts as a refusal and is not
                            // propagated.
                            try {
                                attempt.remainingMillis(15_000);
                                boolean allowed = active.getAsBoolean();
                                admitted.set(allowed);
                                return allowed;
                            } catch (IOException stop) {
                                return false;
                            }
                        });
                return;
            } catch (IllegalStateException renewable) {
                // An IllegalStateException after admission is rethrown. One raised before
                // admission starts another round with freshly fetched tokens. After three such
                // rounds, the loop ends in CancellationException.
                if (admitted.get()) throw renewable;
                attempt.remainingMillis(15_000);
            }
        }
        throw new CancellationException("steam_logon_admission_changed");
    }

    public void setGamesPlayed(int... appIds) throws Exception {
        setGamesPlayed(() -> true, appIds);
    }

    public void setGamesPlayed(BooleanSupplier active, int... appIds) throws Exception {
        ensureOpen();
        // The guard refuses once the session is closed, once the last observed playing state is
        // blocked, or when the caller's gate is false.
        ws.sendBinary(
                SteamMessages.gamesPlayedFrame(logon.steamId, logon.sessionId, appIds),
                () -> !closed.get() && !playingBlocked() && active.getAsBoolean()
        );
    }
    public void heartbeat() throws Exception {
        heartbeat(() -> true);
    }

    public void heartbeat(BooleanSupplier active) throws Exception {
        ensureOpen();
        ws.sendBinary(
                SteamMessages.heartbeatFrame(logon.steamId, logon.sessionId),
                () -> !closed.get() && active.getAsBoolean()
        );
    }

    public SteamFrame readFrame() throws Exception {
        ensureOpen();
        // A logged-off message is looked for first; if found, the session is closed and the frame
        // is not returned. Each scan gets its own expansion budget, so the second scan is not
        // limited by the first.
        SteamFrame frame = SteamCodec.decode(ws.readBinary());
        Integer loggedOffResult = findLoggedOff(
                frame, 0, new SteamMulti.ExpansionBudget());
        if (loggedOffResult != null) {
            try {
                close();
            } catch (Exception ignored) {
            }
            throw new SteamLoggedOffException(loggedOffResult);
        }
        SteamMessages.PlayingSessionState playing =
                findPlayingState(frame, 0, new SteamMulti.ExpansionBudget());
        // Frames without a playing-state message keep the previous state.
        if (playing != null) playingState = playing;
        return frame;
    }

    @Override public void close() throws Exception {
        // The flag is set before the socket closes, so concurrent send guards see the session as
        // closed.
        closed.set(true);
        ws.close();
    }

    /** Sends a graceful logoff on a background thread; the socket is force-closed once the deadline passes. */
    public void closeAsync(long gracefulMillis) {
        // Only the first call proceeds; it does nothing after close or abort, since those also set
        // the flag.
        if (!closed.compareAndSet(false, true)) return;
        ScheduledFuture<?> deadline = CLOSE_DEADLINES.schedule(() -> {
            try {
                ws.close();
            } catch (Exception ignored) {}
        }, Math.max(1L, gracefulMillis), TimeUnit.MILLISECONDS);
        try {
            CLOSERS.execute(() -> {
            try {
                // Clears the played games with an empty list, then logs off and sends a WebSocket
                // close. The finally block closes the socket and cancels the deadline, even if a
                // send fails.
                ws.sendBinary(SteamMessages.gamesPlayedFrame(logon.steamId, logon.sessionId));
                ws.sendBinary(SteamMessages.logoffFrame(logon.steamId, logon.sessionId));
                ws.sendClose();
            } catch (Exception ignored) {
            } finally {
                try {
                    ws.close();
                } catch (Exception ignored) {}
                deadline.cancel(false);
            }
            });
        } catch (RejectedExecutionException rejected) {
        }
    }

    public void abort() throws IOException {
        closed.set(true);
        ws.abort();
    }

    private void ensureOpen() {
        if (closed.get()) throw new IllegalStateException("session closed");
    }

    /**
     * Example: "76561" gives 76561; null, "" or "abc" give 0.
     */
    private static long parseSteamId(String raw) {
        if (raw == null || raw.isEmpty()) return 0L;
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static SteamMessages.PlayingSessionState findPlayingState(
            SteamFrame frame, int depth, SteamMulti.ExpansionBudget budget
    ) throws Exception {
        if (depth > 4) throw new IllegalArgumentException("Nested Multi depth");
        if (frame.emsg == SteamMessages.PLAYING_SESSION_STATE) {
            return SteamMessages.parsePlayingSessionState(frame);
        }
        // Unlike the other searches, this one scans every inner frame, and the last state found
        // wins.
        SteamMessages.PlayingSessionState observed = null;
        // Multi container; the last state found wins
        if (frame.emsg == SteamMessages.MULTI) {
            for (SteamFrame inner : SteamMulti.expand(frame, budget, depth)) {
                SteamMessages.PlayingSessionState found =
                        findPlayingState(inner, depth + 1, budget);
                if (found != null) observed = found;
            }
        }
        return observed;
    }

    /**
     * Returns the result of the first logged-off message in depth-first order, or null; nesting
     * deeper than four levels throws.
     */
    private static Integer findLoggedOff(
            SteamFrame frame, int depth, SteamMulti.ExpansionBudget budget) throws Exception {
        if (depth > 4) throw new IllegalArgumentException("Nested Multi depth");
        if (frame.emsg == SteamMessages.CLIENT_LOGGED_OFF) {
            return SteamMessages.parseLoggedOffResult(frame);
        }
        if (frame.emsg == SteamMessages.MULTI) {
            for (SteamFrame inner : SteamMulti.expand(frame, budget, depth)) {
                Integer result = findLoggedOff(inner, depth + 1, budget);
                if (result != null) return result;
            }
        }
        return null;
    }

    private static SteamLogonResponse findLogon(SteamFrame frame, int depth, SteamMulti.ExpansionBudget budget)
            throws Exception {
        if (depth > 4) throw new IllegalArgumentException("Nested Multi depth");
        if (frame.emsg == SteamMessages.CLIENT_LOGON_RESPONSE) return SteamMessages.parseLogonResponse(frame);
        if (frame.emsg == SteamMessages.MULTI) {
            for (SteamFrame inner : SteamMulti.expand(frame, budget, depth)) {
                SteamLogonResponse found = findLogon(inner, depth + 1, budget);
                if (found != null) return found;
            }
        }
        return null;
    }
}

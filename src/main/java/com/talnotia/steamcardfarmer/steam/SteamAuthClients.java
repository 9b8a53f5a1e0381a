/*
 * Builds SteamAuthApi clients and AuthRequest objects whose guard throws IOException once the
 * state the request was created for is no longer current. A saved-session request stays valid
 * while its snapshot is current. A login request stays valid while both boundary epochs captured
 * at creation are unchanged and no session is saved. A pending request stays valid while the
 * stored pending auth still has the same deadline, request id and client id. Timeouts default to
 * 60 seconds; login and pending requests are capped at 60 seconds, and pending requests also by
 * the time left before their deadline.
 */
package com.talnotia.steamcardfarmer.steam;

import android.content.Context;

import com.talnotia.skazka.auth.steam.FormHttpClient;
import com.talnotia.skazka.auth.steam.SteamAuthApi;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.download.HttpTransferClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public final class SteamAuthClients {
    private SteamAuthClients() {}

    /**
     * Adapts the download client's lifecycle to the form client's by forwarding each callback
     * unchanged with the same URI and connection.
     */
    public static SteamAuthApi create(final HttpTransferClient.ConnectionLifecycle lifetime) {
        return new SteamAuthApi("Skazka Cards", "Skazka Cards/0.3", new FormHttpClient.ConnectionLifecycle() {
            @Override public void beforeOpen(URI uri) throws IOException { lifetime.beforeOpen(uri); }
            @Override public void opened(URI uri, HttpURLConnection connection) { lifetime.opened(uri, connection); }

            @Override public void closed(URI uri, HttpURLConnection connection) { lifetime.closed(uri, connection); }
        });
    }

    /** Request bound to the current saved auth account generation. */
    public static com.talnotia.steamcardfarmer.net.AuthRequest request(Context context, SteamSessionStore.Snapshot snapshot) {
        // Uses a 60-second default timeout. Unlike the login and pending variants, the overload
        // below does not cap the timeout.
        return request(context, snapshot, 60_000L);
    }

    /** Request bound to the current saved auth account, with a caller-chosen network timeout. */
    public static com.talnotia.steamcardfarmer.net.AuthRequest request(
            Context context,
            SteamSessionStore.Snapshot snapshot,
            long networkTimeoutMs
    ) {
        // The guard captures only the store and the snapshot, so the returned request keeps no
        // reference to the caller's context.
        final SteamSessionStore store = new SteamSessionStore(context.getApplicationContext());
        return new com.talnotia.steamcardfarmer.net.AuthRequest(() -> {
            if (!store.isCurrent(snapshot)) throw new IOException("auth_account_changed");
        }, networkTimeoutMs);
    }

    /** Login request bound to the current auth attempt and session epoch. */
    public static com.talnotia.steamcardfarmer.net.AuthRequest loginRequest(Context context) {
        return loginRequest(context, 60_000L, () -> {});
    }

    /** Login request with a caller guard; the network timeout is capped at 60 seconds. */
    public static com.talnotia.steamcardfarmer.net.AuthRequest loginRequest(
            Context context,
            long networkTimeoutMs,
            com.talnotia.steamcardfarmer.net.AuthRequest.Guard cancellation
    ) {
        final Context applicationContext = context.getApplicationContext();
        final SteamSessionStore store = new SteamSessionStore(applicationContext);
        // Both epochs are read once, when the request is created; the guard compares them later,
        // so any boundary advance in between invalidates the request.
        final long sessionEpoch = SessionBoundary.epoch();
        final long authEpoch = AuthAttemptBoundary.epoch();
        return new com.talnotia.steamcardfarmer.net.AuthRequest(() -> {
            // The caller's cancellation check runs first, so its exception takes precedence over
            // auth_attempt_changed.
            cancellation.check();
            // A saved session also invalidates the request, so a login request stays usable only
            // while no account is stored.
            if (!AuthAttemptBoundary.isCurrent(authEpoch)
                    || !SessionBoundary.isEpoch(sessionEpoch)
                    || store.load() != null) throw new IOException("auth_attempt_changed");
        }, Math.min(60_000L, networkTimeoutMs));
    }

    /** Запрос для pending-сессии, пока auth flow уже открыт. */
    public static com.talnotia.steamcardfarmer.net.AuthRequest pendingRequest(
            Context context,
            com.talnotia.skazka.auth.steam.android.PendingAuthStore.SavedPendingAuth pending
    ) {
        return pendingRequest(context, pending, 60_000L, () -> {});
    }

    public static com.talnotia.steamcardfarmer.net.AuthRequest pendingRequest(
            Context context,
            com.talnotia.skazka.auth.steam.android.PendingAuthStore.SavedPendingAuth pending,
            long networkTimeoutMs,
            com.talnotia.steamcardfarmer.net.AuthRequest.Guard cancellation
    ) {
        final Context applicationContext = context.getApplicationContext();
        final PendingAuthStore pendingStore = new PendingAuthStore(applicationContext);
        final SteamSessionStore sessionStore = new SteamSessionStore(applicationContext);
        final long authEpoch = AuthAttemptBoundary.epoch();
        // A null pending auth gives 0 and fails at once. Example: a deadline 20 s away with
        // networkTimeoutMs 45_000 gives a timeout of min(min(60_000, 20_000), 45_000) = 20_000 ms.
        final long remainingMs = pending == null ? 0L : pending.deadlineMs - System.currentTimeMillis();
        if (remainingMs <= 0L) throw new IllegalStateException("auth_attempt_expired");
        return new com.talnotia.steamcardfarmer.net.AuthRequest(() -> {
            cancellation.check();
            // Reloads with the current time and compares the deadline and both ids, so a pending
            // auth replaced under the same auth epoch still fails the check.
            final PendingAuthStore.SavedPendingAuth currentPending = pendingStore.load(System.currentTimeMillis());
            if (!AuthAttemptBoundary.isCurrent(authEpoch)
                    || sessionStore.load() != null
                    || currentPending == null
                    || currentPending.deadlineMs != pending.deadlineMs
                    || !currentPending.session.requestId.equals(pending.session.requestId)
                    || !currentPending.session.clientId.equals(pending.session.clientId))
                throw new IOException("auth_attempt_changed");
        }, Math.min(Math.min(60_000L, remainingMs), networkTimeoutMs));
    }

    /**
     * Builds a client with no connection lifecycle hooks.
     */
    public static SteamAuthApi create() {
        return new SteamAuthApi("Skazka Cards", "Skazka Cards/0.3");
    }
}

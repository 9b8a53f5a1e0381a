/*
 * Persists an in-progress sign-in request in the secure store as six string entries, together with
 * an absolute deadline, so the request can be resumed later. load rebuilds the session only while
 * the client and request ids are present and the deadline is in the future, and it clears expired
 * entries. The IfCurrent methods let a poller update, complete or drop the entry only if it still
 * holds the client id, request id and deadline it was read with. Those methods check and write
 * under the shared store lock.
 */
package com.talnotia.skazka.auth.steam.android;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PendingAuthStore {
    private static final String CLIENT = "steam.pending.client";
    private static final String REQUEST = "steam.pending.request";
    private static final String STEAM_ID = "steam.pending.steamid";
    private static final String INTERVAL = "steam.pending.interval";
    private static final String GUARDS = "steam.pending.guards";
    private static final String DEADLINE = "steam.pending.deadline";

    /**
     * Pairs a restored session with its absolute deadline in epoch milliseconds, and also serves
     * as the expected value passed to the conditional updates.
     */
    public static final class SavedPendingAuth {
        public final AuthSession session;
        public final long deadlineMs;

        SavedPendingAuth(AuthSession session, long deadlineMs) {
            this.session = session;
            this.deadlineMs = deadlineMs;
        }

        /**
         * Keeps the deadline so that a later updateIfCurrent still matches the stored entry.
         */
        public SavedPendingAuth withSession(AuthSession updated) {
            return new SavedPendingAuth(updated, deadlineMs);
        }
    }

    private final SecureStore store;
    private final SteamSessionStore sessions;

    public PendingAuthStore(Context context) {
        store = new SecureStore(context);
        sessions = new SteamSessionStore(context);
    }

    /**
     * Overwrites all six entries in one call, storing the guard list as comma-joined codes and the
     * numbers as decimal text.
     */
    public void save(AuthSession session, long deadlineMs) throws Exception {
        store.putAll(Map.of(
            CLIENT, session.clientId,
            REQUEST, session.requestId,
            STEAM_ID, session.steamId,
            INTERVAL, Long.toString(session.pollIntervalMs),
            GUARDS, encodeGuards(session.allowedConfirmations),
            DEADLINE, Long.toString(deadlineMs)
        ));
    }

    public SavedPendingAuth load(long nowMs) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            return loadLocked(nowMs);
        }
    }

    private SavedPendingAuth loadLocked(long nowMs) throws Exception {
        Map<String, String> values = store.getAll(CLIENT, REQUEST, STEAM_ID, INTERVAL, GUARDS, DEADLINE);
        String client = values.get(CLIENT);
        String request = values.get(REQUEST);
        String deadlineText = values.get(DEADLINE);
        // A missing or blank client id, request id or deadline means nothing is pending, and the
        // stored entries are left as they are.
        if (client == null || client.isBlank()
            || request == null || request.isBlank()
            || deadlineText == null || deadlineText.isBlank()) {
            return null;
        }

        // Unparsable deadline text becomes 0, so for any non-negative nowMs it counts as expired
        // and the leftover entries are removed.
        long deadline = parseLong(deadlineText, 0L);
        if (deadline <= nowMs) {
            clear();
            return null;
        }

        // A missing or unparsable interval falls back to 5000 ms, and any smaller value is raised
        // to 1000, so a stored 200 loads as 1000.
        long interval = Math.max(1_000L, parseLong(values.get(INTERVAL), 5_000L));
        List<AuthGuardType> guards = decodeGuards(values.get(GUARDS));
        AuthSession session = new AuthSession(client, request, value(values.get(STEAM_ID)), "", interval, guards);
        return new SavedPendingAuth(session, deadline);
    }

    private boolean matches(SavedPendingAuth expected) throws Exception {
        // Passing 0 as the current time stops load from discarding an entry with a positive
        // deadline, so only identity is compared here and the callers check expiry. The nested
        // lock is the same reentrant monitor.
        SavedPendingAuth current = load(0L);
        return current != null
            && expected != null
            && current.deadlineMs == expected.deadlineMs
            && current.session.clientId.equals(expected.session.clientId)
            && current.session.requestId.equals(expected.session.requestId);
    }

    public boolean updateIfCurrent(SavedPendingAuth expected, AuthSession session) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            // A null expected fails matches first, so its deadline is never read, and an entry
            // past its deadline is refused and left untouched.
            if (!matches(expected) || expected.deadlineMs <= System.currentTimeMillis()) {
                return false;
            }
            // The original deadline is kept, so updating the session never extends the time
            // allowed.
            save(session, expected.deadlineMs);
            return true;
        }
    }

    public boolean completeIfCurrent(SavedPendingAuth expected, AuthTokens tokens) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            if (!matches(expected) || expected.deadlineMs <= System.currentTimeMillis()) {
                return false;
            }
            // Tokens are saved to the session store before the pending entry is removed, so if
            // that save throws, the pending entry remains.
            sessions.save(tokens);
            clear();
            return true;
        }
    }

    /**
     * Unlike the other conditional methods, this one does not check the deadline, so it can remove
     * an expired entry that still matches.
     */
    public boolean clearIfCurrent(SavedPendingAuth expected) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            if (!matches(expected)) {
                return false;
            }
            clear();
            return true;
        }
    }

    public void clear() {
        store.removeAll(CLIENT, REQUEST, STEAM_ID, INTERVAL, GUARDS, DEADLINE);
    }

    /**
     * Joins guard codes with commas, so codes 2 and 5 give "2,5" and an empty list gives an empty
     * string.
     */
    private static String encodeGuards(List<AuthGuardType> guards) {
        StringBuilder out = new StringBuilder();
        for (AuthGuardType guard : guards) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(guard.code);
        }
        return out.toString();
    }

    private static List<AuthGuardType> decodeGuards(String encoded) {
        ArrayList<AuthGuardType> out = new ArrayList<>();
        if (encoded == null || encoded.isBlank()) {
            return out;
        }
        // Non-numeric parts are skipped and codes that map to UNKNOWN are dropped, so a damaged
        // list shrinks rather than failing the load.
        for (String part : encoded.split(",")) {
            try {
                AuthGuardType type = AuthGuardType.fromCode(Integer.parseInt(part.trim()));
                if (type != AuthGuardType.UNKNOWN) {
                    out.add(type);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private static long parseLong(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }
}

/*
 * Keeps the signed-in account's tokens in the secure store, with a revision string that identifies
 * one sign-in. save starts a new random revision, while refreshIfCurrent rewrites tokens under the
 * old one. A Snapshot taken before a refresh therefore stays current, but one taken before a new
 * sign-in or a clear does not. The conditional methods compare and write under the shared store
 * lock.
 */
package com.talnotia.skazka.auth.steam.android;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SteamSessionStore {
    public static final class Snapshot {
        public final AuthTokens tokens;
        /**
         * Private, so callers can only hand the revision back to the conditional methods and
         * cannot inspect it.
         */
        private final String revision;

        private Snapshot(AuthTokens tokens, String revision) {
            this.tokens = tokens;
            this.revision = revision;
        }
    }

    private static final String STEAM_ID = "steam.id";
    private static final String ACCOUNT = "steam.account";
    private static final String REFRESH = "steam.refresh";
    private static final String ACCESS = "steam.access";
    private static final String REVISION = "steam.revision";

    private final SecureStore store;

    public SteamSessionStore(Context context) {
        store = new SecureStore(context);
    }

    public void save(AuthTokens tokens) throws Exception {
        // Rejects null or unusable tokens before anything is written.
        if (tokens == null || !tokens.isUsable()) throw new IllegalArgumentException("tokens");
        write(tokens, UUID.randomUUID().toString());
    }

    public AuthTokens load() throws Exception {
        return snapshot().tokens;
    }

    public Snapshot snapshot() throws Exception {
        Map<String, String> values = store.getAll(STEAM_ID, ACCOUNT, REFRESH, ACCESS, REVISION);
        String refresh = values.get(REFRESH);
        // Without a non-empty refresh token the snapshot holds null tokens, even if other entries
        // remain; any other missing value becomes an empty string.
        AuthTokens tokens = refresh == null || refresh.isEmpty() ? null : new AuthTokens(
            value(values.get(STEAM_ID)), value(values.get(ACCOUNT)), refresh, value(values.get(ACCESS))
        );
        return new Snapshot(tokens, value(values.get(REVISION)));
    }

    public boolean isCurrent(Snapshot expected) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            Snapshot current = snapshot();
            // Two empty snapshots never match, and a matching revision must still carry the same
            // steam id.
            return expected != null
                && expected.tokens != null
                && current.tokens != null
                && Objects.equals(expected.revision, current.revision)
                && expected.tokens.steamId.equals(current.tokens.steamId);
        }
    }

    public boolean refreshIfCurrent(Snapshot expected, AuthTokens refreshed) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            if (!isCurrent(expected)) {
                return false;
            }
            // Checked after the currency test, so a stale snapshot returns false even when
            // refreshed is invalid, while a mismatched account throws instead.
            if (refreshed == null
                || !refreshed.isUsable()
                || !expected.tokens.steamId.equals(refreshed.steamId)) {
                throw new IllegalArgumentException("refresh_identity");
            }
            // The stored refresh token was already replaced; keep it as it is.
            if (!snapshot().tokens.refreshToken.equals(expected.tokens.refreshToken)) {
                return true;
            }
            // Reusing the expected revision keeps other holders of this snapshot current after the
            // refresh.
            write(refreshed, expected.revision);
            return true;
        }
    }

    private void write(AuthTokens tokens, String revision) throws Exception {
        store.putAll(Map.of(
            STEAM_ID, tokens.steamId,
            ACCOUNT, tokens.accountName,
            REFRESH, tokens.refreshToken,
            ACCESS, tokens.accessToken,
            REVISION, revision
        ));
    }

    public void clear() {
        store.removeAll(STEAM_ID, ACCOUNT, REFRESH, ACCESS, REVISION);
    }

    public boolean clearIfCurrent(Snapshot expected) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            // Clears only the sign-in the snapshot saw, so a newer sign-in survives.
            if (!isCurrent(expected)) {
                return false;
            }
            clear();
            return true;
        }
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }
}

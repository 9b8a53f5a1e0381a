/*
 * Immutable token bundle from a poll or refresh, with nulls stored as empty strings. Only the
 * refresh token decides usability, since ensureWebAccess can regenerate the access token from it.
 */
package com.talnotia.skazka.auth.steam;

public final class AuthTokens {
    public final String steamId;
    public final String accountName;
    public final String refreshToken;
    public final String accessToken;

    public AuthTokens(String steamId, String accountName, String refreshToken, String accessToken) {
        this.steamId = steamId == null ? "" : steamId;
        this.accountName = accountName == null ? "" : accountName;
        this.refreshToken = refreshToken == null ? "" : refreshToken;
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public boolean isUsable() {
        return !refreshToken.isEmpty();
    }
}

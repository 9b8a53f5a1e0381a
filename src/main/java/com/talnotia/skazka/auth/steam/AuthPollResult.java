/*
 * Carries the outcome of one status poll: tokens appear only once the login is approved, along
 * with any replacement client id, guard data and agreement link. Null strings are stored as empty,
 * so callers can test isEmpty.
 */
package com.talnotia.skazka.auth.steam;

public final class AuthPollResult {
    public final AuthTokens tokens;
    public final String newClientId;
    public final boolean hadRemoteInteraction;
    public final String newGuardData;
    public final String agreementSessionUrl;

    public AuthPollResult(
            AuthTokens tokens,
            String newClientId,
            boolean hadRemoteInteraction,
            String newGuardData,
            String agreementSessionUrl
    ) {
        this.tokens = tokens;
        this.newClientId = newClientId == null ? "" : newClientId;
        this.hadRemoteInteraction = hadRemoteInteraction;
        this.newGuardData = newGuardData == null ? "" : newGuardData;
        this.agreementSessionUrl = agreementSessionUrl == null ? "" : agreementSessionUrl;
    }

    /**
     * True only when tokens exist and hold a refresh token; an empty access token still counts.
     */
    public boolean authenticated() {
        return tokens != null && tokens.isUsable();
    }
}

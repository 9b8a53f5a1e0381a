/*
 * Holds the identifiers of one pending login, as returned by either begin call and sent with every
 * guard-code submission and poll. The session is immutable, so a rotated client id yields a new
 * instance.
 */
package com.talnotia.skazka.auth.steam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthSession {
    public final String clientId;
    public final String requestId;
    public final String steamId;
    public final String challengeUrl;
    public final long pollIntervalMs;
    public final List<AuthGuardType> allowedConfirmations;

    public AuthSession(
            String clientId,
            String requestId,
            String steamId,
            String challengeUrl,
            long pollIntervalMs,
            List<AuthGuardType> allowedConfirmations
    ) {
        // Both ids are required because every later request sends them, while optional fields
        // become empty strings instead.
        if (clientId == null || clientId.isEmpty()) throw new IllegalArgumentException("clientId");
        if (requestId == null || requestId.isEmpty()) throw new IllegalArgumentException("requestId");
        this.clientId = clientId;
        this.requestId = requestId;
        this.steamId = steamId == null ? "" : steamId;
        this.challengeUrl = challengeUrl == null ? "" : challengeUrl;
        // Sets a floor of one second on the poll delay, so a zero or negative interval always
        // becomes 1000 ms.
        this.pollIntervalMs = Math.max(1000L, pollIntervalMs);
        // Copies the list before wrapping it, so later changes to the caller's list are not seen,
        // and a null list becomes empty.
        this.allowedConfirmations = Collections.unmodifiableList(new ArrayList<>(
                allowedConfirmations == null ? List.of() : allowedConfirmations
        ));
    }

    public boolean supports(AuthGuardType type) {
        return allowedConfirmations.contains(type);
    }

    public boolean canOpenConfirmation() {
        return !challengeUrl.isEmpty();
    }

    public AuthSession withClientId(String replacement) {
        // Returns this when the poll gave no new id or the same one, so callers can reassign the
        // result unconditionally.
        if (replacement == null || replacement.isBlank() || replacement.equals(clientId)) return this;
        return new AuthSession(replacement, requestId, steamId, challengeUrl, pollIntervalMs, allowedConfirmations);
    }
}

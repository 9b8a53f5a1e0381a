/*
 * Wraps the Steam authentication web API: each public method sends one or two form requests and
 * turns the reply's "response" object into value types. A login starts with beginQr or
 * beginCredentials, which yield an AuthSession. The caller may then submit guard codes and calls
 * poll, spaced by pollIntervalMs, until AuthPollResult.authenticated() is true. ensureWebAccess
 * then reuses or regenerates an access token from the refresh token. Malformed JSON and missing
 * required fields surface as IOException.
 */
package com.talnotia.skazka.auth.steam;

import com.talnotia.steamcardfarmer.net.SimpleJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SteamAuthApi {
    private static final String ROOT = "https://api.steampowered.com/IAuthenticationService/";
    private final FormHttpClient http;
    private final String deviceFriendlyName;

    public SteamAuthApi() {
        this("Skazka", "Skazka Steam Auth/0.1");
    }

    public SteamAuthApi(String deviceFriendlyName, String userAgent) {
        this(new FormHttpClient(10_000, 15_000, userAgent), deviceFriendlyName);
    }

    public SteamAuthApi(
            String deviceFriendlyName,
            String userAgent,
            FormHttpClient.ConnectionLifecycle connectionLifecycle
    ) {
        this(new FormHttpClient(10_000, 15_000, userAgent, connectionLifecycle), deviceFriendlyName);
    }

    /**
     * Lets code in this package supply its own client; a null or blank device name falls back to
     * the default name.
     */
    SteamAuthApi(FormHttpClient http, String deviceFriendlyName) {
        this.http = http;
        this.deviceFriendlyName = deviceFriendlyName == null || deviceFriendlyName.isBlank()
                ? "Skazka" : deviceFriendlyName;
    }

    /**
     * Fetches the per-account RSA key with a GET request, and str throws if any of the three
     * fields is missing or empty, so the result is always complete.
     */
    public RsaPublicKeyInfo getPasswordKey(String accountName) throws IOException {
        Map<String, Object> body = response(http.get(
                ROOT + "GetPasswordRSAPublicKey/v1/",
                FormHttpClient.params("account_name", accountName)
        ));
        return new RsaPublicKeyInfo(
                str(body, "publickey_mod"),
                str(body, "publickey_exp"),
                str(body, "timestamp")
        );
    }

    /**
     * Starts a login that needs no account name or password; the session's ids, challenge URL and
     * interval come from the reply.
     */
    public AuthSession beginQr() throws IOException {
        Map<String, Object> body = response(http.post(
                ROOT + "BeginAuthSessionViaQR/v1/",
                FormHttpClient.params(
                        "device_friendly_name", deviceFriendlyName,
                        "platform_type", "1",
                        "website_id", "Client"
                )
        ));
        return session(body);
    }

    /**
     * Makes two round trips: the key request must come first because both the ciphertext and its
     * timestamp depend on that key. It declares Exception rather than IOException because the
     * encryption step can throw security exceptions.
     */
    public AuthSession beginCredentials(String accountName, char[] password) throws Exception {
        RsaPublicKeyInfo key = getPasswordKey(accountName);
        String encrypted = RsaPasswordEncryptor.encrypt(password, key);
        Map<String, Object> body = response(http.post(
                ROOT + "BeginAuthSessionViaCredentials/v1/",
                FormHttpClient.params(
                        "device_friendly_name", deviceFriendlyName,
                        "account_name", accountName,
                        "encrypted_password", encrypted,
                        "encryption_timestamp", key.timestamp,
                        "remember_login", "true",
                        "platform_type", "1",
                        "persistence", "1",
                        "website_id", "Client",
                        "guard_data", "",
                        "language", "0",
                        "qos_level", "2"
                )
        ));
        return session(body);
    }

    /**
     * Fails before any request when the session has no SteamID. The reply is parsed only to check
     * its shape, so a malformed reply throws, but success returns nothing.
     */
    public void submitGuardCode(AuthSession session, String code, AuthGuardType type) throws IOException {
        if (session.steamId.isEmpty()) throw new IllegalStateException("SteamID is missing");
        response(http.post(
                ROOT + "UpdateAuthSessionWithSteamGuardCode/v1/",
                FormHttpClient.params(
                        "client_id", session.clientId,
                        "steamid", session.steamId,
                        "code", code,
                        "code_type", Integer.toString(type.code)
                )
        ));
    }

    /**
     * Performs one status check. When refresh_token is absent the login is not yet approved, and
     * the result carries null tokens but may still report a new client id or remote interaction.
     */
    public AuthPollResult poll(AuthSession session) throws IOException {
        Map<String, Object> body = response(http.post(
                ROOT + "PollAuthSessionStatus/v1/",
                FormHttpClient.params(
                        "client_id", session.clientId,
                        "request_id", session.requestId
                )
        ));
        String refresh = optionalString(body.get("refresh_token"));
        AuthTokens tokens = null;
        if (!refresh.isEmpty()) {
            // A session without a SteamID takes it from the refresh token's sub claim; if that
            // cannot be read, it stays empty.
            String steamId = session.steamId.isEmpty()
                    ? SteamTokenClaims.steamId(refresh)
                    : session.steamId;
            tokens = new AuthTokens(
                    steamId,
                    optionalString(body.get("account_name")),
                    refresh,
                    optionalString(body.get("access_token"))
            );
        }
        // Every optional field defaults to an empty string or false, so missing keys never throw
        // here.
        return new AuthPollResult(
                tokens,
                optionalString(body.get("new_client_id")),
                bool(body.get("had_remote_interaction")),
                optionalString(body.get("new_guard_data")),
                optionalString(body.get("agreement_session_url"))
        );
    }

    /**
     * Returns tokens for the web audience and makes a request only when needed. Example: at
     * now=1000, an access token with exp=1060 is not past the 60-second margin and gets replaced,
     * while exp=1061 is reused. An exp of 0, meaning absent or unreadable, is treated as not
     * expiring.
     */
    public AuthTokens ensureWebAccess(AuthTokens tokens) throws IOException {
        if (tokens == null || !tokens.isUsable()) throw new IllegalArgumentException("tokens");
        // Uses seconds, to match the JWT exp claim.
        long now = System.currentTimeMillis() / 1000L;
        long expiry = SteamTokenClaims.expiresAtEpochSeconds(tokens.accessToken);
        // Reuse the current access token only if it is issued for the "web" audience
        // and does not expire within the next minute.
        if (!tokens.accessToken.isEmpty()
                && SteamTokenClaims.hasAudience(tokens.accessToken, "web")
                && (expiry == 0 || expiry > now + 60)) {
            return tokens;
        }
        // The refresh request needs a SteamID, so an empty one is taken from the refresh token's
        // sub claim.
        String steamId = tokens.steamId.isEmpty()
                ? SteamTokenClaims.steamId(tokens.refreshToken)
                : tokens.steamId;
        if (steamId.isEmpty()) throw new IOException("SteamID missing");
        Map<String, Object> body = response(http.post(
                ROOT + "GenerateAccessTokenForApp/v1/",
                FormHttpClient.params("refresh_token", tokens.refreshToken, "steamid", steamId)
        ));
        // A reply without access_token throws. A reply without a new refresh_token keeps the old
        // one, so the returned refresh token is never empty.
        String access = str(body, "access_token");
        String refresh = optionalString(body.get("refresh_token"));
        if (refresh.isEmpty()) refresh = tokens.refreshToken;
        return new AuthTokens(steamId, tokens.accountName, refresh, access);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> response(String body) throws IOException {
        Object root;
        try {
            root = SimpleJson.parse(body);
        } catch (RuntimeException e) {
            throw new IOException("Invalid Steam JSON", e);
        }
        if (!(root instanceof Map)) throw new IOException("Steam JSON root");
        Object response = ((Map<String, Object>) root).get("response");
        if (!(response instanceof Map)) throw new IOException("Steam response missing");
        return (Map<String, Object>) response;
    }

    @SuppressWarnings("unchecked")
    private static AuthSession session(Map<String, Object> response) throws IOException {
        String client = str(response, "client_id");
        String request = str(response, "request_id");
        String steam = optionalString(response.get("steamid"));
        String challenge = optionalString(response.get("challenge_url"));
        // The interval is given in seconds and converted to milliseconds. Example: a missing
        // interval gives 5000 ms, an interval of 0 becomes max(1,0)=1 and so 1000 ms, and the
        // string "3" gives 3000 ms.
        long interval = 1_000L * Math.max(1L, number(response.get("interval"), 5L));
        ArrayList<AuthGuardType> types = new ArrayList<>();
        Object allowed = response.get("allowed_confirmations");
        // Non-list values and non-object entries are skipped. A missing confirmation_type reads as
        // 0 and an unrecognised one goes through fromCode, so both become UNKNOWN.
        if (allowed instanceof List) {
            for (Object item : (List<Object>) allowed) {
                if (item instanceof Map) {
                    types.add(AuthGuardType.fromCode((int) number(((Map<String, Object>) item).get("confirmation_type"), 0L)));
                }
            }
        }
        return new AuthSession(client, request, steam, challenge, interval, types);
    }

    /**
     * Treats the field as required: a missing, null or empty-after-conversion value throws
     * IOException naming the key.
     */
    private static String str(Map<String, Object> map, String key) throws IOException {
        String value = optionalString(map.get(key));
        if (value.isEmpty()) throw new IOException("Steam field missing: " + key);
        return value;
    }

    /**
     * Converts any JSON value to a string without throwing, and accepts numbers as well as
     * strings, so a field parsed as a number still reads as its digits.
     */
    private static String optionalString(Object value) {
        if (value == null) return "";
        if (value instanceof String) return (String) value;
        if (value instanceof Number) {
            Number number = (Number) value;
            // Integral floating-point values are rendered without a fraction part.
            if (number instanceof Double || number instanceof Float) {
                double asDouble = number.doubleValue();
                // Example: a Double 76.0 yields "76" rather than "76.0", while 7.5 falls through
                // to "7.5".
                if (asDouble == Math.rint(asDouble)) return Long.toString((long) asDouble);
            }
            return number.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Numbers are truncated to long, and strings must parse as a whole integer. Anything else,
     * such as "5.0", null or a map, returns the fallback.
     */
    private static long number(Object value, long fallback) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try { return Long.parseLong((String) value); } catch (NumberFormatException ignored) { return fallback; }
        }
        return fallback;
    }

    /**
     * Reads a flag leniently: a Boolean true, a nonzero number or a case-insensitive "true" string
     * count as true, and everything else, including null, is false.
     */
    private static boolean bool(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).longValue() != 0L;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return false;
    }
}

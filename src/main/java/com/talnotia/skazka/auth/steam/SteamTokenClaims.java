/*
 * Reads claims from a JWT's payload segment without verifying its signature, to find a SteamID or
 * check expiry and audience. Every reader returns a neutral value (empty string, 0 or false) when
 * the token is null or malformed, or lacks the claim.
 */
package com.talnotia.skazka.auth.steam;

import com.talnotia.steamcardfarmer.net.SimpleJson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class SteamTokenClaims {
    private SteamTokenClaims() {}

    public static String steamId(String jwt) {
        Map<String, Object> payload = payload(jwt);
        if (payload == null) return "";
        Object value = payload.get("sub");
        return value == null ? "" : String.valueOf(value);
    }

    public static long expiresAtEpochSeconds(String jwt) {
        Map<String, Object> payload = payload(jwt);
        if (payload == null) return 0L;
        Object value = payload.get("exp");
        // Accepts exp as a number or a numeric string; 0 also stands for missing or unparsable.
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try { return Long.parseLong((String) value); } catch (NumberFormatException ignored) { return 0L; }
        }
        return 0L;
    }

    @SuppressWarnings("unchecked")
    public static boolean hasAudience(String jwt, String audience) {
        if (audience == null || audience.isBlank()) return false;
        Map<String, Object> payload = payload(jwt);
        if (payload == null) return false;
        Object value = payload.get("aud");
        // The aud claim may be a single string or an array, and array entries are compared by
        // their string form.
        if (value instanceof String) return audience.equals(value);
        if (value instanceof List) {
            for (Object entry : (List<Object>) value) {
                if (audience.equals(String.valueOf(entry))) return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(String jwt) {
        if (jwt == null) return null;
        // Splits on literal dots; the payload is the second segment, so a token needs at least one
        // dot.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return null;
        try {
            // Segments use unpadded base64url, so padding is restored before decoding, and
            // decoding or parsing errors fall through to the catch.
            byte[] bytes = Base64.getUrlDecoder().decode(pad(parts[1]));
            Object value = SimpleJson.parse(new String(bytes, StandardCharsets.UTF_8));
            return value instanceof Map ? (Map<String, Object>) value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String pad(String value) {
        // Here length & 3 equals length mod 4. Example: a 10-character segment has mod 2 and gets
        // two "=" characters to reach 12.
        int mod = value.length() & 3;
        return mod == 0 ? value : value + "=".repeat(4 - mod);
    }
}

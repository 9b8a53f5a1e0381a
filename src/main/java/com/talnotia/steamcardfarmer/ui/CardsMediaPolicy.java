/*
 * Decides which media URLs the UI may load and turns the allowed ones into backend media-pipeline
 * requests. normalize is the single gate: every other method first runs its input through it and
 * treats the empty string it returns as a rejection. primary rewrites Steam CDN origins into a
 * backend route keyed by a SHA-256 of the normalized URL. Backend asset references keep their URL
 * and only gain the fixed FRAME query. retryUntil separately turns a Retry-After header into an
 * absolute deadline in milliseconds.
 */
package com.talnotia.steamcardfarmer.ui;

import com.talnotia.skazka.media.pipeline.ImageProfile;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Валидация CDN и URL backend-preview. */
public final class CardsMediaPolicy {
    /**
     * Base for relative "/api/" paths and for rewritten Steam requests; its host is the only
     * non-Steam host normalize accepts.
     */
    private static final String CORE = "https://cards-media.example";
    /**
     * Fixed query added to every pipeline request; it is already percent-encoded, so it is
     * concatenated as is.
     */
    private static final String FRAME =
        "profile=" + ImageProfile.READER.name() + "&width=2048&height=2048&viewportWidth=1024&dpr=2" +
        "&formats=webp%2Cjpeg%2Cpng&maxDecodePixels=4194304&mode=BALANCED";

    private CardsMediaPolicy() {}

    public static String normalize(String origin) {
        // Null, blank and over-long input all yield the empty string, never an exception.
        if (origin == null || origin.isBlank() || origin.length() > 8192) return "";
        String text = origin.trim();
        if (text.startsWith("/api/")) text = CORE + text;
        try {
            URI uri = URI.create(text);
            // Only https on the default port passes; a URI with no host, with user info or with a
            // fragment is refused.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
                uri.getRawUserInfo() != null || uri.getRawFragment() != null ||
                (uri.getPort() != -1 && uri.getPort() != 443)) return "";
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // The host is compared lowercased, but the returned string keeps the input's casing.
            return host.equals("cards-media.example") || steamHost(host) ? uri.toString() : "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static boolean steamHost(String host) {
        // Accepts each bare domain and any subdomain of it, so "cdn.steamstatic.com" passes while
        // "xsteamstatic.com" does not.
        return host.equals("steamstatic.com") || host.endsWith(".steamstatic.com") ||
            host.equals("steamusercontent.com") || host.endsWith(".steamusercontent.com") ||
            host.equals("steamcdn-a.akamaihd.net");
    }

    /** Вторичный источник допустим только как исходный URL для backend media pipeline. */
    public static boolean steamOrigin(String origin) {
        String value = normalize(origin);
        if (value.isBlank()) return false;
        return steamHost(URI.create(value).getHost().toLowerCase(Locale.ROOT));
    }

    public static boolean assetRef(String value) {
        String text = normalize(value);
        if (text.isBlank()) return false;
        URI uri = URI.create(text);
        // The path must be exactly one asset id of 64 lowercase hex characters, the same shape
        // digest produces; a trailing slash or uppercase hex fails.
        return "cards-media.example".equalsIgnoreCase(uri.getHost()) &&
            uri.getPath().matches("/api/v1/media/assets/[a-f0-9]{64}");
    }

    /** Предпочтительный целевой endpoint backend media pipeline для allowlisted URL. */
    public static URI primary(String origin) {
        String value = normalize(origin);
        if (value.isBlank()) throw new IllegalArgumentException("media_origin_not_allowed");
        // Steam origins go through the backend, and the route carries both the digest of the
        // normalized URL and the URL itself, form-encoded, as the origin parameter.
        if (steamOrigin(value)) {
            return URI.create(CORE + "/api/media/v1/image/steam/" + digest(value) + "/0?" +
                FRAME + "&origin=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        if (assetRef(value)) {
            // Joins FRAME with "?" or "&" depending on whether the asset URL already has a query.
            return URI.create(value + (URI.create(value).getRawQuery() == null ? "?" : "&") + FRAME);
        }
        // Any other accepted URL on the backend host is returned in its normalized form.
        return URI.create(value);
    }

    /** Финальный URL каждого redirect должен совпасть с allowlist. */
    public static boolean allowed(URI uri) { return uri != null && !normalize(uri.toString()).isBlank(); }

    /**
     * Returns an absolute epoch-millisecond time. A numeric header is read as seconds capped at
     * 3600, so "120" with now = 1000 gives 121000. An RFC 1123 date is clamped to between now and
     * one hour ahead. Null, over-long or unparseable input falls back to now + 30 seconds.
     */
    public static long retryUntil(String retryAfter, long now) {
        if (retryAfter == null || retryAfter.length() > 128) return now + 30_000;
        try {
            String value = retryAfter.trim();
            long millis = value.matches("[0-9]{1,10}") ? Math.min(3_600, Long.parseLong(value)) * 1000L :
                Math.max(0, Math.min(3_600_000, ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli() - now));
            return now + millis;
        } catch (RuntimeException ignored) {}
        return now + 30_000;
    }

    private static String digest(String origin) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(origin.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Masking with 0xff stops negative bytes from sign-extending, so each byte becomes
            // exactly two lowercase hex digits.
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }
}

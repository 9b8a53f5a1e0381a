/*
 * Turns a downloaded release registry into a newest-first list of update history entries for this
 * app's public channel. parse decodes the bytes as strict UTF-8, runs a cheap bracket scan, hands
 * the text to SimpleJson, then checks the document-level contract fields. Each release record is
 * filtered by app id, channel, version syntax, version code range, digests, signing certificate
 * and artifact location. A record that fails any of these checks is skipped, but a repeated
 * version and code pair aborts the whole parse. Notes, publish time and screenshots come from
 * helpers that fall back to empty values rather than failing.
 */
package com.talnotia.steamcardfarmer.update;

import com.talnotia.skazka.update.ReleaseNotes;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.steamcardfarmer.net.SimpleJson;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CardsUpdateCatalog {

    /**
     * Upper bound on raw input, 4 MiB (4,194,304 bytes); parse rejects anything larger before
     * decoding.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    private CardsUpdateCatalog() {
    }

    /**
     * Lenient accessors: a missing or wrongly typed JSON value becomes an empty string here, an
     * empty map in object, and -1 in integer, so callers can chain checks without null tests.
     */
    private static String text(Object value) {
        return value instanceof String s ? s : "";
    }

    private static Map<?, ?> object(Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    /**
     * Accepts only finite numbers with no fractional part, e.g. 3.0 gives 3 while 3.5 or NaN gives
     * -1, which every caller then rejects as out of range.
     */
    private static long integer(Object value) {
        if (value instanceof Number n && Double.isFinite(n.doubleValue())
                && n.doubleValue() == n.longValue()) {
            return n.longValue();
        }
        return -1L;
    }

    /**
     * Lowercase hex SHA-256 only: exactly 64 characters of 0-9 and a-f, so uppercase hex fails.
     */
    private static boolean digest(String value) {
        return value.matches("[a-f0-9]{64}");
    }

    // Checks bracket balance and nesting depth before handing the text to the JSON parser.
    private static void boundedDepth(String json) throws IOException {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int index = 0; index < json.length(); index++) {
            char c = json.charAt(index);
            // Inside a string literal brackets are ignored, and a backslash escapes exactly the
            // next character, so an escaped quote does not end the string.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                // Objects and arrays share one depth counter; opening a 33rd nested level fails
                // before the parser sees the text.
                if (++depth > 32) {
                    throw new IOException("Cards catalog nesting budget exceeded");
                }
            } else if (c == '}' || c == ']') {
                // A closer with no opener makes depth negative. Bracket kinds are not paired
                // against each other, so the strict parser still decides full validity.
                if (--depth < 0) throw new IOException("Cards catalog structure invalid");
            }
        }
        // Text that ends inside a string or with unclosed brackets fails here.
        if (inString || depth != 0) throw new IOException("Cards catalog structure incomplete");
    }

    /**
     * Artifact rule: https with no query, no explicit port, the fixed update host, and a path of
     * one release root, then the version or v plus version, then a single file name ending in
     * .apk. For version 1.2, /steam-card-farmer/releases/v1.2/app.apk passes, while a deeper path
     * fails because the file-name pattern allows no slash.
     */
    private static boolean artifact(String value, String version) {
        try {
            URI uri = URI.create(value);
            if (!CardsUpdateUris.exactExternal(uri, uri) || uri.getPort() != -1
                    || !"updates.example".equalsIgnoreCase(uri.getHost())) {
                return false;
            }
            for (String root : List.of(
                    "/open-source/releases/steam-card-farmer-releases/",
                    "/steam-card-farmer/releases/")) {
                for (String prefix : List.of(version, "v" + version)) {
                    String artifactPrefix = root + prefix + "/";
                    if (uri.getPath().startsWith(artifactPrefix)
                            && uri.getPath().substring(artifactPrefix.length())
                            .matches("[A-Za-z0-9][A-Za-z0-9._-]{0,159}\\.apk")) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Prefers the structured changelog: each language is localized on its own, and if either
     * result is non-empty both are returned. Otherwise the plain notes field is localized for both
     * languages. When both trimmed results equal the trimmed plain text, empty notes are returned
     * instead.
     */
    private static UpdateAdapter.Notes notes(Map<?, ?> record) {
        Map<?, ?> changelog = object(record.get("changelog"));
        String ru = ReleaseNotes.localizedMarkdown(text(changelog.get("ru")), false);
        String en = ReleaseNotes.localizedMarkdown(text(changelog.get("en")), true);
        if (!ru.isEmpty() || !en.isEmpty()) return new UpdateAdapter.Notes(ru, en);
        String plain = text(record.get("notes")).trim();
        String localizedRu = ReleaseNotes.localizedMarkdown(plain, false);
        String localizedEn = ReleaseNotes.localizedMarkdown(plain, true);
        return localizedRu.trim().equals(plain) && localizedEn.trim().equals(plain)
                ? new UpdateAdapter.Notes("", "")
                : new UpdateAdapter.Notes(localizedRu, localizedEn);
    }

    /**
     * Returns the timestamp text unchanged only if it is at most 80 characters and parses as an
     * ISO date-time with offset; anything else becomes an empty string.
     */
    private static String publishedAt(Object value) {
        String text = text(value);
        if (text.isEmpty() || text.length() > 80) return "";
        try {
            OffsetDateTime.parse(text);
            return text;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * A missing or non-list screenshots field gives no media, and more than ten entries fails the
     * whole catalog. A single bad entry is only skipped. An entry must carry a lowercase-hex
     * digest, name its release's artifact digest, use locale empty, ru or en, and point at a
     * publicMedia URL inside this version's screenshots directory.
     */
    private static List<UpdateAdapter.Media> media(
            Map<?, ?> record, String artifactDigest, String version) throws IOException {
        Object source = record.get("screenshots");
        if (!(source instanceof List<?> rawItems)) return List.of();
        if (rawItems.size() > 10) throw new IOException("Cards release image budget exceeded");
        List<UpdateAdapter.Media> result = new ArrayList<>();
        Set<String> locations = new HashSet<>();
        for (Object raw : rawItems) {
            Map<?, ?> value = object(raw);
            String sha256 = text(value.get("sha256"));
            String url = text(value.get("url"));
            String locale = text(value.get("locale"));
            if (!digest(sha256) || !artifactDigest.equals(value.get("artifactSha256"))
                    || !List.of("", "ru", "en").contains(locale)) {
                continue;
            }
            try {
                URI uri = URI.create(url);
                if (CardsUpdateUris.publicMedia(uri)
                        && (uri.getPath().contains("/" + version + "/screenshots/")
                        || uri.getPath().contains("/v" + version + "/screenshots/"))
                        && locations.add(url)) {
                    result.add(new UpdateAdapter.Media(uri, sha256, artifactDigest, locale));
                }
            } catch (IllegalArgumentException ignored) {
                continue;
            }
        }
        return List.copyOf(result);
    }

    /**
     * null, empty or oversized bytes and a certificate digest that is not lowercase hex all fail
     * before any decoding.
     */
    public static List<UpdateAdapter.History> parse(byte[] bytes, String certificateSha256)
            throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES
                || certificateSha256 == null || !digest(certificateSha256)) {
            throw new IOException("Cards catalog input unavailable");
        }
        try {
            // A fresh decoder reports malformed UTF-8 as CharacterCodingException instead of
            // substituting characters, and the catch below turns that into IOException.
            String json = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes)).toString();
            boundedDepth(json);
            Map<String, Object> document = SimpleJson.objectStrict(json);
            // Every listed field must match exactly, schema must be the integer 1, and at most
            // 1,000 releases are allowed; any mismatch rejects the catalog.
            if (!"skazka-release-registry".equals(document.get("format"))
                    || integer(document.get("schema")) != 1L
                    || !"hostkey".equals(document.get("source"))
                    || !"ready".equals(document.get("status"))
                    || !"public".equals(document.get("audience"))
                    || !(document.get("releases") instanceof List<?> rawReleases)
                    || rawReleases.size() > 1_000) {
                throw new IOException("Cards Public catalog contract unavailable");
            }
            List<UpdateAdapter.History> result = new ArrayList<>();
            Set<String> versions = new HashSet<>();
            for (Object raw : rawReleases) {
                Map<?, ?> record = object(raw);
                // Other apps and channels share the registry and are skipped without error.
                if (!CardsUpdatePolicy.APP_ID.equals(record.get("appId"))
                        || !"public".equals(record.get("channel"))) {
                    continue;
                }
                String version = text(record.get("versionName"));
                // versionName wins; version is the fallback when versionName is absent or not a
                // string.
                if (version.isEmpty()) version = text(record.get("version"));
                long code = integer(record.get("versionCode"));
                String sha256 = text(record.get("sha256"));
                // Version must start with a digit, code must fit a positive Java int, sourceCommit
                // must be 40 lowercase hex characters, and the signing certificate must equal the
                // caller's digest exactly.
                if (!version.matches("[0-9][0-9A-Za-z._-]{0,63}")
                        || code < 1 || code > 2_147_483_647L || !digest(sha256)
                        || !text(record.get("sourceCommit"))
                        .matches("[a-f0-9]{40}")
                        || !certificateSha256.equals(record.get("signingCertSha256"))
                        || !artifact(text(record.get("artifactUrl")), version)) {
                    continue;
                }
                // Only accepted records reach this check; 1.2:5 twice fails everything, while
                // 1.2:5 and 1.2:6 are distinct keys.
                if (!versions.add(version + ":" + code)) {
                    throw new IOException("Cards Public version conflict");
                }
                result.add(new UpdateAdapter.History(
                        version,
                        code,
                        sha256,
                        notes(record),
                        publishedAt(record.get("publishedAt")),
                        media(record, sha256, version)));
            }
            // Descending version code, so the first element carries the highest code.
            result.sort(Comparator
                    .comparingLong(UpdateAdapter.History::versionCode)
                    .reversed());
            return List.copyOf(result);
        } catch (IllegalArgumentException | CharacterCodingException e) {
            throw new IOException("Cards Public catalog invalid", e);
        }
    }
}

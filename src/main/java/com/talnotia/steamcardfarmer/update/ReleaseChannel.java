/*
 * Parses a properties payload into a release descriptor with the current and previous builds, a
 * rollout percentage and channel flags, trimming every value.
 */
package com.talnotia.steamcardfarmer.update;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public final class ReleaseChannel {
    public final String currentVersion;
    public final int currentCode;
    public final String currentSha256;
    public final String currentUrl;
    public final String previousVersion;
    public final int previousCode;
    public final String previousSha256;
    public final String previousUrl;
    public final int canaryPercent;
    public final boolean mandatory;
    public final boolean privateChannel;
    public final String channel;

    private ReleaseChannel(Properties p) {
        currentVersion = value(p, "currentVersion");
        currentCode = integer(p, "currentCode", 0);
        currentSha256 = value(p, "currentSha256");
        currentUrl = value(p, "currentUrl");
        previousVersion = value(p, "previousVersion");
        previousCode = integer(p, "previousCode", 0);
        previousSha256 = value(p, "previousSha256");
        previousUrl = value(p, "previousUrl");
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0. A missing key gives 100.
        canaryPercent = Math.max(0, Math.min(100, integer(p, "canaryPercent", 100)));
        mandatory = Boolean.parseBoolean(value(p, "mandatory"));
        // Boolean.parseBoolean is true only for "true", ignoring case. Any other text, or a
        // missing key, gives false.
        privateChannel = Boolean.parseBoolean(value(p, "privateChannel"));
        // An explicit channel name wins. A blank one falls back to "private" or "public" from
        // privateChannel.
        channel = value(p, "channel").isBlank() ? (privateChannel ? "private" : "public") : value(p, "channel");
    }

    public static ReleaseChannel parse(byte[] payload) throws Exception {
        Properties properties = new Properties();
        try (ByteArrayInputStream input = new ByteArrayInputStream(payload)) {
            properties.load(input);
        }
        return new ReleaseChannel(properties);
    }

    private static String value(Properties p, String key) {
        return p.getProperty(key, "").trim();
    }

    private static int integer(Properties p, String key, int fallback) {
        try {
            // A missing key parses the fallback itself. Non-numeric or out-of-range text also
            // returns the fallback.
            return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}

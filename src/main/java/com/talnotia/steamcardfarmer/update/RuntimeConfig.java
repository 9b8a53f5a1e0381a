/*
 * Reads runtime switches from a properties payload. Kill switch, canary and minimum code are fixed
 * at construction, and feature flags are read on demand.
 */
package com.talnotia.steamcardfarmer.update;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public final class RuntimeConfig {
    public final boolean killSwitch;
    public final int canaryPercent;
    public final int minSupportedAppCode;
    private final Properties properties;

    private RuntimeConfig(Properties properties) {
        this.properties = properties;
        killSwitch = bool("killSwitch", false);
        // Canary is clamped to 0..100, and the minimum code is raised to at least 1, so 0 or -3
        // becomes 1.
        canaryPercent = Math.max(0, Math.min(100, integer("canaryPercent", 100)));
        minSupportedAppCode = Math.max(1, integer("minSupportedAppCode", 1));
    }

    public static RuntimeConfig parse(byte[] payload) throws Exception {
        Properties properties = new Properties();
        try (ByteArrayInputStream input = new ByteArrayInputStream(payload)) {
            properties.load(input);
        }
        return new RuntimeConfig(properties);
    }

    public boolean feature(String key, boolean fallback) {
        // The "feature." prefix is added here: feature("farming", true) reads "feature.farming".
        return bool("feature." + key, fallback);
    }

    private boolean bool(String key, boolean fallback) {
        String value = properties.getProperty(key);
        // A missing key gives the fallback, but a present key with any value other than "true"
        // gives false.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private int integer(String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}

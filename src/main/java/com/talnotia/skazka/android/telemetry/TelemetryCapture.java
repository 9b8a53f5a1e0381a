/*
 * Holds one telemetry capture that is either a validated event or one of two unknown-origin
 * placeholders. The compact constructor enforces this on every creation path: events must pass the
 * range, version and environment checks, and the two unknown origins get placeholder fields. Any
 * other origin is rejected. fromMap and toMap form the map encoding, and fromMap(toMap()) rebuilds
 * an equal capture.
 */
package com.talnotia.skazka.android.telemetry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Validated telemetry capture: a full event or one of the unknown origins. */
public record TelemetryCapture(
    String origin,
    String appVersion,
    int versionCode,
    int androidApi,
    String environment
) {
    private static final Set<String> FIELDS = Set.of(
        "origin", "appVersion", "versionCode", "androidApi", "environment"
    );

    public TelemetryCapture {
        if ("event".equals(origin)) {
            if (!validVersion(appVersion) || versionCode < 1 || versionCode > 10_000_000
                || androidApi < 1 || androidApi > 100 || !validEnvironment(environment)) {
                throw new IllegalArgumentException("invalid telemetry capture");
            }
        } else if ("legacy_queue_unknown".equals(origin) || "previous_process_unknown".equals(origin)) {
            // The arguments are overwritten, so an unknown-origin capture always equals the one
            // from its factory.
            appVersion = "unknown";
            versionCode = 0;
            androidApi = 0;
            environment = "unknown";
        } else {
            throw new IllegalArgumentException("invalid telemetry capture origin");
        }
    }

    public static TelemetryCapture event(
        String appVersion, int versionCode, int androidApi, String environment
    ) {
        return new TelemetryCapture(
            "event", appVersion, versionCode, androidApi, environment
        );
    }

    public static TelemetryCapture legacyQueueUnknown() {
        return new TelemetryCapture(
            "legacy_queue_unknown", "unknown", 0, 0, "unknown"
        );
    }

    public static TelemetryCapture previousProcessUnknown() {
        return new TelemetryCapture(
            "previous_process_unknown", "unknown", 0, 0, "unknown"
        );
    }

    /**
     * A null map is read as a legacy-queue unknown rather than an error.
     */
    public static TelemetryCapture fromMap(Map<String, ?> fields) {
        if (fields == null) return legacyQueueUnknown();
        // Keys must be a subset of FIELDS and origin must be a String. Any other field present is
        // checked even for an unknown origin, so an unknown origin with a bad version still
        // throws.
        if (!FIELDS.containsAll(fields.keySet())
            || !(fields.get("origin") instanceof String origin)
            || (fields.containsKey("appVersion") && !validVersion(fields.get("appVersion")))
            || (fields.containsKey("versionCode") && !validInteger(fields.get("versionCode"), 10_000_000))
            || (fields.containsKey("androidApi") && !validInteger(fields.get("androidApi"), 100))
            || (fields.containsKey("environment") && !validEnvironment(fields.get("environment")))) {
            throw new IllegalArgumentException("invalid telemetry capture fields");
        }
        if ("legacy_queue_unknown".equals(origin)) {
            return legacyQueueUnknown();
        }
        if ("previous_process_unknown".equals(origin)) {
            return previousProcessUnknown();
        }
        // Events need exactly the five keys; a missing key or an unrecognised origin ends here.
        if (!"event".equals(origin) || !FIELDS.equals(fields.keySet())) {
            throw new IllegalArgumentException("incomplete telemetry capture");
        }
        // The Number casts hold because validInteger accepted these values: a Double 34.0 becomes
        // 34, while 34.5 was already rejected.
        return event(
            (String) fields.get("appVersion"),
            ((Number) fields.get("versionCode")).intValue(),
            ((Number) fields.get("androidApi")).intValue(),
            (String) fields.get("environment")
        );
    }

    public Map<String, Object> toMap() {
        // Unknown origins encode only their origin, which fromMap maps back to the same
        // placeholder.
        if (!"event".equals(origin)) return Map.of("origin", origin);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("origin", origin);
        fields.put("appVersion", appVersion);
        fields.put("versionCode", versionCode);
        fields.put("androidApi", androidApi);
        fields.put("environment", environment);
        return Collections.unmodifiableMap(fields);
    }

    private static boolean validVersion(Object value) {
        // Accepts 1 to 60 letters, digits, dots, underscores, plus or minus signs: 2.4.1-rc+7
        // passes, while 2.4 beta fails on the space.
        return value instanceof String version
            && version.matches("[0-9A-Za-z._+-]{1,60}");
    }

    private static boolean validEnvironment(Object value) {
        return "ci".equals(value) || "production".equals(value);
    }

    private static boolean validInteger(Object value, int maximum) {
        if (!(value instanceof Number number)) return false;
        // Going through double lets any Number type be range-checked. The rint test rejects
        // fractions.
        double raw = number.doubleValue();
        return Double.isFinite(raw) && raw >= 1 && raw <= maximum
            && raw == Math.rint(raw);
    }
}

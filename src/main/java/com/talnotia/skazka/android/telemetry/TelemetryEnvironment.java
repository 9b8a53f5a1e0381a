/*
 * Classifies a device as "ci" when any of its build strings matches an emulator marker, else as
 * "production", the two environment values TelemetryCapture accepts.
 */
package com.talnotia.skazka.android.telemetry;

import java.util.Locale;

/** Labels emulator device signatures as "ci" and all others as "production". */
public final class TelemetryEnvironment {
    private TelemetryEnvironment() {}

    public static String classify(
        String fingerprint, String model, String hardware, String product
    ) {
        // normalize turns null into an empty string and makes matching case-insensitive.
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String lowerFingerprint = normalize(fingerprint);
        String lowerModel = normalize(model);
        String lowerHardware = normalize(hardware);
        String lowerProduct = normalize(product);
        // A single hit is enough: hardware "ranchu" alone gives ci, and all-null inputs give
        // production. Only the fingerprint is matched by prefix.
        boolean emulator =
            lowerFingerprint.startsWith("generic")
            || lowerFingerprint.contains("emulator")
            || lowerFingerprint.contains("sdk_gphone")
            || lowerModel.contains("emulator")
            || lowerModel.contains("android sdk built for")
            || lowerHardware.contains("ranchu")
            || lowerHardware.contains("goldfish")
            || lowerProduct.contains("sdk_gphone")
            || lowerProduct.contains("emulator");
        return emulator ? "ci" : "production";
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}

/*
 * Static helpers that time transfers with the monotonic nanosecond clock and hand
 * TransferTelemetryEvent objects to a listener, reducing each URI to its origin.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.Map;

final class TransferTelemetry {
    private TransferTelemetry() {}

    static long nowNanos() {
        return System.nanoTime();
    }

    static long elapsedMillis(long startNanos) {
        // The result is clamped at zero and truncated by integer division, so 1_999_999 ns elapsed
        // reports 1 ms.
        return Math.max(0L, (System.nanoTime() - startNanos) / 1_000_000L);
    }

    static String origin(URI uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) return "";
        // getPort returns -1 when no port is written, so a port is appended only when it is
        // explicit; scheme and host are lowercased.
        int port = uri.getPort();
        return uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase()
                + (port >= 0 ? ":" + port : "");
    }

    static void emit(TransferTelemetryListener listener, TransferTelemetryStage stage, URI uri,
                     TransferTransport transport, int httpStatus, long bytes, long resumedBytes,
                     int segmentCount, long durationMillis, long throttledMillis,
                     DownloadErrorCategory category, Map<String, String> attributes) {
        // Any RuntimeException from building the event or from the listener is swallowed, so
        // telemetry cannot fail a transfer; a null listener falls back to NOOP.
        try {
            (listener == null ? TransferTelemetryListener.NOOP : listener)
                    .event(new TransferTelemetryEvent(stage, origin(uri),
                            transport == null ? "" : transport.id(), httpStatus, bytes, resumedBytes,
                            segmentCount, durationMillis, throttledMillis, category, attributes));
        } catch (RuntimeException ignored) {}
    }
}

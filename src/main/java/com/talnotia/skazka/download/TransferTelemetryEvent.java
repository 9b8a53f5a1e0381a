/*
 * Immutable record of one telemetry event, normalized in its constructor so consumers get
 * non-negative numbers, non-null strings and an unmodifiable attribute map. Only stage is
 * required, and errorCategory may be null.
 */
package com.talnotia.skazka.download;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class TransferTelemetryEvent {
    private final TransferTelemetryStage stage; private final String origin, transportId;
    private final int httpStatus, segmentCount;
    private final long bytes, resumedBytes, durationMillis, throttledMillis;
    private final DownloadErrorCategory errorCategory;
    private final Map<String, String> attributes;

    public TransferTelemetryEvent(TransferTelemetryStage stage, String origin, String transportId,
                                  int httpStatus, long bytes, long resumedBytes, int segmentCount,
                                  long durationMillis, long throttledMillis,
                                  DownloadErrorCategory errorCategory, Map<String, String> attributes) {
        this.stage = Objects.requireNonNull(stage, "stage");
        // A null origin or transport id becomes the empty string, matching what
        // TransferTelemetry.origin returns for an unusable URI.
        this.origin = origin == null ? "" : origin;
        this.transportId = transportId == null ? "" : transportId;
        // Negatives are clamped to 0 here and in the lines below, so a status of -1 is stored as 0
        // and a consumer cannot tell a missing value from a real zero.
        this.httpStatus = Math.max(0, httpStatus);
        this.bytes = Math.max(0L, bytes);
        this.resumedBytes = Math.max(0L, resumedBytes);
        this.segmentCount = Math.max(0, segmentCount);
        this.durationMillis = Math.max(0L, durationMillis);
        this.throttledMillis = Math.max(0L, throttledMillis);
        this.errorCategory = errorCategory;
        // Map.copyOf takes an unmodifiable snapshot, so later edits to the caller's map do not
        // show in the event. It throws NullPointerException on a null key or value, which
        // TransferTelemetry.emit then swallows.
        this.attributes = attributes == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(attributes));
    }

    public TransferTelemetryStage stage() { return stage; }
    public String origin() { return origin; }
    public String transportId() { return transportId; }
    public int httpStatus() { return httpStatus; }
    public long bytes() { return bytes; }
    public long resumedBytes() { return resumedBytes; }
    public int segmentCount() { return segmentCount; }
    public long durationMillis() { return durationMillis; }
    public long throttledMillis() { return throttledMillis; }
    public DownloadErrorCategory errorCategory() { return errorCategory; }
    public Map<String, String> attributes() { return attributes; }

    @Override
    public String toString() {
        return "TransferTelemetryEvent[stage=" + stage + ", origin=" + origin + ", transportId=" + transportId
                + ", httpStatus=" + httpStatus + ", bytes=" + bytes + ", resumedBytes=" + resumedBytes
                + ", segmentCount=" + segmentCount + ", durationMillis=" + durationMillis + ", throttledMillis="
                + throttledMillis + ", errorCategory=" + errorCategory + ", attributes=" + attributes + "]";
    }
}

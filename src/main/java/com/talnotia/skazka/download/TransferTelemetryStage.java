/*
 * The steps of a transfer that TransferTelemetryEvent reports, in the order they happen.
 */
package com.talnotia.skazka.download;

public enum TransferTelemetryStage {
    REQUEST_OPEN,
    RESPONSE_HEADERS,
    SEGMENT_PLAN,
    TRANSFER,
    VERIFY,
    COMMIT,
    COMPLETE
}

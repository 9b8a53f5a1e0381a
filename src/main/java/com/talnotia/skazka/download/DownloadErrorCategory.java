/*
 * Failure categories of a transfer. Each one says whether trying the same transfer again later may
 * succeed: network faults, time-outs, retryable HTTP statuses and truncated or changed content may,
 * while cancellation, limits, storage faults, policy refusals and integrity failures may not.
 */
package com.talnotia.skazka.download;

public enum DownloadErrorCategory {
    CANCELLED(false),
    SIZE_LIMIT(false),
    STORAGE_FULL(false),
    PERMISSION_DENIED(false),
    ATOMIC_COMMIT(false),
    HASH_MISMATCH(false),
    CONTENT_TYPE_MISMATCH(false),
    CONTENT_CHANGED(true),
    CONTENT_TRUNCATED(true),
    RANGE_INVALID(true),
    URI_REJECTED(false),
    REDIRECT_ERROR(false),
    HTTP_RETRYABLE(true),
    HTTP_FATAL(false),
    DNS_FAILURE(true),
    CONNECT_TIMEOUT(true),
    READ_TIMEOUT(true),
    TLS_FAILURE(false),
    IO_FAILURE(true);

    private final boolean retryable;

    DownloadErrorCategory(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean retryable() {
        return retryable;
    }
}

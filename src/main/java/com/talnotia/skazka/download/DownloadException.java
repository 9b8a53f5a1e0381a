/*
 * Carries a failure category and an HTTP status alongside the usual message and cause, so callers
 * can decide whether to retry without parsing text. Retry decisions are delegated wholly to the
 * category.
 */
package com.talnotia.skazka.download;

import java.io.IOException;

/** Download failure with a category and optional HTTP status. */
public final class DownloadException extends IOException {

    private final DownloadErrorCategory category;
    /**
     * Zero when no HTTP status applies; the shorter constructors always pass 0.
     */
    private final int httpStatus;

    public DownloadException(DownloadErrorCategory category, String message) {
        this(category, 0, message, null);
    }

    public DownloadException(DownloadErrorCategory category,
                             int httpStatus,
                             String message) {
        this(category, httpStatus, message, null);
    }

    public DownloadException(DownloadErrorCategory category,
                             int httpStatus,
                             String message,
                             Throwable cause) {
        // super must run first, so the null check on category only happens after the superclass
        // constructor has already run.
        super(message, cause);
        if (category == null) {
            throw new IllegalArgumentException("category is required");
        }
        this.category = category;
        this.httpStatus = httpStatus;
    }

    public DownloadErrorCategory category() {
        return category;
    }

    public int httpStatus() {
        return httpStatus;
    }

    /**
     * Depends on category never being null, which the constructor guarantees.
     */
    public boolean retryable() {
        return category.retryable();
    }
}

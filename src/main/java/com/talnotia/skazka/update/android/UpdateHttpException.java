/*
 * A read that got an HTTP status other than 200; callers act on status().
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;

public final class UpdateHttpException extends IOException {
    private final int status;

    public UpdateHttpException(int status) {
        super("HTTP " + status);
        this.status = status;
    }

    public int status() {
        return status;
    }
}

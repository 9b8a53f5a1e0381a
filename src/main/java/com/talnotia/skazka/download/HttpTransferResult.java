/*
 * Outcome of a completed transfer: the URI the bytes came from after redirects, its status, the
 * byte count of the target, whether a part file was resumed, the response validators, the total
 * length (-1 when unknown) and the lowercase SHA-256 of the target.
 */
package com.talnotia.skazka.download;

import java.net.URI;

public final class HttpTransferResult {
    public final URI finalUri;
    public final int status;
    public final long bytes;
    public final boolean resumed;
    public final String contentType, etag, lastModified;
    public final long totalLength;
    public final String sha256;

    public HttpTransferResult(URI finalUri, int status, long bytes, boolean resumed, String contentType,
                              String etag, String lastModified, long totalLength, String sha256) {
        this.finalUri = finalUri;
        this.status = status;
        this.bytes = bytes;
        this.resumed = resumed;
        this.contentType = contentType;
        this.etag = etag;
        this.lastModified = lastModified;
        this.totalLength = totalLength;
        this.sha256 = sha256;
    }

    public int status() { return status; }
}

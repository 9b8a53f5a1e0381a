/*
 * Immutable description of one transfer: the URI, extra request headers, the byte and redirect
 * limits, the timeouts, the required MIME prefix ("" for any), whether a left-over part file may
 * be resumed, and the expected lowercase SHA-256 ("" for no check). Null strings become "" and a
 * null header map becomes empty.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public final class HttpTransferRequest {
    private final URI uri;
    private final Map<String, String> headers;
    private final long maxBytes;
    private final int maxRedirects, connectTimeoutMillis, readTimeoutMillis;
    private final String mimePrefix, expectedSha256;
    private final boolean resume;

    public HttpTransferRequest(URI uri, Map<String, String> headers, long maxBytes, int maxRedirects,
                               int connectTimeoutMillis, int readTimeoutMillis, String mimePrefix,
                               boolean resume) {
        this(uri, headers, maxBytes, maxRedirects, connectTimeoutMillis, readTimeoutMillis,
                mimePrefix, resume, "");
    }

    public HttpTransferRequest(URI uri, Map<String, String> headers, long maxBytes, int maxRedirects,
                               int connectTimeoutMillis, int readTimeoutMillis, String mimePrefix,
                               boolean resume, String expectedSha256) {
        if (maxBytes <= 0 || maxRedirects < 0 || connectTimeoutMillis < 0 || readTimeoutMillis < 0) {
            throw new IllegalArgumentException("Invalid transfer limits");
        }
        this.uri = Objects.requireNonNull(uri, "uri");
        this.headers = headers == null ? Map.of() : Map.copyOf(headers);
        this.maxBytes = maxBytes;
        this.maxRedirects = maxRedirects;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.mimePrefix = mimePrefix == null ? "" : mimePrefix;
        this.resume = resume;
        this.expectedSha256 = expectedSha256 == null ? "" : expectedSha256.toLowerCase(java.util.Locale.ROOT);
    }

    public URI uri() { return uri; }
    public Map<String, String> headers() { return headers; }
    public long maxBytes() { return maxBytes; }
    public int maxRedirects() { return maxRedirects; }
    public int connectTimeoutMillis() { return connectTimeoutMillis; }
    public int readTimeoutMillis() { return readTimeoutMillis; }
    public String mimePrefix() { return mimePrefix; }
    public boolean resume() { return resume; }
    public String expectedSha256() { return expectedSha256; }
    public TransferQoS qos() { return TransferQoS.DEFAULT; }
}

/*
 * The platform transport: opens each hop with URL.openConnection, HTTP/1.1 and HTTP/2 only.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * A stateless singleton, so the one shared INSTANCE can serve any number of transfers; id() gives
 * "urlconnection" to telemetry.
 */
public final class UrlConnectionTransport implements TransferTransport {
    public static final UrlConnectionTransport INSTANCE = new UrlConnectionTransport();

    private UrlConnectionTransport() {}

    @Override
    public HttpURLConnection open(URI uri) throws IOException {
        // uri.toURL() throws IllegalArgumentException for a relative URI, and the cast fails for a
        // scheme whose connection is not HTTP, such as file:.
        return (HttpURLConnection) uri.toURL().openConnection();
    }

    @Override
    public String id() {
        return "urlconnection";
    }

    @Override
    public boolean http3Capable() {
        return false;
    }
}

/*
 * Sends the Steam authentication API's form requests: a GET with a URL-encoded query or a POST
 * with an application/x-www-form-urlencoded body, with fixed timeouts and User-Agent. Redirects
 * are not followed. The reply body is returned as UTF-8 text, capped at 1 MiB; a non-2xx status
 * or an X-eresult header other than 1 (a call Steam refused) fails with an IOException. A
 * ConnectionLifecycle hears about each connection and may stop the request between steps.
 */
package com.talnotia.skazka.auth.steam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * get and post each turn their parameters into one encoded form string and pass it to send, which
 * opens one HttpURLConnection per call and always disconnects it before returning or throwing. The
 * lifecycle's beforeOpen works as a checkpoint: send calls it before opening, before writing a
 * POST body, before and after reading the status, and after the body is read, so an exception
 * thrown there stops the request at that step. Each instance holds only its timeouts, User-Agent
 * and lifecycle, which every call reuses.
 */
public final class FormHttpClient {
    /**
     * The size check below allows a body of exactly this many bytes; one byte more fails.
     */
    private static final int MAX_RESPONSE = 1024 * 1024;

    /**
     * opened receives the connection before send sets timeouts and headers, and closed runs after
     * disconnect even when disconnect throws.
     */
    public interface ConnectionLifecycle {
        void beforeOpen(URI uri) throws IOException;
        void opened(URI uri, HttpURLConnection connection);
        void closed(URI uri, HttpURLConnection connection);
    }

    /**
     * Stands in when no lifecycle is given, so send never has to test for null.
     */
    private static final ConnectionLifecycle NONE = new ConnectionLifecycle() {
        @Override public void beforeOpen(URI uri) {}
        @Override public void opened(URI uri, HttpURLConnection connection) {}
        @Override public void closed(URI uri, HttpURLConnection connection) {}
    };

    private final int connectMs;
    private final int readMs;
    private final String userAgent;
    private final ConnectionLifecycle lifecycle;

    public FormHttpClient(int connectMs, int readMs, String userAgent) {
        this(connectMs, readMs, userAgent, NONE);
    }

    public FormHttpClient(int connectMs, int readMs, String userAgent, ConnectionLifecycle lifecycle) {
        this.connectMs = connectMs;
        this.readMs = readMs;
        this.userAgent = userAgent;
        // A null lifecycle falls back to NONE rather than failing later inside send.
        this.lifecycle = lifecycle == null ? NONE : lifecycle;
    }

    /** Pairs of name and value, in order; a null value becomes empty. */
    public static Map<String, String> params(String... kv) {
        // An odd count, such as params("a", "1", "b"), throws before anything is stored.
        if (kv.length % 2 != 0) throw new IllegalArgumentException("params");
        Map<String, String> values = new LinkedHashMap<>();
        // A repeated name keeps its first position in the map but takes the later value.
        for (int i = 0; i < kv.length; i += 2) values.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return values;
    }

    public String get(String url, Map<String, String> params) throws IOException {
        String query = encode(params);
        // An existing query gets the new one after '&', so "/api?a=1" with {b: "2"} becomes
        // "/api?a=1&b=2"; with no parameters the URL is sent unchanged.
        return send(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null);
    }

    public String post(String url, Map<String, String> params) throws IOException {
        // An empty map still gives a POST with an empty body and a Content-Length of 0.
        return send(url, encode(params).getBytes(StandardCharsets.UTF_8));
    }

    private String send(String url, byte[] form) throws IOException {
        URI target = URI.create(url);
        lifecycle.beforeOpen(target);
        // openConnection does not contact the server yet; the request is sent when the body stream
        // or the status is first requested.
        HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
        try {
            lifecycle.opened(target, connection);
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                // Fixing the length makes the body stream straight out with a Content-Length
                // instead of being buffered or chunked.
                connection.setFixedLengthStreamingMode(form.length);
                lifecycle.beforeOpen(target);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(form);
                }
            }
            lifecycle.beforeOpen(target);
            // For a GET this call sends the request; for a POST it finishes the exchange begun by
            // writing the body.
            int status = connection.getResponseCode();
            lifecycle.beforeOpen(target);
            // The status is checked first, so a 4xx or 5xx fails as "HTTP n" even when an
            // X-eresult header is present, and the body is never read.
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            String eresult = connection.getHeaderField("X-eresult");
            if (eresult != null && !eresult.equals("1")) throw new IOException("EResult " + eresult);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Compares against the room left before writing: with 1,048,000 bytes held and
                    // a full 8192-byte read, only 576 bytes remain, so the call fails.
                    if (read > MAX_RESPONSE - body.size()) throw new IOException("Response too large");
                    body.write(buffer, 0, read);
                }
                lifecycle.beforeOpen(target);
                return body.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // The nested finally makes closed run even if disconnect throws.
            try {
                connection.disconnect();
            } finally {
                lifecycle.closed(target, connection);
            }
        }
    }

    /**
     * An empty map gives an empty string, and URLEncoder turns spaces into '+'.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}

/*
 * Talks to the recovery service's control endpoints: poll asks for the next pending command and
 * acknowledge reports how one finished. Both go through request, which POSTs a JSON body to the
 * https root with the node's authorization headers and does not follow redirects. It returns the
 * status together with a body of at most 64 KiB. Non-2xx answers become IOExceptions carrying the
 * service's "error" field or a status-based fallback. The client keeps no state between calls, so
 * the caller carries a command id from poll to acknowledge.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

/** Polls the recovery service for control commands and reports their results. */
public final class RecoveryControlClient {
    private final Context app;
    private final URL serviceBase;

    public RecoveryControlClient(Context context, URL serviceBase) {
        app = context.getApplicationContext();
        // Reduced to the https root so the absolute endpoint paths resolve against it.
        this.serviceBase = requireHttpsBase(serviceBase);
    }

    /** Returns the pending command, or null when the service answers with no content. */
    public JSONObject poll() throws Exception {
        // The poll is a POST with an empty JSON object as its body.
        Response response = request("/api/recovery-node/control/poll", new JSONObject());
        if (response.status == HttpURLConnection.HTTP_NO_CONTENT) return null;
        if (response.status < 200 || response.status >= 300) {
            throw new IOException(errorMessage(response, "recovery_control_poll_http_"));
        }
        // A 2xx answer with an empty body parses to an empty object and so ends in
        // recovery_control_command_missing.
        JSONObject command = response.json().optJSONObject("command");
        if (command == null) throw new IOException("recovery_control_command_missing");
        return command;
    }

    /** Reports the final status of a command, with an optional result object. */
    public JSONObject acknowledge(String commandId, String status, JSONObject result) throws Exception {
        // finishedAt is the device's current time as an ISO-8601 UTC instant.
        JSONObject body = new JSONObject()
            .put("commandId", commandId)
            .put("status", status)
            .put("finishedAt", Instant.now().toString());
        if (result != null) body.put("result", result);
        Response response = request("/api/recovery-node/control/ack", body);
        if (response.status < 200 || response.status >= 300) {
            throw new IOException(errorMessage(response, "recovery_control_ack_http_"));
        }
        return response.json();
    }

    /**
     * Fixed-length streaming sends the exact byte count of the encoded body up front. The response
     * is read from the input stream on 2xx and from the error stream otherwise. The error stream
     * may be null, which yields an empty body.
     */
    private Response request(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceBase, path).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-Skazka-Client", "skazka-recovery-node");
        NodeIdentityCore.authorizeConnection(app, connection);
        byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(encoded.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            int status = connection.getResponseCode();
            try (InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                return new Response(status, readLimited(input, 64 * 1024));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A poll answered with 502 and no "error" field, for example, gives
     * "recovery_control_poll_http_502".
     */
    private static String errorMessage(Response response, String fallbackPrefix) {
        try {
            String error = response.json().optString("error", "");
            if (!error.isBlank()) return error;
        } catch (Exception ignored) {
            // A body that is not JSON falls back to the status code.
        }
        return fallbackPrefix + response.status;
    }

    /**
     * Same rule as in RecoveryBundleClient: https only, a non-blank host, no user info, and a path
     * that is empty or "/". The result is reduced to the root with the same port.
     */
    private static URL requireHttpsBase(URL url) {
        if (url == null || !"https".equalsIgnoreCase(url.getProtocol()) || url.getHost() == null
            || url.getHost().isBlank() || url.getUserInfo() != null) {
            throw new IllegalArgumentException("serviceBase");
        }
        try {
            String path = url.getPath();
            if (path != null && !path.isEmpty() && !"/".equals(path)) {
                throw new IllegalArgumentException("serviceBase");
            }
            return new URL("https", url.getHost(), url.getPort(), "/");
        } catch (IOException e) {
            throw new IllegalArgumentException("serviceBase", e);
        }
    }

    /**
     * Buffers the whole body and throws once it would pass maximum. A null stream gives an empty
     * array.
     */
    private static byte[] readLimited(InputStream input, int maximum) throws Exception {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int read;
            while ((read = source.read(chunk)) >= 0) {
                if (output.size() + read > maximum) throw new IOException("recovery_control_response_too_large");
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static final class Response {
        final int status;
        final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        /**
         * An empty body is treated as an empty JSON object rather than a parse error.
         */
        JSONObject json() throws Exception {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }
}

/*
 * Sends JSON over HTTPS to two fixed paths on one service host. claim enrolls the node by posting
 * an enrollment token together with the public halves and security levels of its recovery and
 * control keys. heartbeat adds a fresh control-key signature to a report the caller built. Both go
 * through post, which authorizes the connection through NodeIdentityCore, writes the body with a
 * fixed length, reads at most 32 KiB of the reply and turns any non-2xx status into an
 * IOException. The constructor reduces the base URL to scheme, host and port, so request paths
 * always resolve from the root.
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

import org.json.JSONException;
import org.json.JSONObject;

/** Small HTTPS client for the Recovery Node claim and heartbeat endpoints. */
public final class RecoveryNodeClient {
    private final Context app;
    private final URL serviceBase;

    public RecoveryNodeClient(Context context, URL serviceBase) {
        // Holds the application context rather than the caller's context, so the client does not
        // keep a shorter-lived context alive.
        this.app = context.getApplicationContext();
        this.serviceBase = requireHttpsBase(serviceBase);
    }

    public JSONObject claim(String enrollmentToken) throws Exception {
        if (enrollmentToken == null || enrollmentToken.isBlank()) {
            throw new IllegalArgumentException("enrollmentToken");
        }
        // The token is sent trimmed. RecoveryKeyManager creates its key pair on first use, so the
        // first claim can also fail on key generation.
        JSONObject body = new JSONObject()
            .put("enrollmentToken", enrollmentToken.trim())
            .put("recoveryKeySpkiB64", RecoveryKeyManager.publicKeySpkiB64())
            .put("recoveryKeySha256", RecoveryKeyManager.publicKeySha256())
            .put("recoveryKeyHardwareBacked", RecoveryKeyManager.isHardwareBacked())
            .put("recoveryKeyStrongBoxBacked", RecoveryKeyManager.isStrongBoxBacked())
            .put("controlKeySpkiB64", RecoveryControlKeyManager.publicKeySpkiB64())
            .put("controlKeySha256", RecoveryControlKeyManager.publicKeySha256())
            .put("controlKeyHardwareBacked", RecoveryControlKeyManager.isHardwareBacked())
            .put("controlKeyStrongBoxBacked", RecoveryControlKeyManager.isStrongBoxBacked());
        return post("/api/recovery-node/claim", body);
    }

    public JSONObject heartbeat(JSONObject payload) throws Exception {
        if (payload == null) throw new IllegalArgumentException("heartbeat");
        String publicKeyHash = RecoveryControlKeyManager.publicKeySha256();
        // The three lines are joined by newlines with no trailing newline. The server must rebuild
        // exactly this text, including the node reference, to check controlKeyProof.
        String proofPayload = String.join("\n",
            "skazka-recovery-control-key-proof-v1",
            "nodeId=" + NodeIdentityCore.nodeRef(app),
            "publicKeySha256=" + publicKeyHash);
        // Changes the caller's object in place: the three control-key fields are added, or replace
        // any fields with the same names.
        payload.put("controlKeySpkiB64", RecoveryControlKeyManager.publicKeySpkiB64())
            .put("controlKeySha256", publicKeyHash)
            .put("controlKeyProof", RecoveryControlKeyManager.signBase64Url(
                proofPayload.getBytes(StandardCharsets.UTF_8)));
        return post("/api/recovery-node/heartbeat", payload);
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceBase, path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply ends up on the error path below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-Skazka-Client", "skazka-node");
        // Called after the headers are set and before the body is written, because request
        // properties cannot be changed once output has started.
        NodeIdentityCore.authorizeConnection(app, connection);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length header and streams the body instead of
        // buffering it.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            int status = connection.getResponseCode();
            byte[] response;
            // The error stream can be null, and readLimited treats that as an empty body.
            try (InputStream in = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream()) {
                response = readLimited(in, 32 * 1024);
            }
            String text = new String(response, StandardCharsets.UTF_8);
            JSONObject json = replyJson(text, status);
            if (status < 200 || status >= 300) {
                // An error code supplied by the server wins. Otherwise the status forms the
                // message, so a 503 gives recovery_node_http_503.
                String error = json.optString("error", "recovery_node_http_" + status);
                throw new IOException(error);
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reply text as JSON; a blank text gives an empty object. Text that is not valid JSON throws
     * JSONException for a success status; for an error status it gives an empty object, so the
     * status forms the message.
     */
    static JSONObject replyJson(String text, int status) throws JSONException {
        try {
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException ex) {
            if (status >= 200 && status < 300) throw ex;
            return new JSONObject();
        }
    }

    static URL requireHttpsBase(URL value) {
        // Rejects any URL that is not https, has no host or carries user info.
        if (value == null || !"https".equalsIgnoreCase(value.getProtocol())
            || value.getHost() == null || value.getHost().isBlank()
            || value.getUserInfo() != null) {
            throw new IllegalArgumentException("serviceBase");
        }
        try {
            String path = value.getPath();
            // Any path beyond "/" is refused rather than dropped.
            if (path != null && !path.isEmpty() && !"/".equals(path)) {
                throw new IllegalArgumentException("serviceBase");
            }
            // Rebuilding from host and port discards any query or fragment. A port of -1 keeps the
            // scheme's default port.
            return new URL("https", value.getHost(), value.getPort(), "/");
        } catch (IOException ex) {
            throw new IllegalArgumentException("serviceBase", ex);
        }
    }

    private static byte[] readLimited(InputStream input, int limit) throws Exception {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            // Stops at end of stream or once limit bytes are held. The last chunk is cut so the
            // result never exceeds the limit, and anything beyond it is dropped, which can
            // truncate JSON in the middle of a value.
            while ((read = source.read(buffer)) >= 0 && output.size() < limit) {
                output.write(buffer, 0, Math.min(read, limit - output.size()));
            }
            return output.toByteArray();
        }
    }
}

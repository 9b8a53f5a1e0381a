/*
 * Downloads the newest recovery bundle for this node and turns it into a decrypted archive on
 * disk. syncLatest drives the whole path: getJson fetches the signed manifest, then its identity
 * fields and ECDSA signature are checked against the local node reference, the pinned signer and
 * the local recovery key hash. Only then does downloadPayload stream the encrypted envelope to a
 * temporary file while hashing it, and RecoveryEnvelopeDecryptor writes the plaintext archive
 * named after the bundle id. Both HTTP helpers share the https root, the same connect timeout, no
 * redirects and the node's authorization headers, and read bodies through readLimited.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Fetches the latest signed recovery bundle from the recovery service, verifies it and decrypts it
 * into a local directory.
 */
public final class RecoveryBundleClient {
    /**
     * Upper bound on the encrypted payload: 8 × 1024³ bytes, which is 8 GiB. It is checked against
     * the manifest's declared size and again while copying.
     */
    private static final long MAX_PAYLOAD_BYTES = 8L * 1024 * 1024 * 1024;
    private final Context app;
    private final URL serviceBase;
    private final String signerId;
    private final String signerPublicKeyB64;

    /** Without a signer pin, syncLatest rejects every bundle it finds. */
    public RecoveryBundleClient(Context context, URL serviceBase) {
        this(context, serviceBase, "", "");
    }

    public RecoveryBundleClient(
        Context context,
        URL serviceBase,
        String signerId,
        String signerPublicKeyB64
    ) {
        this.signerId = signerId;
        this.signerPublicKeyB64 = signerPublicKeyB64;
        // Only the application context is kept, and it is what gets passed to NodeIdentityCore for
        // every request and for the node reference.
        app = context.getApplicationContext();
        // Rejects anything but a bare https origin and stores it reduced to its root, so every
        // request path below resolves from "/".
        this.serviceBase = requireHttpsBase(serviceBase);
    }

    /** Outcome of a sync: no bundle, an already present bundle, or a newly decrypted one. */
    public static final class Result {
        /**
         * Holds one of "none", "already" or "updated". For "none" the other strings are empty and
         * file is null.
         */
        public final String state;
        public final String bundleId;
        public final String createdAt;
        public final String sourceSha256;
        public final File file;

        private Result(String state, String bundleId, String createdAt, String sourceSha256, File file) {
            this.state = state;
            this.bundleId = bundleId;
            this.createdAt = createdAt;
            this.sourceSha256 = sourceSha256;
            this.file = file;
        }

        static Result none() {
            return new Result("none", "", "", "", null);
        }

        static Result already(RecoveryEnvelopeDecryptor.Manifest manifest, File file) {
            return new Result("already", manifest.bundleId, manifest.createdAt, manifest.sourceSha256, file);
        }

        static Result updated(RecoveryEnvelopeDecryptor.Manifest manifest, File file) {
            return new Result("updated", manifest.bundleId, manifest.createdAt, manifest.sourceSha256, file);
        }
    }

    /**
     * Nothing is written to directory until the manifest's identity fields and signature have
     * passed. The final file is reused only when both its length and its SHA-256 match the signed
     * source values. Throws SecurityException on any identity, signature, size or hash mismatch,
     * and a 404 on the manifest yields Result.none().
     */
    public Result syncLatest(File directory) throws Exception {
        JSONObject response = getJson("/api/recovery-node/bundle/manifest");
        // getJson returns null only for HTTP 404, when the service has no bundle to offer.
        if (response == null) return Result.none();
        JSONObject signedMetadata = response.optJSONObject("manifest");
        RecoveryEnvelopeDecryptor.Manifest manifest = RecoveryEnvelopeDecryptor.Manifest.fromJson(signedMetadata);
        JSONObject signature = signedMetadata.optJSONObject("signature");
        String localNodeId = NodeIdentityCore.nodeRef(app);
        String recipientSpkiSha256 = signedMetadata
            .getJSONObject("encryption")
            .getString("recipientSpkiSha256");
        // The signature must name this node and the pinned signer. The envelope must also be
        // wrapped for the key whose hash RecoveryKeyManager reports locally, because only that key
        // can unwrap it in the decryption step.
        if (
            signature == null
            || !localNodeId.equals(signature.optString("nodeId"))
            || signerId.isBlank()
            || !signerId.equals(signature.optString("signerId"))
            || !RecoveryKeyManager.publicKeySha256().equals(recipientSpkiSha256)
        ) {
            throw new SecurityException("recovery_bundle_signature_identity_invalid");
        }
        // Verifies the canonical text built from the same manifest object that is later used for
        // download and decryption. Any field changed in transit therefore makes verification throw
        // before a byte is downloaded.
        RecoveryBundleSignature.verify(
            RecoveryBundleSignature.payload(
                localNodeId,
                signerId,
                manifest,
                signedMetadata.getString("payloadFile"),
                recipientSpkiSha256
            ),
            signature.getString("value"),
            signerPublicKeyB64
        );
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("recovery_bundle_directory_failed");
        File finalFile = new File(directory, manifest.bundleId + ".operational.tar.gz");
        // An earlier sync may already have produced this exact archive. Matching its length and
        // hash against the signed sourceBytes and sourceSha256 avoids downloading it again.
        if (finalFile.isFile() && finalFile.length() == manifest.sourceBytes
            && RecoveryEnvelopeDecryptor.sha256(finalFile).equalsIgnoreCase(manifest.sourceSha256)) {
            return Result.already(manifest, finalFile);
        }
        // The temporary file is created inside the target directory, so the encrypted copy and the
        // decrypted archive share the same storage.
        File encrypted = File.createTempFile("skazka-bundle-", ".payload.enc", directory);
        try {
            downloadPayload(manifest, encrypted);
            RecoveryEnvelopeDecryptor.decryptWithRecoveryKey(encrypted, finalFile, manifest);
            return Result.updated(manifest, finalFile);
        } finally {
            // The encrypted download is only needed while it is being decrypted.
            encrypted.delete();
        }
    }

    /**
     * Returns the parsed body for a 2xx answer and null for 404. Any other status throws an
     * IOException with the service's "error" text, or with a fallback such as
     * "recovery_bundle_manifest_http_503"; redirects count as other statuses because they are not
     * followed. The body is capped at 256 KiB.
     */
    private JSONObject getJson(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceBase, path).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Skazka-Client", "skazka-recovery-node");
        NodeIdentityCore.authorizeConnection(app, connection);
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                // The 404 body is only closed, not read.
                closeQuietly(connection.getErrorStream());
                return null;
            }
            if (status < 200 || status >= 300) {
                String error = readError(connection);
                throw new IOException(error.isBlank() ? "recovery_bundle_manifest_http_" + status : error);
            }
            byte[] body = readLimited(connection.getInputStream(), 256 * 1024);
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the envelope into target while hashing it, then requires the byte count to equal
     * payloadBytes and the hex SHA-256 to equal payloadSha256, ignoring case. On failure target
     * may hold partial data; syncLatest deletes it in its finally block.
     */
    private void downloadPayload(RecoveryEnvelopeDecryptor.Manifest manifest, File target) throws Exception {
        if (manifest.payloadBytes < 0 || manifest.payloadBytes > MAX_PAYLOAD_BYTES) {
            throw new SecurityException("recovery_payload_size_invalid");
        }
        // The bundle id comes from the manifest, so it is form-encoded before being placed in the
        // query string.
        String encodedBundleId = URLEncoder.encode(manifest.bundleId, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(
            serviceBase,
            "/api/recovery-node/bundle/payload?bundleId=" + encodedBundleId
        ).openConnection();
        connection.setConnectTimeout(8_000);
        // This read timeout is longer than the manifest request's 20 seconds because this body can
        // be large.
        connection.setReadTimeout(60_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/vnd.skazka.recovery-envelope");
        connection.setRequestProperty("X-Skazka-Client", "skazka-recovery-node");
        NodeIdentityCore.authorizeConnection(app, connection);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                String error = readError(connection);
                throw new IOException(error.isBlank() ? "recovery_bundle_payload_http_" + status : error);
            }
            long declared = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the length is unknown, as with chunked
            // transfer, so only a declared length is compared here. The byte count is checked
            // again after the copy.
            if (declared >= 0 && declared != manifest.payloadBytes) {
                throw new SecurityException("recovery_payload_size_mismatch");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) continue;
                    copied += read;
                    // Stop before writing more than the manifest announced.
                    if (copied > manifest.payloadBytes || copied > MAX_PAYLOAD_BYTES) {
                        throw new SecurityException("recovery_payload_too_large");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // Forces the written bytes to storage before the file is handed to the decryptor.
                output.getFD().sync();
            }
            // Catches a stream that ended early; streams that ran too long were already stopped
            // inside the loop.
            if (copied != manifest.payloadBytes) throw new SecurityException("recovery_payload_size_mismatch");
            if (!hex(digest.digest()).equalsIgnoreCase(manifest.payloadSha256)) {
                throw new SecurityException("recovery_payload_sha256_mismatch");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the "error" field of a JSON error body of at most 32 KiB. A missing, oversized or
     * non-JSON body gives an empty string, so callers fall back to a status-based message.
     */
    private static String readError(HttpURLConnection connection) {
        try {
            byte[] body = readLimited(connection.getErrorStream(), 32 * 1024);
            if (body.length == 0) return "";
            return new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("error", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Reads the whole stream into memory and throws once the total would pass maximum. For
     * example, with a 256 KiB limit, a 300 KiB body fails on the chunk that crosses the limit. A
     * null stream, which getErrorStream can return, gives an empty array, and the stream is always
     * closed.
     */
    private static byte[] readLimited(InputStream input, int maximum) throws Exception {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = source.read(chunk)) >= 0) {
                if (read == 0) continue;
                if (buffer.size() + read > maximum) throw new IOException("recovery_response_too_large");
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    private static void closeQuietly(InputStream input) {
        if (input == null) return;
        try {
            input.close();
        } catch (Exception ignored) {
            // A failed close of the error stream is of no consequence here.
        }
    }

    /**
     * Accepts only https with a non-blank host, no user info and a path that is empty or "/". A
     * base with a host, port 8443 and no path becomes the root of that host and port, while any
     * base with a path such as /api is rejected. Query and fragment are dropped because the result
     * is rebuilt from protocol, host and port alone.
     */
    private static URL requireHttpsBase(URL url) {
        if (
            url == null
            || !"https".equalsIgnoreCase(url.getProtocol())
            || url.getHost() == null
            || url.getHost().isBlank()
            || url.getUserInfo() != null
        ) {
            throw new IllegalArgumentException("serviceBase");
        }
        try {
            String path = url.getPath();
            if (path != null && !path.isEmpty() && !"/".equals(path)) throw new IllegalArgumentException("serviceBase");
            return new URL("https", url.getHost(), url.getPort(), "/");
        } catch (IOException e) {
            throw new IllegalArgumentException("serviceBase", e);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, so byte -1 becomes "ff" and a SHA-256 digest gives
     * 64 characters.
     */
    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte value : data) builder.append(String.format("%02x", value & 0xff));
        return builder.toString();
    }
}

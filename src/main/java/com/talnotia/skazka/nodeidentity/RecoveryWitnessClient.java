/*
 * Asks a remote witness over HTTPS for a time-limited leadership lease for this node within a
 * cluster, and hands it back later. Both acquire and release build a body through signedRequest,
 * which signs the canonical payload from RecoveryWitnessProtocol with the recovery control key.
 * post then sends that body to the witness's /v1/lease endpoint. An acquired grant is returned
 * only after RecoveryLeadershipVerifier checks it against the witness key, cluster, witness and
 * node fixed at construction.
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
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONObject;

public final class RecoveryWitnessClient {
  /**
   * Shared source for the per-request ids made in randomUrlSafe.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Context app;
  private final URL witnessBase;
  private final String clusterId;
  private final String witnessId;
  /**
   * Decoded once here and passed to RecoveryLeadershipVerifier for every grant acquire receives.
   */
  private final byte[] witnessPublicKeySpkiDer;

  public RecoveryWitnessClient(
      Context context,
      URL witnessBase,
      String clusterId,
      String witnessId,
      String witnessPublicKeySpkiB64) {
    // Keeps the application context, so the client never holds the shorter-lived context it was
    // given.
    this.app = context.getApplicationContext();
    this.witnessBase = RecoveryEndpoint.requireHttpsBase(witnessBase);
    this.clusterId = requireId(clusterId, "clusterId");
    this.witnessId = requireId(witnessId, "witnessId");
    // A null or malformed value fails decoding and is rethrown as IllegalArgumentException; input
    // that decodes to no bytes is rejected just below.
    try {
      witnessPublicKeySpkiDer = Base64.getDecoder().decode(witnessPublicKeySpkiB64);
    } catch (Exception e) {
      throw new IllegalArgumentException("witnessPublicKeySpkiB64", e);
    }
    if (witnessPublicKeySpkiDer.length == 0) {
      throw new IllegalArgumentException("witnessPublicKeySpkiB64");
    }
  }

  public RecoveryLeadershipVerifier.Grant acquire(long requestedLeaseMs) throws Exception {
    // Clamps the lease to between 15 s and MAX_LEASE_MS: a request of 5000 becomes 15000, and
    // 300000 becomes 180000.
    long leaseMs =
        Math.max(
            15000L,
            Math.min(RecoveryWitnessProtocol.MAX_LEASE_MS, requestedLeaseMs));
    // Both timestamps come from one clock reading, so the requested window is exactly leaseMs
    // long; acquire always sends epoch 0.
    long now = System.currentTimeMillis();
    String issuedAt = Instant.ofEpochMilli(now).toString();
    String requestedExpiresAt = Instant.ofEpochMilli(now + leaseMs).toString();
    JSONObject response = post(signedRequest("acquire", issuedAt, requestedExpiresAt, 0));
    JSONObject grantJson = response.optJSONObject("grant");
    if (grantJson == null) throw new IOException("witness_grant_missing");
    RecoveryLeadershipVerifier.Grant grant = RecoveryLeadershipVerifier.fromJson(grantJson);
    // Checks the grant against a fresh clock reading taken after the network round trip, not
    // against the earlier request time.
    RecoveryLeadershipVerifier.verify(
        grant,
        witnessPublicKeySpkiDer,
        clusterId,
        witnessId,
        NodeIdentityCore.nodeRef(app),
        System.currentTimeMillis());
    return grant;
  }

  public void release(long epoch) throws Exception {
    // Since acquire sends epoch 0, a release must name a positive epoch; its requestedExpiresAt is
    // sent empty.
    if (epoch <= 0) throw new IllegalArgumentException("epoch");
    String now = Instant.now().toString();
    post(signedRequest("release", now, "", epoch));
  }

  private JSONObject signedRequest(
      String action, String issuedAt, String requestedExpiresAt, long epoch) throws Exception {
    String nodeId = NodeIdentityCore.nodeRef(app);
    // 24 random bytes encode to 32 URL-safe characters with no padding.
    String requestId = randomUrlSafe(24);
    // The payload and the JSON below use the same values, so the signature covers exactly the
    // fields that are sent.
    String payload =
        RecoveryWitnessProtocol.requestPayload(
            action, clusterId, nodeId, requestId, issuedAt, requestedExpiresAt, epoch);
    return new JSONObject()
        .put("schema", RecoveryWitnessProtocol.SCHEMA)
        .put("action", action)
        .put("clusterId", clusterId)
        .put("nodeId", nodeId)
        .put("requestId", requestId)
        .put("issuedAt", issuedAt)
        .put("requestedExpiresAt", requestedExpiresAt)
        .put("epoch", epoch)
        .put(
            "signature",
            RecoveryControlKeyManager.signBase64Url(payload.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Every failure, including a non-2xx status, surfaces as an exception, and the connection is
   * disconnected on every path.
   */
  private JSONObject post(JSONObject body) throws Exception {
    URL url = RecoveryEndpoint.resolve(witnessBase, "/v1/lease");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(12000);
    connection.setUseCaches(false);
    // A 3xx reply is not followed; it takes the non-2xx path and throws.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("X-Skazka-Client", "recovery-anchor");
    byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
    connection.setFixedLengthStreamingMode(out.length);
    try {
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(out);
      }
      int code = connection.getResponseCode();
      // For error codes the error stream may be null; readLimited then yields an empty body.
      InputStream stream =
          code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
      String text;
      try {
        text = new String(readLimited(stream, 32 * 1024), StandardCharsets.UTF_8);
      } finally {
        if (stream != null) stream.close();
      }
      // A blank body becomes an empty object, so an empty 2xx reply makes acquire fail with
      // witness_grant_missing; a 2xx body that is not JSON throws JSONException.
      JSONObject response = RecoveryNodeClient.replyJson(text, code);
      if (code < 200 || code >= 300) {
        // Uses the server's "error" field when present, otherwise a message such as
        // witness_http_503.
        throw new IOException(response.optString("error", "witness_http_" + code));
      }
      return response;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Trims before checking: " node-01 " passes as "node-01", while null, "ab" or any value with
   * spaces inside fails.
   */
  private static String requireId(String value, String name) {
    String normalized = value == null ? "" : value.trim();
    if (!normalized.matches("^[A-Za-z0-9_.:-]{3,120}$")) throw new IllegalArgumentException(name);
    return normalized;
  }

  private static String randomUrlSafe(int length) {
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * Returns at most limit bytes, trimming the last chunk to fit. With a 32768 limit and a 2048
   * buffer, the loop exits on the read after the 16th full chunk, and the bytes from that read are
   * dropped.
   */
  private static byte[] readLimited(InputStream stream, int limit) throws Exception {
    if (stream == null) return new byte[0];
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[2048];
      int read;
      while ((read = stream.read(buffer)) >= 0 && output.size() < limit) {
        output.write(buffer, 0, Math.min(read, limit - output.size()));
      }
      return output.toByteArray();
    }
  }
}

/*
 * Holds the witness protocol constants and builds the exact text that a witness request signature
 * covers.
 */
package com.talnotia.skazka.nodeidentity;

public final class RecoveryWitnessProtocol {
  public static final int SCHEMA = 1;
  public static final long DEFAULT_LEASE_MS = 90_000L;
  /**
   * Upper bound for acquire's lease clamp; acquire's lower bound is 15 s.
   */
  public static final long MAX_LEASE_MS = 180_000L;

  private RecoveryWitnessProtocol() {}

  public static String requestPayload(
      String action,
      String clusterId,
      String nodeId,
      String requestId,
      String issuedAt,
      String requestedExpiresAt,
      long epoch) {
    // Joins a version tag and one key=value line per field with "\n" in fixed order. Changing the
    // order, labels or tag changes the signed bytes. A release with epoch 7 ends in "epoch=7"; a
    // negative epoch is written as 0.
    return String.join(
        "\n",
        "skazka-recovery-witness-request-v1",
        "action=" + safe(action),
        "clusterId=" + safe(clusterId),
        "nodeId=" + safe(nodeId),
        "requestId=" + safe(requestId),
        "issuedAt=" + safe(issuedAt),
        "requestedExpiresAt=" + safe(requestedExpiresAt),
        "epoch=" + Math.max(0L, epoch));
  }

  /**
   * A null field is written as an empty value rather than "null".
   */
  private static String safe(String value) {
    return value == null ? "" : value;
  }
}

/*
 * Represents a node credential: an id of "skn_" plus 16 random bytes, a secret of "sks_" plus 32
 * random bytes, each as unpadded URL-safe Base64, and a positive creation time. The constructor
 * enforces these formats, so every instance is well-formed whether create built it or it was
 * loaded from elsewhere.
 */
package com.talnotia.skazka.nodeidentity;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.regex.Pattern;

public final class NodeIdentity {
    public static final int SCHEMA = 1;
    public static final int CORE_VERSION = 3;

    private static final Pattern NODE_ID = Pattern.compile("^skn_[A-Za-z0-9_-]{22}$");
    private static final Pattern NODE_SECRET = Pattern.compile("^sks_[A-Za-z0-9_-]{43}$");
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String nodeId;
    public final String secret;
    public final long createdAt;

    public NodeIdentity(String nodeId, String secret, long createdAt) {
        if (!validNodeId(nodeId)) throw new IllegalArgumentException("nodeId");
        if (!validSecret(secret)) throw new IllegalArgumentException("secret");
        if (createdAt <= 0) throw new IllegalArgumentException("createdAt");
        this.nodeId = nodeId;
        this.secret = secret;
        this.createdAt = createdAt;
    }

    /**
     * 16 bytes encode to 22 characters and 32 bytes to 43, exactly the lengths the two patterns
     * require, so create passes validation every time.
     */
    public static NodeIdentity create() {
        return new NodeIdentity(
                "skn_" + randomUrlSafe(16),
                "sks_" + randomUrlSafe(32),
                System.currentTimeMillis());
    }

    public static boolean validNodeId(String value) {
        return value != null && NODE_ID.matcher(value).matches();
    }

    public static boolean validSecret(String value) {
        return value != null && NODE_SECRET.matcher(value).matches();
    }

    /**
     * Compares only the id and the secret, so a copy with a different createdAt still counts as
     * the same credentials, while equals and hashCode also include createdAt.
     */
    public boolean sameCredentials(NodeIdentity other) {
        return other != null && nodeId.equals(other.nodeId) && secret.equals(other.secret);
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof NodeIdentity that)) return false;
        return nodeId.equals(that.nodeId)
                && secret.equals(that.secret)
                && createdAt == that.createdAt;
    }

    @Override public int hashCode() {
        return Objects.hash(nodeId, secret, createdAt);
    }

    private static String randomUrlSafe(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}

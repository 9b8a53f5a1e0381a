/*
 * Checks a leadership grant issued by a witness. fromJson reads the grant from JSON, and verify
 * checks its shape, identity fields, time window and ECDSA signature, then returns the grant's
 * epoch when all of them pass. Every failure throws, mostly as a SecurityException with a fixed
 * reason code, so a returned number means the grant was accepted for that cluster, holder and
 * moment. payload rebuilds the signed bytes from the grant's own fields, so the signature field is
 * not part of what is signed. Grant is an immutable holder with no checks of its own.
 */
package com.talnotia.skazka.nodeidentity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Verifies witness-signed leadership grants for a recovery node. */
public final class RecoveryLeadershipVerifier {
    /**
     * A lease, measured from notBefore to expiresAt, may last at most 180000 ms, which is three
     * minutes.
     */
    public static final long MAX_LEASE_MS = 180_000;
    /**
     * Tolerance for clocks that disagree. It is applied to the issue and start times but never to
     * expiry.
     */
    public static final long DEFAULT_CLOCK_SKEW_MS = 15_000;
    /**
     * A holder id is the literal prefix skn_ followed by exactly 22 URL-safe base64 characters.
     */
    private static final Pattern NODE_ID = Pattern.compile("^skn_[A-Za-z0-9_-]{22}$");
    /**
     * Nonces are 16 to 160 URL-safe characters. Signatures are 16 to 256 such characters and must
     * be unpadded, since '=' does not match.
     */
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{16,160}$");
    private static final Pattern SIGNATURE = Pattern.compile("^[A-Za-z0-9_-]{16,256}$");

    private RecoveryLeadershipVerifier() {}

    /**
     * Missing fields become 0 or "", and validateShape rejects every one of those values, so a
     * partial object fails in verify rather than here.
     */
    public static Grant fromJson(JSONObject json) {
        if (json == null) throw new IllegalArgumentException("grant");
        return new Grant(
            json.optInt("schema", 0),
            json.optString("clusterId", ""),
            json.optString("witnessId", ""),
            json.optLong("epoch", 0),
            json.optString("holderNodeId", ""),
            json.optString("issuedAt", ""),
            json.optString("notBefore", ""),
            json.optString("expiresAt", ""),
            json.optString("nonce", ""),
            json.optString("signature", "")
        );
    }

    public static long verify(
        Grant grant,
        byte[] witnessPublicKeyX509,
        String expectedClusterId,
        String expectedWitnessId,
        String expectedHolderNodeId,
        long nowEpochMs
    ) throws Exception {
        validateShape(grant);
        // Needs an exact match. A null expected id never matches, because the grant's id is
        // non-blank by this point.
        if (!grant.clusterId.equals(expectedClusterId)) {
            throw new SecurityException("recovery_leadership_cluster_mismatch");
        }
        // A null or blank expected witness id skips this check and accepts any witness id. The
        // signature must still verify under the supplied key.
        if (expectedWitnessId != null && !expectedWitnessId.isBlank()
            && !grant.witnessId.equals(expectedWitnessId)) {
            throw new SecurityException("recovery_leadership_witness_mismatch");
        }
        if (!grant.holderNodeId.equals(expectedHolderNodeId)) {
            throw new SecurityException("recovery_leadership_holder_mismatch");
        }
        long issuedMs = Instant.parse(grant.issuedAt).toEpochMilli();
        long notBeforeMs = Instant.parse(grant.notBefore).toEpochMilli();
        long expiresMs = Instant.parse(grant.expiresAt).toEpochMilli();
        // Worked example with issuedAt at 0: notBefore may be as early as -15000, and expiresAt
        // must be strictly later than notBefore.
        if (notBeforeMs < issuedMs - DEFAULT_CLOCK_SKEW_MS
            || expiresMs <= notBeforeMs) {
            throw new SecurityException("recovery_leadership_time_invalid");
        }
        // With notBefore at 1000, an expiresAt of 181000 gives exactly 180000 and passes, while
        // 181001 fails.
        if (expiresMs - notBeforeMs > MAX_LEASE_MS) {
            throw new SecurityException("recovery_leadership_lease_too_long");
        }
        // A grant issued 10 s ahead of now passes and one issued 20 s ahead fails. Expiry gets no
        // allowance, so a grant that ends exactly at now is already expired.
        if (issuedMs > nowEpochMs + DEFAULT_CLOCK_SKEW_MS) {
            throw new SecurityException("recovery_leadership_issued_in_future");
        }
        if (notBeforeMs > nowEpochMs + DEFAULT_CLOCK_SKEW_MS) {
            throw new SecurityException("recovery_leadership_not_active");
        }
        if (expiresMs <= nowEpochMs) {
            throw new SecurityException("recovery_leadership_expired");
        }
        // The bytes must be an X.509 SubjectPublicKeyInfo. A malformed or non-EC key throws from
        // the key factory or the cast, not as a SecurityException.
        ECPublicKey publicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(witnessPublicKeyX509)
        );
        // Only 256-bit curves (P-256) are accepted for witness keys.
        if (publicKey.getParams() == null
            || publicKey.getParams().getCurve().getField().getFieldSize() != 256
            || publicKey.getParams().getOrder().bitLength() != 256) {
            throw new SecurityException("recovery_witness_public_key_curve_invalid");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        // The signature is checked in the JCA default format for SHA256withECDSA, which is
        // DER-encoded.
        verifier.update(payload(grant).getBytes(StandardCharsets.UTF_8));
        byte[] signature;
        try {
            // The pattern already limits the characters, but decoding can still fail on a bad
            // length, for example 17 characters, which leave one character over.
            signature = Base64.getUrlDecoder().decode(grant.signature);
        } catch (IllegalArgumentException ex) {
            throw new SecurityException("recovery_leadership_signature_invalid", ex);
        }
        if (!verifier.verify(signature)) {
            throw new SecurityException("recovery_leadership_signature_invalid");
        }
        return grant.epoch;
    }

    public static String payload(Grant g) {
        // Must reproduce the witness's signed text byte for byte: a fixed first line, these labels
        // in this order, newline separators and no trailing newline. The epoch is printed as a
        // decimal long, and the timestamps are used exactly as received, not reparsed.
        return String.join("\n",
            "skazka-recovery-leadership-v1",
            "clusterId=" + g.clusterId,
            "witnessId=" + g.witnessId,
            "epoch=" + g.epoch,
            "holderNodeId=" + g.holderNodeId,
            "issuedAt=" + g.issuedAt,
            "notBefore=" + g.notBefore,
            "expiresAt=" + g.expiresAt,
            "nonce=" + g.nonce
        );
    }

    private static void validateShape(Grant g) {
        // schema must be exactly 1 and epoch must be positive. The holder, nonce and signature
        // must each match their pattern in full.
        if (g == null || g.schema != 1 || blank(g.clusterId) || blank(g.witnessId)
            || g.epoch <= 0 || !NODE_ID.matcher(g.holderNodeId).matches()
            || !TOKEN.matcher(g.nonce).matches() || !SIGNATURE.matcher(g.signature).matches()) {
            throw new SecurityException("recovery_leadership_grant_invalid");
        }
        try {
            // Parsed here so that malformed timestamps are reported as a shape error. verify
            // parses them again to get their values.
            Instant.parse(g.issuedAt); Instant.parse(g.notBefore); Instant.parse(g.expiresAt);
        } catch (Exception ex) {
            throw new SecurityException("recovery_leadership_grant_invalid", ex);
        }
    }

    private static boolean blank(String value) { return value == null || value.isBlank(); }

    public static final class Grant {
        public final int schema;
        public final String clusterId;
        public final String witnessId;
        public final long epoch;
        public final String holderNodeId;
        public final String issuedAt;
        public final String notBefore;
        public final String expiresAt;
        public final String nonce;
        public final String signature;

        public Grant(
            int schema,
            String clusterId,
            String witnessId,
            long epoch,
            String holderNodeId,
            String issuedAt,
            String notBefore,
            String expiresAt,
            String nonce,
            String signature
        ) {
            this.schema = schema;
            this.clusterId = clusterId;
            this.witnessId = witnessId;
            this.epoch = epoch;
            this.holderNodeId = holderNodeId;
            this.issuedAt = issuedAt;
            this.notBefore = notBefore;
            this.expiresAt = expiresAt;
            this.nonce = nonce;
            this.signature = signature;
        }
    }
}

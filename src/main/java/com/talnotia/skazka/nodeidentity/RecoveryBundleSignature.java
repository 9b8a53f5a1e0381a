/*
 * Builds the exact text that the recovery service signs for a bundle, and checks an ECDSA
 * signature over it with the pinned signer key. payload and verify are used as a pair: the client
 * first builds the text from the received manifest, then verifies the service's signature against
 * it.
 */
package com.talnotia.skazka.nodeidentity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Canonical bytes shared with the recovery service. Treat every field as immutable protocol data. */
public final class RecoveryBundleSignature {
    private RecoveryBundleSignature() {}

    public static String payload(
        String nodeId,
        String signerId,
        RecoveryEnvelopeDecryptor.Manifest m,
        String payloadFile,
        String recipientSpkiSha256
    ) {
        // Lines are joined with "\n" with no trailing newline, in a fixed order with fixed
        // constants. Reordering, renaming or adding a line changes the bytes, and then every
        // existing signature stops verifying. A null field becomes the text "null" through string
        // concatenation.
        return String.join(
            "\n",
            "skazka-recovery-bundle-signature-v1",
            "nodeId=" + nodeId,
            "signerId=" + signerId,
            "schema=1",
            "format=skazka-envelope-v1",
            "kind=operational",
            "bundleId=" + m.bundleId,
            "createdAt=" + m.createdAt,
            "payloadFile=" + payloadFile,
            "sourceBytes=" + m.sourceBytes,
            "sourceSha256=" + m.sourceSha256,
            "payloadBytes=" + m.payloadBytes,
            "payloadSha256=" + m.payloadSha256,
            "content=AES-256-GCM",
            "nonceB64=" + m.nonceB64,
            "tagB64=" + m.tagB64,
            "aadB64=" + m.aadB64,
            "keyWrap=" + m.keyWrap,
            "wrappedKeyB64=" + m.wrappedKeyB64,
            "recipientSpkiSha256=" + recipientSpkiSha256
        );
    }

    /**
     * The pin is standard Base64 of an X.509 SubjectPublicKeyInfo EC key, while the signature is
     * Base64url of the DER form that SHA256withECDSA expects. Throws SecurityException for a
     * missing pin or a failing signature. Malformed Base64 or key bytes raise the decoder's or
     * KeyFactory's own exceptions.
     */
    public static void verify(String payload, String signatureB64, String signerPublicKeyB64) throws Exception {
        if (signerPublicKeyB64 == null || signerPublicKeyB64.isBlank()) {
            throw new SecurityException("recovery_bundle_signer_pin_missing");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(signerPublicKeyB64))
        );
        verifier.initVerify(publicKey);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getUrlDecoder().decode(signatureB64))) {
            throw new SecurityException("recovery_bundle_signature_invalid");
        }
    }
}

/*
 * Checks a signed pack: the ECDSA P-256 (SHA-256) signature over manifest.properties by the pinned
 * key for the given key id, the manifest naming that key id, the payload matching the manifest's
 * size and SHA-256, and the manifest not yet expired. Only key id 97 is pinned.
 */
package com.talnotia.steamcardfarmer.core;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

public final class SignedPackVerifier {
    /** Public half (X.509 SubjectPublicKeyInfo) of this project's pack signing key 97. */
    private static final String KEY_97 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEVdHVwAVj6dDsI5eDODCgcE3EdtXRYd40JNYM4Yam8laitRQ3AotpneAh4kSplKgJNVY7W/hX9F9T4O8NBA7OQQ==";

    private SignedPackVerifier() {}

    public static boolean verifyP256(byte[] manifest, byte[] signature, byte[] payload, int keyId, Instant now) throws Exception {
        if (keyId != 97 || manifest == null || signature == null || payload == null) return false;
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(KEY_97)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(manifest);
        try {
            if (!verifier.verify(signature)) return false;
        } catch (java.security.SignatureException malformed) {
            return false;
        }
        PackManifest parsed = PackManifest.parse(manifest);
        return parsed.keyId == keyId
                && parsed.payloadSize == payload.length
                && MessageDigest.isEqual(parsed.payloadSha256.getBytes(), sha256(payload).getBytes())
                && now.isBefore(parsed.expiresAt);
    }

    public static String sha256(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder(64);
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) {
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }
}

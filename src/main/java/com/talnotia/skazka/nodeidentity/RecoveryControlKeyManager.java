/*
 * Keeps one P-256 signing key pair in the Android Keystore under a fixed alias, and exposes its
 * public key, its security level and signing with it. Every public method is synchronized on the
 * class and reaches the key through ensureKeyPair or privateKey. Both create the key on first use,
 * so no setup call is needed. Generation first asks for StrongBox and falls back to the default
 * keystore when the provider refuses.
 */
package com.talnotia.skazka.nodeidentity;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * Android Keystore EC key used to sign recovery-node control messages. StrongBox is tried first,
 * with a fallback to the regular keystore.
 */
public final class RecoveryControlKeyManager {
    private static final String STORE = "AndroidKeyStore";
    /**
     * Changing the alias makes the next call generate a new key, which changes the public key and
     * its hash.
     */
    private static final String ALIAS = "skazka_recovery_control_v1";

    private RecoveryControlKeyManager() {}

    public static synchronized String publicKeySpkiB64() throws Exception {
        return Base64.getEncoder().encodeToString(ensureKeyPair().getPublic().getEncoded());
    }

    public static synchronized String publicKeySha256() throws Exception {
        // Returns the hex SHA-256 of the DER SubjectPublicKeyInfo: 64 lowercase characters.
        return hex(MessageDigest.getInstance("SHA-256").digest(ensureKeyPair().getPublic().getEncoded()));
    }

    /**
     * Returns false on any error, including when the security level can't be read, instead of
     * throwing.
     */
    public static synchronized boolean isHardwareBacked() {
        try {
            int level = keyInfo().getSecurityLevel();
            return level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || level == KeyProperties.SECURITY_LEVEL_STRONGBOX;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static synchronized boolean isStrongBoxBacked() {
        try {
            return keyInfo().getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The signature is DER-encoded ECDSA over SHA-256, returned as unpadded Base64url.
     */
    public static synchronized String signBase64Url(byte[] payload) throws Exception {
        if (payload == null) throw new IllegalArgumentException("payload");
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey());
        signer.update(payload);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
    }

    /**
     * The pair is reused only when both the certificate and the private key are present. Otherwise
     * a new key is generated under the same alias.
     */
    private static KeyPair ensureKeyPair() throws Exception {
        KeyStore store = keyStore();
        Certificate certificate = store.getCertificate(ALIAS);
        PrivateKey privateKey = (PrivateKey) store.getKey(ALIAS, null);
        if (certificate != null && privateKey != null) {
            return new KeyPair(certificate.getPublicKey(), privateKey);
        }
        try {
            return generate(true);
        } catch (ProviderException ignored) {
            return generate(false);
        }
    }

    private static KeyPair generate(boolean strongBox) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE);
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false);
        // StrongBox is requested only on the first attempt.
        if (strongBox) spec.setIsStrongBoxBacked(true);
        generator.initialize(spec.build());
        return generator.generateKeyPair();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        // load(null) is how the AndroidKeyStore is opened; it has no file or password.
        store.load(null);
        return store;
    }

    /**
     * Creates the key pair if it is missing, then reads the private key back, and throws
     * IllegalStateException if it is still absent.
     */
    private static PrivateKey privateKey() throws Exception {
        PrivateKey key = (PrivateKey) keyStore().getKey(ALIAS, null);
        if (key == null) {
            ensureKeyPair();
            key = (PrivateKey) keyStore().getKey(ALIAS, null);
        }
        if (key == null) throw new IllegalStateException("recovery_control_private_key_missing");
        return key;
    }

    /**
     * KeyInfo can only be obtained through a KeyFactory of the AndroidKeyStore provider for the
     * key's own algorithm.
     */
    private static KeyInfo keyInfo() throws Exception {
        PrivateKey key = privateKey();
        KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), STORE);
        return factory.getKeySpec(key, KeyInfo.class);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }
}

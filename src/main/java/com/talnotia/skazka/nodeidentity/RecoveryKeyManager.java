/*
 * Keeps one RSA key pair under a fixed alias in the Android Keystore and uses its private half to
 * decrypt 32-byte data keys that were wrapped with RSA-OAEP. ensureKeyPair creates the pair on
 * first use: it asks for StrongBox first and retries without it when the provider refuses. Later
 * calls reload the pair from the store rather than caching it. The public key is exported as
 * base64 X.509 SubjectPublicKeyInfo and as a hex SHA-256 fingerprint, and the key's security level
 * is read back through KeyInfo. Every public method is synchronized on the class, so creating the
 * key and using it never run at the same time.
 */
package com.talnotia.skazka.nodeidentity;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/** Unwraps bundle data keys with a non-exportable RSA-OAEP Keystore key. */
public final class RecoveryKeyManager {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "skazka_recovery_envelope_v1";

    private RecoveryKeyManager() {}

    public static synchronized String publicKeySpkiB64() throws Exception {
        KeyPair pair = ensureKeyPair();
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    public static synchronized String publicKeySha256() throws Exception {
        KeyPair pair = ensureKeyPair();
        // The fingerprint covers the same encoded bytes that publicKeySpkiB64 returns, so a
        // receiver can check one against the other.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(pair.getPublic().getEncoded());
        return hex(digest);
    }

    public static synchronized boolean isHardwareBacked() {
        try {
            // Reading the level goes through privateKey, which creates the pair if it is missing.
            // Any failure along the way reports false instead of throwing.
            int level = keyInfo().getSecurityLevel();
            return level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                || level == KeyProperties.SECURITY_LEVEL_STRONGBOX;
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

    public static synchronized byte[] unwrapDataKey(String wrappedKeyB64) throws Exception {
        return unwrapDataKey(wrappedKeyB64, "RSA-OAEP-SHA256");
    }

    public static synchronized byte[] unwrapDataKey(String wrappedKeyB64, String algorithm) throws Exception {
        // Both accepted names use SHA-256 as the OAEP main digest and differ only in the MGF1
        // digest chosen below. Any other name is refused before the input is looked at.
        if (!"RSA-OAEP-SHA256".equals(algorithm) && !"RSA-OAEP-SHA256-MGF1-SHA1".equals(algorithm)) {
            throw new SecurityException("recovery_key_wrap_unsupported");
        }
        if (wrappedKeyB64 == null || wrappedKeyB64.isBlank()) {
            throw new IllegalArgumentException("wrappedKeyB64");
        }
        // Uses the URL-safe alphabet, so standard base64 containing '+' or '/' fails here with an
        // IllegalArgumentException, which the catch below does not wrap.
        byte[] wrapped = Base64.getUrlDecoder().decode(wrappedKeyB64);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        OAEPParameterSpec oaep = new OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            "RSA-OAEP-SHA256-MGF1-SHA1".equals(algorithm)
                ? MGF1ParameterSpec.SHA1
                : MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT
        );
        try {
            cipher.init(Cipher.DECRYPT_MODE, privateKey(), oaep);
            byte[] key = cipher.doFinal(wrapped);
            // Only a 32-byte (256-bit) result is accepted. Any other length is rejected even when
            // decryption itself succeeded.
            if (key.length != 32) throw new SecurityException("recovery_data_key_length_invalid");
            return key;
        } catch (GeneralSecurityException ex) {
            // Cipher and key failures become a SecurityException named after the cause's simple
            // class, e.g. recovery_key_unwrap_BadPaddingException, so callers handle a single
            // exception type.
            throw new SecurityException("recovery_key_unwrap_" + ex.getClass().getSimpleName(), ex);
        }
    }

    private static KeyPair ensureKeyPair() throws Exception {
        KeyStore store = keyStore();
        Certificate cert = store.getCertificate(ALIAS);
        PrivateKey priv = (PrivateKey) store.getKey(ALIAS, null);
        // Both the certificate and the private key must exist. If either is missing, a new pair is
        // generated under the same alias, replacing what is stored there and changing the public
        // key.
        if (cert != null && priv != null) return new KeyPair(cert.getPublicKey(), priv);
        try {
            return generate(true);
        } catch (ProviderException ignored) {
            return generate(false);
        }
    }

    private static KeyPair generate(boolean preferStrongBox) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            STORE
        );
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(3072)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setUserAuthenticationRequired(false);
        // Keystore allows only SHA-1 for MGF1 unless the key names its MGF1 digests, which
        // Android 15 first lets a key do; the default unwrap uses SHA-256 there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            spec.setMgf1Digests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256);
        }
        if (preferStrongBox) spec.setIsStrongBoxBacked(true);
        generator.initialize(spec.build());
        return generator.generateKeyPair();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        // The AndroidKeyStore has to be loaded before it can be queried. Loading with null takes
        // no stream and no password.
        store.load(null);
        return store;
    }

    private static PrivateKey privateKey() throws Exception {
        PrivateKey key = (PrivateKey) keyStore().getKey(ALIAS, null);
        // A missing key triggers creation and then a fresh lookup. If the key is still absent, the
        // call throws instead of returning null.
        if (key == null) {
            ensureKeyPair();
            key = (PrivateKey) keyStore().getKey(ALIAS, null);
        }
        if (key == null) throw new IllegalStateException("recovery_private_key_missing");
        return key;
    }

    private static KeyInfo keyInfo() throws Exception {
        PrivateKey key = privateKey();
        return (KeyInfo) KeyFactory.getInstance(key.getAlgorithm(), STORE).getKeySpec(key, KeyInfo.class);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }
}

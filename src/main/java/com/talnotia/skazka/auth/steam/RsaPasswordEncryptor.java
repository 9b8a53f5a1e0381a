/*
 * Encrypts a password with a server-supplied RSA public key and returns the ciphertext as Base64
 * for the credentials login form.
 */
package com.talnotia.skazka.auth.steam;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

public final class RsaPasswordEncryptor {
    private RsaPasswordEncryptor() {}

    public static String encrypt(char[] password, RsaPublicKeyInfo key) throws Exception {
        if (password == null || password.length == 0) throw new IllegalArgumentException("password");
        // The key arrives as hex strings, and radix 16 turns them into the modulus and exponent of
        // a standard RSA public key.
        BigInteger modulus = new BigInteger(key.modulusHex, 16);
        BigInteger exponent = new BigInteger(key.exponentHex, 16);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        // Encoding straight from the char array avoids making an immutable String copy of the
        // password.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] clear = new byte[encoded.remaining()];
        encoded.get(clear);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(clear));
        } finally {
            // Zeroes the plaintext bytes even when encryption throws; the caller's char array is
            // left untouched.
            Arrays.fill(clear, (byte) 0);
        }
    }
}

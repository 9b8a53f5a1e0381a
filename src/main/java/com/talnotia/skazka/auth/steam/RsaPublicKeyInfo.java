/*
 * Holds a validated RSA key from the password-key request; the timestamp is sent back in the
 * credentials login request alongside the ciphertext.
 */
package com.talnotia.skazka.auth.steam;

public final class RsaPublicKeyInfo {
    public final String modulusHex;
    public final String exponentHex;
    public final String timestamp;

    public RsaPublicKeyInfo(String modulusHex, String exponentHex, String timestamp) {
        // All three fields are required, so an empty value throws here rather than later during
        // encryption or login.
        if (modulusHex == null || modulusHex.isEmpty()) throw new IllegalArgumentException("modulus");
        if (exponentHex == null || exponentHex.isEmpty()) throw new IllegalArgumentException("exponent");
        if (timestamp == null || timestamp.isEmpty()) throw new IllegalArgumentException("timestamp");
        this.modulusHex = modulusHex;
        this.exponentHex = exponentHex;
        this.timestamp = timestamp;
    }
}

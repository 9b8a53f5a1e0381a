/*
 * SHA-256 of a file, streamed in 64 KiB chunks and returned as lowercase hex.
 */
package com.talnotia.skazka.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hashing {

    private Hashing() {}

    public static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            // SHA-256 is an algorithm every Java platform must provide; wrapping the exception
            // keeps IOException as the method's only checked exception.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] chunk = new byte[65536];
            // read may fill less than the whole buffer, so only the first n bytes are digested; an
            // empty file yields the hash of zero bytes.
            for (int n; (n = input.read(chunk)) != -1; ) digest.update(chunk, 0, n);
        }
        StringBuilder hex = new StringBuilder(64);
        // Each byte becomes two lowercase hex digits, high half first, and the mask drops sign
        // extension: byte -85 (0xAB) gives 10 then 11, "ab", so 32 bytes give 64 characters.
        for (byte b : digest.digest()) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return hex.toString();
    }
}

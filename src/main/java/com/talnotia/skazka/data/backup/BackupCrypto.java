/*
 * Encrypts backup files with a recovery key. The key is 32 Base32 characters (160 random bits),
 * shown in groups of four. A file is "SKCB", a format byte, a 16-byte salt and a 12-byte nonce,
 * then the AES-256-GCM ciphertext with its tag; the header is authenticated too. The AES key is
 * derived from the normalized recovery key and the salt with PBKDF2-HMAC-SHA256, so a wrong key
 * and a damaged file both fail the tag check.
 */
package com.talnotia.skazka.data.backup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackupCrypto {
    private static final byte[] MAGIC = {'S', 'K', 'C', 'B'};
    private static final byte FORMAT = 1;
    private static final int SALT_BYTES = 16;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int HEADER_BYTES = MAGIC.length + 1 + SALT_BYTES + NONCE_BYTES;
    private static final int ITERATIONS = 100_000;
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final int KEY_CHARS = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private BackupCrypto() {}

    public static String generateRecoveryKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < KEY_CHARS; i++) key.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return group(key.toString());
    }

    /**
     * Accepts the key in either case, with or without spaces and hyphens, and returns it as
     * XXXX-XXXX-…; anything else throws.
     */
    public static String normalizeRecoveryKey(String value) throws GeneralSecurityException {
        if (value == null) throw new GeneralSecurityException("recovery_key_invalid");
        String compact = value.replaceAll("[\\s-]", "").toUpperCase(java.util.Locale.ROOT);
        if (compact.length() != KEY_CHARS) throw new GeneralSecurityException("recovery_key_invalid");
        for (int i = 0; i < compact.length(); i++) {
            if (ALPHABET.indexOf(compact.charAt(i)) < 0) throw new GeneralSecurityException("recovery_key_invalid");
        }
        return group(compact);
    }

    /**
     * Writes a new file in dir and returns its path; the file is removed again if writing fails.
     */
    public static Path encrypt(Path dir, byte[] plain, String recoveryKey) throws Exception {
        byte[] header = new byte[HEADER_BYTES];
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        header[MAGIC.length] = FORMAT;
        byte[] salt = new byte[SALT_BYTES];
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(nonce);
        System.arraycopy(salt, 0, header, MAGIC.length + 1, SALT_BYTES);
        System.arraycopy(nonce, 0, header, MAGIC.length + 1 + SALT_BYTES, NONCE_BYTES);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, recoveryKey, salt, nonce);
        cipher.updateAAD(header);
        byte[] sealed = cipher.doFinal(plain);
        Path file = Files.createTempFile(dir, "cards-backup-", ".skb");
        try {
            byte[] out = Arrays.copyOf(header, header.length + sealed.length);
            System.arraycopy(sealed, 0, out, header.length, sealed.length);
            Files.write(file, out);
            return file;
        } catch (IOException failure) {
            Files.deleteIfExists(file);
            throw failure;
        }
    }

    /**
     * Reads at most the header, maxPlain bytes and the tag; a longer file, another format, a
     * wrong key or any change to the file throws.
     */
    public static byte[] decrypt(Path file, String recoveryKey, int maxPlain) throws Exception {
        long limit = (long) HEADER_BYTES + maxPlain + TAG_BITS / 8;
        byte[] all;
        try (InputStream in = Files.newInputStream(file)) {
            all = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, limit + 1));
        }
        if (all.length > limit) throw new IOException("backup_too_large");
        if (all.length < HEADER_BYTES + TAG_BITS / 8 || !Arrays.equals(Arrays.copyOf(all, MAGIC.length), MAGIC)
                || all[MAGIC.length] != FORMAT) {
            throw new GeneralSecurityException("unsupported_backup_file");
        }
        byte[] salt = Arrays.copyOfRange(all, MAGIC.length + 1, MAGIC.length + 1 + SALT_BYTES);
        byte[] nonce = Arrays.copyOfRange(all, MAGIC.length + 1 + SALT_BYTES, HEADER_BYTES);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, recoveryKey, salt, nonce);
        cipher.updateAAD(all, 0, HEADER_BYTES);
        return cipher.doFinal(all, HEADER_BYTES, all.length - HEADER_BYTES);
    }

    private static Cipher cipher(int mode, String recoveryKey, byte[] salt, byte[] nonce) throws GeneralSecurityException {
        String key = normalizeRecoveryKey(recoveryKey);
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, 256);
        byte[] derived;
        try {
            derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(derived, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        Arrays.fill(derived, (byte) 0);
        return cipher;
    }

    private static String group(String compact) {
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < compact.length(); i += 4) {
            if (i > 0) grouped.append('-');
            grouped.append(compact, i, i + 4);
        }
        return grouped.toString();
    }
}

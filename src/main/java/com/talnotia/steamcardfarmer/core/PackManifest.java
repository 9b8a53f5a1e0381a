/*
 * Parses a signed pack's manifest.properties: pack type, version, the signing key id, the payload's
 * size and SHA-256, and the expiry instant. Missing or malformed required fields throw.
 */
package com.talnotia.steamcardfarmer.core;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Properties;

/**
 * Loads the manifest bytes as UTF-8 properties and copies six required fields, trimmed, into final
 * fields, so a built instance always holds all of them after range and format checks.
 */
public final class PackManifest {
    public final String packType;
    public final long packVersion;
    public final int keyId;
    public final long payloadSize;
    public final String payloadSha256;
    public final Instant expiresAt;

    private PackManifest(Properties p) {
        packType = required(p, "packType");
        // Number and instant parse errors throw before the format check below; expiresAt needs
        // ISO-8601 instant text, such as one ending in Z.
        packVersion = Long.parseLong(required(p, "packVersion"));
        keyId = Integer.parseInt(required(p, "keyId"));
        payloadSize = Long.parseLong(required(p, "payloadSize"));
        payloadSha256 = required(p, "payloadSha256");
        expiresAt = Instant.parse(required(p, "expiresAt"));
        // packType must be 1 to 32 uppercase letters, digits or underscores, the version at least
        // 1, the size not negative, and the hash 64 lowercase hex digits, so an uppercase hash
        // fails.
        if (!packType.matches("[A-Z0-9_]{1,32}") || packVersion < 1 || payloadSize < 0
                || !payloadSha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid pack manifest");
        }
    }

    public static PackManifest parse(byte[] manifest) throws Exception {
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(manifest), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return new PackManifest(properties);
    }

    private static String required(Properties p, String key) {
        String value = p.getProperty(key);
        // A blank value counts as missing, and the message names the key.
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Pack manifest lacks " + key);
        return value.trim();
    }
}

/*
 * Identifies one derivative image by its full processing recipe and turns that recipe into a hex
 * SHA-256 string through stableId. The constructor trims and checks every field, and fromPlan
 * builds a key only for plans that transform.
 */
package com.talnotia.skazka.media.pipeline;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** Complete recipe key: any change in input, profile, width, format, quality or revision yields a different key. */
public record DerivativeCacheKey(String canonicalId, ImageProfile profile, int targetWidthPx,
                                 ImageFormat outputFormat, int quality, String processingRevision) {
    public DerivativeCacheKey {
        // Trimming before the checks makes " id " and "id" the same key and rejects an
        // all-whitespace id or revision.
        canonicalId = Objects.requireNonNull(canonicalId, "canonicalId").trim();
        profile = Objects.requireNonNull(profile, "profile");
        outputFormat = Objects.requireNonNull(outputFormat, "outputFormat");
        processingRevision = Objects.requireNonNull(processingRevision, "processingRevision").trim();
        if (canonicalId.isEmpty() || processingRevision.isEmpty()) {
            throw new IllegalArgumentException("canonicalId and processingRevision must not be blank");
        }
        if (targetWidthPx <= 0 || quality < 1 || quality > 100) {
            throw new IllegalArgumentException("invalid derivative parameters");
        }
    }

    public static DerivativeCacheKey fromPlan(ImageProcessingPlan plan, String revision) {
        // A pass-through plan carries quality 0 and possibly no output format, which the
        // constructor would reject anyway.
        if (!plan.transforms()) throw new IllegalArgumentException("pass-through plans do not have derivative cache keys");
        return new DerivativeCacheKey(plan.source().canonicalId(), plan.profile(), plan.targetWidthPx(),
                plan.outputFormat(), plan.quality(), revision);
    }

    /** SHA-256 hex digest over all key fields, each terminated by a zero byte. */
    public String stableId() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Fields are fed in a fixed order, so changing that order, or how width and quality
            // are formatted, changes every stableId.
            add(digest, canonicalId); add(digest, profile.name()); add(digest, Integer.toString(targetWidthPx));
            add(digest, outputFormat.name()); add(digest, Integer.toString(quality)); add(digest, processingRevision);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException("SHA-256 is not available", error); }
    }

    private static void add(MessageDigest digest, String value) {
        // The zero byte keeps field boundaries apart, so the values "ab" then "c" hash differently
        // from "a" then "bc".
        digest.update(value.getBytes(StandardCharsets.UTF_8)); digest.update((byte) 0);
    }
}

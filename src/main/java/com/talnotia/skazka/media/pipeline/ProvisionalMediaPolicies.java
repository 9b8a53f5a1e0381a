/*
 * Builds the ImageProfilePolicy for each profile and encoding mode from fixed constants. The mode
 * only orders the formats, while the profile sets the width, the qualities and the pass-through
 * byte ceiling.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Fixed policy table per image profile and encoding mode.
 */
public final class ProvisionalMediaPolicies {

    private ProvisionalMediaPolicies() {
    }

    /**
     * @param profile UI delivery context; must not be null
     * @param mode product encoding intent; must not be null
     * @return policy for the profile and mode
     */
    public static ImageProfilePolicy forProfile(ImageProfile profile, MediaEncodingMode mode) {
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(mode, "mode");
        // ImageQualityGate takes the first format the client supports, so BALANCED prefers WEBP
        // and BANDWIDTH_SAVER prefers AVIF, each falling back to the other.
        final var preferredFormats = switch (mode) {
            case BALANCED -> List.of(ImageFormat.WEBP, ImageFormat.AVIF);
            case BANDWIDTH_SAVER -> List.of(ImageFormat.AVIF, ImageFormat.WEBP);
        };
        return switch (profile) {
            // The preview ceiling is 500 KiB (512,000 bytes), while the other profiles use decimal
            // megabytes.
            case PREVIEW -> new ImageProfilePolicy(
                    profile,
                    320,
                    preferredFormats,
                    Map.of(ImageFormat.WEBP, 72, ImageFormat.AVIF, 55),
                    500L * 1024L
            );
            case READER -> new ImageProfilePolicy(
                    profile,
                    1440,
                    preferredFormats,
                    Map.of(ImageFormat.WEBP, 82, ImageFormat.AVIF, 63),
                    2_000_000L
            );
            // HQ and HQ_ON_ZOOM share identical settings.
            case HQ, HQ_ON_ZOOM -> new ImageProfilePolicy(
                    profile,
                    2400,
                    preferredFormats,
                    Map.of(ImageFormat.WEBP, 90, ImageFormat.AVIF, 70),
                    8_000_000L
            );
        };
    }
}

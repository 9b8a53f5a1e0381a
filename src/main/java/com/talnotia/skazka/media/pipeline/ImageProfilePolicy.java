/*
 * Holds the per-profile settings that ImageQualityGate reads when planning: the width cap, the
 * ordered output formats, the encoder quality for each format and the byte ceiling for passing a
 * source through unchanged. The compact constructor checks and copies its inputs, so every later
 * read can rely on them.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ImageProfilePolicy(
        ImageProfile profile,
        int targetWidthPx,
        List<ImageFormat> preferredFormats,
        Map<ImageFormat, Integer> qualityByFormat,
        long passThroughMaxBytes
) {

    public ImageProfilePolicy {
        Objects.requireNonNull(profile, "profile");
        preferredFormats = List.copyOf(Objects.requireNonNull(preferredFormats, "preferredFormats"));
        qualityByFormat = Map.copyOf(Objects.requireNonNull(qualityByFormat, "qualityByFormat"));
        if (targetWidthPx <= 0 || passThroughMaxBytes <= 0 || preferredFormats.isEmpty()) {
            throw new IllegalArgumentException("profile limits and preferredFormats must be configured");
        }
        // Only formats listed as preferred must have a quality in 1..100; extra map entries are
        // kept unchecked, and qualityFor still returns them.
        for (var format : preferredFormats) {
            var quality = qualityByFormat.get(format);
            if (quality == null || quality < 1 || quality > 100) {
                throw new IllegalArgumentException("quality must be configured for " + format);
            }
        }
    }

    public int qualityFor(ImageFormat format) {
        var quality = qualityByFormat.get(format);
        if (quality == null) {
            throw new IllegalArgumentException("No quality configured for " + format);
        }
        return quality;
    }
}

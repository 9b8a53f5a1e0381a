/*
 * Immutable description of what a client can decode and use: at least one supported format, plus
 * positive limits on width and decoded pixel count. Set.copyOf snapshots the formats and rejects
 * null elements.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;
import java.util.Set;

public record ClientImageCapabilities(
        Set<ImageFormat> supportedFormats,
        int maxUsefulWidthPx,
        long maxDecodePixels) {

    public ClientImageCapabilities {
        supportedFormats = Set.copyOf(Objects.requireNonNull(supportedFormats, "supportedFormats"));
        if (supportedFormats.isEmpty()) {
            throw new IllegalArgumentException("supportedFormats must not be empty");
        }
        if (maxUsefulWidthPx <= 0 || maxDecodePixels <= 0) {
            throw new IllegalArgumentException("client limits must be positive");
        }
    }

    public boolean supports(ImageFormat format) {
        return supportedFormats.contains(format);
    }
}

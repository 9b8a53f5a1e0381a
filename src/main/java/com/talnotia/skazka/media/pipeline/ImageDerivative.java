/*
 * Describes one produced derivative image; the constructor rejects a null format and any zero or
 * negative width, height or byte size.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;

public record ImageDerivative(ImageFormat format, int width, int height, long bytes) {
    public ImageDerivative {
        Objects.requireNonNull(format, "format");
        if (width <= 0 || height <= 0 || bytes <= 0) {
            throw new IllegalArgumentException("derivative dimensions and size must be positive");
        }
    }
}

/*
 * Describes an original image by id, location, MIME type, pixel size and byte length. The compact
 * constructor trims the text fields and rejects blanks and non-positive sizes, so ImageQualityGate
 * can divide by width without checking it.
 */
package com.talnotia.skazka.media.pipeline;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public record ImageSource(
        String canonicalId,
        URI uri,
        String mimeType,
        int width,
        int height,
        long bytes
) {

    public ImageSource {
        canonicalId = Objects.requireNonNull(canonicalId, "canonicalId").trim();
        uri = Objects.requireNonNull(uri, "uri");
        mimeType = Objects.requireNonNull(mimeType, "mimeType").trim();
        if (canonicalId.isEmpty() || mimeType.isEmpty()) {
            throw new IllegalArgumentException("canonicalId and mimeType must not be blank");
        }
        if (width <= 0 || height <= 0 || bytes <= 0) {
            throw new IllegalArgumentException("image dimensions and byte size must be positive");
        }
    }

    /**
     * Widened to long so that large dimensions multiply without int overflow.
     */
    public long pixels() {
        return (long) width * height;
    }

    public Optional<ImageFormat> format() {
        return ImageFormat.fromMimeType(mimeType);
    }
}

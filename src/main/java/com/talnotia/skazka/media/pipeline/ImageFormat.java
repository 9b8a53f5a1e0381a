/*
 * Enumerates the image formats the pipeline knows by MIME type. fromMimeType ignores case and any
 * parameters, and yields empty for a type it does not know, which ImageQualityGate treats as
 * unsupported.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Locale;
import java.util.Optional;

public enum ImageFormat {
    JPEG("image/jpeg"),
    PNG("image/png"),
    WEBP("image/webp"),
    AVIF("image/avif");

    private final String mimeType;

    ImageFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public static Optional<ImageFormat> fromMimeType(String mimeType) {
        if (mimeType == null) return Optional.empty();
        // "image/WebP; q=0.9" reads as "image/webp".
        int parameters = mimeType.indexOf(';');
        String bare = (parameters < 0 ? mimeType : mimeType.substring(0, parameters)).trim().toLowerCase(Locale.ROOT);
        for (ImageFormat format : values()) {
            if (format.mimeType.equals(bare)) return Optional.of(format);
        }
        return Optional.empty();
    }
}

/*
 * Describes what to do with one source image for a profile: pass it through as it is, or transform
 * it to a given width, format and quality. The constructor always requires action, source,
 * profile, reason and a positive width. It requires a format and a quality of 1..100 only for
 * TRANSFORM.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;

public record ImageProcessingPlan(
        ProcessingAction action,
        ImageSource source,
        ImageProfile profile,
        int targetWidthPx,
        ImageFormat outputFormat,
        int quality,
        String reason) {

    public ImageProcessingPlan {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(reason, "reason");
        if (targetWidthPx <= 0) throw new IllegalArgumentException("targetWidthPx must be positive");
        if (action == ProcessingAction.TRANSFORM) {
            Objects.requireNonNull(outputFormat, "outputFormat");
            if (quality < 1 || quality > 100) throw new IllegalArgumentException("quality must be 1..100");
        }
    }

    public static ImageProcessingPlan passThrough(ImageSource source, ImageProfile profile, String reason) {
        // Pass-through keeps the source width and uses quality 0, plus a null format when the
        // source format is unknown; the constructor allows both for this action.
        return new ImageProcessingPlan(ProcessingAction.PASS_THROUGH, source, profile,
                source.width(), source.format().orElse(null), 0, reason);
    }

    public static ImageProcessingPlan transform(ImageSource source, ImageProfile profile, int width,
                                                ImageFormat format, int quality, String reason) {
        return new ImageProcessingPlan(ProcessingAction.TRANSFORM, source, profile, width, format, quality, reason);
    }

    public boolean transforms() {
        return action == ProcessingAction.TRANSFORM;
    }
}

/*
 * Plans how a source image reaches a client, then checks the encoder's output. plan clamps the
 * width to the source, profile and client limits and passes the original through when it is usable
 * and small enough. Otherwise it plans a resize into the first preferred format the client
 * supports. derivativeRejectionReason and preferOriginalAfterTransform take the produced
 * derivative with the same plan and client. They reuse expectedHeight and the format limits, so
 * their checks agree with the plan.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Optional;

public final class ImageQualityGate {

    /**
     * A derivative must save at least 10% of the source bytes, or the original is preferred.
     */
    private static final double MIN_DERIVATIVE_SAVINGS = 0.10;

    private ImageQualityGate() {
    }

    public static ImageProcessingPlan plan(ImageSource source, ClientImageCapabilities client, ImageProfilePolicy policy) {
        // For example, source 3000, profile 1440 and client 1080 give 1080; fittingWidth then
        // shrinks it until its area fits the decode budget, or throws if no width does.
        var targetWidth = Math.min(source.width(), Math.min(policy.targetWidthPx(), client.maxUsefulWidthPx()));
        targetWidth = fittingWidth(source, targetWidth, client.maxDecodePixels(), Integer.MAX_VALUE);

        // An unrecognized MIME type yields an empty format, which is treated as unsupported.
        final var sourceFormatSupport = source.format().map(client::supports);
        final var sourceSupported = sourceFormatSupport.orElse(false);
        final var withinDecodeBudget = source.pixels() <= client.maxDecodePixels();
        final var widthFitsWithoutResize = targetWidth == source.width();
        final var sourceReadyForPresentation = sourceSupported && withinDecodeBudget && widthFitsWithoutResize;
        // A compatible full-width source over passThroughMaxBytes still gets a derivative.
        if (sourceReadyForPresentation && source.bytes() <= policy.passThroughMaxBytes()) {
            return ImageProcessingPlan.passThrough(source, policy.profile(), "compatible source already fits requested presentation");
        }

        final var preferredFormat = policy.preferredFormats().stream()
                .filter(client::supports)
                .findFirst();
        // With no usable preferred format, the original is served even if it is wider or heavier
        // than wanted, provided it decodes within budget.
        if (preferredFormat.isEmpty()) {
            if (sourceSupported && withinDecodeBudget) {
                return ImageProcessingPlan.passThrough(source, policy.profile(), "no compatible derivative format; source remains safe to decode");
            }
            throw new IllegalArgumentException("client and policy have no compatible output format");
        }

        final var outputFormat = preferredFormat.get();
        // Fitting again under the format's dimension cap can only shrink the width, and it keeps a
        // tall image's height under the WEBP or AVIF limit as well.
        final var transformedWidth = fittingWidth(
                source,
                targetWidth,
                client.maxDecodePixels(),
                encodingDimensionLimit(outputFormat)
        );
        return ImageProcessingPlan.transform(
                source,
                policy.profile(),
                transformedWidth,
                outputFormat,
                policy.qualityFor(outputFormat),
                "resize/compatibility/decode budget requires derivative"
        );
    }

    // Binary search for the widest output that fits both the pixel budget and the encoder's dimension limit.
    private static int fittingWidth(ImageSource source, int desiredWidth, long maxDecodePixels, int maxEncodedDimension) {
        // Height rises with width, so the fit test is monotone and the search yields the largest
        // passing width in 1..min(desired, limit); desired must not exceed the source width, or
        // expectedHeight throws.
        long low = 1;
        long high = Math.min(desiredWidth, maxEncodedDimension);
        int best = 0;
        while (low <= high) {
            int candidate = (int) (low + ((high - low) / 2));
            final var candidateHeight = expectedHeight(source, candidate);
            final var fitsDimensions = candidateHeight <= maxEncodedDimension;
            if (fitsDimensions && (long) candidate * candidateHeight <= maxDecodePixels) {
                best = candidate;
                low = candidate + 1L;
            } else {
                high = candidate - 1L;
            }
        }
        // Zero means even width 1 fails, for example a very tall, narrow source whose height
        // exceeds the format cap.
        if (best == 0) {
            throw new IllegalArgumentException("no derivative fits decode/encoding budget");
        }
        return best;
    }

    private static int encodingDimensionLimit(ImageFormat format) {
        return switch (format) {
            case WEBP -> 16_383;
            case AVIF -> 16_384;
            default -> Integer.MAX_VALUE;
        };
    }

    public static int expectedHeight(ImageSource source, int outputWidth) {
        if (outputWidth <= 0 || outputWidth > source.width()) {
            throw new IllegalArgumentException("invalid output width");
        }
        // Rounds half up in long arithmetic; for example, a 1000x1500 source at width 333 gives
        // (499500 + 500) / 1000 = 500, and the result is never below 1.
        return Math.max(1, Math.toIntExact((((long) source.height() * outputWidth) + (source.width() / 2)) / source.width()));
    }

    public static Optional<String> derivativeRejectionReason(
            ImageProcessingPlan plan,
            ImageDerivative derivative,
            ClientImageCapabilities client
    ) {
        final var hasPlannedTransform = plan.transforms();
        final var matchesPlannedFormat = derivative.format() == plan.outputFormat();
        final var clientAcceptsFormat = client.supports(derivative.format());
        // Any derivative of a pass-through plan is rejected, as is one whose format differs from
        // the plan or is unsupported by the client.
        if (!hasPlannedTransform || !matchesPlannedFormat || !clientAcceptsFormat) {
            return Optional.of("unexpected_format");
        }
        final var matchesPlannedWidth = derivative.width() == plan.targetWidthPx();
        if (!matchesPlannedWidth) {
            return Optional.of("unexpected_dimensions");
        }
        final var expectedHeight = expectedHeight(plan.source(), derivative.width());
        final var outputHeightDifference = Math.abs((long) derivative.height() - expectedHeight);
        // A rounding difference of one pixel either way is accepted.
        final boolean outputHeightWithinTolerance = outputHeightDifference <= 1L;
        if (!outputHeightWithinTolerance) {
            return Optional.of("unexpected_dimensions");
        }
        // These limits are checked on the actual output, since an accepted height may be one pixel
        // above the planned one.
        final var dimensionLimit = encodingDimensionLimit(derivative.format());
        final boolean outputWidthWithinEncodingLimit = derivative.width() <= dimensionLimit;
        final boolean outputHeightWithinEncodingLimit = derivative.height() <= dimensionLimit;
        if (!outputWidthWithinEncodingLimit || !outputHeightWithinEncodingLimit) {
            return Optional.of("encoding_dimension_exceeded");
        }
        final var outputPixels = (long) derivative.width() * derivative.height();
        if (outputPixels > client.maxDecodePixels()) {
            return Optional.of("decode_budget_exceeded");
        }
        return Optional.empty();
    }

    public static boolean preferOriginalAfterTransform(
            ImageProcessingPlan plan,
            ImageDerivative derivative,
            ClientImageCapabilities client
    ) {
        // Preview and pass-through plans never fall back to the original.
        if (!plan.transforms() || plan.profile() == ImageProfile.PREVIEW) {
            return false;
        }
        final var source = plan.source();
        final var sourceFormatIsSupported = source.format()
                .map(client::supports)
                .orElse(false);
        final var sourceFitsDecodeBudget = source.pixels() <= client.maxDecodePixels();
        final var originalCanBeUsedSafely = sourceFormatIsSupported && sourceFitsDecodeBudget;
        if (!originalCanBeUsedSafely) {
            return false;
        }
        // For example, a 1,000,000-byte source gives 900,000; a derivative of that size or more
        // returns true.
        final var minimumUsefulDerivativeBytes = Math.round(source.bytes() * (1.0 - MIN_DERIVATIVE_SAVINGS));
        return derivative.bytes() >= minimumUsefulDerivativeBytes;
    }
}

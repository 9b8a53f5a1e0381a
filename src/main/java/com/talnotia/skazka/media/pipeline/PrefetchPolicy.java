/*
 * Prefetch limits; aheadPages may be zero, which makes PrefetchPlanner return an empty page list.
 */
package com.talnotia.skazka.media.pipeline;

public record PrefetchPolicy(int aheadPages, int maxConcurrent, long maxBytesPerWindow) {

    public PrefetchPolicy {
        if (aheadPages < 0 || maxConcurrent <= 0 || maxBytesPerWindow <= 0) {
            throw new IllegalArgumentException("prefetch limits must be bounded and positive");
        }
    }
}

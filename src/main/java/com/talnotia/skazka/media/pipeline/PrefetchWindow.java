/*
 * Pages to prefetch, with the limits for fetching them; the index list is held as an unmodifiable
 * copy, so later changes by the caller do not reach it.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.List;
import java.util.Objects;

public record PrefetchWindow(List<Integer> pageIndexes, int maxConcurrent, long maxBytes) {

    public PrefetchWindow {
        pageIndexes = List.copyOf(Objects.requireNonNull(pageIndexes, "pageIndexes"));
        if (maxConcurrent <= 0 || maxBytes <= 0) {
            throw new IllegalArgumentException("prefetch execution limits must be positive");
        }
    }
}

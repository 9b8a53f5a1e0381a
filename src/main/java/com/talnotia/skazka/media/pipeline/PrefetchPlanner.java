/*
 * Computes which pages after the current one to prefetch within a chapter, and bundles them with
 * the policy's concurrency and byte limits in a PrefetchWindow.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class PrefetchPlanner {

    private PrefetchPlanner() {
    }

    public static PrefetchWindow nextPages(int currentPage, int totalPages, PrefetchPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        if (totalPages < 0) {
            throw new IllegalArgumentException("totalPages must not be negative");
        }
        if (totalPages == 0) {
            return new PrefetchWindow(List.of(), policy.maxConcurrent(), policy.maxBytesPerWindow());
        }
        if (currentPage < 0 || currentPage >= totalPages) {
            throw new IllegalArgumentException("currentPage is outside the chapter");
        }
        // This is an exclusive bound capped at the chapter end; for example, page 8 of 10 with
        // aheadPages 3 gives min(10, 12) = 10, so only page 9 is prefetched.
        final var last = Math.min(totalPages, currentPage + policy.aheadPages() + 1);
        final var pages = new ArrayList<Integer>(Math.max(0, last - currentPage - 1));
        for (int page = currentPage + 1; page < last; page++) {
            pages.add(page);
        }
        return new PrefetchWindow(pages, policy.maxConcurrent(), policy.maxBytesPerWindow());
    }
}

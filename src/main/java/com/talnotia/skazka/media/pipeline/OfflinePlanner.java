/*
 * Turns an offline mode and a chapter count into the zero-based chapter indexes to keep offline,
 * always in ascending order.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Converts an offline policy and chapter count into chapter indexes. */
public final class OfflinePlanner {

    private OfflinePlanner() {
    }

    /**
     * Selects the contiguous chapter range for LATEST and retains chronological order.
     *
     * @param totalChapters number of chapters; must not be negative
     * @param policy offline policy
     * @return immutable ascending chapter indexes
     */
    public static List<Integer> automaticChapterIndexes(int totalChapters, SmartOfflinePolicy policy) {
        Objects.requireNonNull(policy, "policy");
        if (totalChapters < 0) {
            throw new IllegalArgumentException("totalChapters must not be negative");
        }
        // MANUAL returns here, so its branch in the switch below only satisfies exhaustiveness and
        // would yield an empty range.
        if (totalChapters == 0 || policy.mode() == OfflineMode.MANUAL) {
            return List.of();
        }
        final int first = switch (policy.mode()) {
            case ALL -> 0;
            // For example, 10 chapters with latestChapters 3 give indexes 7, 8 and 9; a count
            // larger than the total is clamped to start at 0.
            case LATEST -> Math.max(0, totalChapters - policy.latestChapters());
            case MANUAL -> totalChapters;
        };
        final var indexes = new ArrayList<Integer>(totalChapters - first);
        for (int index = first; index < totalChapters; index++) {
            indexes.add(index);
        }
        return List.copyOf(indexes);
    }
}

/*
 * Holds an offline-download setting: a mode, a chapter count that matters only for LATEST, the
 * image profile to store, and whether downloads wait for an unmetered network. The compact
 * constructor rejects inconsistent combinations, and the three factories fill in the count each
 * mode allows.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;

public record SmartOfflinePolicy(
        OfflineMode mode,
        int latestChapters,
        ImageProfile storedProfile,
        boolean requireUnmeteredNetwork
) {
    public SmartOfflinePolicy {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(storedProfile, "storedProfile");
        // The count must be positive for LATEST and exactly zero for every other mode; for
        // example, MANUAL with 3 is rejected, and so is LATEST with 0.
        if (mode == OfflineMode.LATEST && latestChapters <= 0) {
            throw new IllegalArgumentException("LATEST requires latestChapters > 0");
        }
        if (mode != OfflineMode.LATEST && latestChapters != 0) {
            throw new IllegalArgumentException("latestChapters is only valid for LATEST");
        }
    }

    public static SmartOfflinePolicy manual(ImageProfile storedProfile, boolean requireUnmetered) {
        return new SmartOfflinePolicy(OfflineMode.MANUAL, 0, storedProfile, requireUnmetered);
    }

    public static SmartOfflinePolicy latest(int chapters, ImageProfile storedProfile, boolean requireUnmetered) {
        return new SmartOfflinePolicy(OfflineMode.LATEST, chapters, storedProfile, requireUnmetered);
    }

    public static SmartOfflinePolicy all(ImageProfile storedProfile, boolean requireUnmetered) {
        return new SmartOfflinePolicy(OfflineMode.ALL, 0, storedProfile, requireUnmetered);
    }
}

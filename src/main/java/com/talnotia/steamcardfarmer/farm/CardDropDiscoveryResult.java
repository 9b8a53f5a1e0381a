/*
 * What one discovery run returns: the games found with drops left, the badge pages read and
 * whether the scan reached the last page.
 */
package com.talnotia.steamcardfarmer.farm;

import java.util.List;

public final class CardDropDiscoveryResult {
    public final List<FarmTarget> targets;
    public final int pagesScanned;
    public final boolean completed;

    public CardDropDiscoveryResult(List<FarmTarget> targets, int pagesScanned, boolean completed) {
        this.targets = targets == null ? List.of() : List.copyOf(targets);
        this.pagesScanned = Math.max(0, pagesScanned);
        this.completed = completed;
    }
}

/*
 * Works out which cards dropped. correlate compares the owned counts of a game's normal and foil
 * sets before and after a drop check and gives one Delta per card whose count rose; a pair where
 * either side is missing or shows no ownership gives nothing, and so do rises that add up to more
 * than the drops the check saw (a trade or purchase, not drops). resolveClassIds matches each
 * Delta to an inventory card of the same market hash and foil flag, which gives its class id.
 */
package com.talnotia.steamcardfarmer.farm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CardDropCorrelator {
    private CardDropCorrelator() { }

    public static final class Delta {
        public final boolean foil;
        public final String marketHash;
        public final int count;
        public final int setSize;

        Delta(boolean foil, String marketHash, int count, int setSize) {
            this.foil = foil; this.marketHash = marketHash; this.count = count; this.setSize = setSize;
        }
    }

    public static final class Resolved {
        public final SteamCommunityClient.InventoryItem item;
        public final int count;
        public final int setSize;

        Resolved(SteamCommunityClient.InventoryItem item, int count, int setSize) {
            this.item = item; this.count = count; this.setSize = setSize;
        }
    }

    /** drops is the number of drops the check observed, the most the rises may add up to. */
    public static List<Delta> correlate(CardSetSnapshot beforeNormal, CardSetSnapshot afterNormal,
                                        CardSetSnapshot beforeFoil, CardSetSnapshot afterFoil, int drops) {
        List<Delta> deltas = new ArrayList<>();
        rises(beforeNormal, afterNormal, deltas);
        rises(beforeFoil, afterFoil, deltas);
        int total = 0;
        for (Delta delta : deltas) total += delta.count;
        return total > Math.max(0, drops) ? List.of() : deltas;
    }

    private static void rises(CardSetSnapshot before, CardSetSnapshot after, List<Delta> deltas) {
        if (before == null || after == null || !before.ownershipKnown || !after.ownershipKnown) return;
        Map<String, Integer> owned = new HashMap<>();
        for (CardSetSnapshot.Card card : before.cards) owned.put(card.marketHash, card.owned);
        for (CardSetSnapshot.Card card : after.cards) {
            // A card the earlier read did not list counts from 0 only if that read had the whole set.
            Integer previous = owned.get(card.marketHash);
            if (previous == null && !before.compositionComplete) continue;
            int rise = card.owned - (previous == null ? 0 : previous);
            if (rise > 0 && !card.marketHash.isBlank()) deltas.add(new Delta(after.foil, card.marketHash, rise, after.setSize()));
        }
    }

    public static List<Resolved> resolveClassIds(List<Delta> deltas, List<SteamCommunityClient.InventoryItem> inventory) {
        List<Resolved> resolved = new ArrayList<>();
        if (deltas == null || inventory == null) return resolved;
        for (Delta delta : deltas) {
            for (SteamCommunityClient.InventoryItem item : inventory) {
                if (item.foil == delta.foil && item.marketHash.equals(delta.marketHash) && !item.classId.isBlank()) {
                    resolved.add(new Resolved(item, delta.count, delta.setSize));
                    break;
                }
            }
        }
        return resolved;
    }
}

/*
 * Crafting readiness of one card set. A badge takes one copy of every card, so the sets that can
 * be crafted are the fewest copies owned of any card. Duplicates are the copies left beyond one
 * each, or beyond what the craftable sets use. Nothing is known unless the set is complete and
 * ownership was shown.
 */
package com.talnotia.steamcardfarmer.farm;

public final class BadgeReadiness {
    public final boolean known;
    public final int craftableSets;
    public final int duplicates;
    public final int ownedUnique;
    public final int setSize;
    public final int missingUnique;

    private BadgeReadiness(boolean known, int craftableSets, int duplicates, int ownedUnique,
                           int setSize, int missingUnique) {
        this.known = known;
        this.craftableSets = craftableSets;
        this.duplicates = duplicates;
        this.ownedUnique = ownedUnique;
        this.setSize = setSize;
        this.missingUnique = missingUnique;
    }

    public static BadgeReadiness from(CardSetSnapshot set) {
        if (set == null || !set.ownershipKnown || !set.compositionComplete || set.cards.isEmpty()) {
            return new BadgeReadiness(false, 0, 0, 0, set == null ? 0 : set.setSize(), 0);
        }
        int sets = Integer.MAX_VALUE;
        int unique = 0;
        for (CardSetSnapshot.Card card : set.cards) {
            sets = Math.min(sets, card.owned);
            if (card.owned > 0) unique++;
        }
        // Example: owned 3, 1 and 2 give one set and 2 + 0 + 1 = 3 duplicates.
        int kept = Math.max(1, sets);
        int duplicates = 0;
        for (CardSetSnapshot.Card card : set.cards) duplicates += Math.max(0, card.owned - kept);
        return new BadgeReadiness(true, sets, duplicates, unique, set.setSize(), set.setSize() - unique);
    }

    public boolean ready() { return known && craftableSets > 0; }
}

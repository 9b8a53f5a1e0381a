/*
 * One app's normal or foil card set as read from its gamecards page: the cards with the copies
 * owned, whether the page listed the whole set and showed ownership, and when it was observed.
 * asCached marks a copy that came from local storage instead of a fresh read.
 */
package com.talnotia.steamcardfarmer.farm;

import java.util.List;

public final class CardSetSnapshot {
    public final int appId;
    public final boolean foil;
    public final List<Card> cards;
    public final boolean compositionComplete;
    public final boolean ownershipKnown;
    public final long observedAt;
    public final boolean cached;

    public CardSetSnapshot(int appId, boolean foil, List<Card> cards, boolean compositionComplete,
                           boolean ownershipKnown, long observedAt) {
        this(appId, foil, cards, compositionComplete, ownershipKnown, observedAt, false);
    }

    private CardSetSnapshot(int appId, boolean foil, List<Card> cards, boolean compositionComplete,
                            boolean ownershipKnown, long observedAt, boolean cached) {
        this.appId = appId;
        this.foil = foil;
        this.cards = cards == null ? List.of() : List.copyOf(cards);
        this.compositionComplete = compositionComplete;
        this.ownershipKnown = ownershipKnown;
        this.observedAt = observedAt;
        this.cached = cached;
    }

    public CardSetSnapshot asCached() {
        return new CardSetSnapshot(appId, foil, cards, compositionComplete, ownershipKnown, observedAt, true);
    }

    /** The number of distinct cards in the set, which is one badge's worth. */
    public int setSize() { return cards.size(); }

    public static final class Card {
        public final String marketHash;
        public final String name;
        public final int owned;
        public final String imageUrl;

        public Card(String marketHash, String name, int owned, String imageUrl) {
            this.marketHash = marketHash == null ? "" : marketHash;
            this.name = name == null ? "" : name;
            this.owned = Math.max(0, owned);
            this.imageUrl = imageUrl == null ? "" : imageUrl;
        }
    }
}

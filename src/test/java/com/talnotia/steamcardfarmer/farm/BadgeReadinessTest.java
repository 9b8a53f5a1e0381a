/*
 * Checks that BadgeReadiness.from counts craftable sets, duplicates, and owned and missing unique
 * cards from a card set snapshot, and that readiness requires a set that is both complete and
 * known.
 */
package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgeReadinessTest {
    private static CardSetSnapshot set(boolean complete, boolean known, int... owned) {
        List<CardSetSnapshot.Card> cards = new java.util.ArrayList<>();
        for (int i = 0; i < owned.length; i++) cards.add(new CardSetSnapshot.Card("440-Card" + i, "Card " + i, owned[i], ""));
        return new CardSetSnapshot(440, false, cards, complete, known, 1L);
    }

    @Test
    public void countsSetsDuplicatesAndMissingCards() {
        BadgeReadiness ready = BadgeReadiness.from(set(true, true, 3, 1, 2));
        assertTrue(ready.known && ready.ready());
        assertEquals(1, ready.craftableSets);
        assertEquals(3, ready.duplicates);
        // With counts 3, 1 and 2, the smallest count, 1, gives one craftable set, and duplicates
        // are the copies beyond one per card: 2 + 0 + 1 = 3.
        assertEquals(3, ready.ownedUnique);

        BadgeReadiness missing = BadgeReadiness.from(set(true, true, 2, 0, 1, 4));
        assertFalse(missing.ready());
        assertEquals(0, missing.craftableSets);
        assertEquals(3, missing.ownedUnique);
        assertEquals(4, missing.setSize);
        assertEquals(1, missing.missingUnique);
        // With counts 2, 0, 1 and 4, the zero allows no set and leaves one card missing, and
        // duplicates are 1 + 0 + 0 + 3 = 4.
        assertEquals(4, missing.duplicates);

        assertFalse(BadgeReadiness.from(set(false, true, 1, 1)).known);
        // known is false when either of the snapshot's two flags is false, even with cards owned.
        assertFalse(BadgeReadiness.from(set(true, false, 1, 1)).known);
        assertFalse(BadgeReadiness.from(null).ready());
    }
}

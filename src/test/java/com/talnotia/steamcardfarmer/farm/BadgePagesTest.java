/*
 * Checks BadgePageParser.parseGameDrops on badge-page HTML, and checks CardDropCorrelator matching
 * rises in card counts between two snapshots of one set against inventory items. The result of
 * correlate feeds resolveClassIds, which pairs each risen card with the inventory item of the same
 * name, reporting its count and the set size.
 */
package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgePagesTest {
    @Test
    public void parseGameDropsReadsDropsNoneAndUnparseable() {
        assertEquals(3, BadgePageParser.parseGameDrops("<span class=\"progress_info_bold\">3 card drops remaining</span>"));
        assertEquals(1, BadgePageParser.parseGameDrops("<span class=\"progress_info_bold\">1 card drop remaining</span>"));
        assertEquals(0, BadgePageParser.parseGameDrops("<span class=\"progress_info_bold\">No card drops remaining</span>"));
        // -1 marks a page with no drop line, such as a sign-in page, as well as a null input, and
        // is distinct from 0 for none left.
        assertEquals(-1, BadgePageParser.parseGameDrops("<html><title>Sign In</title></html>"));
        assertEquals(-1, BadgePageParser.parseGameDrops(null));
    }

    @Test
    public void correlatorResolvesANewCardAndIgnoresAnUnchangedSet() {
        CardSetSnapshot before = set(false, 1, 0);
        CardSetSnapshot after = set(false, 1, 1);
        List<SteamCommunityClient.InventoryItem> inventory = List.of(
                new SteamCommunityClient.InventoryItem(440, "111", "0", "440-Scout", "Scout", false),
                new SteamCommunityClient.InventoryItem(440, "222", "0", "440-Heavy", "Heavy", false),
                new SteamCommunityClient.InventoryItem(440, "333", "0", "440-Heavy (Foil)", "Heavy", true));

        List<CardDropCorrelator.Resolved> resolved = CardDropCorrelator.resolveClassIds(
                CardDropCorrelator.correlate(before, after, null, null, 1), inventory);
        assertEquals(1, resolved.size());
        // Only Heavy rose, from 0 to 1, so item 222 is chosen; the foil item 333 carries a
        // different name and is not matched.
        assertEquals("222", resolved.get(0).item.classId);
        assertEquals(1, resolved.get(0).count);
        // setSize is 2, the number of cards in the snapshot's set.
        assertEquals(2, resolved.get(0).setSize);

        assertTrue(CardDropCorrelator.correlate(after, after, null, null, 1).isEmpty());
        // More rises than drops seen are not drops.
        assertTrue(CardDropCorrelator.correlate(set(false, 0, 0), after, null, null, 1).isEmpty());
    }

    private static CardSetSnapshot set(boolean foil, int scouts, int heavies) {
        return new CardSetSnapshot(440, foil, List.of(new CardSetSnapshot.Card("440-Scout", "Scout", scouts, ""),
                new CardSetSnapshot.Card("440-Heavy", "Heavy", heavies, "")), true, true, 0L);
    }
}

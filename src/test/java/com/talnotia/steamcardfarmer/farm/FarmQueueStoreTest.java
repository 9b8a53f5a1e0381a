/*
 * Checks how FarmQueueStore combines queued app ids with FarmCatalogStore targets into an ordered
 * farm list and an active set. Both stores wrap the same owner's data, so seed() writes targets
 * through one and ids through the other, and every ordering call reads both. One test covers sort
 * modes, manual moves, skipping, blacklists, the allowlist and auto-flow filtering; the other
 * covers the concurrency limit and the automatic strategy.
 */
package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore.SortMode;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarmQueueStoreTest {
    private final CardsKeyValueStore data = OwnerCardsStore.forOwner(RuntimeEnvironment.getApplication(), "76561198000000001");
    private final FarmCatalogStore catalog = new FarmCatalogStore(data);
    private final FarmQueueStore queue = new FarmQueueStore(data);

    /** Beta 3 drops 50 min, alpha 1 drop 300 min, Gamma 5 drops 0 min, Delta unknown 10 min, Done 0 drops. */
    private void seed() {
        // Each row is {appId, drops remaining, playtime minutes}; -1 marks an unknown count, and
        // the last row has none left.
        int[][] games = {{10, 3, 50}, {20, 1, 300}, {30, 5, 0}, {40, -1, 10}, {50, 0, 0}};
        String[] names = {"Beta", "alpha", "Gamma", "Delta", "Done"};
        for (int i = 0; i < games.length; i++) {
            catalog.putTarget(new FarmTarget(games[i][0], names[i], games[i][1], games[i][2], false));
            queue.add(games[i][0]);
        }
    }

    /**
     * Orders with the automatic strategy off; the second test passes true for it.
     */
    private List<Integer> order(SortMode mode) { return queue.orderedAppIds(catalog, new FarmUiSnapshot.Options(mode, false)); }

    @Test
    public void ordersBySortModePriorityAndLists() {
        seed();
        // Re-adding an id that is already queued reports false and adds no duplicate.
        assertFalse(queue.add(10));
        // Names compare without case, so alpha comes before Beta; Done, with zero drops, appears
        // in no order.
        assertEquals(List.of(20, 10, 40, 30), order(SortMode.NAME));
        // Known counts 1, 3 and 5 ascend, and the unknown Delta goes last in both directions.
        assertEquals(List.of(20, 10, 30, 40), order(SortMode.REMAINING_ASC));
        assertEquals(List.of(30, 10, 20, 40), order(SortMode.REMAINING_DESC));
        // Playtimes 0, 10, 50 and 300 minutes, ascending.
        assertEquals(List.of(30, 40, 10, 20), order(SortMode.PLAYTIME_ASC));
        assertEquals(List.of(20, 10, 30, 40), order(SortMode.SMART));

        queue.moveToFront(40);
        queue.moveToEnd(20);
        // Manual moves outrank the sort mode: Delta now leads and alpha trails.
        assertEquals(List.of(40, 10, 30, 20), order(SortMode.NAME));
        assertTrue(queue.skipForCycle(40));
        assertFalse(queue.skipForCycle(99));
        // A skipped id goes to the end; 99 is not queued, so skipping it fails.
        assertEquals(List.of(10, 30, 20, 40), order(SortMode.NAME));

        queue.blacklist(10);
        queue.setRemoteBlacklist(List.of(30));
        // Local (10) and remote (30) blacklists both filter the order, yet blacklistIds lists only
        // the local one.
        assertEquals(List.of(20, 40), order(SortMode.NAME));
        assertEquals(List.of(10), queue.blacklistIds());
        queue.setAllowlistEnabled(true);
        queue.allow(40);
        assertEquals(List.of(40), order(SortMode.NAME));
        queue.setAllowlistEnabled(false);
        queue.unblacklist(10);
        // With 10 back, only it passes: 30 stays remotely blacklisted and 60 has zero drops.
        assertEquals(List.of(10), queue.filterAutoFlowTargets(List.of(new FarmTarget(10, "", 1, 0, false),
                new FarmTarget(30, "", 2, 0, false), new FarmTarget(60, "", 0, 0, false))).stream().map(t -> t.appId).toList());
    }

    @Test
    public void activeIdsFollowTheLimitOrTheAutoStrategy() {
        seed();
        assertEquals(1, queue.maxConcurrent());
        FarmUiSnapshot.Options manual = new FarmUiSnapshot.Options(SortMode.NAME, false);
        // The default limit of one takes just the head of the NAME order 20, 10, 40, 30.
        assertArrayEquals(new int[]{20}, queue.activeAppIds(catalog, manual));
        queue.setMaxConcurrent(3);
        assertArrayEquals(new int[]{20, 10, 40}, queue.activeAppIds(catalog, manual));
        queue.setMaxConcurrent(99);
        // Limits above 32 are clamped to 32.
        assertEquals(32, queue.maxConcurrent());
        // Auto: the first app, then the others still under two hours of play.
        catalog.putTarget(new FarmTarget(10, "Beta", 3, 200, false));
        // alpha leads at 300 min; Beta, now at 200 min, is left out, while Delta (10 min) and
        // Gamma (0 min) stay.
        assertArrayEquals(new int[]{20, 40, 30}, queue.activeAppIds(catalog, new FarmUiSnapshot.Options(SortMode.NAME, true)));
        queue.clear();
        // An empty queue yields an empty array.
        assertArrayEquals(new int[0], queue.activeAppIds(catalog, manual));
    }
}

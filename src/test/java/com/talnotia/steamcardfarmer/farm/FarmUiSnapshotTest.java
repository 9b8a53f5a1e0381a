/*
 * Checks that FarmUiSnapshot.Cache builds a queue plan from raw rows scanned out of the data
 * store, and that this plan matches what FarmQueueStore computes from the live stores. It also
 * checks that the cache reuses a plan only for the same revision.
 */
package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsRows;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore.SortMode;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarmUiSnapshotTest {
    @Test
    public void plansCapturedRowsLikeTheQueue() {
        String owner = "76561198000000001";
        CardsKeyValueStore data = OwnerCardsStore.forOwner(RuntimeEnvironment.getApplication(), owner);
        FarmCatalogStore catalog = new FarmCatalogStore(data);
        FarmQueueStore queue = new FarmQueueStore(data);
        catalog.putTarget(new FarmTarget(440, "TF2", 4, 0, false));
        catalog.putTarget(new FarmTarget(570, "Dota", 2, 0, false));
        queue.add(440);
        queue.add(570);
        queue.blacklist(620);
        // Records 1 remaining drop for 440, so 3 of its 4 initial drops count as obtained.
        catalog.observeDrops(440, 1, 1L, catalog.observationRevision(), () -> true, () -> true);
        // Only the queue and catalog key prefixes are captured, and the plan is built from these
        // rows, not from the stores.
        CardsRows rows = new CardsRows(data.scan("queue.", "farm.catalog."));
        FarmUiSnapshot.Cache cache = new FarmUiSnapshot.Cache();
        FarmUiSnapshot.Options options = new FarmUiSnapshot.Options(SortMode.REMAINING_ASC, false);
        FarmUiSnapshot.Plan plan = cache.prepare(owner, 3L, rows, options);
        assertEquals(queue.orderedAppIds(catalog, options), plan.ordered);
        assertEquals(List.of(440, 570), plan.ordered);
        // 1 left for 440 plus 2 for 570.
        assertEquals(3, plan.totalRemaining);
        // The blacklist carries 620 even though it was never queued.
        assertEquals(List.of(620), plan.blacklist);
        FarmUiSnapshot.QueueRow first = plan.rows.get(0);
        // Positions are 1-based.
        assertEquals(1, first.position());
        assertEquals(3, first.item().obtained());
        assertEquals(4, first.item().shownInitial());
        // The same owner, revision and inputs return the identical cached plan; a new revision
        // rebuilds it.
        assertSame(plan, cache.prepare(owner, 3L, rows, options));
        assertNotSame(plan, cache.prepare(owner, 4L, rows, options));
    }
}

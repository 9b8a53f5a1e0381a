/*
 * Exercises FarmCatalogStore.observeDrops, which compares a newly read drops-remaining count with
 * the stored one and, if it accepts it, commits the fall together with the status, history and
 * lifetime statistics. Each call takes an observation revision read beforehand and two guards. A
 * stale revision, a negative count, or either guard returning false must refuse the observation
 * and leave every farm. and history. key as it was.
 */
package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarmCatalogStoreTest {
    private final CardsKeyValueStore data = OwnerCardsStore.forOwner(RuntimeEnvironment.getApplication(), "76561198000000001");
    private final FarmCatalogStore catalog = new FarmCatalogStore(data);

    @Test
    public void observeDropsCommitsAFallWithItsEffects() {
        catalog.putTarget(new FarmTarget(440, "TF2", 3, 90, false));
        FarmDropLedger.Observation first = catalog.observeDrops(440, 1, 1_000L, catalog.observationRevision(), () -> true, () -> true);
        assertTrue(first.accepted);
        assertEquals(3, first.previous);
        // Starting from 3 initial drops, a reading of 1 gives a delta of 2 and leaves the game
        // open.
        assertEquals(2, first.delta);
        assertFalse(first.completed);
        FarmDropLedger.Observation last = catalog.observeDrops(440, 0, 2_000L, catalog.observationRevision(), () -> true, () -> true);
        assertTrue(last.accepted && last.completed);
        // Falling from 1 to 0 gives a delta of 1 and marks the game completed.
        assertEquals(1, last.delta);

        FarmStatusStore status = new FarmStatusStore(data);
        assertEquals(0, catalog.dropsRemaining(440));
        assertEquals(3, catalog.initialDrops(440));
        // The two accepted falls add up to 3 observed and 3 obtained drops, with one completed
        // game.
        assertEquals(3, status.observedDrops());
        assertEquals(3, status.queueObtainedDrops());
        assertEquals(1, status.completedCount());
        assertEquals(440, status.lastDropAppId());
        assertEquals(2_000L, status.lastDropAt());
        FarmLifetimeStatsStore.Snapshot lifetime = new FarmLifetimeStatsStore(data).snapshot(3_000L);
        assertEquals(3, lifetime.cardsReceived);
        assertEquals(1, lifetime.completedGames);
    }

    @Test
    public void observeDropsRefusesStaleOrGuardedObservationsWithNothingWritten() {
        catalog.putTarget(new FarmTarget(570, "Dota", 4, 0, false));
        long stale = catalog.observationRevision();
        // Bumping the revision after reading stale makes that revision outdated.
        catalog.bumpRevision();
        Map<String, String> before = data.scan("farm.", "history.");
        long current = catalog.observationRevision();
        assertFalse(catalog.observeDrops(570, 2, 1L, stale, () -> true, () -> true).accepted);
        assertFalse(catalog.observeDrops(570, -1, 1L, current, () -> true, () -> true).accepted);
        assertFalse(catalog.observeDrops(570, 2, 1L, current, () -> false, () -> true).accepted);
        FarmDropLedger.Observation guarded = catalog.observeDrops(570, 2, 1L, current, () -> true, () -> false);
        assertFalse(guarded.accepted);
        // A guard refusal still reports the stored count, 4, as previous.
        assertEquals(4, guarded.previous);
        assertEquals(before, data.scan("farm.", "history."));
    }
}

/*
 * Checks how FarmHistoryStore measures active farming time without a drop for each game, and how
 * FarmLifetimeStatsStore accumulates farming minutes, when a process stops without closing its
 * interval. A heartbeat records a checkpoint, and recoverInactive or the next plan closes an open
 * interval at that checkpoint rather than at the later time.
 */
package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertEquals;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarmHistoryStoreTest {
    private final CardsKeyValueStore data = OwnerCardsStore.forOwner(RuntimeEnvironment.getApplication(), "76561198000000001");

    @Test
    public void recoveryClosesADeadProcessIntervalAtItsCheckpoint() {
        FarmHistoryStore dead = new FarmHistoryStore(data);
        dead.markPlan(new int[]{440, 570}, 1_000L);
        dead.heartbeat(61_000L);
        // The process dies here; the next one recovers before it plays again.
        FarmHistoryStore next = new FarmHistoryStore(data);
        next.recoverInactive();
        // The interval from 1,000 to the heartbeat at 61,000 gives 60,000 ms, however late the
        // query is made.
        assertEquals(60_000L, next.noProgressActiveMs(440, 9_000_000L));
        next.markPlan(new int[]{440}, 100_000L);
        // A new plan at 100,000, queried at 130,000, adds 30,000, for a total of 90,000.
        assertEquals(90_000L, next.noProgressActiveMs(440, 130_000L));
        next.drop(440, 1, 130_000L);
        // A drop at 130,000 resets the count, so 20,000 ms have passed by 150,000.
        assertEquals(20_000L, next.noProgressActiveMs(440, 150_000L));
        next.markPlan(new int[0], 160_000L);
        // An empty plan at 160,000 stops the clock at 30,000.
        assertEquals(30_000L, next.noProgressActiveMs(440, 9_000_000L));
        next.watchdog(440, 9_000_000L);
        // watchdog sets 440's count to zero, while 570 keeps its 60,000.
        assertEquals(0L, next.noProgressActiveMs(440, 9_000_000L));
        assertEquals(60_000L, next.noProgressActiveMs(570, 9_000_000L));
    }

    @Test
    public void farmingTimeAccruesBetweenPlansButNotAcrossADeadProcess() {
        FarmLifetimeStatsStore stats = new FarmLifetimeStatsStore(data);
        stats.markFarmPlan(true, 1_000L);
        stats.heartbeat(61_000L);
        stats.markFarmPlan(false, 181_000L);
        // The span from 1,000 to 181,000 is 180,000 ms, which is three minutes.
        assertEquals(3L, stats.snapshot(10_000_000L).farmingMinutes);
        stats.markFarmPlan(true, 200_000L);
        stats.heartbeat(320_000L);
        // Nothing closed the clock; the next process starts farming an hour later.
        stats.markFarmPlan(true, 3_920_000L);
        stats.markFarmPlan(false, 4_040_000L);
        // The open interval closes at the 320,000 heartbeat, adding two minutes, and 3,920,000 to
        // 4,040,000 adds two more, for 7 in total.
        assertEquals(7L, stats.snapshot(9_000_000L).farmingMinutes);
    }
}

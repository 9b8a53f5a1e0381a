/*
 * Stages the effects of one accepted drop-count observation on a write batch: the catalog's new
 * count, the status counters, the history's drop and completion events and the lifetime totals.
 * The caller commits the batch, so either all of them land or none. Observation is the outcome
 * handed back to the drop check.
 */
package com.talnotia.steamcardfarmer.farm;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;

public final class FarmDropLedger {
    private FarmDropLedger() { }

    public static final class Observation {
        public final boolean accepted;
        public final int previous;
        public final int delta;
        public final boolean completed;

        Observation(boolean accepted, int previous, int delta, boolean completed) {
            this.accepted = accepted;
            this.previous = previous;
            this.delta = delta;
            this.completed = completed;
        }
    }

    /**
     * A count that fell from a known value gives its difference as new drops; an unknown previous
     * count gives none. Reaching 0 from anything but 0 completes the game. Example: 3 then 1 gives
     * delta 2; -1 then 0 gives delta 0 and a completion.
     */
    static Observation stage(CardsKeyValueStore batch, int appId, int remaining, long now) {
        FarmCatalogStore catalog = new FarmCatalogStore(batch);
        int previous = catalog.dropsRemaining(appId);
        int delta = previous > remaining ? previous - remaining : 0;
        boolean completed = remaining == 0 && previous != 0;
        catalog.stageRemaining(appId, remaining);
        FarmStatusStore status = new FarmStatusStore(batch);
        FarmHistoryStore history = new FarmHistoryStore(batch);
        FarmLifetimeStatsStore lifetime = new FarmLifetimeStatsStore(batch);
        if (delta > 0) {
            status.recordDrops(appId, delta, now);
            history.drop(appId, delta, now);
            lifetime.recordCards(delta);
        }
        if (completed) {
            status.recordCompletion();
            history.complete(appId, now);
            lifetime.recordCompletion();
        }
        return new Observation(true, previous, delta, completed);
    }

    static Observation rejected(int previous) { return new Observation(false, previous, 0, false); }
}

/*
 * Lifetime counters of one owner under "farm.stats.": cards received, games completed and
 * processed (completed or skipped), retries, errors, auto-flow start and stop times, and farming
 * time. The farming clock runs from markFarmPlan(true) to markFarmPlan(false); each heartbeat adds
 * the time since the last one. A checkpoint more than five minutes old belongs to a process that
 * stopped without closing the clock, so the time after it is not counted.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

import java.util.Map;

public final class FarmLifetimeStatsStore {
    private static final String CARDS = "farm.stats.cards_received";
    private static final String COMPLETED = "farm.stats.completed_games";
    private static final String PROCESSED = "farm.stats.processed_games";
    private static final String RETRIES = "farm.stats.retries";
    private static final String ERRORS = "farm.stats.errors";
    private static final String FARMING_MS = "farm.stats.farming_ms";
    private static final String CLOCK_AT = "farm.stats.farming_checkpoint_at";
    private static final String AUTO_STARTED_AT = "farm.stats.auto_flow_started_at";
    private static final String AUTO_STOPPED_AT = "farm.stats.auto_flow_stopped_at";
    private static final long MAX_GAP_MS = 5L * 60L * 1000L;
    private final CardsKeyValueStore data;

    public FarmLifetimeStatsStore(Context context, String owner) { this(OwnerCardsStore.forOwner(context.getApplicationContext(), owner)); }
    public FarmLifetimeStatsStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    public static final class Snapshot {
        public final int cardsReceived, completedGames, processedGames, retries, errors;
        public final long farmingMinutes;

        Snapshot(int cardsReceived, int completedGames, int processedGames, int retries, int errors, long farmingMinutes) {
            this.cardsReceived = cardsReceived; this.completedGames = completedGames; this.processedGames = processedGames;
            this.retries = retries; this.errors = errors; this.farmingMinutes = farmingMinutes;
        }
    }

    /** Starting an already running clock only advances it; stopping a stopped one does nothing. */
    public void markFarmPlan(boolean farming, long at) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            long checkpoint = number(CLOCK_AT);
            if (checkpoint > 0L) data.put(FARMING_MS, Long.toString(number(FARMING_MS) + accrued(checkpoint, at)));
            data.put(CLOCK_AT, farming ? Long.toString(Math.max(1L, at)) : "0");
        } }
    }

    public void heartbeat(long now) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            long checkpoint = number(CLOCK_AT);
            if (checkpoint <= 0L) return;
            data.putAll(Map.of(FARMING_MS, Long.toString(number(FARMING_MS) + accrued(checkpoint, now)),
                    CLOCK_AT, Long.toString(Math.max(checkpoint, now))));
        } }
    }

    public void markAutoFlowStarted(long at) { try (var ignored = data.operation()) { data.put(AUTO_STARTED_AT, Long.toString(at)); } }
    public void markAutoFlowStopped(long at) { try (var ignored = data.operation()) { data.put(AUTO_STOPPED_AT, Long.toString(at)); } }
    public void markRetry(long at) { add(RETRIES, 1); }
    public void markError(long at) { add(ERRORS, 1); }
    public void markGameSkipped(long at) { add(PROCESSED, 1); }

    public Snapshot snapshot(long now) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            long checkpoint = number(CLOCK_AT);
            long farming = number(FARMING_MS) + (checkpoint > 0L ? accrued(checkpoint, now) : 0L);
            return new Snapshot((int) number(CARDS), (int) number(COMPLETED), (int) number(PROCESSED),
                    (int) number(RETRIES), (int) number(ERRORS), farming / 60_000L);
        } }
    }

    void recordCards(int count) { add(CARDS, count); }
    void recordCompletion() {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            data.putAll(Map.of(COMPLETED, Long.toString(number(COMPLETED) + 1L), PROCESSED, Long.toString(number(PROCESSED) + 1L)));
        } }
    }

    private void add(String key, int count) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) { data.put(key, Long.toString(number(key) + count)); } }
    }
    /** Example: a checkpoint at 0 and a stop at 20 min adds 0, since the gap exceeds five minutes. */
    private static long accrued(long checkpoint, long at) {
        long gap = at - checkpoint;
        return gap > 0L && gap <= MAX_GAP_MS ? gap : 0L;
    }
    private long number(String key) { return Math.max(0L, FarmData.longValue(data.get(key), 0L)); }
}

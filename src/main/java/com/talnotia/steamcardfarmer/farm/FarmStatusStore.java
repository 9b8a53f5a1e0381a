/*
 * Live farm status and counters of one owner under "farm.status.": the apps of the last plan sent
 * and when, the drop-check times, the last discovery, the last drop, and the counts of drops
 * observed and games completed overall and in the current queue run. Counters only grow, except
 * that clearQueueProgress and a discovery commit start a new queue run.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

import java.util.Map;

public final class FarmStatusStore {
    private static final String ACTIVE_APPS = "farm.status.active_apps";
    private static final String LAST_PLAN_AT = "farm.status.last_plan_at";
    private static final String LAST_DISCOVERY_AT = "farm.status.last_discovery_at";
    private static final String LAST_DISCOVERED_COUNT = "farm.status.last_discovered_count";
    private static final String QUEUE_INITIAL = "farm.status.queue_initial_drops";
    private static final String QUEUE_OBTAINED = "farm.status.queue_obtained_drops";
    private static final String OBSERVED = "farm.status.observed_drops";
    private static final String COMPLETED = "farm.status.completed_count";
    private static final String LAST_DROP_AT = "farm.status.last_drop_at";
    private static final String LAST_DROP_APP = "farm.status.last_drop_app_id";
    private static final String LAST_DROP_CHECK_AT = "farm.status.last_drop_check_at";
    private static final String NEXT_DROP_CHECK_AT = "farm.status.next_drop_check_at";
    private final CardsKeyValueStore data;

    public FarmStatusStore(Context context) { this(context, null); }
    public FarmStatusStore(Context context, String owner) { this(OwnerCardsStore.forOwner(context.getApplicationContext(), owner)); }
    public FarmStatusStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    /** The plan's app ids as text, "440, 570"; "" when nothing plays. */
    public void markPlan(int[] apps, long at) {
        try (var ignored = data.operation()) {
            data.putAll(Map.of(ACTIVE_APPS, FarmData.join(FarmData.ids(apps)).replace(",", ", "),
                    LAST_PLAN_AT, Long.toString(Math.max(0L, at))));
        }
    }
    public void markNextDropCheck(long at) { try (var ignored = data.operation()) { data.put(NEXT_DROP_CHECK_AT, Long.toString(Math.max(0L, at))); } }
    public void markDropCheck(long at) { try (var ignored = data.operation()) { data.put(LAST_DROP_CHECK_AT, Long.toString(Math.max(0L, at))); } }
    public void clearQueueProgress() { try (var ignored = data.operation()) { data.putAll(Map.of(QUEUE_INITIAL, "0", QUEUE_OBTAINED, "0")); } }

    public String activeApps() { return text(ACTIVE_APPS); }
    public long lastPlanAt() { return number(LAST_PLAN_AT); }
    public long lastDiscoveryAt() { return number(LAST_DISCOVERY_AT); }
    public int lastDiscoveredCount() { return (int) number(LAST_DISCOVERED_COUNT); }
    public int queueInitialDrops() { return (int) number(QUEUE_INITIAL); }
    public int queueObtainedDrops() { return (int) number(QUEUE_OBTAINED); }
    public int observedDrops() { return (int) number(OBSERVED); }
    public int completedCount() { return (int) number(COMPLETED); }
    public long lastDropAt() { return number(LAST_DROP_AT); }
    public int lastDropAppId() { return (int) number(LAST_DROP_APP); }
    public long lastDropCheckAt() { return number(LAST_DROP_CHECK_AT); }
    public long nextDropCheckAt() { return number(NEXT_DROP_CHECK_AT); }

    void recordDrops(int appId, int delta, long at) {
        try (var ignored = data.operation()) {
            data.putAll(Map.of(OBSERVED, Integer.toString(observedDrops() + delta),
                    QUEUE_OBTAINED, Integer.toString(queueObtainedDrops() + delta),
                    LAST_DROP_AT, Long.toString(at), LAST_DROP_APP, Integer.toString(appId)));
        }
    }
    void recordCompletion() { try (var ignored = data.operation()) { data.put(COMPLETED, Integer.toString(completedCount() + 1)); } }

    /** A committed discovery starts a new queue run with the drops it found. */
    void markDiscovery(int found, int drops, long at) {
        try (var ignored = data.operation()) {
            data.putAll(Map.of(LAST_DISCOVERY_AT, Long.toString(at), LAST_DISCOVERED_COUNT, Integer.toString(found),
                    QUEUE_INITIAL, Integer.toString(drops), QUEUE_OBTAINED, "0"));
        }
    }

    private String text(String key) { try (var ignored = data.operation()) { return data.get(key); } }
    /** Missing, unreadable and negative values read as 0. */
    private long number(String key) { return Math.max(0L, FarmData.longValue(text(key), 0L)); }
}

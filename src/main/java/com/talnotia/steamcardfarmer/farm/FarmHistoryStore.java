/*
 * The farm's history under "history.": an event log (start, drop, complete, skip, watchdog) kept
 * to the last 500 entries as "history.event.<seq>" JSON, and per-app play time. An app in the
 * sent plan has an open interval from when it started, checkpointed by heartbeat; leaving the
 * plan closes it into the app's total. A process that dies leaves intervals open, and
 * recoverInactive closes them at their last checkpoint, so the time after it is not counted. The
 * play time since an app's last drop, start of tracking or watchdog move is its no-progress time.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FarmHistoryStore {
    private static final String SEQ = "history.seq";
    private static final String OPEN = "history.open";
    private static final int KEEP_EVENTS = 500;
    private final CardsKeyValueStore data;

    public FarmHistoryStore(Context context, String owner) { this(OwnerCardsStore.forOwner(context.getApplicationContext(), owner)); }
    public FarmHistoryStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    /**
     * Apps that left the plan are closed at "at"; apps that joined open at "at" with a start
     * event. Example: open [440], plan [570] closes 440 and opens 570.
     */
    public void markPlan(int[] apps, long at) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            List<Integer> open = FarmData.ids(data.get(OPEN));
            List<Integer> next = FarmData.ids(FarmData.join(FarmData.ids(apps)));
            Map<String, String> writes = new HashMap<>();
            for (int app : open) if (!next.contains(app)) close(app, at, writes);
            for (int app : next) {
                if (open.contains(app)) continue;
                writes.put(app(app, "open_at"), Long.toString(at));
                writes.put(app(app, "checkpoint_at"), Long.toString(at));
                event("start", app, at, 0, "");
            }
            writes.put(OPEN, FarmData.join(next));
            data.putAll(writes);
        } }
    }

    public void heartbeat(long now) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            Map<String, String> writes = new HashMap<>();
            for (int app : FarmData.ids(data.get(OPEN))) writes.put(app(app, "checkpoint_at"), Long.toString(now));
            if (!writes.isEmpty()) data.putAll(writes);
        } }
    }

    /** Closes every open interval at its last checkpoint and leaves no app open. */
    public void recoverInactive() {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            Map<String, String> writes = new HashMap<>();
            for (int app : FarmData.ids(data.get(OPEN))) {
                close(app, Math.max(number(app(app, "open_at")), number(app(app, "checkpoint_at"))), writes);
            }
            writes.put(OPEN, "");
            data.putAll(writes);
        } }
    }

    /** Play time of the app since its last progress mark, counting an open interval up to now. */
    public long noProgressActiveMs(int appId, long now) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            return Math.max(0L, activeMs(appId, now) - number(app(appId, "progress_ms")));
        } }
    }

    /** The watchdog moved the app back; its no-progress time starts again from here. */
    public void watchdog(int appId, long now) { mark("watchdog", appId, now, 0, ""); }
    public void skip(int appId, String reason, long now) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) { event("skip", appId, now, 0, reason == null ? "" : reason); } }
    }
    void drop(int appId, int count, long now) { mark("drop", appId, now, count, ""); }
    void complete(int appId, long now) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) { event("complete", appId, now, 0, ""); } }
    }

    private void mark(String type, int appId, long now, int count, String reason) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            data.put(app(appId, "progress_ms"), Long.toString(activeMs(appId, now)));
            event(type, appId, now, count, reason);
        } }
    }

    private long activeMs(int appId, long now) {
        long openAt = number(app(appId, "open_at"));
        return number(app(appId, "active_ms")) + (openAt > 0L ? Math.max(0L, now - openAt) : 0L);
    }

    private void close(int appId, long end, Map<String, String> writes) {
        long openAt = number(app(appId, "open_at"));
        long total = number(app(appId, "active_ms")) + (openAt > 0L ? Math.max(0L, end - openAt) : 0L);
        writes.put(app(appId, "active_ms"), Long.toString(total));
        writes.put(app(appId, "open_at"), "0");
        writes.put(app(appId, "checkpoint_at"), "0");
    }

    private void event(String type, int appId, long at, int count, String reason) {
        long seq = number(SEQ) + 1L;
        String value;
        try {
            value = new JSONObject().put("type", type).put("appId", appId).put("at", at)
                    .put("count", count).put("reason", reason).toString();
        } catch (JSONException e) {
            throw new IllegalStateException("history_event", e);
        }
        data.putAll(Map.of("history.event." + seq, value, SEQ, Long.toString(seq)));
        if (seq > KEEP_EVENTS) data.remove("history.event." + (seq - KEEP_EVENTS));
    }

    private long number(String key) { return Math.max(0L, FarmData.longValue(data.get(key), 0L)); }
    private static String app(int appId, String field) { return "history.app." + appId + "." + field; }
}

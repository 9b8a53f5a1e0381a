/*
 * Keeps a per-owner JSON list of card drops seen while farming, with one row per app, class id and
 * foil flag. record merges resolved drops into that list, summaries turns the rows into sorted
 * Summary objects, and clear removes the list. All three are synchronized on the instance and run
 * inside an operation scope of the owner's key-value store. Every row lives under one key, so each
 * record call rewrites the whole array.
 */
package com.talnotia.steamcardfarmer.analytics;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.CardDropCorrelator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistent accumulated evidence of card classes actually seen while farming. */
public final class CardObservationStore {
    /**
     * Single storage key that holds the whole observation array as a JSON string.
     */
    private static final String ROWS = "observations.rows";

    private final CardsKeyValueStore data;

    public CardObservationStore(Context context) {
        // Passes a null owner to OwnerCardsStore.forOwner, which decides what store that selects.
        this(context, null);
    }

    public CardObservationStore(Context context, String ownerSteamId) {
        this(OwnerCardsStore.forOwner(context, ownerSteamId));
    }

    public CardObservationStore(CardsKeyValueStore data) {
        this.data = data;
    }

    public synchronized void record(List<CardDropCorrelator.Resolved> resolved, long now) {
        try (CardsKeyValueStore.Scope ignored = data.operation()) {
            // A null or empty batch returns before reading, so nothing is rewritten.
            if (resolved == null || resolved.isEmpty()) return;
            JSONArray rows = read();
            for (CardDropCorrelator.Resolved item : resolved) {
                // Entries without an item, or with a count of zero or less, are skipped and not
                // recorded.
                if (item == null || item.item == null || item.count <= 0) continue;
                // Rows match on app id, class id and foil only. A later drop with another instance
                // id therefore updates the same row and overwrites its instanceId, name and market
                // hash.
                JSONObject row = find(rows, item.item.appId, item.item.classId, item.item.foil);
                if (row == null) {
                    row = new JSONObject();
                    rows.put(row);
                }
                try {
                    // Count accumulates and setSize keeps the largest value seen. A row with count
                    // 2 and setSize 6, plus a drop of 1 with setSize 5, becomes count 3 and
                    // setSize 6. A stored negative count is treated as 0.
                    row.put("appId", item.item.appId)
                            .put("classId", item.item.classId)
                            .put("instanceId", item.item.instanceId)
                            .put("marketHash", item.item.marketHash)
                            .put("name", item.item.name)
                            .put("foil", item.item.foil)
                            .put("count", Math.max(0, row.optInt("count", 0)) + item.count)
                            .put("setSize", Math.max(item.setSize, row.optInt("setSize", 0)));
                    // firstAt is set only when it is missing or not positive, so it keeps the
                    // first sighting while lastAt moves to each new one.
                    if (row.optLong("firstAt", 0L) <= 0) row.put("firstAt", now);
                    row.put("lastAt", now);
                } catch (Exception ignoredRow) {
                    // Keep unrelated rows; one malformed resolver value must not lose the whole observation batch.
                }
            }
            // The merged array replaces the stored one in a single put. Skipped or failed entries
            // do not prevent this write.
            data.put(ROWS, rows.toString());
        }
    }

    public synchronized List<Summary> summaries() {
        try (CardsKeyValueStore.Scope ignored = data.operation()) {
            JSONArray rows = read();
            ArrayList<Summary> result = new ArrayList<>();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row == null) continue;
                int appId = row.optInt("appId", 0);
                // Rows with an app id or count of zero or less are left out of the summary but
                // stay in storage.
                int count = Math.max(0, row.optInt("count", 0));
                if (appId <= 0 || count <= 0) continue;
                result.add(new Summary(
                        appId,
                        row.optString("classId", ""),
                        row.optString("instanceId", ""),
                        row.optString("marketHash", ""),
                        row.optString("name", ""),
                        row.optBoolean("foil", false),
                        count,
                        Math.max(0, row.optInt("setSize", 0)),
                        row.optLong("firstAt", 0L),
                        row.optLong("lastAt", 0L)));
            }
            // Sorted by app id ascending, then by count descending through the negated count, then
            // by name.
            result.sort(Comparator.comparingInt((Summary item) -> item.appId)
                    .thenComparing(item -> -item.count)
                    .thenComparing(item -> item.name));
            return List.copyOf(result);
        }
    }

    public synchronized void clear() {
        try (CardsKeyValueStore.Scope ignored = data.operation()) {
            data.remove(ROWS);
        }
    }

    private JSONArray read() {
        try {
            String raw = data.get(ROWS);
            // Blank or unparsable stored text reads as an empty array, so the next record call
            // starts a fresh list over it.
            return new JSONArray(raw.isBlank() ? "[]" : raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static JSONObject find(JSONArray rows, int appId, String classId, boolean foil) {
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && row.optInt("appId", 0) == appId &&
                    row.optBoolean("foil", false) == foil &&
                    classId.equals(row.optString("classId", ""))) return row;
        }
        return null;
    }

    public static final class Summary {
        public final int appId;
        public final String classId;
        public final String instanceId;
        public final String marketHash;
        public final String name;
        public final boolean foil;
        public final int count;
        public final int setSize;
        public final long firstAt;
        public final long lastAt;

        Summary(int appId, String classId, String instanceId,
                String marketHash, String name, boolean foil,
                int count, int setSize, long firstAt, long lastAt) {
            this.appId = appId;
            this.classId = classId;
            this.instanceId = instanceId;
            this.marketHash = marketHash;
            this.name = name;
            this.foil = foil;
            this.count = count;
            this.setSize = setSize;
            this.firstAt = firstAt;
            this.lastAt = lastAt;
        }

        /**
         * Counts the copies beyond the first: a count of 3 gives 2, and a count of 0 gives 0.
         */
        public int duplicates() {
            return Math.max(0, count - 1);
        }
    }
}

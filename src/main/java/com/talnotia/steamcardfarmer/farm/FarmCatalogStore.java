/*
 * Per-app facts under "farm.catalog.<appId>.": name, minutes played, drops at the start of the
 * queue run ("initial") and drops left ("remaining", negative when unknown). Discovery commits
 * and drop checks both write here, and "farm.catalog.revision" counts their commits, so a drop
 * check that read the revision before a slow network call can tell that the counts moved under
 * it. observeDrops commits one observation with all its effects in one batch, or nothing.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

public final class FarmCatalogStore {
    private static final String PREFIX = "farm.catalog.";
    private static final String REVISION = "farm.catalog.revision";
    private final CardsKeyValueStore data;

    public FarmCatalogStore(Context context) { this(context, null); }
    public FarmCatalogStore(Context context, String owner) { this(OwnerCardsStore.forOwner(context.getApplicationContext(), owner)); }
    public FarmCatalogStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    public int dropsRemaining(int appId) { return FarmData.intValue(read(appId, "remaining"), -1); }
    public int initialDrops(int appId) { return Math.max(0, FarmData.intValue(read(appId, "initial"), 0)); }
    public String name(int appId) { return read(appId, "name"); }
    /** The stored name, or "App 440" for an app whose name is not known. */
    public String displayName(int appId) {
        String name = name(appId).trim();
        return name.isEmpty() ? "App " + appId : name;
    }
    public int playtimeMinutes(int appId) { return Math.max(0, FarmData.intValue(read(appId, "playtime"), 0)); }

    /** Unknown counts add nothing, so totals never go negative. */
    public int totalInitial(List<Integer> appIds) {
        int total = 0;
        for (Integer id : appIds) if (id != null) total += initialDrops(id);
        return total;
    }
    public int totalRemaining(List<Integer> appIds) {
        int total = 0;
        for (Integer id : appIds) if (id != null) total += Math.max(0, dropsRemaining(id));
        return total;
    }

    /** Up to three names in order, then "+N" for the rest; an empty list gives "". */
    public String describeQueue(List<Integer> appIds) {
        StringJoiner text = new StringJoiner(", ");
        for (int i = 0; i < appIds.size() && i < 3; i++) text.add(displayName(appIds.get(i)));
        String names = text.toString();
        return appIds.size() > 3 ? names + " +" + (appIds.size() - 3) : names;
    }

    public long observationRevision() {
        try (var ignored = data.operation()) { return FarmData.longValue(data.get(REVISION), 0L); }
    }

    /**
     * Rejects a negative (unparseable) count and a revision that moved since the caller read it.
     * Otherwise the new count and its effects (FarmDropLedger) go into one batch, committed only
     * if wantPlay holds before the write and commitGuard holds at the write.
     */
    public FarmDropLedger.Observation observeDrops(int appId, int remaining, long now, long revision,
                                                   BooleanSupplier wantPlay, BooleanSupplier commitGuard) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            int previous = dropsRemaining(appId);
            if (appId <= 0 || remaining < 0 || observationRevision() != revision) return FarmDropLedger.rejected(previous);
            CardsWriteBatch batch = new CardsWriteBatch(data);
            FarmDropLedger.Observation observation = FarmDropLedger.stage(batch, appId, remaining, now);
            new FarmCatalogStore(batch).bumpRevision();
            return batch.commitIf(wantPlay, commitGuard) ? observation : FarmDropLedger.rejected(previous);
        } }
    }

    /** A drop count read by a check; the initial count is raised if the new one is higher. */
    void stageRemaining(int appId, int remaining) {
        try (var ignored = data.operation()) {
            data.putAll(Map.of(key(appId, "remaining"), Integer.toString(remaining),
                    key(appId, "initial"), Integer.toString(Math.max(initialDrops(appId), remaining))));
        }
    }

    /** A discovered game starts a new queue run, so its initial count becomes its current one. */
    void putTarget(FarmTarget target) {
        try (var ignored = data.operation()) {
            data.putAll(Map.of(key(target.appId, "name"), target.name,
                    key(target.appId, "playtime"), Integer.toString(target.playtimeMinutes),
                    key(target.appId, "remaining"), Integer.toString(target.dropsRemaining),
                    key(target.appId, "initial"), Integer.toString(Math.max(0, target.dropsRemaining))));
        }
    }

    void bumpRevision() {
        try (var ignored = data.operation()) { data.put(REVISION, Long.toString(observationRevision() + 1L)); }
    }

    private String read(int appId, String field) {
        try (var ignored = data.operation()) { return data.get(key(appId, field)); }
    }
    private static String key(int appId, String field) { return PREFIX + appId + "." + field; }
}

/*
 * The owner's farm queue under "queue.": the queued app ids in the order added, the priority ids,
 * the ids moved to the end, the ids skipped in this queue run, the local and remote blacklists,
 * the allowlist with its switch, and the manual concurrency limit. orderedAppIds leaves out
 * blacklisted apps, apps outside an enabled allowlist and apps with no drops left, then puts the
 * priority apps first, the rest by the sort mode, the moved apps after them and the skipped apps
 * last. activeAppIds takes the first apps of that order that may play at once. The same rules
 * run over captured rows for the screens (FarmUiSnapshot, through a CardsRows store).
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FarmQueueStore {
    private static final String APPS = "queue.apps";
    private static final String PRIORITY = "queue.priority";
    private static final String DEFERRED = "queue.deferred";
    private static final String SKIPPED = "queue.skipped";
    private static final String BLACKLIST = "queue.blacklist";
    private static final String REMOTE_BLACKLIST = "queue.remote_blacklist";
    private static final String ALLOWLIST = "queue.allowlist";
    private static final String ALLOWLIST_ENABLED = "queue.allowlist_enabled";
    private static final String MAX_CONCURRENT = "queue.max_concurrent";
    /** Steam plays at most 32 games at once. */
    static final int MAX_GAMES = 32;
    /** Under two hours of play a game is still warming up, so the auto strategy runs those together. */
    static final int WARMUP_MINUTES = 120;
    private final CardsKeyValueStore data;

    public FarmQueueStore(Context context) { this(context, null); }
    public FarmQueueStore(Context context, String owner) { this(OwnerCardsStore.forOwner(context.getApplicationContext(), owner)); }
    public FarmQueueStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    public List<Integer> appIds() { return list(APPS); }
    public List<Integer> blacklistIds() { return list(BLACKLIST); }
    public List<Integer> priorityIds() { return list(PRIORITY); }
    public List<Integer> allowedIds() { return list(ALLOWLIST); }
    public boolean allowlistEnabled() { try (var ignored = data.operation()) { return Boolean.parseBoolean(data.get(ALLOWLIST_ENABLED)); } }
    /** 1 when never set. */
    public int maxConcurrent() {
        try (var ignored = data.operation()) { return Math.max(1, Math.min(MAX_GAMES, FarmData.intValue(data.get(MAX_CONCURRENT), 1))); }
    }

    public List<Integer> orderedAppIds(FarmCatalogStore catalog, FarmSettingsStore settings) {
        return orderedAppIds(catalog, FarmUiSnapshot.Options.read(settings));
    }
    public int[] activeAppIds(FarmCatalogStore catalog, FarmSettingsStore settings) {
        return activeAppIds(catalog, FarmUiSnapshot.Options.read(settings));
    }

    public List<Integer> orderedAppIds(FarmCatalogStore catalog, FarmUiSnapshot.Options options) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            List<Integer> priority = list(PRIORITY), deferred = list(DEFERRED), skipped = list(SKIPPED);
            List<Integer> eligible = new ArrayList<>();
            for (int app : list(APPS)) if (admitted(app) && catalog.dropsRemaining(app) != 0) eligible.add(app);
            List<Integer> sorted = new ArrayList<>();
            for (int app : eligible) if (!priority.contains(app) && !deferred.contains(app)) sorted.add(app);
            sorted.sort(order(catalog, options.mode()));
            LinkedHashSet<Integer> ordered = new LinkedHashSet<>();
            for (int app : priority) if (eligible.contains(app)) ordered.add(app);
            ordered.addAll(sorted);
            for (int app : deferred) if (eligible.contains(app)) ordered.add(app);
            // Skipped apps move behind all others, in the order they were skipped.
            for (int app : skipped) if (ordered.remove(app)) ordered.add(app);
            return List.copyOf(ordered);
        } }
    }

    /**
     * The manual strategy plays the first maxConcurrent apps. The auto strategy plays the first
     * app and with it every other app still under two hours of play, up to 32. Example: ordered
     * [A 300 min, B 10 min, C 500 min, D 0 min] gives [A, B, D].
     */
    public int[] activeAppIds(FarmCatalogStore catalog, FarmUiSnapshot.Options options) {
        List<Integer> ordered = orderedAppIds(catalog, options);
        int limit = options.autoStrategy() ? MAX_GAMES : maxConcurrent();
        List<Integer> active = new ArrayList<>();
        for (int app : ordered) {
            if (active.size() >= limit) break;
            if (active.isEmpty() || !options.autoStrategy() || catalog.playtimeMinutes(app) < WARMUP_MINUTES) active.add(app);
        }
        return active.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Keeps the targets the auto flow may farm: drops left, not blacklisted, allowed. */
    public List<FarmTarget> filterAutoFlowTargets(List<FarmTarget> targets) {
        List<FarmTarget> kept = new ArrayList<>();
        if (targets == null) return kept;
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            for (FarmTarget target : targets) {
                if (target != null && target.appId > 0 && target.dropsRemaining > 0 && admitted(target.appId)) kept.add(target);
            }
        } }
        return kept;
    }

    /** False when the id is not positive or already queued. */
    public boolean add(int appId) {
        if (appId <= 0) return false;
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            List<Integer> apps = new ArrayList<>(list(APPS));
            if (apps.contains(appId)) return false;
            apps.add(appId);
            data.put(APPS, FarmData.join(apps));
            return true;
        } }
    }

    /** Empties the queue and its order; blacklists, allowlist and the limit stay. */
    public void clear() {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            data.putAll(Map.of(APPS, "", PRIORITY, "", DEFERRED, "", SKIPPED, ""));
        } }
    }

    /** Queues the app if needed and makes it the first priority app. */
    public void moveToFront(int appId) {
        if (appId <= 0) return;
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            List<Integer> priority = new ArrayList<>(List.of(appId));
            priority.addAll(without(PRIORITY, appId));
            data.putAll(Map.of(APPS, FarmData.join(with(APPS, appId)), PRIORITY, FarmData.join(priority),
                    DEFERRED, FarmData.join(without(DEFERRED, appId)), SKIPPED, FarmData.join(without(SKIPPED, appId))));
        } }
    }

    /** Queues the app if needed, drops its priority and puts it behind the other apps. */
    public void moveToEnd(int appId) {
        if (appId <= 0) return;
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            List<Integer> deferred = without(DEFERRED, appId);
            deferred.add(appId);
            data.putAll(Map.of(APPS, FarmData.join(with(APPS, appId)), PRIORITY, FarmData.join(without(PRIORITY, appId)),
                    DEFERRED, FarmData.join(deferred), SKIPPED, FarmData.join(without(SKIPPED, appId))));
        } }
    }

    /**
     * Puts a queued app behind every other app until the next queue run (a discovery commit or
     * clear). Skipping the skipped apps in turn rotates them. False for an app not queued.
     */
    public boolean skipForCycle(int appId) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            if (!list(APPS).contains(appId)) return false;
            List<Integer> skipped = without(SKIPPED, appId);
            skipped.add(appId);
            data.put(SKIPPED, FarmData.join(skipped));
            return true;
        } }
    }

    public void blacklist(int appId) { edit(BLACKLIST, appId, true); }
    public void unblacklist(int appId) { edit(BLACKLIST, appId, false); }
    public void allow(int appId) { edit(ALLOWLIST, appId, true); }
    public void unallow(int appId) { edit(ALLOWLIST, appId, false); }
    public void setAllowlistEnabled(boolean enabled) { try (var ignored = data.operation()) { data.put(ALLOWLIST_ENABLED, Boolean.toString(enabled)); } }
    public void setMaxConcurrent(int value) {
        try (var ignored = data.operation()) { data.put(MAX_CONCURRENT, Integer.toString(Math.max(1, Math.min(MAX_GAMES, value)))); }
    }
    /** The control plane's blacklist, kept apart so that the owner's own list is not touched. */
    public void setRemoteBlacklist(List<Integer> appIds) {
        try (var ignored = data.operation()) { data.put(REMOTE_BLACKLIST, FarmData.join(appIds == null ? List.of() : appIds)); }
    }

    /** Writes an account backup's lists; moved and skipped apps that left the queue are dropped. */
    public void restoreAccountConfiguration(List<Integer> queue, List<Integer> excluded, List<Integer> priority) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            List<Integer> deferred = new ArrayList<>(list(DEFERRED)), skipped = new ArrayList<>(list(SKIPPED));
            deferred.retainAll(queue);
            skipped.retainAll(queue);
            data.putAll(Map.of(APPS, FarmData.join(queue), BLACKLIST, FarmData.join(excluded), PRIORITY, FarmData.join(priority),
                    DEFERRED, FarmData.join(deferred), SKIPPED, FarmData.join(skipped)));
        } }
    }

    /** A new queue run starts with no skipped apps. */
    void clearSkipped() { try (var ignored = data.operation()) { data.put(SKIPPED, ""); } }

    private boolean admitted(int appId) {
        if (list(BLACKLIST).contains(appId) || list(REMOTE_BLACKLIST).contains(appId)) return false;
        return !allowlistEnabled() || list(ALLOWLIST).contains(appId);
    }

    /**
     * NAME sorts by shown name; REMAINING_ASC and REMAINING_DESC by drops left with unknown counts
     * last; PLAYTIME_ASC by minutes played; SMART puts the games closest to done first and, at
     * equal drops, the one played longest. Ties keep the queue order.
     */
    private static Comparator<Integer> order(FarmCatalogStore catalog, FarmSettingsStore.SortMode mode) {
        Comparator<Integer> known = Comparator.comparing(app -> catalog.dropsRemaining(app) < 0);
        Comparator<Integer> fewest = known.thenComparingInt(catalog::dropsRemaining);
        return switch (mode) {
            case NAME -> Comparator.comparing(catalog::displayName, String.CASE_INSENSITIVE_ORDER);
            case REMAINING_ASC -> fewest;
            case REMAINING_DESC -> known.thenComparing(Comparator.comparingInt(catalog::dropsRemaining).reversed());
            case PLAYTIME_ASC -> Comparator.comparingInt(catalog::playtimeMinutes);
            case SMART -> fewest.thenComparing(Comparator.comparingInt(catalog::playtimeMinutes).reversed());
        };
    }

    private void edit(String key, int appId, boolean present) {
        if (appId <= 0) return;
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            data.put(key, FarmData.join(present ? with(key, appId) : without(key, appId)));
        } }
    }
    private List<Integer> with(String key, int appId) {
        Set<Integer> ids = new LinkedHashSet<>(list(key));
        ids.add(appId);
        return new ArrayList<>(ids);
    }
    private List<Integer> without(String key, int appId) {
        List<Integer> ids = new ArrayList<>(list(key));
        ids.remove(Integer.valueOf(appId));
        return ids;
    }
    private List<Integer> list(String key) { try (var ignored = data.operation()) { return FarmData.ids(data.get(key)); } }
}

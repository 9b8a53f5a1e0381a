/*
 * The queue screen's plan, computed from rows captured under "queue." and "farm.catalog."
 * (CardsRows) with the same rules as FarmQueueStore, so the screen shows what the service plays.
 * Cache keeps the last plan and hands it back while the owner, epoch, captured rows and options
 * are the same.
 */
package com.talnotia.steamcardfarmer.farm;

import com.talnotia.steamcardfarmer.data.CardsRows;

import java.util.ArrayList;
import java.util.List;

public final class FarmUiSnapshot {
    private FarmUiSnapshot() { }

    /** The device settings that shape the order, captured once per load. */
    public record Options(FarmSettingsStore.SortMode mode, boolean autoStrategy) {
        public static Options read(FarmSettingsStore settings) { return new Options(settings.sortMode(), settings.autoStrategy()); }
    }

    /** One queued app with its drop counts, widened so that obtained never goes negative. */
    public static final class CatalogRow {
        public final int appId;
        public final String displayName;
        final int initial;
        final int remaining;

        CatalogRow(int appId, String displayName, int initial, int remaining) {
            this.appId = appId;
            this.displayName = displayName;
            this.initial = initial;
            this.remaining = remaining;
        }

        public int shownRemaining() { return Math.max(0, remaining); }
        public int shownInitial() { return Math.max(initial, shownRemaining()); }
        public int obtained() { return shownInitial() - shownRemaining(); }
    }

    /** position counts from 1; signature changes whenever anything the row shows changes. */
    public record QueueRow(CatalogRow item, int position) {
        public String signature() {
            return position + ":" + item.appId + ":" + item.displayName + ":" + item.shownInitial() + ":" + item.shownRemaining();
        }
    }

    public static final class Plan {
        public final String owner;
        public final Options options;
        public final boolean allowlistEnabled;
        public final List<Integer> ordered, allowed, rawIds, blacklist, priority;
        public final List<QueueRow> rows;
        public final int totalRemaining, maxConcurrent;

        Plan(String owner, Options options, CardsRows captured) {
            FarmQueueStore queue = new FarmQueueStore(captured);
            FarmCatalogStore catalog = new FarmCatalogStore(captured);
            this.owner = owner == null ? "" : owner;
            this.options = options;
            this.allowlistEnabled = queue.allowlistEnabled();
            this.ordered = queue.orderedAppIds(catalog, options);
            this.allowed = queue.allowedIds();
            this.rawIds = queue.appIds();
            this.blacklist = queue.blacklistIds();
            this.priority = queue.priorityIds();
            this.maxConcurrent = queue.maxConcurrent();
            this.totalRemaining = catalog.totalRemaining(ordered);
            List<QueueRow> rows = new ArrayList<>();
            for (int app : ordered) {
                rows.add(new QueueRow(new CatalogRow(app, catalog.displayName(app), catalog.initialDrops(app),
                        catalog.dropsRemaining(app)), rows.size() + 1));
            }
            this.rows = List.copyOf(rows);
        }
    }

    public static final class Cache {
        private long epoch;
        private CardsRows rows;
        private Options options;
        private Plan plan;

        /** The rows are compared by identity: each capture is a new, unchanging object. */
        public synchronized Plan prepare(String owner, long epoch, CardsRows rows, Options options) {
            if (plan != null && plan.owner.equals(owner == null ? "" : owner) && this.epoch == epoch
                    && this.rows == rows && options.equals(this.options)) return plan;
            Plan next = new Plan(owner, options, rows);
            this.epoch = epoch;
            this.rows = rows;
            this.options = options;
            this.plan = next;
            return next;
        }
    }
}

/*
 * Stages puts and removes over another store so that several stores can write one change
 * together. Reads through the batch see the staged values. commitIf writes everything in one
 * atomic mutation of CardsDataStore, or nothing when either check fails.
 */
package com.talnotia.steamcardfarmer.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class CardsWriteBatch implements CardsKeyValueStore {
    private final CardsKeyValueStore raw;
    private final Map<String, String> puts = new LinkedHashMap<>();
    private final Set<String> removals = new LinkedHashSet<>();

    /**
     * raw is an owner store, the data store itself, or another batch, which a commit then stages
     * into.
     */
    public CardsWriteBatch(CardsKeyValueStore raw) { this.raw = Objects.requireNonNull(raw); }

    @Override public Scope operation() { return raw.operation(); }

    @Override
    public synchronized String get(String key) {
        if (puts.containsKey(key)) return puts.get(key);
        return removals.contains(key) ? "" : raw.get(key);
    }

    @Override public synchronized void put(String key, String value) { removals.remove(key); puts.put(key, value == null ? "" : value); }
    @Override public synchronized void putAll(Map<String, String> values) { for (Map.Entry<String, String> item : values.entrySet()) put(item.getKey(), item.getValue()); }
    @Override public synchronized void remove(String key) { puts.remove(key); removals.add(key); }

    @Override
    public synchronized Map<String, String> scan(String... prefixes) {
        Map<String, String> result = new LinkedHashMap<>(raw.scan(prefixes));
        result.keySet().removeAll(removals);
        for (Map.Entry<String, String> item : puts.entrySet()) {
            if (CardsDataStore.matches(item.getKey(), prefixes)) result.put(item.getKey(), item.getValue());
        }
        return result;
    }

    @Override
    public synchronized void clearPrefix(String prefix) {
        for (String key : scan(prefix).keySet()) remove(key);
    }

    /**
     * precheck runs first, outside any lock, and may be slow; atomicCheck runs inside the commit
     * itself. Staged changes are dropped once committed and kept when refused.
     */
    public boolean commitIf(BooleanSupplier precheck, BooleanSupplier atomicCheck) {
        if (!precheck.getAsBoolean()) return false;
        synchronized (this) {
            boolean committed;
            if (raw instanceof CardsWriteBatch parent) {
                synchronized (parent) {
                    committed = atomicCheck.getAsBoolean();
                    if (committed) { removals.forEach(parent::remove); parent.putAll(puts); }
                }
            } else if (raw instanceof OwnerCardsStore owner) {
                List<String> keys = new ArrayList<>();
                for (String key : removals) keys.add(owner.key(key));
                committed = owner.data().atomicMutateIf(owner.keys(puts), keys, atomicCheck);
            } else if (raw instanceof CardsDataStore data) {
                committed = data.atomicMutateIf(puts, removals, atomicCheck);
            } else {
                throw new IllegalStateException("batch_store_read_only");
            }
            if (committed) { puts.clear(); removals.clear(); }
            return committed;
        }
    }
}

/*
 * A read-only store over rows captured at one moment, for instance by CardsUiSource. Reads come
 * from the captured map; every write throws.
 */
package com.talnotia.steamcardfarmer.data;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CardsRows implements CardsKeyValueStore {
    private final Map<String, String> rows;

    public CardsRows(Map<String, String> rows) { this.rows = Map.copyOf(rows); }

    /**
     * Nothing can change under captured rows, so the section is empty.
     */
    @Override public Scope operation() { return () -> {}; }
    @Override public String get(String key) { return rows.getOrDefault(key, ""); }
    @Override public Map<String, String> scan(String... prefixes) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> row : rows.entrySet()) {
            if (CardsDataStore.matches(row.getKey(), prefixes)) result.put(row.getKey(), row.getValue());
        }
        return result;
    }
    @Override public void put(String key, String value) { throw new UnsupportedOperationException("rows_read_only"); }
    @Override public void putAll(Map<String, String> values) { throw new UnsupportedOperationException("rows_read_only"); }
    @Override public void remove(String key) { throw new UnsupportedOperationException("rows_read_only"); }
    @Override public void clearPrefix(String prefix) { throw new UnsupportedOperationException("rows_read_only"); }
}

/*
 * The common view of the card data store: string values under string keys, read as "" when
 * absent. A store may be the raw process-wide store, one owner's slice of it, a write batch over
 * either, or a captured set of rows. Keys are always relative to the store the caller holds.
 */
package com.talnotia.steamcardfarmer.data;

import java.util.Map;

public interface CardsKeyValueStore {
    /**
     * A critical section opened with operation() or OwnerCardsStore.ownerScope(); close() throws
     * nothing checked, so it fits try-with-resources in any method.
     */
    @FunctionalInterface
    interface Scope extends AutoCloseable {
        @Override void close();
    }

    /**
     * Opens a short section that a backup restore waits for and excludes. Sections nest on one
     * thread.
     */
    Scope operation();
    String get(String key);
    void put(String key, String value);
    void putAll(Map<String, String> values);
    void remove(String key);
    /**
     * Returns the rows whose keys start with any of the prefixes, keyed as in get; no prefix means
     * every row of the store.
     */
    Map<String, String> scan(String... prefixes);
    void clearPrefix(String prefix);
}

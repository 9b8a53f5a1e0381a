/*
 * One account's slice of CardsDataStore: its keys are stored under
 * account-farm-v1.<17-digit steamId>., and the empty owner (signed out) reads and writes the bare,
 * unowned keys. A null owner means whoever is signed in now. ownerScope fences a thread to one
 * owner: while it is open, operation() on another owner's store is refused.
 */
package com.talnotia.steamcardfarmer.data;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class OwnerCardsStore implements CardsKeyValueStore {
    private static final String OWNED = "account-farm-v1.";
    /**
     * The owner fence of the current thread; null while no ownerScope is open.
     */
    private static final ThreadLocal<String> FENCE = new ThreadLocal<>();
    private final CardsDataStore data;
    private final String owner;
    private final String prefix;

    private OwnerCardsStore(CardsDataStore data, String owner) {
        this.data = data;
        this.owner = owner;
        this.prefix = owner.isEmpty() ? "" : OWNED + owner + ".";
    }

    public static CardsKeyValueStore forOwner(Context context, String owner) { return forOwner(context, owner, null); }

    /**
     * The migration, when given, runs on the new store inside one operation before it is
     * returned, on every call; it must therefore be cheap to repeat.
     */
    public static CardsKeyValueStore forOwner(Context context, String owner, Consumer<CardsKeyValueStore> migration) {
        String resolved = owner == null ? signedInOwner(context) : owner;
        if (!resolved.isEmpty() && !resolved.matches("\\d{17}")) throw new IllegalArgumentException("owner");
        OwnerCardsStore store = new OwnerCardsStore(CardsDataStore.get(context), resolved);
        if (migration != null) {
            try (Scope ignored = store.operation()) { migration.accept(store); }
        }
        return store;
    }

    /**
     * The steamId of the stored sign-in; none, or a store that cannot be read, gives "".
     */
    private static String signedInOwner(Context context) {
        try {
            SteamSessionStore.Snapshot login = new SteamSessionStore(context).snapshot();
            return login.tokens == null ? "" : login.tokens.steamId;
        } catch (Exception unreadable) {
            return "";
        }
    }

    /**
     * Fences the calling thread to owner until the scope closes, which restores the previous
     * fence; the scope must be closed on the same thread.
     */
    public static Scope ownerScope(String owner) {
        String previous = FENCE.get();
        FENCE.set(owner == null ? "" : owner);
        return () -> {
            if (previous == null) FENCE.remove(); else FENCE.set(previous);
        };
    }

    /**
     * True when no scope is open on this thread, or the open one is for owner.
     */
    public static boolean matchesScope(String owner) {
        String fence = FENCE.get();
        return fence == null || fence.equals(owner == null ? "" : owner);
    }

    @Override
    public Scope operation() {
        if (!matchesScope(owner)) throw new IllegalStateException("owner_scope_mismatch");
        return data.operation();
    }

    @Override public String get(String key) { return data.get(key(key)); }
    @Override public void put(String key, String value) { data.put(key(key), value); }
    @Override public void putAll(Map<String, String> values) { data.atomicMutate(keys(values), List.of()); }
    @Override public void remove(String key) { data.remove(key(key)); }

    @Override
    public Map<String, String> scan(String... prefixes) {
        String[] raw = new String[Math.max(1, prefixes.length)];
        for (int i = 0; i < raw.length; i++) raw[i] = prefixes.length == 0 ? prefix : key(prefixes[i]);
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> row : data.scan(raw).entrySet()) {
            // The unowned slice never shows another owner's keys.
            if (prefix.isEmpty() && row.getKey().startsWith(OWNED)) continue;
            result.put(row.getKey().substring(prefix.length()), row.getValue());
        }
        return result;
    }

    @Override
    public void clearPrefix(String prefix) {
        synchronized (data) {
            List<String> removals = new ArrayList<>();
            for (String key : scan(prefix).keySet()) removals.add(key(key));
            data.atomicMutate(Map.of(), removals);
        }
    }

    /**
     * The store's key in CardsDataStore for a key relative to this owner.
     */
    String key(String relative) { return prefix + relative; }
    CardsDataStore data() { return data; }

    Map<String, String> keys(Map<String, String> relative) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> item : relative.entrySet()) {
            result.put(key(item.getKey()), item.getValue() == null ? "" : item.getValue());
        }
        return result;
    }
}

/*
 * Stands in for the update library's "skazka-update" preferences. It reads and writes the real
 * file only while it is activated for the backup generation that is live and readable; before
 * that, or once recovery moves to another generation, reads give the callers' defaults and writes
 * are dropped (commit reports false).
 */
package com.talnotia.steamcardfarmer.update;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class DeferredUpdatePreferences implements SharedPreferences {
    private final BooleanSupplier readable;
    private final LongSupplier generation;
    private final Set<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArraySet<>();
    private volatile SharedPreferences raw;
    private volatile long epoch = -1L;

    public DeferredUpdatePreferences(BooleanSupplier readable, LongSupplier generation) {
        this.readable = readable;
        this.generation = generation;
    }

    public synchronized void activate(SharedPreferences raw, long epoch) {
        SharedPreferences previous = this.raw;
        if (previous != null && previous != raw) for (OnSharedPreferenceChangeListener l : listeners) previous.unregisterOnSharedPreferenceChangeListener(l);
        this.raw = raw;
        this.epoch = epoch;
        for (OnSharedPreferenceChangeListener l : listeners) raw.registerOnSharedPreferenceChangeListener(l);
    }

    /** The real file, or null while not activated for the live readable generation. */
    private SharedPreferences live() {
        SharedPreferences value = raw;
        return value != null && readable.getAsBoolean() && generation.getAsLong() == epoch ? value : null;
    }

    @Override public Map<String, ?> getAll() { SharedPreferences p = live(); return p == null ? Map.of() : p.getAll(); }
    @Override public String getString(String key, String defValue) { SharedPreferences p = live(); return p == null ? defValue : p.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { SharedPreferences p = live(); return p == null ? defValues : p.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { SharedPreferences p = live(); return p == null ? defValue : p.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { SharedPreferences p = live(); return p == null ? defValue : p.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { SharedPreferences p = live(); return p == null ? defValue : p.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { SharedPreferences p = live(); return p == null ? defValue : p.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { SharedPreferences p = live(); return p != null && p.contains(key); }

    @Override
    public Editor edit() {
        SharedPreferences p = live();
        Editor target = p == null ? null : p.edit();
        return new Editor() {
            @Override public Editor putString(String key, String value) { if (target != null) target.putString(key, value); return this; }
            @Override public Editor putStringSet(String key, Set<String> values) { if (target != null) target.putStringSet(key, values); return this; }
            @Override public Editor putInt(String key, int value) { if (target != null) target.putInt(key, value); return this; }
            @Override public Editor putLong(String key, long value) { if (target != null) target.putLong(key, value); return this; }
            @Override public Editor putFloat(String key, float value) { if (target != null) target.putFloat(key, value); return this; }
            @Override public Editor putBoolean(String key, boolean value) { if (target != null) target.putBoolean(key, value); return this; }
            @Override public Editor remove(String key) { if (target != null) target.remove(key); return this; }
            @Override public Editor clear() { if (target != null) target.clear(); return this; }
            // The generation is checked again when the edit lands, so an edit begun before a
            // recovery switch is dropped.
            @Override public boolean commit() { return target != null && live() == p && target.commit(); }
            @Override public void apply() { if (target != null && live() == p) target.apply(); }
        };
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
        SharedPreferences p = raw;
        if (p != null) p.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
        SharedPreferences p = raw;
        if (p != null) p.unregisterOnSharedPreferenceChangeListener(listener);
    }
}

/*
 * Keeps per-key counters and last-success timestamps in a private SharedPreferences file. Values
 * are clamped to zero or more on every read and write, and each change is queued with apply.
 */
package com.talnotia.steamcardfarmer.ops;

import android.content.Context;
import android.content.SharedPreferences;

public final class OpsMetricsStore {
    private static final String PREFS = "ops-metrics-v1";
    private final SharedPreferences prefs;

    public OpsMetricsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void increment(String key) {
        // Read and write share this instance's lock, so two increments through the same object
        // cannot both read one old value.
        int current = Math.max(0, prefs.getInt(key, 0));
        prefs.edit().putInt(key, current + 1).apply();
    }

    public synchronized int count(String key) {
        return Math.max(0, prefs.getInt(key, 0));
    }

    public synchronized void setLastSuccess(String key, long nowMs) {
        prefs.edit().putLong(key + ".lastSuccess", Math.max(0, nowMs)).apply();
    }

    public synchronized long lastSuccess(String key) {
        return Math.max(0, prefs.getLong(key + ".lastSuccess", 0));
    }
}

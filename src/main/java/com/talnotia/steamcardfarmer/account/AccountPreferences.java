/*
 * Builds JSON views of the farming settings and of the queue lists for export. Each method opens a
 * fresh store from the context, copies its current values into a new object and returns it. A
 * JSONException partway through the chain is swallowed, so the caller may get an object holding
 * only the keys put before the failure.
 */
package com.talnotia.steamcardfarmer.account;

import android.content.Context;

import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Farming settings and queue configuration exported as JSON objects.
 */
public final class AccountPreferences {
    private AccountPreferences() {
    }

    public static JSONObject farming(Context context) {
        JSONObject o = new JSONObject();
        FarmSettingsStore settings = new FarmSettingsStore(context);
        try {
            o.put("sort", settings.sortMode().name())
                    .put("autoStrategy", settings.autoStrategy())
                    .put("autoStop", settings.autoStopWhenComplete())
                    .put("keepScreen", settings.keepScreenOn())
                    .put("watchdog", settings.watchdogMinutes());
        } catch (JSONException ignored) {
        }
        return o;
    }

    public static JSONObject queue(Context context) {
        JSONObject o = new JSONObject();
        FarmQueueStore queue = new FarmQueueStore(context);
        try {
            // Each id list is wrapped in a JSONArray, so the output keeps the iteration order of
            // the list the store returns.
            o.put("queue", new JSONArray(queue.appIds()))
                    .put("excluded", new JSONArray(queue.blacklistIds()))
                    .put("priority", new JSONArray(queue.priorityIds()));
        } catch (JSONException ignored) {
        }
        return o;
    }
}

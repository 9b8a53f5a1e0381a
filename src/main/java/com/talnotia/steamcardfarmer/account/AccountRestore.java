/*
 * Captures one account's theme, language, queue lists and farming settings as JSON, and writes
 * such a JSON back. Both paths hold SessionBoundary.LOCK, check with requireCurrent that the
 * snapshot still matches the current session, and work inside an operation scope of the owner's
 * key-value store. apply validates the whole payload before it touches storage. It then writes the
 * queue, farm settings, theme and language in that order, committing each editor synchronously. If
 * any write throws, it puts back the values copied beforehand and rethrows as restore_failed.
 */
package com.talnotia.steamcardfarmer.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Exact-owner backup and restore crossing a preference-store boundary. */
public final class AccountRestore {
    private AccountRestore() {
    }

    /**
     * Reads theme and language from their preference files with the same defaults apply uses, and
     * reads the queue from the owner's data store. Any JSON error surfaces as invalid_preferences
     * instead of returning an incomplete backup.
     */
    public static JSONObject capture(Context context, SteamSessionStore.Snapshot snapshot) {
        synchronized (SessionBoundary.LOCK) {
            requireCurrent(context, snapshot);
            CardsKeyValueStore data = OwnerCardsStore.forOwner(context, snapshot.tokens.steamId);
            try (CardsKeyValueStore.Scope ignored = data.operation()) {
                FarmQueueStore queue = new FarmQueueStore(data);
                FarmSettingsStore settings = new FarmSettingsStore(context);
                try {
                    return new JSONObject()
                            .put("theme", context.getSharedPreferences("ui-theme-v1", Context.MODE_PRIVATE)
                                    .getString("mode", "system"))
                            .put("language", context.getSharedPreferences("language-v1", Context.MODE_PRIVATE)
                                    .getString("language", "ru"))
                            .put("queue", new JSONArray(queue.appIds()))
                            .put("excluded", new JSONArray(queue.blacklistIds()))
                            .put("priority", new JSONArray(queue.priorityIds()))
                            .put("sort", settings.sortMode().name())
                            .put("autoStrategy", settings.autoStrategy())
                            .put("autoStop", settings.autoStopWhenComplete())
                            .put("keepScreen", settings.keepScreenOn())
                            .put("watchdog", settings.watchdogMinutes());
                } catch (JSONException e) {
                    throw new IllegalStateException("invalid_preferences", e);
                }
            }
        }
    }

    public static void apply(Context context, SteamSessionStore.Snapshot snapshot, JSONObject payload) {
        synchronized (SessionBoundary.LOCK) {
            requireCurrent(context, snapshot);
            CardsKeyValueStore data = OwnerCardsStore.forOwner(context, snapshot.tokens.steamId);
            try (CardsKeyValueStore.Scope ignored = data.operation()) {
                // Restoring is refused while the farm control mode says games should play, so
                // settings never change under a running farm.
                if (new FarmControlStore(data).mode().shouldPlay()) throw new IllegalStateException("restore_running");
                SharedPreferences settings = context.getSharedPreferences(
                        "farm-settings-v1", Context.MODE_PRIVATE);
                SharedPreferences theme = context.getSharedPreferences(
                        "ui-theme-v1", Context.MODE_PRIVATE);
                SharedPreferences language = context.getSharedPreferences(
                        "language-v1", Context.MODE_PRIVATE);
                // Every current value is copied before any write, so the catch block below can
                // return all four stores to this state.
                Map<String, Object> settingsRollback = new LinkedHashMap<>(settings.getAll());
                Map<String, Object> themeRollback = new LinkedHashMap<>(theme.getAll());
                Map<String, Object> languageRollback = new LinkedHashMap<>(language.getAll());
                Map<String, String> queueRollback = data.scan("queue.");

                // A missing key falls back to the stored value or its default, so a payload
                // without theme or language leaves them as they are. Values outside the allowed
                // sets are rejected just below.
                String themeMode = payload.optString("theme", theme.getString("mode", "system"));
                String languageMode = payload.optString("language", language.getString("language", "ru"));
                if (!List.of("system", "light", "dark", "oled").contains(themeMode) ||
                        !List.of("ru", "en").contains(languageMode))
                    throw new IllegalStateException("invalid_preferences");
                // A missing sort falls back to SMART. The name must match a SortMode constant
                // exactly, including case, or the restore stops here before anything is written.
                String sort = payload.optString("sort", FarmSettingsStore.SortMode.SMART.name());
                if (Arrays.stream(FarmSettingsStore.SortMode.values())
                        .noneMatch(mode -> mode.name().equals(sort)))
                    throw new IllegalStateException("invalid_preferences");

                // All three lists are parsed and checked up front, so a malformed list aborts the
                // restore before the queue store is modified.
                List<Integer> queue = ids(payload, "queue");
                List<Integer> excluded = ids(payload, "excluded");
                List<Integer> priority = ids(payload, "priority");
                try {
                    // The excluded and priority lists are applied only when the payload has a
                    // queue key. Without it, the existing queue configuration is kept.
                    if (payload.has("queue")) {
                        new FarmQueueStore(data).restoreAccountConfiguration(queue, excluded, priority);
                    }
                    // auto_start is always reset to false. The watchdog is clamped to 30..1440
                    // minutes with a default of 180, so 10 becomes 30 and 5000 becomes 1440.
                    // Missing booleans default to true for autoStrategy and autoStop, and to false
                    // for keepScreen.
                    checked(settings.edit()
                            .putBoolean("auto_start", false)
                            .putBoolean("auto_strategy",
                                    payload.optBoolean("autoStrategy", true))
                            .putBoolean("auto_stop_complete",
                                    payload.optBoolean("autoStop", true))
                            .putBoolean("keep_screen",
                                    payload.optBoolean("keepScreen", false))
                            .putInt("watchdog_minutes",
                                    Math.max(30, Math.min(1440,
                                            payload.optInt("watchdog", 180))))
                            .putString("sort", sort));
                    checked(theme.edit().putString("mode", themeMode));
                    checked(language.edit().putString("language", languageMode));
                } catch (RuntimeException applyFailure) {
                    // Rollback replaces every queue. key with the scanned copy and rewrites each
                    // preference file from its copy. A failure here is attached to the original
                    // error as suppressed, so the first cause is still the one reported.
                    try {
                        data.clearPrefix("queue.");
                        data.putAll(queueRollback);
                        restore(settings, settingsRollback);
                        restore(theme, themeRollback);
                        restore(language, languageRollback);
                    } catch (RuntimeException rollbackFailure) {
                        applyFailure.addSuppressed(rollbackFailure);
                    }
                    throw new IllegalStateException("restore_failed", applyFailure);
                }
            }
        }
    }

    /**
     * An IllegalStateException, whether the owner_changed thrown here or one from isCurrent,
     * passes through unchanged. Any other exception from the session check is wrapped as
     * owner_changed.
     */
    private static void requireCurrent(Context context, SteamSessionStore.Snapshot snapshot) {
        try {
            if (!new SteamSessionStore(context).isCurrent(snapshot)) {
                throw new IllegalStateException("owner_changed");
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("owner_changed", e);
        }
    }

    /**
     * An absent key gives an empty list. A present value that is not an array, or that has more
     * than 10,000 entries, is rejected. Each entry must be a positive whole number: 2.5 fails
     * because its int value 2 differs from 2.5, and 0 or -1 fail the sign check. Duplicates are
     * dropped and the first position is kept, so [7, 3, 7] becomes [7, 3].
     */
    private static List<Integer> ids(JSONObject payload, String key) {
        if (!payload.has(key)) return List.of();
        JSONArray array = payload.optJSONArray(key);
        if (array == null || array.length() > 10_000) throw new IllegalStateException("invalid_preferences");
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (!(value instanceof Number number) ||
                    number.doubleValue() != number.intValue() || number.intValue() <= 0)
                throw new IllegalStateException("invalid_preferences");
            result.add(number.intValue());
        }
        return List.copyOf(result);
    }

    /**
     * commit writes synchronously and reports success, so a failed write raises storage_failed and
     * triggers the rollback in apply.
     */
    private static void checked(SharedPreferences.Editor editor) {
        if (!editor.commit()) throw new IllegalStateException("storage_failed");
    }

    /**
     * Clears the file and re-puts each saved value with its original type in one commit. A value
     * of any other type, such as a string set returned by getAll, stops with preferences_type
     * before anything is committed.
     */
    private static void restore(SharedPreferences preferences, Map<String, Object> values) {
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof String text) editor.putString(key, text);
            else if (value instanceof Boolean bool) editor.putBoolean(key, bool);
            else if (value instanceof Integer number) editor.putInt(key, number);
            else if (value instanceof Long number) editor.putLong(key, number);
            else if (value instanceof Float number) editor.putFloat(key, number);
            else throw new IllegalStateException("preferences_type");
        }
        checked(editor);
    }
}

/*
 * Device-wide farm settings in SharedPreferences "farm-settings-v1", with the keys and defaults
 * that account/AccountRestore writes: auto_start (false), auto_strategy (true), auto_stop_complete
 * (true), keep_screen (false), watchdog_minutes (180, kept within 30..1440) and sort (a SortMode
 * name, SMART). Like DropAnalyticsPreferences, reads give the defaults and writes are dropped
 * until CardsBackupManager.preferencesReady.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.steamcardfarmer.data.CardsBackupManager;

public final class FarmSettingsStore {
    private static final String PREFS = "farm-settings-v1";

    /** Queue order after the priority apps; see FarmQueueStore for each rule. */
    public enum SortMode { NAME, REMAINING_ASC, REMAINING_DESC, PLAYTIME_ASC, SMART }

    private final Context context;
    private final SharedPreferences prefs;

    public FarmSettingsStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** An unknown stored name reads as SMART. */
    public SortMode sortMode() {
        String name = ready() ? prefs.getString("sort", SortMode.SMART.name()) : SortMode.SMART.name();
        for (SortMode mode : SortMode.values()) if (mode.name().equals(name)) return mode;
        return SortMode.SMART;
    }
    public void setSortMode(SortMode mode) { if (mode != null && ready()) prefs.edit().putString("sort", mode.name()).apply(); }
    public boolean autoStart() { return ready() && prefs.getBoolean("auto_start", false); }
    public void setAutoStart(boolean value) { if (ready()) prefs.edit().putBoolean("auto_start", value).apply(); }
    public boolean autoStrategy() { return !ready() || prefs.getBoolean("auto_strategy", true); }
    public void setAutoStrategy(boolean value) { if (ready()) prefs.edit().putBoolean("auto_strategy", value).apply(); }
    public boolean autoStopWhenComplete() { return !ready() || prefs.getBoolean("auto_stop_complete", true); }
    public void setAutoStopWhenComplete(boolean value) { if (ready()) prefs.edit().putBoolean("auto_stop_complete", value).apply(); }
    public boolean keepScreenOn() { return ready() && prefs.getBoolean("keep_screen", false); }
    public void setKeepScreenOn(boolean value) { if (ready()) prefs.edit().putBoolean("keep_screen", value).apply(); }
    public int watchdogMinutes() { return clamp(ready() ? prefs.getInt("watchdog_minutes", 180) : 180); }
    public void setWatchdogMinutes(int minutes) { if (ready()) prefs.edit().putInt("watchdog_minutes", clamp(minutes)).apply(); }

    private boolean ready() { return CardsBackupManager.preferencesReady(context); }
    private static int clamp(int minutes) { return Math.max(30, Math.min(1440, minutes)); }
}

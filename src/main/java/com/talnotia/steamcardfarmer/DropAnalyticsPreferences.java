/*
 * Stores whether aggregate drop statistics may be shared, in "drop-analytics-v1", defaulting to
 * false. Both reading and writing require CardsBackupManager.preferencesReady: until then the
 * setting reads as false and changes are dropped.
 */
package com.talnotia.steamcardfarmer;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.steamcardfarmer.data.CardsBackupManager;

public final class DropAnalyticsPreferences {
    private static final String PREFS = "drop-analytics-v1";
    private static final String SHARE = "share_aggregate_drop_stats";

    private final Context context;
    private final SharedPreferences prefs;

    public DropAnalyticsPreferences(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean sharingEnabled() {
        if (!CardsBackupManager.preferencesReady(context)) return false;
        return prefs.getBoolean(SHARE, false);
    }

    public void setSharingEnabled(boolean enabled) {
        if (!CardsBackupManager.preferencesReady(context)) return;
        // apply writes to disk in the background, so the call returns before the write is stored.
        prefs.edit().putBoolean(SHARE, enabled).apply();
    }
}

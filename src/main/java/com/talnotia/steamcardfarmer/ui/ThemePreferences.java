/*
 * Stores the app's theme mode, one of "system", "light", "dark" or "oled" with "system" as the
 * default, and turns it into a palette, a theme style and a label. Like LanguagePreferences, reads
 * fall back to "system" while CardsBackupManager reports preferences not ready, writes are then
 * dropped, and a stored change is also sent to AccountCloudStore. "system" follows the night mode
 * of the given context's configuration.
 */
package com.talnotia.steamcardfarmer.ui;

import android.content.Context;
import android.content.res.Configuration;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.steamcardfarmer.R;
import com.talnotia.steamcardfarmer.account.AccountCloudStore;
import com.talnotia.steamcardfarmer.data.CardsBackupManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemePreferences {
    private static final String PREFS = "ui-theme-v1", MODE = "mode";
    private static final List<String> MODES = List.of("system", "light", "dark", "oled");

    private ThemePreferences() {}

    public static String mode(Context c) {
        if (!CardsBackupManager.preferencesReady(c)) return "system";
        String mode = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(MODE, "system");
        // An unknown stored value counts as "system".
        return MODES.contains(mode) ? mode : "system";
    }

    public static void setMode(Context c, String mode) {
        if (!CardsBackupManager.preferencesReady(c)) return;
        if (!MODES.contains(mode)) throw new IllegalArgumentException("mode");
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(MODE, mode).commit();
        try {
            new AccountCloudStore(c).preferencesAsync(new JSONObject().put("theme", mode), null);
        } catch (JSONException ignored) {}
    }

    public static ThemePalette palette(Context c) {
        return SkazkaThemeCore.resolve(mode(c), night(c));
    }

    /** The AppTheme style for the stored mode; "system" picks the light or dark one. */
    public static int style(Context c) {
        return switch (mode(c)) {
            case "light" -> R.style.AppTheme_Light;
            case "dark" -> R.style.AppTheme_Dark;
            case "oled" -> R.style.AppTheme_Oled;
            default -> night(c) ? R.style.AppTheme_Dark : R.style.AppTheme_System;
        };
    }

    public static int labelRes(String mode) {
        return switch (mode) {
            case "light" -> R.string.theme_light;
            case "dark" -> R.string.theme_dark;
            case "oled" -> R.string.theme_oled;
            default -> R.string.theme_system;
        };
    }

    private static boolean night(Context c) {
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}

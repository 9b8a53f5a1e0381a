/*
 * Builds a support-page HTTPS link and opens it in a themed in-app web surface. The link carries
 * query parameters for the product, app version and code, screen, operation, Android SDK level and
 * device model, plus an error code when one is given. The caller gets false instead of an
 * exception when anything fails.
 */
package com.talnotia.steamcardfarmer;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Build;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.websurface.SkazkaWebSurface;
import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.ui.ThemePreferences;

/** Standard encoded support/report links for the active activity themes. */
public final class SupportLinks {
    /**
     * Base page that every query parameter is appended to; Uri.Builder encodes each value.
     */
    private static final String BASE = "https://support-host.example/support/";

    private SupportLinks() {
    }

    public static boolean open(Activity activity,
            String screen, String operation, String error) {
        try {
            Uri.Builder builder = Uri.parse(BASE).buildUpon()
                    .appendQueryParameter("product", "skazka-cards")
                    .appendQueryParameter("version", BuildInfo.VERSION_NAME)
                    .appendQueryParameter("code",
                            Integer.toString(BuildInfo.VERSION_CODE))
                    .appendQueryParameter("screen", safe(screen, 80))
                    .appendQueryParameter("operation", safe(operation, 80))
                    .appendQueryParameter("androidVersion",
                            Integer.toString(Build.VERSION.SDK_INT))
                    .appendQueryParameter("deviceModel",
                            safe((Build.MANUFACTURER + " " + Build.MODEL).trim(), 100));
            // The error code is left out entirely when it is null or blank after cleaning; for
            // example, SettingsActivity passes "".
            String errorCode = safe(error, 160);
            if (!errorCode.isEmpty()) {
                builder.appendQueryParameter("errorCode", errorCode);
            }
            // When the application is not a CardsApplication, the palette comes from
            // ThemePreferences for this activity.
            Application application = activity.getApplication();
            // Prefer the application's update palette when available.
            ThemePalette palette = application instanceof CardsApplication app
                    ? app.updatePalette()
                    : ThemePreferences.palette(activity);
            SkazkaWebSurface.openHttps(activity, builder.build(),
                    palette.primaryStrong, palette.background);
            return true;
        } catch (RuntimeException ignored) {
            // Any RuntimeException from parsing, building or opening the surface is reported as
            // false.
            return false;
        }
    }

    /**
     * Turns null into "", replaces control characters 0x00 to 0x1F and DEL with spaces, trims,
     * then cuts the text to limit characters. For example, "  a\nb " becomes "a b", and a
     * 100-character screen name is cut to 80.
     */
    private static String safe(String value, int limit) {
        if (value == null) return "";
        String clean = value.replaceAll("[\\x00-\\x1F\\x7F]", " ").trim();
        return clean.length() > limit ? clean.substring(0, limit) : clean;
    }
}

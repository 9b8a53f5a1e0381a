/*
 * Stores the app's display language, limited to "ru" or "en" with "ru" as the default, and builds
 * contexts whose resources use it. Reads fall back to "ru" while CardsBackupManager reports
 * preferences not ready, and writes are then dropped; a stored change is also sent to
 * AccountCloudStore.
 */
package com.talnotia.steamcardfarmer.i18n;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import com.talnotia.steamcardfarmer.account.AccountCloudStore;
import com.talnotia.steamcardfarmer.data.CardsBackupManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LanguagePreferences {
    private static final String PREFS = "language-v1", LANGUAGE = "language";

    private LanguagePreferences() {}

    public static String language(Context c) {
        if (!CardsBackupManager.preferencesReady(c)) return "ru";
        String language = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(LANGUAGE, "");
        // An empty or any other stored value counts as "ru".
        return "ru".equals(language) || "en".equals(language) ? language : "ru";
    }

    public static Locale locale(Context c) {
        return Locale.forLanguageTag(language(c));
    }

    public static void setLanguage(Context c, String language) {
        if (!CardsBackupManager.preferencesReady(c)) return;
        // Checked after the readiness test, so an invalid code is ignored rather than rejected
        // while preferences are not ready.
        if (!"ru".equals(language) && !"en".equals(language)) throw new IllegalArgumentException("language");
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(LANGUAGE, language).commit();
        try {
            new AccountCloudStore(c).preferencesAsync(new JSONObject().put("language", language), null);
        } catch (JSONException ignored) {}
    }

    public static Context wrap(Context c) {
        Locale locale = locale(c);
        // Copying leaves the caller's configuration unchanged.
        Configuration configuration = new Configuration(c.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return c.createConfigurationContext(configuration);
    }
}

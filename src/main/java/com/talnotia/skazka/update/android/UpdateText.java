/*
 * Gives updater strings in Russian or English. The constructor pins a Context to the chosen
 * locale. get returns the snapshot's value for that locale when one exists, otherwise the bundled
 * string. Every non-empty Snapshot comes from fromVerifiedValues, so each of its keys is known to
 * UpdateTextKeys.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/** Resolves updater texts for one locale, preferring values from the given snapshot over bundled resources. */
public final class UpdateText {
    private final Context localized;
    private final boolean english;
    private final Snapshot snapshot;

    /**
     * The base configuration is copied before setLocale, so the base Context keeps its own locale;
     * true selects "en" and false selects "ru".
     */
    public UpdateText(Context base, boolean english, Snapshot snapshot) {
        var configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(english ? "en" : "ru"));
        this.localized = base.createConfigurationContext(configuration);
        this.english = english;
        // A null snapshot becomes EMPTY, so get falls back to resources for every key.
        this.snapshot = snapshot == null ? Snapshot.EMPTY : snapshot;
    }

    public String get(String key) {
        // This is resolved even when an override exists, so an unknown key always throws
        // IllegalArgumentException.
        var id = UpdateTextKeys.resource(key);
        var override = (english ? snapshot.en : snapshot.ru).get(key);
        return override == null ? localized.getString(id) : override;
    }

    public static final class Snapshot {
        public static final Snapshot EMPTY = new Snapshot(0, Map.of(), Map.of());
        public final long revision;
        private final Map<String, String> ru;
        private final Map<String, String> en;
        private Snapshot(long revision, Map<String, String> ru, Map<String, String> en) { this.revision = revision; this.ru = Map.copyOf(ru); this.en = Map.copyOf(en); }
        /** Checks that both locales share known keys and that every value is non-blank, within its length limit, without '%' and without control characters other than tab and newline. */
        public static Snapshot fromVerifiedValues(long revision, Map<String, String> ru, Map<String, String> en) {
            // Requiring revision 1 or more keeps verified snapshots apart from EMPTY's 0. A key
            // present in only one locale rejects the whole snapshot.
            if (revision < 1 || !ru.keySet().equals(en.keySet())) throw new IllegalArgumentException("Invalid text revision/locales");
            for (var key : ru.keySet()) {
                // Called only for its exception on an unknown key; the id is discarded.
                UpdateTextKeys.resource(key);
                for (var raw : new String[]{ru.get(key), en.get(key)}) {
                    if (raw == null || raw.isBlank() || raw.length() > UpdateTextKeys.maxLength(key) || raw.indexOf('%') >= 0
                            || raw.codePoints().anyMatch(code -> code < 0x20 && code != 0x0A && code != 0x09)) {
                        throw new IllegalArgumentException("Invalid updater text: " + key);
                    }
                }
            }
            return new Snapshot(revision, ru, en);
        }
    }
}

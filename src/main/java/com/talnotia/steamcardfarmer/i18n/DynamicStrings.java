/*
 * Supplies UI strings for the chosen language, preferring values from a downloaded language pack
 * and falling back to Android string resources. Each instance shares a per-language Entry from a
 * static cache and, on creation and on every lookup, asks for a background load when the entry's
 * loaded generation differs from DynamicPackManager.generation(). Loads run on one daemon thread
 * and publish a new immutable map under the CACHE lock, so readers see either the whole old set of
 * values or the whole new one.
 */
package com.talnotia.steamcardfarmer.i18n;

import android.content.Context;

import com.talnotia.steamcardfarmer.update.DynamicPackManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DynamicStrings {
    /**
     * context is the application context set to the chosen locale and is used for fallback
     * resources; app is the plain application context handed to loads.
     */
    private final Context context, app;
    private final String language;
    private final Locale locale;
    private final Entry entry;
    /**
     * One worker and a one-slot queue: at most one load runs and one waits, and further
     * submissions are rejected by AbortPolicy.
     */
    private static final ThreadPoolExecutor IO =
            new ThreadPoolExecutor(1,1,30, TimeUnit.SECONDS,new ArrayBlockingQueue<>(1),
                    r -> {Thread t=new Thread(r,"cards-i18n");t.setDaemon(true);return t;},
                    new ThreadPoolExecutor.AbortPolicy());
    /**
     * One Entry per language code, shared by all instances; the map is also the lock guarding
     * Entry.loaded and Entry.loading.
     */
    private static final Map<String, Entry> CACHE = new HashMap<>();

    public DynamicStrings(Context context) {
        this.app = context.getApplicationContext();
        this.context = LanguagePreferences.wrap(app);
        language = LanguagePreferences.language(app);
        locale = Locale.forLanguageTag(language);
        synchronized (CACHE) {
            entry = CACHE.computeIfAbsent(language, value -> new Entry());
        }
        request(app, language, entry);
    }

    private static void request(Context app, String language, Entry entry) {
        long generation = DynamicPackManager.generation();
        synchronized (CACHE) {
            // Returns early when this generation is already loaded or a load is in flight, so
            // repeated lookups cost only a lock and a comparison.
            if (entry.loaded == generation || entry.loading) return;
            entry.loading = true;
            try {
                IO.execute(() -> load(app, language, entry, generation));
            } catch (RejectedExecutionException ignored) {
                entry.loading = false;
            }
        }
    }

    private static void load(Context app, String language, Entry entry, long generation) {
        Map<String, String> next = null;
        try {
            // The pack payload wins over the file; when neither exists the result is an empty map.
            byte[] payload = new DynamicPackManager(app).currentPayload("I18N_" + language.toUpperCase(Locale.ROOT));
            File file = new File(app.getNoBackupFilesDir(), "dynamic/i18n/" + language + ".properties");
            Properties properties = new Properties();
            if (payload != null || file.isFile()) {
                try (InputStream input = payload != null ? new ByteArrayInputStream(payload) : new FileInputStream(file)) {
                    properties.load(input);
                }
            }
            Map<String, String> values = new HashMap<>();
            for (String key : properties.stringPropertyNames()) values.put(key, properties.getProperty(key));
            next = Map.copyOf(values);
        } catch (Exception ignored) {}
        boolean changed;
        synchronized (CACHE) {
            // A pack update during the load makes this result stale; it is discarded and the entry
            // is left unmarked.
            changed = generation != DynamicPackManager.generation();
            if (!changed) {
                if (next != null) entry.values = next;
                entry.loaded = generation;
            }
            entry.loading = false;
        }
        // The pack changed while loading: load again for the newer generation.
        if (changed) request(app, language, entry);
    }

    public String format(String key, int fallback, Object... arguments) {
        request(app, language, entry);
        // values is replaced as a whole and never changed in place, so this read needs no lock.
        String value = entry.values.get(key);
        // A pack string is used as a format pattern with this instance's locale; a missing key
        // uses the fallback resource with the same arguments.
        return value == null ? context.getString(fallback, arguments)
                : String.format(locale, value, arguments);
    }

    public String get(String key, int fallback) {
        request(app, language, entry);
        String value = entry.values.get(key);
        return value == null ? context.getString(fallback) : value;
    }

    private static final class Entry {
        volatile Map<String, String> values = Map.of();
        /**
         * Holds -1 until the first load completes.
         */
        long loaded = -1;
        boolean loading;
    }
}

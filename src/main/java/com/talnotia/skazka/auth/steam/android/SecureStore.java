/*
 * Keeps the Steam sign-in values (tokens and the pending login) in the app's private storage, a
 * MODE_PRIVATE preferences file that other apps cannot read and backups leave out. Writes are
 * committed synchronously and fail with an IOException when the file cannot be written.
 * STORE_LOCK is the one monitor its callers hold to read, compare and write as one step.
 */
package com.talnotia.skazka.auth.steam.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SecureStore {
    public static final Object STORE_LOCK = new Object();
    private static final String FILE = "skazka-steam-auth-v1";

    private final SharedPreferences prefs;

    public SecureStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public void putAll(Map<String, String> values) throws Exception {
        synchronized (STORE_LOCK) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            if (!editor.commit()) throw new IOException("secure_store_write");
        }
    }

    /** Values of the keys that are present; missing keys are left out. */
    public Map<String, String> getAll(String... keys) throws Exception {
        synchronized (STORE_LOCK) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String key : keys) {
                String value = prefs.getString(key, null);
                if (value != null) values.put(key, value);
            }
            return values;
        }
    }

    public void removeAll(String... keys) {
        synchronized (STORE_LOCK) {
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : keys) editor.remove(key);
            if (!editor.commit()) throw new IllegalStateException(new IOException("secure_store_write"));
        }
    }
}

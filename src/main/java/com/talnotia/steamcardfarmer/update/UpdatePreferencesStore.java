/*
 * Stores three chained automatic-update switches (check, download, prompt to install) plus the
 * last-check time and the last install prompt. Getters read the shared store when common() accepts
 * it and the legacy store otherwise, and each switch reads as true only when the switches before
 * it do. Setters first offer their changes to the context as a DeferredWriter; if it declines and
 * preferences are ready, they write to the active store, and mirrorShared() copies legacy writes
 * into the shared store. Turning a switch on also turns on the ones it depends on, and turning one
 * off clears the ones that depend on it.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.steamcardfarmer.data.CardsBackupManager;

import java.util.Map;

/** Automatic-update choices, kept in the legacy store or in the shared "skazka-update" store. */
public final class UpdatePreferencesStore {
    private static final String PREFS = "app-update-settings-v1", AUTO_CHECK = "auto_check", AUTO_DOWNLOAD = "auto_download",
        AUTO_PROMPT_INSTALL = "auto_prompt_install", LAST_CHECK_AT = "last_check_at";
    private static final String LAST_PROMPT_CODE = "last_prompt_code", LAST_PROMPT_AT = "last_prompt_at";
    /**
     * Both intervals are one hour: 60 × 60,000 ms = 3,600,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 60L * 60_000L, PROMPT_COOLDOWN_MS = 60L * 60_000L;
    private final Context context;

    /**
     * Only the application context is kept, so defer() succeeds only if that context implements
     * DeferredWriter.
     */
    public UpdatePreferencesStore(Context c) { context = c.getApplicationContext(); }
    private SharedPreferences prefs() { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * Returns true only when the context is a DeferredWriter and accepts the change map, and
     * callers then skip their own writes; the maps use the shared-store key names.
     */
    private boolean defer(Map<String, Object> changes) {
        return context instanceof CardsUpdatePreferences.DeferredWriter coordinator
            && coordinator.deferUpdatePreferences(changes);
    }
    public boolean autoCheck() {
        // Before preferences are ready, every switch reads as off whatever is stored.
        if (!CardsBackupManager.preferencesReady(context)) return false;
        return choice("autoCheck", AUTO_CHECK, true);
    }
    public void setAutoCheck(boolean value) {
        // Turning checking off also clears download and prompt, which depend on it; turning it on
        // leaves them as they were.
        if (defer(value
                ? Map.of("autoCheck", true)
                : Map.of("autoCheck", false, "autoDownload", false, "autoPrompt", false))) return;
        if (!CardsBackupManager.preferencesReady(context)) return;
        SharedPreferences inspected = common();
        if (inspected != null) {
            SharedPreferences.Editor editor = inspected.edit().putBoolean("autoCheck", value);
            if (!value) editor.putBoolean("autoDownload", false).putBoolean("autoPrompt", false);
            editor.apply();
        } else {
            var editor = prefs().edit().putBoolean(AUTO_CHECK,value);
            if (!value) editor.putBoolean(AUTO_DOWNLOAD,false).putBoolean(AUTO_PROMPT_INSTALL,false);
            editor.apply();
            // The shared store is overwritten from the legacy values even when its generation does
            // not match.
            mirrorShared();
        }
    }
    public boolean autoDownload() {
        if (!CardsBackupManager.preferencesReady(context)) return false;
        // Calling autoCheck() makes download read false whenever checking is off, even if its own
        // flag is stored as true.
        return autoCheck() && choice("autoDownload", AUTO_DOWNLOAD, false);
    }
    public void setAutoDownload(boolean value) {
        if (defer(value
                ? Map.of("autoDownload", true, "autoCheck", true)
                : Map.of("autoDownload", false, "autoPrompt", false))) return;
        if (!CardsBackupManager.preferencesReady(context)) return;
        SharedPreferences inspected = common();
        if (inspected != null) {
            SharedPreferences.Editor editor = inspected.edit().putBoolean("autoDownload", value);
            // Enabling downloads forces checking on; disabling them clears the prompt, which
            // depends on downloads.
            if (value) editor.putBoolean("autoCheck", true);
            else editor.putBoolean("autoPrompt", false);
            editor.apply();
        } else {
            var editor = prefs().edit().putBoolean(AUTO_DOWNLOAD,value);
            if (value) editor.putBoolean(AUTO_CHECK,true); else editor.putBoolean(AUTO_PROMPT_INSTALL,false);
            editor.apply();
            mirrorShared();
        }
    }
    public boolean autoPromptInstall() {
        if (!CardsBackupManager.preferencesReady(context)) return false;
        // Through the chain, prompting is true only when check, download and prompt are all true.
        return autoDownload() && choice("autoPrompt", AUTO_PROMPT_INSTALL, false);
    }
    public void setAutoPromptInstall(boolean value) {
        if (defer(value
                ? Map.of("autoPrompt", true, "autoCheck", true, "autoDownload", true)
                : Map.of("autoPrompt", false))) return;
        if (!CardsBackupManager.preferencesReady(context)) return;
        SharedPreferences inspected = common();
        if (inspected != null) {
            SharedPreferences.Editor editor = inspected.edit().putBoolean("autoPrompt", value);
            // Enabling the prompt enables both earlier switches, while disabling it changes
            // nothing else.
            if (value) editor.putBoolean("autoCheck", true).putBoolean("autoDownload", true);
            editor.apply();
        } else {
            var editor = prefs().edit().putBoolean(AUTO_PROMPT_INSTALL,value);
            if (value) editor.putBoolean(AUTO_CHECK,true).putBoolean(AUTO_DOWNLOAD,true);
            editor.apply();
            mirrorShared();
        }
    }
    /**
     * Due when checking is on and at least an hour has passed since the stored time: a last check
     * at 1,000 and now = 3,601,000 gives 3,600,000, which is due. With no stored time the default
     * of 0 makes any now of 3,600,000 or more due.
     */
    public boolean checkDue(long now) { SharedPreferences inspected=common(); return autoCheck() && now - (inspected==null?prefs().getLong(LAST_CHECK_AT,0):inspected.getLong("checkedAt",0)) >= CHECK_INTERVAL_MS; }
    public void markChecked(long now) {
        // Negative times are clamped to 0 before they are stored or deferred.
        if (defer(Map.of("checkedAt", Math.max(0L, now)))) return;
        if (!CardsBackupManager.preferencesReady(context)) return;
        SharedPreferences inspected=common();
        if(inspected!=null)inspected.edit().putLong("checkedAt",Math.max(0,now)).apply();
        else{prefs().edit().putLong(LAST_CHECK_AT,Math.max(0,now)).apply();mirrorShared();}
    }

    // The shared store is used only when its generation matches the one recorded in the legacy store.
    private SharedPreferences common() {
        SharedPreferences shared=context.getSharedPreferences("skazka-update", Context.MODE_PRIVATE);
        String generation=shared.getString(CardsUpdatePreferences.GENERATION,"");
        // An empty shared generation always rejects the shared store, so two empty values never
        // count as a match.
        return generation.isEmpty()||!generation.equals(prefs().getString(CardsUpdatePreferences.GENERATION,""))?null:shared;
    }
    private boolean choice(String key, String legacy, boolean defaultValue) {
        SharedPreferences shared = common();
        // The two stores name the same choice differently, which is why both keys are passed.
        return shared == null ? prefs().getBoolean(legacy, defaultValue) : shared.getBoolean(key, defaultValue);
    }
    private void mirrorShared() {
        // Applies the same chain while copying: a stored download of true with checking false is
        // written to the shared store as false.
        boolean checking = prefs().getBoolean(AUTO_CHECK, true), downloading =
            checking && prefs().getBoolean(AUTO_DOWNLOAD, false);
        context.getSharedPreferences("skazka-update", Context.MODE_PRIVATE).edit()
            .putBoolean("autoCheck", checking)
            .putBoolean("autoDownload", downloading)
            .putBoolean("autoPrompt", downloading && prefs().getBoolean(AUTO_PROMPT_INSTALL, false))
            .putLong("checkedAt", Math.max(0L, prefs().getLong(LAST_CHECK_AT, 0L))).apply();
    }
    public boolean installPromptDue(int versionCode, long now) {
        // With prompting off or a version code of 0 or less, no prompt is ever due.
        if (!autoPromptInstall() || versionCode <= 0) return false;
        int promptedCode = prefs().getInt(LAST_PROMPT_CODE, 0);
        long promptedAt = prefs().getLong(LAST_PROMPT_AT, 0L);
        // A different version is prompted immediately; repeated
        // prompts for the same version are limited to one per hour.
        return promptedCode != versionCode || now - promptedAt >= PROMPT_COOLDOWN_MS;
    }
    public void markInstallPrompted(int versionCode, long now) {
        if (!CardsBackupManager.preferencesReady(context)) return;
        // A negative code is stored as 0, which installPromptDue treats as no earlier prompt for
        // any valid version, so the next prompt is due at once.
        prefs().edit().putInt(LAST_PROMPT_CODE, Math.max(0, versionCode))
            .putLong(LAST_PROMPT_AT, Math.max(0L, now)).apply();
    }
}

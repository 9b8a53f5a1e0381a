/*
 * Shows and edits the farm settings. Switches write straight to FarmSettingsStore, and buttons
 * open pickers or other screens; a language or theme change recreates the activity. Each visible
 * stint is tied to a SessionBoundary epoch, with a snapshot of the farming values and a mirror of
 * the last accepted cloud state. onResume replaces both when the epoch has changed. onStop asks
 * AccountCloudStore to upload the farming preferences only when they differ from that mirror or
 * snapshot, and the result is posted back to the main thread only if the activity and epoch are
 * unchanged.
 */
package com.talnotia.steamcardfarmer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.android.component.SkazkaButton;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.steamcardfarmer.account.AccountCloudStore;
import com.talnotia.steamcardfarmer.account.AccountPreferences;
import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.i18n.LanguagePreferences;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.ui.ThemePreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsActivity extends BaseActivity {
    /**
     * Static main-looper handler, so the cloud callback can return to the UI thread without
     * holding the activity; the activity is reached only through a WeakReference.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FarmSettingsStore settings;
    private Button language;
    private Button theme;
    private Button watchdog;
    /**
     * Epoch the snapshot and mirror belong to; onStop uploads only while SessionBoundary still
     * reports this value.
     */
    private long preferenceEpoch;
    private FarmingValues initialFarming;
    /**
     * Replaced whenever the epoch changes, so a callback from an older upload writes into the
     * mirror it captured, never into the new one.
     */
    private FarmingMirror farmingMirror;
    /**
     * Written on the main thread by the upload callback and cleared to null when a new epoch
     * starts.
     */
    private String cloudInitial;

    /** Accepted cloud preferences and the boot snapshot for one active epoch. */
    private static final class FarmingMirror {
        final FarmingValues initial;
        /**
         * Volatile because the success callback writes it and a later onStop supplier reads it,
         * possibly on other threads.
         */
        volatile String accepted;

        FarmingMirror(FarmingValues initial) {
            this.initial = initial;
        }
    }

    /** Immutable farming-preference snapshot. */
    private record FarmingValues(
            String sort,
            boolean auto,
            boolean stop,
            boolean screen,
            int watchdog
    ) {
        /**
         * onStop compares this text with AccountPreferences.farming(app).toString() by plain
         * string equality, so the snapshot counts as unchanged only when both produce identical
         * JSON text.
         */
        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("sort", sort)
                    .put("autoStrategy", auto)
                    .put("autoStop", stop)
                    .put("keepScreen", screen)
                    .put("watchdog", watchdog);
        }
    }

    /**
     * Reads the store at call time; the sort mode is kept as its enum name.
     */
    private FarmingValues farmingValues() {
        return new FarmingValues(
                settings.sortMode().name(),
                settings.autoStrategy(),
                settings.autoStopWhenComplete(),
                settings.keepScreenOn(),
                settings.watchdogMinutes()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // During a pending recovery boot no views or store are set up, and settings stays null;
        // onResume and onStop check for that.
        if (recoveryBootPending()) return;
        setContentView(R.layout.activity_settings);
        findViewById(R.id.settingsAccount).setOnClickListener(v ->
                startActivity(new Intent(this, AccountActivity.class)));

        settings = new FarmSettingsStore(this);
        // The epoch is read before the snapshot so the snapshot is tied to the session it was
        // taken in.
        preferenceEpoch = SessionBoundary.epoch();
        initialFarming = farmingValues();
        farmingMirror = new FarmingMirror(initialFarming);

        Switch autoStrategy    = findViewById(R.id.autoStrategy);
        Switch autoStart       = findViewById(R.id.autoStartFarm);
        Switch autoStop        = findViewById(R.id.autoStopWhenComplete);
        Switch keepScreen      = findViewById(R.id.keepScreenOn);
        language        = findViewById(R.id.settingsLanguage);
        theme           = findViewById(R.id.settingsTheme);
        watchdog        = findViewById(R.id.watchdogPreset);

        // The checked states are set before the listeners are attached, so this initial sync does
        // not write the same values back to the store.
        autoStrategy.setChecked(settings.autoStrategy());
        autoStart.setChecked(settings.autoStart());
        autoStop.setChecked(settings.autoStopWhenComplete());
        keepScreen.setChecked(settings.keepScreenOn());
        autoStrategy.setOnCheckedChangeListener((button, value) ->
                settings.setAutoStrategy(value));
        autoStart.setOnCheckedChangeListener((button, value) ->
                settings.setAutoStart(value));
        autoStop.setOnCheckedChangeListener((button, value) ->
                settings.setAutoStopWhenComplete(value));
        keepScreen.setOnCheckedChangeListener((button, value) -> {
            settings.setKeepScreenOn(value);
            // Applies the new keep-screen value to the current window at once instead of waiting
            // for the next screen.
            applyScreenAwake();
        });
        Button update = findViewById(R.id.settingsOpenUpdate);
        Button diagnostics = findViewById(R.id.settingsOpenDiagnostics);
        Button backup = findViewById(R.id.settingsBackup);
        Button support = findViewById(R.id.settingsSupport);
        ThemePalette palette = ThemePreferences.palette(this);
        for (Button button : new Button[]{
                language, theme, watchdog, update, diagnostics, backup, support}) {
            // Styles every secondary button with the current theme palette.
            SkazkaButton.apply(button, palette, SkazkaButton.Variant.SECONDARY);
        }
        language.setOnClickListener(v -> toggleLanguage());
        theme.setOnClickListener(v -> showThemePicker());
        watchdog.setOnClickListener(v -> showWatchdogPicker());
        bindLanguage();
        bindTheme();
        bindWatchdog();
        ((TextView) findViewById(R.id.settingsVersion)).setText(
                getString(R.string.settings_version_value,
                        BuildInfo.VERSION_NAME, BuildInfo.VERSION_CODE));
        update.setOnClickListener(v ->
                startActivity(new Intent(this, UpdateActivity.class)));
        diagnostics.setOnClickListener(v ->
                startActivity(new Intent(this, DataDiagnosticsActivity.class)));
        backup.setOnClickListener(v ->
                startActivity(new Intent(this, BackupActivity.class)));
        support.setOnClickListener(v -> {
            // open returns false when building or opening the link throws a RuntimeException, and
            // the user then gets a short toast.
            if (!SupportLinks.open(this, "settings", "manual-report", "")) {
                Toast.makeText(this, R.string.support_unavailable,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindLanguage() {
        // Any stored value other than "en", including none, is labelled as Russian.
        boolean english = "en".equals(LanguagePreferences.language(this));
        language.setText(getString(R.string.settings_language_value,
                getString(english ? R.string.language_en : R.string.language_ru)));
    }

    private void toggleLanguage() {
        // Flips between the two languages: "ru" becomes "en", and every other value becomes "ru".
        // recreate() reloads the resources in the new language.
        boolean russian = "ru".equals(LanguagePreferences.language(this));
        LanguagePreferences.setLanguage(this, russian ? "en" : "ru");
        recreate();
    }

    private void bindTheme() {
        theme.setText(getString(R.string.settings_theme_value,
                getString(ThemePreferences.labelRes(ThemePreferences.mode(this)))));
    }

    private void showThemePicker() {
        String[] modes = {
                "system", "light",
                "dark", "oled"
        };
        String[] labels = {
                getString(R.string.theme_system), getString(R.string.theme_light),
                getString(R.string.theme_dark), getString(R.string.theme_oled)
        };
        // A stored mode outside the four choices leaves the first entry (system) preselected; for
        // "dark", checked ends as 2.
        int checked = 0;
        String current = ThemePreferences.mode(this);
        for (int i = 0; i < modes.length; i++) if (modes[i].equals(current)) checked = i;
        new AlertDialog.Builder(this)
                .setTitle(R.string.theme_dialog_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    ThemePreferences.setMode(this, modes[which]);
                    dialog.dismiss();
                    // Recreating reapplies the new palette to every view on the screen.
                    recreate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void bindWatchdog() {
        watchdog.setText(getString(
                R.string.settings_watchdog_value, settings.watchdogMinutes()));
    }

    private void showWatchdogPicker() {
        // Presets in minutes. A stored value that is not listed leaves 60 preselected; for
        // example, 90 gives index 0, and 240 gives index 3.
        final int[] presets = {60, 120, 180, 240, 360, 720};
        String[] labels = new String[presets.length];
        int selected = 0;
        int current = settings.watchdogMinutes();
        for (int index = 0; index < presets.length; index++) {
            labels[index] = getString(
                    R.string.settings_minutes_value, presets[index]);
            if (presets[index] == current) selected = index;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_section_watchdog)
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    settings.setWatchdogMinutes(presets[which]);
                    // Only this button's label shows the value, so a relabel is enough and no
                    // recreate is needed.
                    bindWatchdog();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // settings is null when onCreate returned early for a recovery boot.
        if (recoveryBootPending() || settings == null) return;
        long epoch = SessionBoundary.epoch();
        // A new session epoch starts a fresh snapshot and mirror.
        if (epoch != preferenceEpoch) {
            preferenceEpoch = epoch;
            // The old cloud value belonged to the previous session, and the new snapshot is taken
            // from the store as it is now.
            cloudInitial = null;
            initialFarming = farmingValues();
            farmingMirror = new FarmingMirror(initialFarming);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (recoveryBootPending() || settings == null) return;
        // Epoch, mirror and snapshot are copied to locals so the async lambdas keep using this
        // stint's state even if onResume replaces the fields.
        long epoch = preferenceEpoch;
        // Nothing is uploaded when the session moved on after the snapshot was taken.
        if (!SessionBoundary.isEpoch(epoch)) return;
        // The application context keeps the async work from holding the activity.
        Context app = getApplicationContext();
        FarmingMirror mirror = farmingMirror;
        FarmingValues initial = mirror.initial;
        // Carries the JSON text read by the supplier over to the success callback.
        AtomicReference<String> body = new AtomicReference<>();
        WeakReference<SettingsActivity> ref = new WeakReference<>(this);
        AccountCloudStore.preferencesAsync(
                app,
                epoch,
                () -> {
                    // The supplier returns the JSON to send, or null to mean that nothing changed.
                    JSONObject farming = AccountPreferences.farming(app);
                    String current = farming.toString();
                    body.set(current);
                    // Skip the upload when nothing changed since the accepted mirror,
                    // or since the boot snapshot if nothing was accepted yet.
                    String accepted = mirror.accepted;
                    // Example: on the first stop after boot, accepted is null, so the snapshot's
                    // JSON is compared. If autoStop was toggled, the strings differ and farming is
                    // returned.
                    if (accepted == null && initial != null) {
                        try {
                            accepted = initial.json().toString();
                        } catch (JSONException exception) {
                            // A JSON build failure is rethrown unchecked as IllegalStateException.
                            throw new IllegalStateException(exception);
                        }
                    }
                    return current.equals(accepted) ? null : farming;
                },
                success -> {
                    // A null or empty result marks the read preferences as accepted.
                    if (success == null || success.isEmpty()) {
                        mirror.accepted = body.get();
                    }
                    // cloudInitial is activity state, so it is only touched on the main thread.
                    MAIN.post(() -> {
                        SettingsActivity owner = ref.get();
                        // The result is dropped if the activity is gone or destroyed, or if the
                        // session epoch changed meanwhile.
                        if (owner == null || owner.isDestroyed()
                                || !SessionBoundary.isEpoch(epoch)) return;
                        if (success != null && !success.isEmpty()) {
                            // A non-empty result leaves the mirror as it was, so cloudInitial
                            // takes the last accepted text, which is null if nothing was accepted
                            // yet.
                            owner.cloudInitial = mirror.accepted;
                        } else {
                            owner.cloudInitial = body.get();
                        }
                    });
                }
        );
    }

}

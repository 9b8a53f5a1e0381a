/*
 * The updater screen, built in code. It shows the installed and latest versions, the channel, the
 * current status with progress, and any error or access message; the release notes by section; a
 * screenshot gallery; the version history; the automation switches; and the details (node id,
 * runtime, support). Its buttons check, download, cancel, install and export through
 * UpdateCoordinator, whose listener redraws the screen. Colours come from the host's palette, or
 * else from the update configuration.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.ReleaseMedia;
import com.talnotia.skazka.update.ReleaseNotes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds the whole view tree once in onCreate, appending each view to one vertical column, and
 * keeps its own state limited to view references, colours and a few gallery and list counters.
 * From onResume to onPause it registers a listener with the coordinator, so every coordinator
 * change and every local toggle goes through render, which rewrites texts and visibilities from
 * the coordinator's current state. Screenshots decode on one background thread; each result is
 * dropped unless it still matches the shot on screen.
 */
public class UpdateActivity extends Activity {
    private UpdateCoordinator updates;
    /**
     * One fixed Runnable, so the remove in onPause finds the same object that onResume added.
     */
    private final Runnable listener = this::render;
    /**
     * A single thread runs screenshot loads one at a time in request order; onDestroy shuts it
     * down.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    /**
     * Resolved once in onCreate and read by section, label and button, so they must be set before
     * any of those helpers run.
     */
    private int text, muted, accent, surface;
    private LinearLayout content;
    private TextView versions, status, notes, history, details;
    private ProgressBar progress;
    private Button check, download, cancel, install, export, historyMore, notesDetails;
    private LinearLayout gallery, settings, detailsBox, historyBox;
    private UpdateScreenshotView image;
    private TextView counter;
    private boolean fullNotes;
    /** Set once the user closes the gallery; it then stays closed on this screen. */
    private boolean galleryClosed;
    /** Artifact whose screenshots the gallery shows. */
    private String galleryArtifact = "";
    /**
     * Rows of version history shown; each tap on the more button adds five.
     */
    private int historyRows = 5;
    /**
     * Index into shots of the screenshot on display; background loads compare against it to
     * discard stale results.
     */
    private int shot;
    /** Screenshots of the latest release in the current language. */
    private final List<JSONObject> shots = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updates = UpdateCoordinator.get(this);
        ThemePalette palette = updates.palette();
        UpdateConfiguration config = updates.config();
        // Each colour takes the host palette when one exists, otherwise the configured value, so a
        // null palette never reaches the views.
        int background = palette != null ? palette.background : config.background();
        surface = palette != null ? palette.surface : config.surface();
        text = palette != null ? palette.onSurface : config.text();
        muted = palette != null ? palette.onSurfaceSecondary : config.muted();
        accent = palette != null ? palette.primaryStrong : config.accent();
        // For example, at density 2.0 this is 32 pixels of padding on each side.
        int pad = dp(16);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(background);
        scroll.addView(content);

        // Every helper appends to content as it is called, so the order of these calls is the
        // order on screen.
        button(R.id.skazka_update_action_back, "update.back", v -> finish());
        TextView title = label(R.id.skazka_update_title, updates.tr("update.title"), 22, text);
        title.setTextColor(accent);
        versions = label(View.NO_ID, "", 16, text);
        status = label(View.NO_ID, "", 15, muted);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        content.addView(progress);
        // The refresh button in the history box calls check the same way.
        check = button(R.id.skazka_update_action_check, "update.check", v -> updates.check(null));
        download = button(R.id.skazka_update_action_download, "update.download", v -> updates.download());
        cancel = button(R.id.skazka_update_action_cancel, "update.cancel_download", v -> updates.cancel());
        install = button(R.id.skazka_update_action_install, "update.install", v -> updates.install(this));
        export = button(R.id.skazka_update_action_export, "update.export", v -> updates.export(this));

        label(View.NO_ID, updates.tr("update.notes"), 18, text);
        notes = label(View.NO_ID, "", 15, text);
        notesDetails = button(R.id.skazka_update_action_notes_details, "update.show_details", v -> {
            fullNotes = !fullNotes;
            render();
        });

        gallery = section();
        // The two callbacks may pass -1 or shots.size(); showShot wraps both.
        image = new UpdateScreenshotView(this, () -> showShot(shot - 1), () -> showShot(shot + 1));
        image.setId(R.id.skazka_update_gallery_image);
        image.setContentDescription(updates.tr("update.gallery_item"));
        gallery.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(360)));
        counter = label(gallery, R.id.skazka_update_gallery_counter, "", 14, muted);
        button(gallery, R.id.skazka_update_gallery_previous, "update.gallery_previous", v -> showShot(shot - 1));
        button(gallery, R.id.skazka_update_gallery_next, "update.gallery_next", v -> showShot(shot + 1));
        // render never reopens the gallery after this flag is set, even for a new release.
        button(gallery, R.id.skazka_update_gallery_close, "update.close", v -> {
            galleryClosed = true;
            gallery.setVisibility(View.GONE);
        });

        // The lambda reads historyBox when clicked, after the next line has assigned it.
        button(R.id.skazka_update_action_history, "update.history", v -> toggle(historyBox));
        historyBox = section();
        // Unlike the other sections, which section() leaves hidden, the history box starts open.
        historyBox.setVisibility(View.VISIBLE);
        history = label(historyBox, View.NO_ID, "", 14, text);
        historyMore = button(historyBox, R.id.skazka_update_action_history_more, "update.history_more", v -> {
            historyRows += 5;
            render();
        });
        button(historyBox, R.id.skazka_update_action_refresh, "update.history_refresh", v -> updates.check(null));

        button(R.id.skazka_update_action_preferences, "update.settings", v -> toggle(settings));
        settings = section();
        // The settings box must exist before these switches, because toggle adds them to it; the
        // last argument is the value used while the preference is unset.
        toggle(R.id.skazka_update_auto_check, "update.auto_check", "autoCheck", true);
        toggle(R.id.skazka_update_auto_download, "update.auto_download", "autoDownload", false);
        toggle(R.id.skazka_update_auto_prompt, "update.auto_prompt", "autoPrompt", false);
        label(settings, View.NO_ID, updates.tr("update.automation_help"), 13, muted);

        button(R.id.skazka_update_action_details, "update.details", v -> toggle(detailsBox));
        detailsBox = section();
        details = label(detailsBox, View.NO_ID, "", 14, text);
        button(detailsBox, View.NO_ID, "update.copy_node", v -> {
            String node = updates.details().nodeId();
            // Nothing is copied when the node id is empty.
            if (!node.isEmpty()) getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText(updates.tr("update.node_id"), node));
        });
        button(detailsBox, R.id.skazka_update_action_support, "update.support", v -> {
            // Support opens only when the application implements UpdatePresentation; otherwise the
            // tap does nothing.
            if (getApplication() instanceof UpdatePresentation host) host.openUpdateSupport(this);
        });
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before render means a change that arrives during the first draw still
        // triggers another redraw.
        updates.listeners.add(listener);
        updates.foreground(this);
        // An explicit redraw picks up anything that changed while the screen was paused and not
        // listening.
        render();
    }

    @Override
    protected void onPause() {
        updates.listeners.remove(listener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        images.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The installer's request code goes back to the coordinator, which knows which install it
        // belongs to.
        updates.installerReturned(requestCode);
    }

    /** Redraws everything from the coordinator's current state. */
    private void render() {
        // Listener callbacks can arrive while the activity is closing; drawing then is skipped.
        if (isFinishing() || isDestroyed()) return;
        JSONObject latest = updates.latest();
        boolean english = updates.config().english();
        // ready is only true when a newer release exists, so a downloaded but outdated build is
        // never offered.
        boolean newer = updates.newer(), ready = newer && updates.ready(), busy = updates.busy;
        String latestName = latest.optString("versionName");
        versions.setText(updates.tr("update.current") + ": " + updates.installedName() + "\n"
                + updates.tr("update.latest") + ": " + (latestName.isEmpty() ? "—" : latestName) + "\n"
                + updates.tr("update.channel") + ": " + channelName(updates.channel()));
        // Status text priority: the progress message while busy, else the access message, then the
        // error, then the stored install state, and last a summary of the release.
        String message = busy ? updates.message() : updates.accessMessage();
        if (message.isEmpty()) message = updates.errorMessage();
        if (message.isEmpty()) message = switch (updates.prefs.getString("installState", "")) {
            case "confirmation" -> updates.tr("update.install_waiting");
            case "success" -> updates.tr("update.install_success");
            // A cancelled or failed install is mentioned only while a newer release is still
            // pending.
            case "cancelled", "failure" -> newer ? updates.tr("update.install_incomplete") : "";
            case "external" -> updates.tr("update.external_dispatched");
            default -> "";
        };
        if (message.isEmpty()) {
            // For example, latest 2.4 not yet downloaded gives the available text followed by 2.4;
            // once ready, the install-ready text.
            message = latestName.isEmpty() ? updates.tr("update.no_release")
                    : ready ? updates.tr("update.install_ready")
                    : newer ? updates.tr("update.available") + latestName
                    : updates.tr("update.no_newer");
        }
        status.setText(message);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        progress.setProgress(updates.progress);
        check.setEnabled(!busy);
        // Download appears only for the native profile, when a newer release exists but is not
        // downloaded yet.
        download.setVisibility(newer && !ready && updates.nativeProfile() ? View.VISIBLE : View.GONE);
        download.setEnabled(!busy);
        cancel.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Without the native profile a newer release is handed to an external installer, and the
        // install button is relabelled for it.
        boolean external = newer && !updates.nativeProfile();
        install.setText(updates.tr(external ? "update.external_install" : "update.install"));
        install.setVisibility(ready || external ? View.VISIBLE : View.GONE);
        install.setEnabled(!busy);
        export.setVisibility(ready && getApplication() instanceof UpdatePresentation host
                && host.canExportUpdate() ? View.VISIBLE : View.GONE);

        notes.setText(notesText(latest));
        notesDetails.setText(updates.tr(fullNotes ? "update.hide_details" : "update.show_details"));
        renderHistory();
        UpdateDetails info = updates.details();
        details.setText(updates.tr("update.node_id") + ": " + info.nodeId() + "\n"
                + updates.tr("update.runtime") + ": " + info.runtimeRevision() + " " + info.runtimeSigner());
        findViewById(R.id.skazka_update_action_support).setVisibility(info.supportAvailable() ? View.VISIBLE : View.GONE);

        // Screenshots are rebuilt on every render, keeping only those whose locale matches the
        // current language.
        shots.clear();
        JSONArray media = latest.optJSONArray("screenshots");
        for (int i = 0; media != null && i < media.length(); i++) {
            JSONObject item = media.optJSONObject(i);
            if (item != null && ReleaseMedia.matchesLocale(item.optString("locale"), english)) shots.add(item);
        }
        if (shots.isEmpty() || galleryClosed) {
            gallery.setVisibility(View.GONE);
        } else if (!galleryArtifact.equals(latest.optString("sha256"))) {
            galleryArtifact = latest.optString("sha256");
            gallery.setVisibility(View.VISIBLE);
            showShot(0);
        }
    }

    /** Summary plus the first section, or every section when the details are open. */
    private String notesText(JSONObject item) {
        ReleaseNotes.Document document = updates.presentation(item);
        if (document.isEmpty()) return updates.tr("update.notes_missing");
        StringBuilder out = new StringBuilder(document.summary());
        int shown = 0;
        for (ReleaseNotes.Section section : document.sections()) {
            // With details closed, shown is 0 on the first section and 1 on the second, so only
            // the first section follows the summary.
            if (!fullNotes && shown++ > 0) break;
            // Separators are added only after existing text, so an empty summary does not start
            // with blank lines.
            if (out.length() > 0) out.append("\n\n");
            out.append(updates.tr("update.release_" + section.kind())).append('\n');
            out.append(String.join("\n", section.items()));
        }
        return out.toString();
    }

    private void renderHistory() {
        StringBuilder out = new StringBuilder();
        int rows = 0;
        try {
            JSONArray items = updates.cachedHistory();
            // For example, 12 entries with a limit of 5 show five rows and the more button; after
            // two taps the limit is 15 and all 12 show with the button hidden.
            for (int i = 0; i < items.length() && rows < historyRows; i++, rows++) {
                JSONObject row = items.getJSONObject(i);
                String date = row.optString("publishedAt");
                if (out.length() > 0) out.append("\n\n");
                out.append(updates.tr("update.version_label")).append(' ').append(row.optString("versionName"))
                        .append(" · ").append(date.isEmpty() ? updates.tr("update.date_missing") : date);
                // This local text shadows the colour field of the same name.
                String text = updates.notes(row);
                if (!text.isEmpty()) out.append('\n').append(text);
            }
            historyMore.setVisibility(items.length() > historyRows ? View.VISIBLE : View.GONE);
            history.setText(rows == 0 ? updates.tr("update.history_empty") : out.toString());
        } catch (Exception e) {
            history.setText(updates.tr("update.error.history"));
        }
    }

    /** Loads one screenshot off the main thread; indexes wrap around. */
    private void showShot(int index) {
        if (shots.isEmpty()) {
            counter.setText(updates.tr("update.gallery_locale_missing"));
            return;
        }
        // floorMod wraps both ways: with four shots, index -1 becomes 3 and index 4 becomes 0.
        shot = Math.floorMod(index, shots.size());
        JSONObject item = shots.get(shot);
        JSONObject latest = updates.latest();
        String version = latest.optString("versionName"), artifact = latest.optString("sha256");
        counter.setText(updates.tr("update.gallery") + " " + (shot + 1) + "/" + shots.size());
        // The display width is passed as the decode size, never below one pixel.
        int pixels = Math.max(getResources().getDisplayMetrics().widthPixels, 1);
        // Captured now so the result can be compared with shot once it arrives.
        int requested = shot;
        images.execute(() -> {
            Bitmap bitmap;
            try {
                bitmap = updates.screenshot(item, version, artifact, pixels);
            } catch (Exception e) {
                // A failed load is turned into null so the UI step still runs and can report it.
                bitmap = null;
            }
            Bitmap loaded = bitmap;
            runOnUiThread(() -> {
                // The user may have moved on or closed the screen while this decoded; such results
                // are dropped.
                if (isDestroyed() || requested != shot) return;
                if (loaded == null) counter.setText(updates.tr("update.error.screenshot"));
                image.setImageBitmap(loaded);
            });
        });
    }

    private String channelName(String channel) {
        return switch (channel) {
            case "public" -> updates.tr("update.channel_public");
            case "stable" -> updates.tr("update.channel_stable");
            case "preview" -> updates.tr("update.channel_preview");
            // Both spellings of the private test channel share one label; any unknown channel
            // shows a dash.
            case "private-test", "test" -> updates.tr("update.channel_private_test");
            case "private" -> updates.tr("update.channel_private");
            default -> "—";
        };
    }

    private void toggle(int id, String key, String preference, boolean fallback) {
        Switch toggle = new Switch(this);
        toggle.setId(id);
        toggle.setText(updates.tr(key));
        toggle.setTextColor(text);
        toggle.setChecked(updates.prefs.getBoolean(preference, fallback));
        toggle.setOnCheckedChangeListener((view, checked) -> {
            // The preference is written with apply, which returns before it reaches disk, and the
            // coordinator is then asked to reschedule and told of the change.
            updates.prefs.edit().putBoolean(preference, checked).apply();
            updates.schedule();
            updates.preferencesChanged();
        });
        settings.addView(toggle);
    }

    private static void toggle(View view) {
        // Flips between visible and gone; a view that is invisible becomes visible.
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private LinearLayout section() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(surface);
        // Sections start hidden; callers open them through their toggle buttons.
        box.setVisibility(View.GONE);
        content.addView(box);
        return box;
    }

    private TextView label(int id, String value, int size, int color) {
        return label(content, id, value, size, color);
    }

    private TextView label(ViewGroup parent, int id, String value, int size, int color) {
        TextView view = new TextView(this);
        view.setId(id);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Four density-independent pixels above and below separate stacked labels.
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    private Button button(int id, String key, View.OnClickListener click) {
        return button(content, id, key, click);
    }

    private Button button(ViewGroup parent, int id, String key, View.OnClickListener click) {
        Button view = new Button(this);
        view.setId(id);
        // Button text is shown as translated, not forced to capitals.
        view.setAllCaps(false);
        view.setText(updates.tr(key));
        view.setTextColor(accent);
        view.setOnClickListener(click);
        parent.addView(view);
        return view;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, so 16 at density 1.5 gives 24.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

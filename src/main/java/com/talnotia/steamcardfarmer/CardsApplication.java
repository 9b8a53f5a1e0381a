/*
 * Keeps the update library's settings and screen look in step with backup recovery, so update
 * features only switch on after the "skazka-update" file has been prepared for the current backup
 * generation. While updates are off, the library's writes are held in pendingPreferences, tagged
 * with that generation. Each preparation runs on the single worker thread: it waits for recovery,
 * runs the migration, commits the held writes, builds the next Presentation and activates the
 * wrapper, all under SessionBoundary.LOCK. updatesEnabled compares preparedEpoch with the live
 * generation, so a new generation turns updates off until the next preparation. Lifecycle
 * callbacks send the library's update screen to this package's UpdateActivity while updates are
 * off, and track which update screen is visible.
 */
package com.talnotia.steamcardfarmer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.skazka.update.android.UpdateConfiguration;
import com.talnotia.skazka.update.android.UpdateCoordinator;
import com.talnotia.skazka.update.android.UpdateDetails;
import com.talnotia.skazka.update.android.UpdatePresentation;
import com.talnotia.skazka.update.android.UpdateText;
import com.talnotia.skazka.websurface.SkazkaWebSurface;
import com.talnotia.steamcardfarmer.data.BackupRecovery;
import com.talnotia.steamcardfarmer.i18n.LanguagePreferences;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.ui.ThemePreferences;
import com.talnotia.steamcardfarmer.update.CardsUpdateAdapter;
import com.talnotia.steamcardfarmer.update.CardsUpdatePolicy;
import com.talnotia.steamcardfarmer.update.CardsUpdatePreferences;
import com.talnotia.steamcardfarmer.update.DeferredUpdatePreferences;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class CardsApplication
        extends Application
        implements UpdatePresentation,
        CardsUpdatePreferences.Storage,
        CardsUpdatePreferences.DeferredWriter {
    /**
     * Starts with the English flag off, the system theme and empty details, and stays that way
     * until a preparation succeeds; volatile because the worker writes it and main-thread getters
     * read it.
     */
    private volatile Presentation presentation = presentation(
            false,
            SkazkaThemeCore.resolve("system", false),
            UpdateDetails.EMPTY);
    /**
     * Holds the backup generation of the last successful preparation, and -1 while none has
     * succeeded; updatesEnabled compares it with the live generation, and a failed preparation
     * resets it to -1.
     */
    private volatile long preparedEpoch = -1L;
    private final CardsUpdateAdapter adapter = new CardsUpdateAdapter(this);
    /**
     * Handed to the update library in place of its real file; the two suppliers let it check
     * readability and the current generation, and prepareUpdatePresentation activates it.
     */
    private final DeferredUpdatePreferences preferences =
            new DeferredUpdatePreferences(
                    BackupRecovery::preferencesReadable,
                    BackupRecovery::generation
            );
    private final CardsUpdatePreferences migration =
            new CardsUpdatePreferences();
    /**
     * Runs every preparation in order on one thread, so prepareUpdatePresentation() never overlaps
     * itself; as a daemon thread it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cards-update-preferences");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards pendingPreferences and pendingPreferencesEpoch; preparation takes it inside
     * SessionBoundary.LOCK, while deferUpdatePreferences takes it on its own.
     */
    private final Object preferenceChangesLock = new Object();
    private final Map<String, PendingPreference> pendingPreferences =
            new HashMap<>();
    /**
     * The backup generation that the held entries belong to; -1 before anything has been held.
     */
    private long pendingPreferencesEpoch = -1L;
    /**
     * Read and written only on the worker thread, so at most one whenSettled callback waits at a
     * time.
     */
    private boolean waitingForRecovery;
    /**
     * The library update screen that is resumed right now; openExternalUpdate acts only for this
     * instance.
     */
    private Activity visibleUpdate;

    // The update library's preference file is served through the deferred wrapper.
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return "skazka-update".equals(name)
                ? preferences
                : super.getSharedPreferences(name, mode);
    }

    /**
     * Opens the real file, skipping the redirect in getSharedPreferences.
     */
    @Override
    public SharedPreferences durableUpdatePreferences() {
        return super.getSharedPreferences(
                "skazka-update",
                MODE_PRIVATE
        );
    }

    /**
     * Returns false once updates are enabled, meaning nothing was held; otherwise it keeps the
     * values for the current generation and returns true.
     */
    @Override
    public boolean deferUpdatePreferences(Map<String, Object> values) {
        synchronized (preferenceChangesLock) {
            if (updatesEnabled()) return false;
            if (!BackupRecovery.preferencesReadable()) {
                return true;
            }
            long epoch = BackupRecovery.generation();
            // A new generation first drops entries held for the old one; for example, entries held
            // under generation 3 are cleared before a write under generation 4 is stored.
            if (pendingPreferencesEpoch != epoch) {
                pendingPreferences.clear();
                pendingPreferencesEpoch = epoch;
            }
            values.forEach((key, value) ->
                    pendingPreferences.put(
                            key,
                            new PendingPreference(value)
                    ));
        }
        // Queues a preparation so the held values get committed and the wrapper can be activated.
        prepareUpdatePresentation(null);
        return true;
    }

    /**
     * Wraps each held value in a new object, so the check after commit can tell a replaced entry
     * by reference even when the new value is equal.
     */
    private record PendingPreference(Object value) {}

    /**
     * Takes a copy of the held writes under the lock and commits it without the lock. Afterwards
     * it removes only the entries that no deferral replaced in the meantime.
     */
    private void applyPendingPreferences(
            SharedPreferences target,
            long expectedEpoch
    ) {
        Map<String, PendingPreference> pending;
        synchronized (preferenceChangesLock) {
            // The held entries belong to another generation, so they are thrown away and nothing
            // is written.
            if (pendingPreferencesEpoch != expectedEpoch) {
                pendingPreferences.clear();
                return;
            }
            // Copying lets deferUpdatePreferences keep adding entries while the commit below runs.
            pending = new HashMap<>(pendingPreferences);
        }
        if (pending.isEmpty()) return;
        SharedPreferences.Editor editor = target.edit();
        for (Map.Entry<String, PendingPreference> item : pending.entrySet()) {
            Object value = item.getValue().value();
            // Only Boolean and Long values can be held; any other type throws, the worker reports
            // FAILED, and the entries stay held.
            if (value instanceof Boolean bool) {
                editor.putBoolean(item.getKey(), bool);
            } else if (value instanceof Long number) {
                editor.putLong(item.getKey(), number);
            } else {
                throw new IllegalArgumentException(
                        "invalid_update_preference_change"
                );
            }
        }
        // commit is synchronous; if it fails, the exception leaves every entry held for the next
        // preparation.
        if (!editor.commit()) {
            throw new IllegalStateException(
                    "update_preference_change_failed"
            );
        }
        synchronized (preferenceChangesLock) {
            // Only drop entries that were not replaced while committing.
            for (Map.Entry<String, PendingPreference> item :
                    pending.entrySet()) {
                // Compared by reference: each deferral creates a new PendingPreference, so an
                // entry stored again after the copy stays held even if its value is equal.
                if (pendingPreferences.get(item.getKey())
                        == item.getValue()) {
                    pendingPreferences.remove(item.getKey());
                }
            }
        }
    }

    /**
     * Registers the screen callbacks first, then queues the first preparation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // True only for the library's own update activity.
            private boolean isLibraryUpdateScreen(Activity activity) {
                return activity instanceof com.talnotia.skazka.update.android.UpdateActivity;
            }

            @Override
            public void onActivityPreCreated(
                    Activity activity,
                    Bundle savedInstanceState
            ) {
                // Before the library's update screen builds, it is replaced by this package's
                // UpdateActivity while updates are off.
                if (isLibraryUpdateScreen(activity) && !updatesEnabled()) {
                    activity.startActivity(new Intent(activity, UpdateActivity.class));
                    activity.finish();
                }
            }


            @Override
            public void onActivityCreated(Activity a, Bundle b) {}

            @Override
            public void onActivityStarted(Activity a) {}

            // Checks again on resume, because a new generation can turn updates off after the
            // screen was created; otherwise it records the screen and marks the adapter as in the
            // foreground.
            @Override
            public void onActivityResumed(Activity a) {
                if (isLibraryUpdateScreen(a)) {
                    if (!updatesEnabled()) {
                        a.startActivity(new Intent(a, UpdateActivity.class));
                        a.finish();
                        return;
                    }
                    visibleUpdate = a;
                    adapter.foreground(true);
                }
            }

            @Override
            public void onActivityPaused(Activity a) {}

            // Clears only if this exact instance was recorded, so another activity stopping leaves
            // the visible screen alone.
            @Override
            public void onActivityStopped(Activity a) {
                if (visibleUpdate == a) {
                    visibleUpdate = null;
                    adapter.foreground(false);
                }
            }

            // Clears here too, in case the screen is destroyed while still recorded.
            @Override
            public void onActivityDestroyed(Activity a) {
                if (visibleUpdate == a) {
                    visibleUpdate = null;
                    adapter.foreground(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle o) {}
        });
        prepareUpdatePresentation(null);
    }



    /**
     * Runs only on the worker thread. If recovery has not settled, it registers one retry for when
     * recovery settles and returns; after a recovery failure it does not retry.
     */
    private void prepareUpdatePresentation() throws Exception {
        if (!BackupRecovery.ready(this)) {
            if (!waitingForRecovery && !BackupRecovery.failed()) {
                waitingForRecovery = true;
                BackupRecovery.whenSettled(() ->
                        worker.execute(() -> {
                            // The retry also runs on the worker thread, so waitingForRecovery is
                            // only touched there.
                            waitingForRecovery = false;
                            if (!BackupRecovery.failed()) {
                                prepareUpdatePresentation(
                                        null
                                );
                            }
                        }));
            }
            return;
        }
        // Holds SessionBoundary.LOCK for the whole preparation, so the generation read here cannot
        // be acted on halfway through a session change guarded by the same lock.
        synchronized (SessionBoundary.LOCK) {
            if (!BackupRecovery.preferencesReadable()) return;
            long epoch = BackupRecovery.generation();
            SharedPreferences raw = super.getSharedPreferences("skazka-update", MODE_PRIVATE);
            // getAll waits until the file has loaded from disk before the migration and the
            // wrapper use it.
            raw.getAll();
            // Gives the migration the old app-update-settings-v1 file, this epoch and the worker
            // thread.
            migration.prepare(raw, super.getSharedPreferences("app-update-settings-v1", MODE_PRIVATE), epoch,
                    worker);
            // Held writes are committed before the wrapper is activated, so the library never
            // reads values older than its own writes.
            applyPendingPreferences(raw, epoch);
            NodeIdentityCore.initialize(this);
            UpdateDetails details = new UpdateDetails(NodeIdentityCore.nodeRef(this), "", "", true);
            Presentation next = presentation(
                    "en".equals(LanguagePreferences.language(this)),
                    ThemePreferences.palette(this),
                    details
            );
            // Gives up if recovery moved to a new generation during the work above; a later
            // preparation for the new generation starts again.
            if (!BackupRecovery.preferencesReadable()
                    || epoch != BackupRecovery.generation()) {
                return;
            }
            // Schedules updates only the first time a generation is prepared, not on every repeat.
            boolean schedule = preparedEpoch != epoch;
            synchronized (preferenceChangesLock) {
                // A deferral that arrived after the commit in applyPendingPreferences leaves
                // entries held; activation waits, because that deferral already queued another
                // preparation that will commit them.
                if (!pendingPreferences.isEmpty()) return;
                // The wrapper, the presentation and preparedEpoch change together under the lock,
                // so updatesEnabled turns true only once the wrapper is active.
                preferences.activate(raw, epoch);
                presentation = next;
                preparedEpoch = epoch;
            }
            if (schedule) UpdateCoordinator.get(this).schedule();
        }
    }

    /**
     * A null Runnable becomes a null callback, so nothing is posted.
     */
    public void prepareUpdatePresentation(Runnable ready) {
        prepareUpdatePresentationResult(ready == null ? null : result -> ready.run());
    }

    /**
     * Reads the generation before preparing. It returns READY only if updates are on and the
     * generation has not changed. For example, if the run starts at epoch 5 and recovery moves to
     * 6, the result is WAITING with epoch 5. An exception gives FAILED and resets preparedEpoch,
     * which turns updates off.
     */
    public void prepareUpdatePresentationResult(
            Consumer<PreparationResult> ready
    ) {
        worker.execute(() -> {
            long epoch = BackupRecovery.generation();
            PreparationOutcome outcome;
            try {
                prepareUpdatePresentation();
                outcome = updatesEnabled() && epoch == BackupRecovery.generation()
                        ? PreparationOutcome.READY
                        : PreparationOutcome.WAITING;
            } catch (Exception e) {
                preparedEpoch = -1L;
                outcome = PreparationOutcome.FAILED;
            }
            PreparationResult result =
                    new PreparationResult(outcome, epoch);
            // The callback always runs on the main thread.
            if (ready != null) main.post(() -> ready.accept(result));
        });
    }

    public enum PreparationOutcome {
        READY,
        WAITING,
        FAILED
    }

    public record PreparationResult(
            PreparationOutcome outcome,
            long epoch
    ) {}

    /**
     * The boolean after the English flag is true for light backgrounds: a white background has
     * luminance 1.0, which is above 0.5.
     */
    private static Presentation presentation(boolean english, ThemePalette palette, UpdateDetails details) {
        return new Presentation(
                new UpdateConfiguration(
                        CardsUpdatePolicy.APP_ID,
                        "https://updates.example/api/releases",
                        CardsUpdatePolicy.ASSET_ROOT,
                        english,
                        Color.luminance(palette.background) > 0.5f,
                        palette.background,
                        palette.surface,
                        palette.onSurface,
                        palette.onSurfaceSecondary,
                        palette.primaryStrong),
                palette,
                details);
    }

    private record Presentation(
            UpdateConfiguration config,
            ThemePalette palette,
            UpdateDetails details
    ) {}


    /**
     * True only while preparedEpoch equals the live generation; for example, prepared at 4 with
     * the generation still at 4 gives true, and a move to 5 gives false until the next
     * preparation.
     */
    @Override
    public boolean updatesEnabled() {
        return BackupRecovery.preferencesReadable()
                && preparedEpoch == BackupRecovery.generation();
    }
    @Override
    public UpdateAdapter updateAdapter() {
        return adapter;
    }
    @Override
    public UpdateConfiguration updateConfiguration() {
        return presentation.config();
    }
    @Override
    public ThemePalette updatePalette() {
        return presentation.palette();
    }
    /**
     * Hides the node details while updates are off.
     */
    @Override
    public UpdateDetails updateDetails() {
        return updatesEnabled()
                ? presentation.details()
                : UpdateDetails.EMPTY;
    }

    /**
     * Reports "unknown" instead of asking the adapter while updates are off.
     */
    @Override
    public String updateChannel() {
        return updatesEnabled()
                ? adapter.channelSnapshot()
                : "unknown";
    }


    /**
     * Always returns the empty snapshot.
     */
    @Override
    public UpdateText.Snapshot updateTextSnapshot() {
        return UpdateText.Snapshot.EMPTY;
    }
    @Override
    public boolean openUpdateSupport(Activity activity) {
        return SupportLinks.open(activity, "update", "manual-report", "");
    }
    /**
     * Acts only for the recorded visible update screen that is alive and focused, while updates
     * are on, and only if the adapter accepts the URI; the page then opens with the current
     * palette's colours.
     */
    @Override
    public void openExternalUpdate(Activity activity, URI uri) {
        if (activity != visibleUpdate
                || !updatesEnabled()
                || activity.isFinishing()
                || activity.isDestroyed()
                || !activity.hasWindowFocus()
                || !adapter.consumeExternal(uri)) {
            return;
        }
        ThemePalette palette = presentation.palette();
        SkazkaWebSurface.openHttps(
                activity,
                uri.toString(),
                palette.primaryStrong,
                palette.background);
    }
}

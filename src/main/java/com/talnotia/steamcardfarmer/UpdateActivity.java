/*
 * Builds a small status screen in code and, on every foreground entry, asks CardsApplication to
 * prepare the update presentation result. Each request gets a generation token, and pause, stop
 * and destroy bump the generation so late callbacks are ignored. A READY result with updates
 * enabled opens the library's update activity and finishes this one, and FAILED shows a retry
 * button. A stale or unready result either asks again once or waits for BackupRecovery to settle.
 */
package com.talnotia.steamcardfarmer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.android.component.SkazkaButton;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.android.UpdateText;
import com.talnotia.steamcardfarmer.data.BackupRecovery;
import com.talnotia.steamcardfarmer.ui.ThemePreferences;

import java.lang.ref.WeakReference;

/**
 * Small presentation host that waits for backup recovery and the update
 * presentation result, then opens the full update activity.
 */
public final class UpdateActivity extends BaseActivity {
    private UpdateText texts;
    private TextView status;
    private Button retry;
    /**
     * Incremented for each request and on every lifecycle exit; callbacks act only when their
     * captured token still equals it.
     */
    private long generation;
    /**
     * Prevents a second preparation request while one is outstanding.
     */
    private boolean preparing;
    private boolean foreground;
    /**
     * Counts automatic re-requests while preferences are readable; it is reset on resume, on a
     * retry click and after recovery settles.
     */
    private int deferredRetries;
    /**
     * Handle from BackupRecovery.whenSettled; it is closed before each new request and whenever
     * the activity leaves the foreground.
     */
    private AutoCloseable recoveryObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (recoveryBootPending()) return;
        // English texts are used only when the first configured locale's language is "en".
        texts = new UpdateText(this, "en".equals(getResources()
                .getConfiguration().getLocales().get(0).getLanguage()),
                UpdateText.Snapshot.EMPTY);
        ThemePalette palette = ThemePreferences.palette(this);
        // 24 dp converted to pixels; at density 2.75 this gives 66.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(palette.background);
        status = new TextView(this);
        status.setTextSize(18);
        status.setTextColor(palette.onSurface);
        layout.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        retry = new Button(this);
        retry.setAllCaps(false);
        retry.setText(texts.get("update.check"));
        SkazkaButton.apply(retry, palette, SkazkaButton.Variant.SECONDARY);
        retry.setOnClickListener(v -> {
            // Clicks that arrive outside the foreground or after finishing are ignored.
            if (foreground && !isFinishing() && !isDestroyed()) {
                // A failed recovery is restarted before the update result is requested again.
                if (BackupRecovery.failed()) {
                    BackupRecovery.retry(getApplicationContext());
                }
                deferredRetries = 0;
                beginPreparation();
            }
        });
        layout.addView(retry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        showChecking();
        setContentView(layout);
    }

    private void showChecking() {
        status.setText(texts.get("update.status.checking"));
        // The retry button is hidden and disabled while a check is running.
        retry.setVisibility(View.GONE);
        retry.setEnabled(false);
    }

    private void showFailure() {
        status.setText(texts.get("update.error.failed"));
        retry.setVisibility(View.VISIBLE);
        retry.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (recoveryBootPending()) return;
        // Each foreground entry allows one automatic retry.
        foreground = true;
        deferredRetries = 0;
        beginPreparation();
    }

    private boolean current(long expected) {
        return foreground && generation == expected && !isFinishing() && !isDestroyed();
    }

    private void beginPreparation() {
        // Returns early while a request is pending or the activity is not in the foreground, so
        // requests never overlap.
        if (!foreground || preparing || isFinishing() || isDestroyed()) return;
        closeRecoveryObserver();
        preparing = true;
        showChecking();
        // Pre-increment gives each request a new token, which the callback captures.
        long token = ++generation;
        // Recovery generation seen at request time, used to spot a recovery that restarted while
        // the request was pending.
        long observed = BackupRecovery.generation();
        WeakReference<UpdateActivity> ref = new WeakReference<>(this);
        CardsApplication application = (CardsApplication) getApplication();
        application.prepareUpdatePresentationResult(result -> {
            UpdateActivity activity = ref.get();
            // Callbacks from an earlier request or a finished foreground stint do nothing.
            if (activity == null || !activity.current(token)) return;
            activity.preparing = false;
            // The result is discarded when recovery restarted after the request, or when the
            // result was built for a different recovery generation.
            if (observed != BackupRecovery.generation()
                    || result.epoch() != observed) {
                activity.continueWaiting();
                return;
            }
            if (result.outcome() == CardsApplication.PreparationOutcome.FAILED) {
                activity.showFailure();
            } else if (result.outcome() == CardsApplication.PreparationOutcome.READY
                    && application.updatesEnabled()) {
                activity.startActivity(new Intent(activity, com.talnotia.skazka.update.android.UpdateActivity.class));
                activity.finish();
            } else {
                activity.continueWaiting();
            }
        });
    }

    private void continueWaiting() {
        // With readable preferences, only one automatic re-request is made. deferredRetries 0
        // becomes 1 and asks again; the next call finds 1 and shows failure.
        if (BackupRecovery.preferencesReadable()) {
            if (deferredRetries++ == 0) beginPreparation();
            else showFailure();
            return;
        }
        // Unreadable preferences mean waiting for recovery instead, replacing any earlier
        // observer.
        closeRecoveryObserver();
        long token = generation;
        WeakReference<UpdateActivity> ref = new WeakReference<>(this);
        // Preferences are unreadable until recovery settles; continue only in the
        // same foreground once it does.
        recoveryObserver = BackupRecovery.whenSettled(() -> {
            UpdateActivity activity = ref.get();
            if (activity != null) {
                // The settle callback's thread is not known here, so UI work is moved to the main
                // thread.
                activity.runOnUiThread(() -> {
                    UpdateActivity owner = ref.get();
                    // The token check means the wait only continues in the same foreground stint
                    // that started it.
                    if (owner != null && owner.current(token)) {
                        owner.closeRecoveryObserver();
                        if (BackupRecovery.failed()) owner.showFailure();
                        else {
                            owner.deferredRetries = 0;
                            owner.beginPreparation();
                        }
                    }
                });
            }
        });
    }

    private void closeRecoveryObserver() {
        if (recoveryObserver != null) {
            try {
                recoveryObserver.close();
            } catch (Exception ignored) {
            }
        }
        recoveryObserver = null;
    }

    @Override
    protected void onPause() {
        // Leaving the foreground invalidates pending callbacks and drops the observer; onStop and
        // onDestroy repeat this so every exit path clears the state.
        foreground = false;
        preparing = false;
        generation++;
        closeRecoveryObserver();
        super.onPause();
    }

    @Override
    protected void onStop() {
        foreground = false;
        preparing = false;
        generation++;
        closeRecoveryObserver();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        foreground = false;
        preparing = false;
        generation++;
        closeRecoveryObserver();
        super.onDestroy();
    }
}

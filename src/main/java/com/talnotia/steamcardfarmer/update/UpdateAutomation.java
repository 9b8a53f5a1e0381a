/*
 * Starts an update check on screen only for a CardsApplication activity asked to prompt, with one
 * preparation in flight at a time. The activity is held weakly and checked again before each step,
 * so a closed screen is neither kept alive nor shown the update.
 */
package com.talnotia.steamcardfarmer.update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.talnotia.skazka.update.android.UpdateCoordinator;
import com.talnotia.steamcardfarmer.CardsApplication;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateAutomation {
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private UpdateAutomation() {
    }

    public interface Listener {
        void onState(String state, int progress);
    }

    public static void run(Context context, boolean promptDownload, Listener listener) {
        if (!promptDownload || !(context instanceof Activity activity)) return;
        Application application = activity.getApplication();
        if (!(application instanceof CardsApplication cardsApplication)) return;
        // A second call while a preparation is pending is dropped. The flag is cleared only when
        // the preparation callback runs.
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }
        var activityReference = new WeakReference<Activity>(activity);
        cardsApplication.prepareUpdatePresentation(() -> {
            RUNNING.set(false);
            Activity current = activityReference.get();
            if (current == null || current.isFinishing() || current.isDestroyed()
                    || !cardsApplication.updatesEnabled()) return;
            // restore's callback may run later, so the activity state and the updates switch are
            // checked again before foregrounding.
            UpdateCoordinator.get(cardsApplication).restore(() -> {
                if (!current.isFinishing() && !current.isDestroyed()
                        && cardsApplication.updatesEnabled()) {
                    UpdateCoordinator.get(cardsApplication).foreground(current);
                }
            });
            // The listener gets "idle" once restore has been requested, without waiting for its
            // callback. It is not called when the activity is gone or updates are off.
            if (listener != null) listener.onState("idle", 0);
        });
    }
}

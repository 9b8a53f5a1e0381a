/*
 * Brings the app's own task back to the front after sign-in happens elsewhere. It first moves an
 * existing task to the front, then sends an activity PendingIntent with background-start
 * permission where the platform version supports it. requestUntilVisible repeats that request and
 * polls the shared resumed flag on a Handler, and it succeeds only after several consecutive
 * resumed checks. One stability counter is shared across all attempts, and every scheduled step
 * stops silently once the active supplier returns false.
 */
package com.talnotia.skazka.auth.steam.android;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class SteamAuthReturnController {
    /**
     * The request code is fixed, so with FLAG_UPDATE_CURRENT each request refreshes the same
     * PendingIntent instead of creating new ones.
     */
    private static final int REQUEST_CODE = 7302;
    /**
     * With a 500 ms delay and the app resumed at once, five checks put success 2500 ms after the
     * request.
     */
    private static final int STABLE_VISIBILITY_CHECKS = 5;

    private SteamAuthReturnController() {
    }

    public static boolean request(Context context, Class<?> targetActivity) {
        // Tried first, and its result becomes the answer only when sending the PendingIntent
        // fails.
        boolean taskMoved = moveAppTaskToFront(context);
        // NEW_TASK allows starting from a non-Activity context, and SINGLE_TOP with CLEAR_TOP
        // reuses an existing target instance instead of stacking a new one.
        Intent intent = new Intent(context, targetActivity)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        try {
            PendingIntent pending;
            // From API 35 the creator of the PendingIntent also grants its background-start
            // privilege, through the creation options.
            if (Build.VERSION.SDK_INT >= 35) {
                ActivityOptions creatorOptions = ActivityOptions.makeBasic();
                // Mode 3 is used from API 36 on, the "allowed" mode before that.
                int creatorMode = Build.VERSION.SDK_INT >= 36
                    ? 3
                    : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;
                creatorOptions.setPendingIntentCreatorBackgroundActivityStartMode(creatorMode);
                pending = PendingIntent.getActivity(
                    context, REQUEST_CODE, intent, flags, creatorOptions.toBundle());
            } else {
                pending = PendingIntent.getActivity(context, REQUEST_CODE, intent, flags);
            }
            // From API 34 the sender must also opt in to background activity starts, so send
            // passes explicit options.
            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions senderOptions = ActivityOptions.makeBasic();
                senderOptions.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                pending.send(context, 0, null, null, null, null, senderOptions.toBundle());
            } else {
                pending.send();
            }
            // True means the intent was sent, not that the activity became visible;
            // requestUntilVisible checks visibility separately.
            return true;
        } catch (PendingIntent.CanceledException | RuntimeException cause) {
            // Report success only if the task was already moved to the front.
            return taskMoved;
        }
    }

    public static void requestUntilVisible(Context context,
                                           Class<?> targetActivity,
                                           Handler handler,
                                           BooleanSupplier active,
                                           int maxAttempts,
                                           long verifyDelayMs,
                                           Consumer<Boolean> completion) {
        AuthReturnStability stability = new AuthReturnStability(STABLE_VISIBILITY_CHECKS);
        // maxAttempts is raised to at least 1 and the delay to at least 100 ms before the first
        // attempt starts at index 0.
        attempt(context, targetActivity, handler, active,
            Math.max(1, maxAttempts), Math.max(100L, verifyDelayMs), 0, stability, completion);
    }

    private static void attempt(Context context,
                                Class<?> targetActivity,
                                Handler handler,
                                BooleanSupplier active,
                                int maxAttempts,
                                long verifyDelayMs,
                                int attemptIndex,
                                AuthReturnStability stability,
                                Consumer<Boolean> completion) {
        // Returning without calling completion means a cancelled flow never reports a result.
        if (!active.getAsBoolean()) {
            return;
        }
        request(context, targetActivity);
        verifyStableVisibility(context, targetActivity, handler, active,
            maxAttempts, verifyDelayMs, attemptIndex, stability, completion);
    }

    private static void verifyStableVisibility(Context context,
                                               Class<?> targetActivity,
                                               Handler handler,
                                               BooleanSupplier active,
                                               int maxAttempts,
                                               long verifyDelayMs,
                                               int attemptIndex,
                                               AuthReturnStability stability,
                                               Consumer<Boolean> completion) {
        handler.postDelayed(() -> {
            if (!active.getAsBoolean()) {
                return;
            }
            boolean resumed = AuthAppVisibility.resumed();
            if (stability.observe(resumed)) {
                completion.accept(true);
                return;
            }
            // The app is still resumed but the streak is too short, so checking continues without
            // sending another request or using up an attempt.
            if (resumed) {
                verifyStableVisibility(context, targetActivity, handler, active,
                    maxAttempts, verifyDelayMs, attemptIndex, stability, completion);
                return;
            }
            // The app is not resumed and observe has reset the streak, so a new request is sent
            // while attempts remain; otherwise failure is reported, which with maxAttempts 3
            // happens after the third failed check.
            if (attemptIndex + 1 < maxAttempts) {
                attempt(context, targetActivity, handler, active, maxAttempts,
                    verifyDelayMs, attemptIndex + 1, stability, completion);
            } else {
                completion.accept(false);
            }
        }, verifyDelayMs);
    }

    private static boolean moveAppTaskToFront(Context context) {
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) {
                return false;
            }
            String packageName = context.getPackageName();
            // Picks the first app task whose base intent belongs to this package and skips tasks
            // with incomplete info.
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info == null || info.baseIntent == null || info.baseIntent.getComponent() == null) {
                    continue;
                }
                if (packageName.equals(info.baseIntent.getComponent().getPackageName())) {
                    task.moveToFront();
                    return true;
                }
            }
        } catch (RuntimeException cause) {
        }
        // Reached when no matching task exists or a runtime error occurs while querying or moving
        // tasks.
        return false;
    }
}

/*
 * Posts one status notification that follows a sign-in wait and opens MainActivity when tapped.
 * The constructor creates the notification channel before anything else, so every later post has a
 * channel to go to. The waiting, retrying and returning calls post ongoing notices. The success
 * and failure calls post dismissible ones under the same id, so each replaces the one before.
 * Every post is dropped silently unless the POST_NOTIFICATIONS permission is granted, while cancel
 * always removes the notice. Texts are looked up through DynamicStrings by key together with a
 * resource id.
 */
package com.talnotia.steamcardfarmer.steam.auth;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talnotia.steamcardfarmer.MainActivity;
import com.talnotia.steamcardfarmer.R;
import com.talnotia.steamcardfarmer.i18n.DynamicStrings;

public final class AuthReturnNotifier {
    private static final String CHANNEL_ID = "steam-auth-return-v2";
    /**
     * Every post and the cancel call use this one id, so a new state replaces the notice on screen
     * instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1002;

    private final Context context;
    private final DynamicStrings strings;
    private final NotificationManager manager;

    public AuthReturnNotifier(Context appContext) {
        context = appContext;
        strings = new DynamicStrings(appContext);
        manager = appContext.getSystemService(NotificationManager.class);
        // Runs before any post, because Android 8 and later does not show notifications posted to
        // a channel that does not exist.
        ensureChannel();
    }

    /**
     * Builds the waiting notice without posting it, so a caller can post it itself, for example
     * through update.
     */
    public Notification waitingNotification() {
        return build(strings.get("auth_notification_waiting", R.string.auth_notification_waiting), true);
    }

    public void waiting() {
        update(waitingNotification());
    }

    public void retrying() {
        update(build(strings.get("auth_poll_retrying", R.string.auth_poll_retrying), true));
    }

    public void returning() {
        update(build(strings.get("auth_notification_returning", R.string.auth_notification_returning), true));
    }

    public void success() { notify(strings.get("auth_notification_success", R.string.auth_notification_success), false); }
    public void failure() { notify(strings.get("auth_failed", R.string.auth_failed), false); }
    public void cancel() { manager.cancel(NOTIFICATION_ID); }

    public void update(Notification notification) {
        // When the permission is missing, the notice is skipped without an error, so callers never
        // need to check the permission first.
        if (canPost()) manager.notify(NOTIFICATION_ID, notification);
    }

    private void notify(String text, boolean ongoing) {
        if (!canPost()) return;
        manager.notify(NOTIFICATION_ID, build(text, ongoing));
    }

    private boolean canPost() {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private Notification build(String text, boolean ongoing) {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity instance that is already on top and
        // hands it the intent, instead of stacking a new copy.
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every build uses the same request code and intent, so the system keeps one PendingIntent
        // and refreshes it. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pending = PendingIntent.getActivity(context, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        // When ongoing is true, the notice cannot be swiped away and alerts only the first time it
        // is posted, so the move from waiting to retrying to returning updates silently. Final
        // notices are cleared when tapped. The body tap and the action button both fire the same
        // intent.
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pending)
                .addAction(android.R.drawable.ic_menu_view, strings.get("auth_notification_return_action", R.string.auth_notification_return_action), pending)
                .setAutoCancel(!ongoing)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(ongoing)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(Notification.PRIORITY_HIGH);
        return builder.build();
    }

    private void ensureChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                strings.get("auth_notification_channel", R.string.auth_notification_channel),
                NotificationManager.IMPORTANCE_HIGH);
        // The channel description reuses the app name, while the channel title comes from
        // DynamicStrings.
        channel.setDescription(context.getString(R.string.app_name));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}

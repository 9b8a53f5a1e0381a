/*
 * Builds and posts the session service's notifications. The status notice (starting, connected,
 * farming, playing blocked, reconnecting, session conflict, auth required) always uses the
 * foreground id 1001, so each state replaces the one before; event notices (card dropped, game
 * completed, watchdog, queue completed) go to their own channel with ids of their own. The
 * pause/resume/skip/stop buttons start the service with a control marker that carries the control
 * generation, plus the owner and epoch bound through bindAccount. currentControl accepts such an
 * intent only while that generation, epoch and owner are still current; closeControls moves the
 * generation on, so buttons left on screen stop counting. retireEvents drops every later event
 * notice. Event posts are skipped without the POST_NOTIFICATIONS permission, as in
 * AuthReturnNotifier; the status notice is posted regardless, as startForeground posts it. Texts
 * come from DynamicStrings by key with a resource fallback.
 */
package com.talnotia.steamcardfarmer.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.R;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.i18n.DynamicStrings;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class SessionNotification {
    static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "steam-session";
    private static final String EVENTS_CHANNEL_ID = "steam-session-events";
    private static final String ACTION = "com.talnotia.steamcardfarmer.action.";
    /** Marks a control intent; its value is the control generation the button was built in. */
    private static final String EXTRA_CONTROL = "session_notification_control";
    private static final Set<String> CONTROLS = Set.of(ACTION + "PAUSE_FARM", ACTION + "RESUME_FARM",
            ACTION + "SKIP_FARM", ACTION + "STOP_FARM", ACTION + "STOP_SESSION");
    private static final AtomicLong CONTROL_GENERATION = new AtomicLong();
    /** Each event notice gets the next id, so notices stack instead of replacing each other. */
    private static final AtomicInteger EVENT_IDS = new AtomicInteger(NOTIFICATION_ID + 100);

    private final Context context;
    private final DynamicStrings strings;
    private final NotificationManager manager;
    private volatile String owner = "";
    private volatile long epoch = -1L;
    private volatile boolean eventsRetired;

    SessionNotification(Context context) {
        this.context = context.getApplicationContext();
        strings = new DynamicStrings(this.context);
        manager = this.context.getSystemService(NotificationManager.class);
        ensureChannels(this.context, strings);
    }

    /**
     * The first foreground notice, built before any store exists.
     */
    static Notification bootstrap(Context context) {
        DynamicStrings strings = new DynamicStrings(context);
        ensureChannels(context, strings);
        return builder(context, CHANNEL_ID,
                strings.get("notification_starting", R.string.notification_starting), true).build();
    }

    static boolean isControlIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_CONTROL);
    }

    static boolean knownControl(Intent intent) {
        return CONTROLS.contains(intent.getAction());
    }

    /**
     * Called under SessionBoundary.LOCK. The stored login is read afresh, so a button built for
     * an account that signed out or changed no longer counts.
     */
    static boolean currentControl(Context context, Intent intent) {
        if (!isControlIntent(intent) || intent.getLongExtra(EXTRA_CONTROL, -1L) != CONTROL_GENERATION.get()
                || !SessionBoundary.isEpoch(intent.getLongExtra(SteamSessionService.EXTRA_COMMAND_EPOCH, -1L))) return false;
        try {
            SteamSessionStore.Snapshot login = new SteamSessionStore(context).snapshot();
            return login.tokens != null && login.tokens.steamId.equals(intent.getStringExtra(SteamSessionService.EXTRA_COMMAND_OWNER));
        } catch (Exception ignored) {
            return false;
        }
    }

    void bindAccount(SteamSessionStore.Snapshot login) {
        owner = login != null && login.tokens != null ? login.tokens.steamId : "";
        epoch = SessionBoundary.epoch();
    }

    Notification starting() {
        return builder(context, CHANNEL_ID, strings.get("notification_starting", R.string.notification_starting), true).build();
    }

    Notification connected(String endpoint) {
        Notification.Builder builder = builder(context, CHANNEL_ID,
                strings.format("notification_connected", R.string.notification_connected, endpoint), true);
        control(builder, R.drawable.ic_action_stop, "notification_stop", R.string.notification_stop, "STOP_SESSION", 5);
        return builder.build();
    }

    Notification farming(String game, int remaining, int initial, FarmMode mode) {
        Notification.Builder builder = builder(context, CHANNEL_ID,
                strings.format("notification_farming", R.string.notification_farming, game, remaining, initial), true);
        controls(builder, mode, true);
        return builder.build();
    }

    Notification playingBlocked(FarmMode mode) {
        Notification.Builder builder = builder(context, CHANNEL_ID,
                strings.get("notification_playing_blocked", R.string.notification_playing_blocked), true);
        controls(builder, mode, false);
        return builder.build();
    }

    Notification reconnecting(long delayMs) {
        long seconds = (Math.max(0L, delayMs) + 999L) / 1000L;
        return builder(context, CHANNEL_ID,
                strings.format("notification_reconnecting", R.string.notification_reconnecting, seconds), true).build();
    }

    Notification sessionConflict() {
        return builder(context, CHANNEL_ID,
                strings.get("notification_session_conflict", R.string.notification_session_conflict), false).build();
    }

    Notification authRequired() {
        return builder(context, CHANNEL_ID,
                strings.get("notification_auth_required", R.string.notification_auth_required), false).build();
    }

    void update(Notification notification) {
        manager.notify(NOTIFICATION_ID, notification);
    }

    void cardDropped(String game, int delta, int remaining) {
        event(strings.format("notification_drop", R.string.notification_drop, game, delta, remaining));
    }

    void gameCompleted(String game) {
        event(strings.format("notification_game_complete", R.string.notification_game_complete, game));
    }

    void watchdog(String game) {
        event(strings.format("notification_watchdog", R.string.notification_watchdog, game));
    }

    void queueCompleted() {
        event(strings.get("notification_queue_complete", R.string.notification_queue_complete));
    }

    void closeControls() {
        CONTROL_GENERATION.incrementAndGet();
    }

    /**
     * Notices already shown stay, so the queue-completed notice outlives the service that posts
     * it just before stopping.
     */
    void retireEvents() {
        eventsRetired = true;
    }

    private void event(String text) {
        if (eventsRetired || !canPost()) return;
        manager.notify(EVENT_IDS.getAndIncrement(), builder(context, EVENTS_CHANNEL_ID, text, false).build());
    }

    /**
     * Running farming offers pause, skip and stop; otherwise resume, stop farming and stop.
     */
    private void controls(Notification.Builder builder, FarmMode mode, boolean skip) {
        if (mode.shouldPlay()) {
            control(builder, R.drawable.ic_action_pause, "notification_pause", R.string.notification_pause, "PAUSE_FARM", 1);
            if (skip) control(builder, R.drawable.ic_action_skip, "notification_skip", R.string.notification_skip, "SKIP_FARM", 3);
        } else {
            control(builder, R.drawable.ic_action_play, "notification_resume", R.string.notification_resume, "RESUME_FARM", 2);
            control(builder, R.drawable.ic_action_stop, "notification_stop_farm", R.string.notification_stop_farm, "STOP_FARM", 4);
        }
        control(builder, R.drawable.ic_action_stop, "notification_stop", R.string.notification_stop, "STOP_SESSION", 5);
    }

    private void control(Notification.Builder builder, int icon, String key, int label, String action, int requestCode) {
        Intent intent = new Intent(context, SteamSessionService.class).setAction(ACTION + action)
                .putExtra(EXTRA_CONTROL, CONTROL_GENERATION.get())
                .putExtra(SteamSessionService.EXTRA_COMMAND_OWNER, owner)
                .putExtra(SteamSessionService.EXTRA_COMMAND_EPOCH, epoch);
        if ("SKIP_FARM".equals(action)) intent.putExtra(SteamSessionService.EXTRA_SKIP_REASON, SteamSessionService.SKIP_REASON_NOTIFICATION);
        PendingIntent pending = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(icon, strings.get(key, label), pending);
    }

    private boolean canPost() {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A tap opens the app's launcher screen. Status notices are ongoing and alert only once, so
     * state changes update them silently.
     */
    private static Notification.Builder builder(Context context, String channel, String text, boolean ongoing) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent open = launch == null ? null : PendingIntent.getActivity(context, 10,
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification_cards)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(!ongoing)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(ongoing)
                .setCategory(ongoing ? Notification.CATEGORY_SERVICE : Notification.CATEGORY_STATUS);
    }

    private static void ensureChannels(Context context, DynamicStrings strings) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                strings.get("notification_channel", R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(EVENTS_CHANNEL_ID,
                strings.get("notification_events_channel", R.string.notification_events_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
    }
}

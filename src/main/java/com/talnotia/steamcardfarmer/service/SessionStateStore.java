/*
 * Keeps the session service's runtime state as strings under "service.session." keys in a
 * CardsKeyValueStore. Every public accessor opens data.operation() and then takes one class-wide
 * lock, so reads and writes from all instances are serialized. The mark* and clear methods write
 * several related keys in a single putAll. Reads of numeric fields turn missing or unparsable
 * values into 0 and clamp negatives to 0. Values from an older SharedPreferences file can be
 * copied in once through migrateLegacy.
 */
package com.talnotia.steamcardfarmer.service;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SessionStateStore {
    private static final String DESIRED = "service.session.desired";
    private static final String STATE = "service.session.state";
    private static final String STATE_CHANGED_AT = "service.session.state_changed_at";
    private static final String LAST_ERROR = "service.session.last_error";
    private static final String LAST_CONNECTED_AT = "service.session.last_connected_at";
    private static final String LAST_HEARTBEAT_AT = "service.session.last_heartbeat_at";
    private static final String NEXT_RECONNECT_AT = "service.session.next_reconnect_at";
    private static final String LOGIN_COOLDOWN_UNTIL = "service.session.login_cooldown_until";
    private static final String RECONNECT_ATTEMPT = "service.session.reconnect_attempt";
    private static final String LEGACY_MIGRATION = "service.session.migration.legacy_v1";
    private static final String LEGACY_PREFS = "steam-session-service-v1";
    private static final Set<String> LEGACY_KEYS = Set.of("desired", "state", "state_changed_at", "last_error",
            "last_connected_at", "last_heartbeat_at", "next_reconnect_at", "reconnect_attempt");
    /**
     * Static, so one lock is shared by every instance and every owner's store, not just by this
     * object.
     */
    private static final Object LOCK = new Object();
    private final CardsKeyValueStore data;

    public SessionStateStore(Context context) { this(context, null); }
    public SessionStateStore(Context context, String owner) {
        if (context == null) throw new IllegalArgumentException("context");
        Context app = context.getApplicationContext();
        // The factory callback wraps the store it is given in a second instance and runs the
        // legacy migration on it before this instance keeps the store.
        this.data = OwnerCardsStore.forOwner(app, owner, store -> new SessionStateStore(store).migrateLegacy(app));
    }
    /**
     * Uses the given store as it is, with no legacy migration.
     */
    public SessionStateStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    /**
     * parseBoolean yields true only for "true" in any letter case, so an unset flag reads as
     * false.
     */
    public boolean desired() { try (var ignored = data.operation()) { synchronized (LOCK) { return Boolean.parseBoolean(data.get(DESIRED)); } } }
    public void setDesired(boolean value) { try (var ignored = data.operation()) { synchronized (LOCK) { data.put(DESIRED, Boolean.toString(value)); } } }
    /**
     * A blank value reads as "stopped", so setState(null), which stores "", also reads back as
     * "stopped".
     */
    public String state() { try (var ignored = data.operation()) { synchronized (LOCK) { String value = data.get(STATE); return value.isBlank() ? "stopped" : value; } } }
    public void setState(String value) {
        // The state and its change time are written in one putAll, so STATE_CHANGED_AT always
        // matches the latest write through setState.
        try (var ignored = data.operation()) { synchronized (LOCK) { long now = System.currentTimeMillis();
            data.putAll(Map.of(STATE, value == null ? "" : value, STATE_CHANGED_AT, Long.toString(now))); } }
    }
    /**
     * A stored "-5" or "abc" reads as 0; the same clamping applies to the other timestamp getters
     * below.
     */
    public long stateChangedAt() { try (var ignored = data.operation()) { synchronized (LOCK) { return Math.max(0L, longValue(data.get(STATE_CHANGED_AT), 0L)); } } }
    public String lastError() { try (var ignored = data.operation()) { synchronized (LOCK) { return data.get(LAST_ERROR); } } }
    public void setLastError(String value) { try (var ignored = data.operation()) { synchronized (LOCK) { data.put(LAST_ERROR, value == null ? "" : value); } } }
    public long lastConnectedAt() { try (var ignored = data.operation()) { synchronized (LOCK) { return Math.max(0L, longValue(data.get(LAST_CONNECTED_AT), 0L)); } } }
    public long lastHeartbeatAt() { try (var ignored = data.operation()) { synchronized (LOCK) { return Math.max(0L, longValue(data.get(LAST_HEARTBEAT_AT), 0L)); } } }
    public long nextReconnectAt() { try (var ignored = data.operation()) { synchronized (LOCK) { return Math.max(0L, longValue(data.get(NEXT_RECONNECT_AT), 0L)); } } }
    public long loginCooldownUntil() { try (var ignored = data.operation()) { synchronized (LOCK) { return Math.max(0L, longValue(data.get(LOGIN_COOLDOWN_UNTIL), 0L)); } } }
    /**
     * Only this method writes the cooldown; markConnected and clearRuntimeState leave it alone.
     */
    public void markLoginCooldown(long epochMs) { try (var ignored = data.operation()) { synchronized (LOCK) { data.put(LOGIN_COOLDOWN_UNTIL, Long.toString(Math.max(0L, epochMs))); } } }
    public int reconnectAttempt() { try (var ignored = data.operation()) { synchronized (LOCK) { return Math.max(0, intValue(data.get(RECONNECT_ATTEMPT), 0)); } } }
    /**
     * The caller's time is used for the connected, heartbeat and state-change stamps alike, and
     * the reconnect schedule and the last error are reset.
     */
    public void markConnected(long epochMs) { try (var ignored = data.operation()) { synchronized (LOCK) {
        long ts = Math.max(0L, epochMs);
        data.putAll(Map.of(LAST_CONNECTED_AT, Long.toString(ts), LAST_HEARTBEAT_AT, Long.toString(ts), STATE_CHANGED_AT, Long.toString(ts), NEXT_RECONNECT_AT, "0",
                RECONNECT_ATTEMPT, "0", LAST_ERROR, "", STATE, "connected"));
    } } }
    public void markSessionConflict(int resultCode, long epochMs) {
        // Only result codes 6 and 50 are accepted, and any other code throws before anything is
        // written; code 6 is stored as error "steam_result_6".
        if (resultCode != 6 && resultCode != 50) throw new IllegalArgumentException("not_session_conflict");
        try (var ignored = data.operation()) { synchronized (LOCK) { data.putAll(Map.of(STATE, "session_conflict", STATE_CHANGED_AT, Long.toString(Math.max(0L, epochMs)),
                NEXT_RECONNECT_AT, "0", RECONNECT_ATTEMPT, "0", LAST_ERROR, "steam_result_" + resultCode)); } }
    }
    public void markHeartbeat(long epochMs) { try (var ignored = data.operation()) { synchronized (LOCK) { data.put(LAST_HEARTBEAT_AT, Long.toString(Math.max(0L, epochMs))); } } }
    /**
     * The time comes from the system clock, not from the caller. A nextAt in the past is raised to
     * now, so nextAt=0 at now=1000 stores 1000, and a negative attempt is stored as 0.
     */
    public void markReconnect(int attempt, long nextAt, String error) {
        try (var ignored = data.operation()) { synchronized (LOCK) { long now = System.currentTimeMillis();
        data.putAll(Map.of(STATE, "reconnecting", STATE_CHANGED_AT, Long.toString(now), NEXT_RECONNECT_AT, Long.toString(Math.max(now, nextAt)),
                RECONNECT_ATTEMPT, Integer.toString(Math.max(0, attempt)), LAST_ERROR, error == null ? "" : error)); } }
    }
    /**
     * Resets only the state, the reconnect fields and the error; desired, the connected and
     * heartbeat stamps and the login cooldown are kept.
     */
    public void clearRuntimeState() { try (var ignored = data.operation()) { synchronized (LOCK) {
        long now = System.currentTimeMillis();
        data.putAll(Map.of(STATE, "stopped", STATE_CHANGED_AT, Long.toString(now), NEXT_RECONNECT_AT, "0", RECONNECT_ATTEMPT, "0", LAST_ERROR, ""));
    } } }

    private void migrateLegacy(Context context) {
        synchronized (LOCK) {
            // The "done" marker is written in the same putAll as the copied values, so migration
            // runs at most once even when nothing is copied.
            if ("done".equals(data.get(LEGACY_MIGRATION))) return;
            Map<String, ?> legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).getAll();
            Map<String, String> values = new LinkedHashMap<>();
            for (String key : LEGACY_KEYS) {
                // The legacy key "state", for example, maps to "service.session.state", the same
                // key as STATE. Login cooldown has no legacy key.
                String value = scalar(legacy.get(key)); String owned = "service.session." + key;
                // A value is copied only when the owned key is still empty, so values already in
                // the store always win over legacy ones.
                if (value != null && data.get(owned).isEmpty()) values.put(owned, value);
            }
            values.put(LEGACY_MIGRATION, "done"); data.putAll(values);
        }
    }
    /**
     * A Long 1500 becomes "1500" and a Boolean true becomes "true". Other types, such as string
     * sets, return null and are skipped.
     */
    private static String scalar(Object value) { return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : null; }
    /**
     * Any failure, including null input or overflow such as "2147483648", returns the fallback
     * instead of throwing.
     */
    private static int intValue(String value, int fallback) { try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; } }
    private static long longValue(String value, long fallback) { try { return Long.parseLong(value); } catch (Exception ignored) { return fallback; } }
}

/*
 * Local diagnostics for the screens and the session service. Each report becomes one event in a
 * bounded queue kept in app-private preferences, stamped with a TelemetryCapture of the app
 * version and environment. Detailed events (drop checks, card observations) are queued only while
 * the extended switch is on. flush sends the queue in batches to the app's own stats host with the
 * same headers as the farm-stats client, while remote sending is allowed (the drop-stats sharing
 * switch kept by DropAnalyticsPreferences), and removes each batch once the host accepts it.
 * Every public method swallows its own errors, since the service calls them on its hot paths.
 */
package com.talnotia.steamcardfarmer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talnotia.skazka.android.telemetry.TelemetryCapture;
import com.talnotia.skazka.android.telemetry.TelemetryEnvironment;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.stats.SharedFarmStatsClient;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps diagnostics as a JSON array string under one preference key, and LOCK guards every
 * read-modify-write of it so that record, dropExtended and send do not overwrite each other's
 * changes within the process. record builds each event from a random id, type, timestamp, extended
 * flag, capture map and the caller's key/value pairs, then trims the queue to the newest
 * MAX_QUEUED. send takes batches of up to BATCH from the head of the queue and afterwards removes
 * them by id, so events added in the meantime survive. Turning the extended switch off, whether
 * now or before the next initialize, purges detailed events already queued.
 */
public final class Observability {
    static final String ENDPOINT = "https://farm-hub.example/api/v1/diagnostics/events";
    private static final String PREFS = "observability-v1";
    private static final String QUEUE = "queue";
    private static final String EXTENDED = "extended";
    /**
     * The queue cap: when a 501st event arrives, the oldest one is dropped.
     */
    private static final int MAX_QUEUED = 500;
    /**
     * Events per request, so a queue of 250 goes out as 100, 100 and 50.
     */
    private static final int BATCH = 100;
    /**
     * Guards each read-modify-write of the queue; a commit alone would not stop two threads from
     * overwriting each other's appends.
     */
    private static final Object LOCK = new Object();
    /**
     * A single daemon thread, so flush calls run one after another with only one send at a time.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cards-observability");
        t.setDaemon(true);
        return t;
    });

    private Observability() {}

    /**
     * Values read together by snapshot; remoteExtended is true only when both remote and extended
     * are.
     */
    public static final class Snapshot {
        public final boolean extended;
        public final int queued;
        public final boolean remote;
        public final boolean remoteExtended;

        Snapshot(boolean extended, int queued, boolean remote, boolean remoteExtended) {
            this.extended = extended;
            this.queued = queued;
            this.remote = remote;
            this.remoteExtended = remoteExtended;
        }
    }

    /** Drops queued detailed events when the extended switch was turned off meanwhile. */
    public static void initialize(Context context) {
        try {
            if (!extended(context)) dropExtended(context);
        } catch (RuntimeException ignored) {
        }
    }

    public static boolean dropStatsSharing(Context context) {
        try {
            // Any runtime error while reading the preference counts as sharing off, which also
            // ends the loop in send.
            return new DropAnalyticsPreferences(context).sharingEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void setDropStatsSharing(Context context, boolean enabled) {
        try {
            new DropAnalyticsPreferences(context).setSharingEnabled(enabled);
        } catch (RuntimeException ignored) {
        }
    }

    public static boolean extended(Context context) {
        try {
            return prefs(context).getBoolean(EXTENDED, false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void setExtended(Context context, boolean enabled) {
        try {
            // commit writes synchronously, so a record call made after this returns already sees
            // the new value.
            prefs(context).edit().putBoolean(EXTENDED, enabled).commit();
            // Switching off also removes detailed events already queued, while switching on brings
            // nothing back.
            if (!enabled) dropExtended(context);
        } catch (RuntimeException ignored) {
        }
    }

    public static Snapshot snapshot(Context context) {
        try {
            boolean extended = extended(context);
            boolean remote = dropStatsSharing(context);
            int queued;
            synchronized (LOCK) {
                queued = queue(context).length();
            }
            // remoteExtended means detailed events would be sent, which needs both switches on.
            return new Snapshot(extended, queued, remote, remote && extended);
        } catch (RuntimeException ignored) {
            // Any failure reports every switch off and an empty queue.
            return new Snapshot(false, 0, false, false);
        }
    }

    public static void feature(Context context, String name) {
        record(context, false, "feature", "name", name);
    }

    public static void failure(Context context, String operation, Exception error) {
        // Only the exception's simple class name is kept, never its message; a null error gives an
        // empty string.
        record(context, false, "failure", "operation", operation,
                "error", error == null ? "" : error.getClass().getSimpleName());
    }

    public static void discovery(Context context, int pages, int queued, int drops, String result) {
        record(context, false, "discovery", "pages", pages, "queued", queued, "drops", drops, "result", result);
    }

    public static void cmHeartbeat(Context context, int heartbeatSeconds, String result) {
        record(context, false, "cm_heartbeat", "heartbeatSeconds", heartbeatSeconds, "result", result);
    }

    public static void farmPlan(Context context, String mode, int[] apps, int initialDrops, int remaining,
                                String result) {
        // Only the number of apps is stored, not their ids, and a null array counts as 0.
        record(context, false, "farm_plan", "mode", mode, "apps", apps == null ? 0 : apps.length,
                "initialDrops", initialDrops, "remaining", remaining, "result", result);
    }

    public static void dropCheck(Context context, int appId, int initial, int previous, int remaining, int delta,
                                 int queueInitial, int queueRemaining, String result, int delayMinutes) {
        // A detailed event, so record drops it at once unless the extended switch is on.
        record(context, true, "drop_check", "appId", appId, "initial", initial, "previous", previous,
                "remaining", remaining, "delta", delta, "queueInitial", queueInitial,
                "queueRemaining", queueRemaining, "result", result, "delayMinutes", delayMinutes);
    }

    public static void cardObservation(Context context, int appId, String classId, boolean foil, int count,
                                       int setSize, long now) {
        record(context, true, "card_observation", "appId", appId, "classId", classId, "foil", foil,
                "count", count, "setSize", setSize, "observedAt", now);
    }

    /** Sends the queue in the background while remote sending is allowed. */
    public static void flush(Context context) {
        try {
            // Only the application context reaches the background task, not the caller's context.
            Context app = context.getApplicationContext();
            // A rejected submit throws a RuntimeException, which the outer catch swallows.
            SENDER.execute(() -> {
                try {
                    send(app);
                } catch (Exception ignored) {
                    // The events stay queued for the next flush.
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    static void send(Context context) throws Exception {
        // The switch is checked before every batch, so turning sharing off stops sending after the
        // batch in progress.
        while (dropStatsSharing(context)) {
            JSONArray batch = new JSONArray();
            synchronized (LOCK) {
                JSONArray queue = queue(context);
                // Copies up to BATCH of the oldest events; the queue itself stays as it is until
                // the host has accepted them.
                for (int i = 0; i < queue.length() && i < BATCH; i++) batch.put(queue.get(i));
            }
            // An empty queue ends the loop.
            if (batch.length() == 0) return;
            // The same request, headers and node authorization as the farm stats.
            SharedFarmStatsClient.request(context, ENDPOINT, new JSONObject().put("events", batch),
                    new HttpTransferClient.ConnectionLifecycle() {}, "diagnostics");
            // Reached only when the request returned without throwing; a throw leaves the queue
            // untouched, so the same batch goes out again on the next flush.
            Set<String> sent = new HashSet<>();
            for (int i = 0; i < batch.length(); i++) sent.add(batch.getJSONObject(i).optString("id"));
            synchronized (LOCK) {
                // Removal is by id rather than position, so events recorded while the request ran
                // stay, and sent events already trimmed away are simply not found.
                JSONArray queue = queue(context), kept = new JSONArray();
                for (int i = 0; i < queue.length(); i++) {
                    if (!sent.contains(queue.getJSONObject(i).optString("id"))) kept.put(queue.get(i));
                }
                store(context, kept);
            }
        }
    }

    private static void record(Context context, boolean detailed, String type, Object... fields) {
        try {
            if (detailed && !extended(context)) return;
            JSONObject event = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("type", type)
                    .put("at", System.currentTimeMillis())
                    .put("extended", detailed)
                    .put("capture", new JSONObject(TelemetryCapture.event(BuildInfo.VERSION_NAME, BuildInfo.VERSION_CODE, Build.VERSION.SDK_INT,
                            TelemetryEnvironment.classify(Build.FINGERPRINT, Build.MODEL, Build.HARDWARE,
                                    Build.PRODUCT)).toMap()));
            // fields alternate key and value, and an odd trailing key is ignored; a key that is
            // not a String throws, and the whole event is lost.
            for (int i = 0; i + 1 < fields.length; i += 2) event.put((String) fields[i], fields[i + 1]);
            synchronized (LOCK) {
                JSONArray queue = queue(context);
                queue.put(event);
                // The oldest events give way once the queue is full.
                JSONArray kept = new JSONArray();
                // E.g. with 500 queued plus the new one, the length is 501, so copying starts at
                // index 1 and the oldest event is dropped.
                for (int i = Math.max(0, queue.length() - MAX_QUEUED); i < queue.length(); i++) kept.put(queue.get(i));
                store(context, kept);
            }
        } catch (Exception ignored) {
        }
    }

    private static void dropExtended(Context context) {
        try {
            synchronized (LOCK) {
                JSONArray queue = queue(context), kept = new JSONArray();
                for (int i = 0; i < queue.length(); i++) {
                    // Events lacking the extended flag count as not detailed and are kept.
                    if (!queue.getJSONObject(i).optBoolean("extended")) kept.put(queue.get(i));
                }
                store(context, kept);
            }
        } catch (Exception ignored) {
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray queue(Context context) {
        try {
            // An unreadable stored string yields an empty queue, which the next store then
            // overwrites.
            return new JSONArray(prefs(context).getString(QUEUE, "[]"));
        } catch (Exception unreadable) {
            return new JSONArray();
        }
    }

    private static void store(Context context, JSONArray queue) {
        // Every caller holds LOCK, and commit writes synchronously before the lock is released.
        prefs(context).edit().putString(QUEUE, queue.toString()).commit();
    }
}

/*
 * Tracks whether preferences may be read while a backup restore is, or may have been, half done.
 * mark durably records a restore in progress and starts a new generation; clear removes the mark.
 * The first ready(context) of a process that finds a mark left by a dead process replays the
 * restore journal through CardsBackupManager.recoverPendingRestore on a background thread, and
 * reports false until that settles. Listeners registered with whenSettled run once it has.
 */
package com.talnotia.steamcardfarmer.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class BackupRecovery {
    private static final String PREFS = "backup-recovery-v1";
    private static final String PENDING = "restore_pending";
    private static final Object LOCK = new Object();
    /**
     * checked turns true once the durable mark has been read in this process. marked is true
     * between mark and clear (or while a found mark awaits recovery), recovering while the replay
     * runs, and failed after a replay threw. All four belong to process, the application
     * context they were read for; another application context starts over from the durable mark.
     */
    private static Context process;
    private static boolean checked;
    private static boolean marked;
    private static boolean recovering;
    private static boolean failed;
    private static volatile long generation;
    private static final List<Runnable> settled = new ArrayList<>();

    private BackupRecovery() {}

    /**
     * Cheap after the first call; false while a restore or its recovery is pending or failed.
     */
    public static boolean ready(Context context) {
        synchronized (LOCK) {
            bind(context);
            if (!checked) {
                checked = true;
                if (prefs(context).getBoolean(PENDING, false)) {
                    marked = true;
                    start(context.getApplicationContext());
                }
            } else if (marked && !recovering && !failed && !CardsDataStore.get(context).restoring()) {
                // A restore in this process ended without clearing its mark.
                start(context.getApplicationContext());
            }
            return !marked && !failed && !recovering;
        }
    }

    public static long generation() { return generation; }

    /**
     * Whether preferences hold settled values now, without a context; unknown counts as not
     * readable until ready has looked.
     */
    public static boolean preferencesReadable() {
        synchronized (LOCK) { return checked && !marked && !failed && !recovering; }
    }

    public static boolean failed() {
        synchronized (LOCK) { return failed; }
    }

    /**
     * Starts the replay again after a failure; otherwise does nothing.
     */
    public static void retry(Context context) {
        synchronized (LOCK) {
            bind(context);
            if (failed && !recovering) start(context.getApplicationContext());
        }
    }

    /**
     * Runs listener once no restore or recovery is pending any more, at once (on this thread) when
     * none is, a failed one included. Closing the handle before then drops the listener.
     */
    public static AutoCloseable whenSettled(Runnable listener) {
        synchronized (LOCK) {
            if (recovering || marked && !failed) {
                settled.add(listener);
                return () -> { synchronized (LOCK) { settled.remove(listener); } };
            }
        }
        listener.run();
        return () -> {};
    }

    /**
     * Committed before the restore writes anything; a mark that cannot be stored stops it.
     */
    public static void mark(Context context) {
        synchronized (LOCK) {
            bind(context);
            if (!prefs(context).edit().putBoolean(PENDING, true).commit()) {
                throw new IllegalStateException("restore_mark_failed");
            }
            checked = true;
            marked = true;
            generation++;
        }
    }

    public static void clear(Context context) {
        List<Runnable> listeners;
        synchronized (LOCK) {
            bind(context);
            if (!prefs(context).edit().remove(PENDING).commit()) {
                throw new IllegalStateException("restore_mark_failed");
            }
            checked = true;
            marked = false;
            failed = false;
            if (recovering) return;
            listeners = drain();
        }
        listeners.forEach(Runnable::run);
    }

    private static void start(Context app) {
        Context owner = process;
        recovering = true;
        failed = false;
        generation++;
        Thread worker = new Thread(() -> {
            boolean ok = false;
            try {
                // Exclusive like a restore, so no operation reads half-replayed data.
                CardsDataStore store = CardsDataStore.get(app);
                store.exclusiveRestore(() -> { CardsBackupManager.recoverPendingRestore(app, store); return null; });
                ok = true;
            } catch (Exception ignored) {
            }
            List<Runnable> listeners;
            synchronized (LOCK) {
                // A recovery started for an earlier application context reports to nobody.
                if (process != owner) return;
                recovering = false;
                failed = !ok;
                if (ok) marked = false;
                listeners = drain();
            }
            listeners.forEach(Runnable::run);
        }, "backup-recovery");
        worker.setDaemon(true);
        worker.start();
    }

    private static void bind(Context context) {
        Context app = context.getApplicationContext();
        if (process == app) return;
        process = app;
        checked = marked = recovering = failed = false;
    }

    private static List<Runnable> drain() {
        List<Runnable> listeners = new ArrayList<>(settled);
        settled.clear();
        return listeners;
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

/*
 * The process-wide durable key-value store behind every farm store, the session state, the card
 * registry queue and the backups. Rows live in one SQLite table and, once loaded, in a sorted map
 * in memory, so reads never touch the disk. Every write is one transaction under the instance lock
 * and advances the global revision when it changes anything; screens poll that revision.
 * operation() opens a shared section that exclusiveRestore waits out and holds off, counted per
 * thread, so a thread inside an operation can still run a restore without a lock upgrade.
 */
package com.talnotia.steamcardfarmer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

public final class CardsDataStore extends SQLiteOpenHelper implements CardsKeyValueStore {
    private static final String DB_NAME = "cards_data_v1.db";
    private static final int DB_VERSION = 1;
    /**
     * Counts committed changes in this process; a write that changes nothing leaves it alone.
     */
    private static final AtomicLong REVISION = new AtomicLong();
    private static CardsDataStore instance;

    private final Context app;
    /**
     * Mirror of the table, loaded on first use and changed only after a transaction commits.
     */
    private TreeMap<String, String> rows;
    /**
     * Guards operations and exclusive: operations counts the threads inside an operation, and
     * exclusive is the thread running exclusiveRestore.
     */
    private final Object gate = new Object();
    private int operations;
    private Thread exclusive;
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    private CardsDataStore(Context app) {
        super(app, DB_NAME, null, DB_VERSION);
        this.app = app;
    }

    /**
     * One instance per application context, which in the app means one per process.
     */
    public static synchronized CardsDataStore get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new CardsDataStore(app);
        return instance;
    }

    public static long revision() { return REVISION.get(); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cards_kv (key TEXT PRIMARY KEY NOT NULL,value TEXT NOT NULL)");
    }

    /**
     * Version 1 is the only schema; a change of version refuses to open instead of migrating.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Cards data store migration required: " + oldVersion + " -> " + newVersion);
    }

    private TreeMap<String, String> rows() {
        if (rows == null) {
            TreeMap<String, String> loaded = new TreeMap<>();
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT key,value FROM cards_kv", null)) {
                while (cursor.moveToNext()) loaded.put(cursor.getString(0), cursor.getString(1));
            }
            rows = loaded;
        }
        return rows;
    }

    /**
     * The section ends when the returned scope closes; only the outermost section of a thread is
     * counted, and it waits while another thread runs exclusiveRestore.
     */
    @Override
    public Scope operation() {
        int[] held = depth.get();
        if (held[0]++ == 0) {
            synchronized (gate) {
                boolean interrupted = false;
                while (exclusive != null && exclusive != Thread.currentThread()) {
                    try { gate.wait(); } catch (InterruptedException e) { interrupted = true; }
                }
                operations++;
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
        boolean[] closed = new boolean[1];
        return () -> {
            if (closed[0]) return;
            closed[0] = true;
            if (--held[0] == 0) {
                synchronized (gate) { operations--; gate.notifyAll(); }
            }
        };
    }

    /**
     * Runs work once every other thread has left its operations, and keeps new ones out until it
     * returns. The caller's own open operation, if any, does not count.
     */
    public <T> T exclusiveRestore(Callable<T> work) throws Exception {
        Thread self = Thread.currentThread();
        synchronized (gate) {
            while (exclusive != null) gate.wait();
            exclusive = self;
            try {
                int own = depth.get()[0] > 0 ? 1 : 0;
                while (operations > own) gate.wait();
            } catch (InterruptedException interrupted) {
                exclusive = null;
                gate.notifyAll();
                throw interrupted;
            }
        }
        try {
            return work.call();
        } finally {
            synchronized (gate) { exclusive = null; gate.notifyAll(); }
        }
    }

    /**
     * True while some thread runs exclusiveRestore.
     */
    boolean restoring() {
        synchronized (gate) { return exclusive != null; }
    }

    @Override public synchronized String get(String key) { return rows().getOrDefault(key, ""); }
    @Override public void put(String key, String value) { atomicMutate(Map.of(key, value == null ? "" : value), List.of()); }
    @Override public void putAll(Map<String, String> values) { atomicMutate(values, List.of()); }
    @Override public void remove(String key) { atomicMutate(Map.of(), List.of(key)); }

    @Override
    public synchronized Map<String, String> scan(String... prefixes) {
        if (prefixes == null || prefixes.length == 0) return new LinkedHashMap<>(rows());
        Map<String, String> result = new LinkedHashMap<>();
        for (String prefix : prefixes) {
            // Keys sharing a prefix are adjacent in the sorted map, starting at the prefix.
            for (Map.Entry<String, String> row : rows().tailMap(prefix, true).entrySet()) {
                if (!row.getKey().startsWith(prefix)) break;
                result.put(row.getKey(), row.getValue());
            }
        }
        return result;
    }

    @Override
    public synchronized void clearPrefix(String prefix) { atomicMutate(Map.of(), scan(prefix).keySet()); }

    public synchronized Map<String, String> snapshot() { return new LinkedHashMap<>(rows()); }

    public void atomicMutate(Map<String, String> puts, Collection<String> removals) {
        atomicMutateIf(puts, removals, () -> true);
    }

    /**
     * Applies the removals and then the puts in one transaction, but only if permit holds while
     * the instance lock is held; false means nothing was written.
     */
    public synchronized boolean atomicMutateIf(Map<String, String> puts, Collection<String> removals, BooleanSupplier permit) {
        if (!permit.getAsBoolean()) return false;
        TreeMap<String, String> current = rows();
        boolean changed = false;
        for (String key : removals) changed |= current.containsKey(key) && !puts.containsKey(key);
        for (Map.Entry<String, String> put : puts.entrySet()) changed |= !put.getValue().equals(current.get(put.getKey()));
        if (!changed) return true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String key : removals) db.delete("cards_kv", "key=?", new String[]{key});
            for (Map.Entry<String, String> put : puts.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("key", put.getKey());
                values.put("value", put.getValue());
                db.insertWithOnConflict("cards_kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (String key : removals) current.remove(key);
        current.putAll(puts);
        REVISION.incrementAndGet();
        return true;
    }

    /**
     * No prefix matches every key.
     */
    static boolean matches(String key, String... prefixes) {
        if (prefixes == null || prefixes.length == 0) return true;
        for (String prefix : prefixes) if (key.startsWith(prefix)) return true;
        return false;
    }
}

/*
 * Runs blocking disconnect or close calls on two daemon worker threads so the caller never waits
 * on them. An identity set records targets with a call queued or running; a second request for the
 * same object while it is pending is dropped and reported as accepted.
 */
package com.talnotia.steamcardfarmer.net;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TransportAbort {
    /**
     * Identity rather than equals, so distinct objects that compare equal are each handled.
     */
    private static final Set<Object> PENDING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final ThreadPoolExecutor WORKERS =
            new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), runnable -> {
                Thread thread = new Thread(runnable, "cards-transport-abort");
                thread.setDaemon(true);
                return thread;
            });

    private TransportAbort() {}

    public static boolean disconnect(HttpURLConnection connection) {
        return submit(connection, connection::disconnect);
    }

    public static boolean close(Closeable closeable) {
        // Exceptions from close are swallowed because no caller waits on the result.
        return submit(closeable, () -> { try { closeable.close(); } catch (Exception ignored) {} });
    }

    private static boolean submit(Object target, Runnable operation) {
        synchronized (PENDING) {
            // Reports true because the pending call will still run.
            if (!PENDING.add(target)) return true;
        }
        try {
            WORKERS.execute(() -> {
                try {
                    operation.run();
                } finally {
                    synchronized (PENDING) {
                        // Removed only after the operation ends, so requests made during the call
                        // merge into it.
                        PENDING.remove(target);
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException saturated) {
            synchronized (PENDING) {
                PENDING.remove(target);
            }
            // false tells the caller nothing was scheduled; the target is unmarked so a later
            // request can try again.
            return false;
        }
    }
}

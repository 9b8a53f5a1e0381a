/*
 * Wraps a gate and a connection lifecycle for the workers of one segmented transfer, adding a
 * stopped flag and a set of open connections, both guarded by this object's monitor. Workers go
 * through check, beforeOpen, opened and closed. stopAndJoin sets the flag, disconnects whatever is
 * open, cancels the workers and waits for the executor to end. After a stop, every check fails
 * with CANCELLED and any connection that opens late is disconnected at once.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class TransferWorkerScope implements HttpTransferClient.Gate, HttpTransferClient.ConnectionLifecycle {
    private final HttpTransferClient.Gate gate;
    private final HttpTransferClient.ConnectionLifecycle lifecycle;
    private final Set<HttpURLConnection> connections = new HashSet<>();
    private boolean stopped;

    TransferWorkerScope(HttpTransferClient.Gate gate, HttpTransferClient.ConnectionLifecycle lifecycle) {
        this.gate = gate;
        this.lifecycle = lifecycle;
    }

    @Override public void check() throws IOException {
        synchronized (this) {
            if (stopped) throw new DownloadException(DownloadErrorCategory.CANCELLED, "Segment workers stopped");
        }
        // The flag is read again after the delegate check, so a stop that arrives while it runs is
        // still reported as CANCELLED.
        gate.check();
        synchronized (this) {
            if (stopped) throw new DownloadException(DownloadErrorCategory.CANCELLED, "Segment workers stopped");
        }
    }

    @Override public void beforeOpen(URI uri) throws IOException {
        // Checking on both sides of the delegate hook means a stop during beforeOpen keeps a new
        // connection from opening.
        check();
        lifecycle.beforeOpen(uri);
        check();
    }

    @Override public void opened(URI uri, HttpURLConnection connection) {
        boolean disconnect;
        synchronized (this) {
            // A connection that opens after stopAndJoin has taken its snapshot is disconnected
            // here instead, outside the lock; the delegate lifecycle is still told about it.
            disconnect = stopped;
            if (!disconnect) connections.add(connection);
        }
        if (disconnect) disconnect(connection);
        lifecycle.opened(uri, connection);
    }

    @Override public void closed(URI uri, HttpURLConnection connection) {
        synchronized (this) { connections.remove(connection); }
        lifecycle.closed(uri, connection);
    }

    void stopAndJoin(ExecutorService executor, List<? extends Future<?>> futures, long timeoutMillis) throws IOException {
        List<HttpURLConnection> snapshot;
        synchronized (this) {
            stopped = true;
            snapshot = new ArrayList<>(connections);
        }
        for (HttpURLConnection connection : snapshot) disconnect(connection);
        for (Future<?> future : futures) if (!future.isDone()) future.cancel(true);
        executor.shutdownNow();
        // The interrupt flag is cleared so awaitTermination can wait rather than throw at once,
        // and it is restored in finally. After termination a pending interrupt becomes CANCELLED,
        // while running past the deadline throws IO_FAILURE first.
        boolean interrupted = Thread.interrupted();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try {
            while (!executor.isTerminated()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) throw new DownloadException(DownloadErrorCategory.IO_FAILURE,
                        "Segment workers did not stop before transfer timeout");
                try { executor.awaitTermination(remaining, TimeUnit.NANOSECONDS); }
                catch (InterruptedException expected) { interrupted = true; }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
        if (interrupted) throw new DownloadException(DownloadErrorCategory.CANCELLED,
                "Segmented transfer interrupted");
    }

    private static void disconnect(HttpURLConnection connection) {
        try { connection.disconnect(); } catch (RuntimeException ignored) {}
    }
}

/*
 * Bounds an authentication HTTP exchange in time and lets another thread cancel it. The
 * constructor schedules close() at the deadline on a shared daemon timer; HttpTransferClient
 * reports each connection through beforeOpen, opened and closed, and close() disconnects whichever
 * connection is active. finish() ends the request normally by stopping the timer without marking
 * it cancelled.
 */
package com.talnotia.steamcardfarmer.net;

import com.talnotia.skazka.download.HttpTransferClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class AuthRequest implements HttpTransferClient.ConnectionLifecycle, AutoCloseable {
    @FunctionalInterface
    public interface Guard { void check() throws Exception; }

    private final Guard guard;
    private final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
    private volatile boolean cancelled;
    private final long deadline;
    private volatile ScheduledFuture<?> timeout;

    private static final ScheduledThreadPoolExecutor DEADLINES =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "cards-auth-deadline");
                t.setDaemon(true);
                return t;
            });

    static {
        // Cancelled timers leave the queue at once instead of waiting out their delay.
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    public AuthRequest(Guard guard, long timeoutMillis) {
        // Timeouts outside 1 ms to 60 s are rejected; 60 s is also the default.
        if (timeoutMillis < 1L || timeoutMillis > 60_000L) {
            throw new IllegalArgumentException("auth_timeout");
        }
        this.guard = Objects.requireNonNull(guard);
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        deadline = System.nanoTime() + timeoutNanos;
        timeout = DEADLINES.schedule(this::close, timeoutMillis, TimeUnit.MILLISECONDS);
        // Covers close() running before timeout was assigned, when it had no timer to cancel.
        if (cancelled) timeout.cancel(false);
    }

    public AuthRequest(Guard guard) {
        this(guard, 60_000L);
    }

    public void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted() ||
                System.nanoTime() >= deadline) {
            throw new IOException("auth_request_cancelled");
        }
        // IOExceptions from the guard pass through unchanged; any other failure becomes an
        // IOException, so callers handle one type.
        try { guard.check(); } catch (IOException error) { throw error; }
        catch (Exception error) { throw new IOException("auth_request_obsolete", error); }
    }

    @Override public void beforeOpen(URI endpoint) throws IOException { check(); }

    @Override public void opened(URI endpoint, HttpURLConnection connection) {
        active.set(connection);
        // Checking after publishing closes the race with close(): if close ran before set, it
        // found nothing to disconnect, so this call does it, and compareAndSet leaves a newer
        // connection alone.
        if (cancelled) {
            active.compareAndSet(connection, null);
            TransportAbort.disconnect(connection);
        }
    }

    @Override public void closed(URI endpoint, HttpURLConnection connection) {
        // compareAndSet keeps an earlier connection's close from clearing one opened later.
        active.compareAndSet(connection, null);
    }

    public void finish() {
        ScheduledFuture<?> timer = timeout;
        if (timer != null) timer.cancel(false);
        // cancelled stays false, so check() still passes until the deadline.
        active.set(null);
    }

    @Override public void close() {
        cancelled = true;
        ScheduledFuture<?> timer = timeout;
        if (timer != null) timer.cancel(false);
        HttpURLConnection connection = active.getAndSet(null);
        if (connection != null) TransportAbort.disconnect(connection);
    }
}

/*
 * Bounds one connection attempt in time and lets another thread cancel it. A shared daemon timer
 * expires the attempt at its deadline; expiry, cancel() and a passed phase() sub-deadline close
 * every resource bound to the attempt, so blocking IO on those sockets ends. execute() then
 * reports the expiry as SocketTimeoutException and the cancel as CancellationException instead of
 * the "socket closed" error they cause. complete() hands the bound resources on to the caller;
 * close() without complete() closes them.
 */
package com.talnotia.steamcardfarmer.steam.ws;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ConnectionAttempt implements AutoCloseable {
    private static final int OPEN = 0, COMPLETED = 1, EXPIRED = 2, CANCELLED = 3, CLOSED = 4;

    private static final ScheduledThreadPoolExecutor WATCHDOG =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "cards-connect-deadline");
                t.setDaemon(true);
                return t;
            });

    static {
        WATCHDOG.setRemoveOnCancelPolicy(true);
    }

    private final long deadline;
    private final Set<Closeable> bound = new LinkedHashSet<>();
    private int state = OPEN;
    private ScheduledFuture<?> watchdog;
    private ScheduledFuture<?> phase;

    public ConnectionAttempt(long budgetMillis) {
        if (budgetMillis < 1L) throw new IllegalArgumentException("budget");
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        ScheduledFuture<?> timer = WATCHDOG.schedule(() -> end(EXPIRED), budgetMillis, TimeUnit.MILLISECONDS);
        synchronized (this) {
            if (state == OPEN) watchdog = timer; else timer.cancel(false);
        }
    }

    /** Runs the work on this thread; a failure caused by expiry or cancel is reported as such. */
    public <T> T execute(Callable<T> work) throws Exception {
        remainingMillis(Integer.MAX_VALUE);
        try {
            return work.call();
        } catch (Exception failure) {
            int current;
            synchronized (this) { current = state; }
            if (current == CANCELLED) {
                CancellationException cancelled = new CancellationException("connection_attempt_cancelled");
                cancelled.initCause(failure);
                throw cancelled;
            }
            if (current == EXPIRED) {
                SocketTimeoutException expired = new SocketTimeoutException("connection_attempt_deadline");
                expired.initCause(failure);
                throw expired;
            }
            throw failure;
        }
    }

    /** Time left, at most cap and at least 1 ms; throws once the attempt is over. */
    public int remainingMillis(int cap) throws IOException {
        long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (left <= 0L) end(EXPIRED);
        synchronized (this) {
            if (state == EXPIRED) throw new SocketTimeoutException("connection_attempt_deadline");
            if (state == CANCELLED || state == CLOSED) throw new IOException("connection_attempt_cancelled");
        }
        return (int) Math.max(1L, Math.min(cap, left));
    }

    /** Ties a resource to the attempt; one bound after the attempt ended is closed at once. */
    public void bind(Closeable resource) throws IOException {
        synchronized (this) {
            if (state == OPEN) {
                bound.add(resource);
                return;
            }
            if (state == COMPLETED) return;
        }
        closeQuietly(resource);
        throw new IOException("connection_attempt_over");
    }

    /** Unties a resource, which also ends the current phase. */
    public synchronized void release(Closeable resource) {
        bound.remove(resource);
        if (phase != null) phase.cancel(false);
        phase = null;
    }

    /** Expires the attempt if the current step takes longer than millis (or the time left). */
    public void phase(int millis) throws IOException {
        int limit = remainingMillis(millis);
        synchronized (this) {
            if (phase != null) phase.cancel(false);
            phase = WATCHDOG.schedule(() -> end(EXPIRED), limit, TimeUnit.MILLISECONDS);
        }
    }

    /** Marks success: timers stop and the bound resources now belong to the caller. */
    public void complete() {
        synchronized (this) {
            if (state != OPEN) return;
            state = COMPLETED;
            bound.clear();
        }
        stopTimers();
    }

    /** Aborts an attempt in flight from any thread. */
    public void cancel() {
        end(CANCELLED);
    }

    @Override
    public void close() {
        end(CLOSED);
    }

    private void end(int reason) {
        List<Closeable> closing;
        synchronized (this) {
            if (state != OPEN) {
                if (reason == CLOSED && state == COMPLETED) state = CLOSED;
                closing = List.of();
            } else {
                state = reason;
                closing = new ArrayList<>(bound);
                bound.clear();
            }
        }
        stopTimers();
        for (Closeable resource : closing) closeQuietly(resource);
    }

    private void stopTimers() {
        ScheduledFuture<?> timer, step;
        synchronized (this) {
            timer = watchdog;
            step = phase;
            watchdog = null;
            phase = null;
        }
        if (timer != null) timer.cancel(false);
        if (step != null) step.cancel(false);
    }

    private static void closeQuietly(Closeable resource) {
        try {
            resource.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}

/*
 * Pushes farm statistics to a remote service in the background, gated by connection epochs.
 * connected starts an epoch, a matching heartbeat makes it ready, and only then does request
 * accept work. Requests merge into a single latest Job, which one shared daemon thread drains,
 * wrapping each run in an AuthRequest that disconnected or close can shut. All state is guarded by
 * this object's monitor, and workGeneration together with work lets a queued task be cancelled
 * before it starts.
 */
package com.talnotia.steamcardfarmer.stats;

import android.content.Context;

import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.net.AuthRequest;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class FarmStatsSync implements AutoCloseable {
    @FunctionalInterface
    public interface Transfer {
        void sync(Context app, String owner, AuthRequest request) throws Exception;
    }

    /**
     * One worker thread and a one-slot queue are shared by every instance. With AbortPolicy, a
     * submission that finds both busy is rejected, which request reports as false. The idle worker
     * thread exits after 30 seconds.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "cards-farm-stats");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );
    static {
        IO.allowCoreThreadTimeOut(true);
    }

    private final Transfer transfer;
    private long connectedEpoch = Long.MIN_VALUE;
    private long readyEpoch = Long.MIN_VALUE;
    private Job latest;
    private boolean running;
    private boolean closed;
    private long workGeneration;
    private FutureTask<Void> work;
    private AuthRequest active;

    public FarmStatsSync(Transfer transfer) {
        this.transfer = transfer;
    }

    public FarmStatsSync() {
        // The default transfer reads legacy counters and a lifetime snapshot, and checks the
        // request before and after the local reads so that an obsolete job stops before any
        // network call.
        this((context, steamId, request) -> {
            request.check();
            FarmStatusStore legacy = new FarmStatusStore(context, steamId);
            FarmLifetimeStatsStore stats = new FarmLifetimeStatsStore(context, steamId);
            int observed = legacy.observedDrops();
            int completed = legacy.completedCount();
            FarmLifetimeStatsStore.Snapshot snapshot = stats.snapshot(System.currentTimeMillis());
            request.check();
            new SharedFarmStatsClient().sync(
                    context,
                    steamId,
                    observed,
                    completed,
                    snapshot,
                    request
            );
        });
    }

    /**
     * Calling disconnected first drops readiness and any pending job, so the new epoch needs a
     * heartbeat before request accepts work.
     */
    public synchronized void connected(long epoch) {
        disconnected();
        connectedEpoch = epoch;
    }

    public synchronized void heartbeat(long epoch) {
        if (!closed && connectedEpoch == epoch) readyEpoch = epoch;
    }

    public synchronized boolean request(
            Context context,
            String steamId,
            long epoch,
            BooleanSupplier currentRequest
    ) {
        // A request for any epoch other than the ready one is refused. A newer request replaces
        // latest, so only the last arguments given are synced.
        if (closed || readyEpoch != epoch) return false;
        latest = new Job(context, steamId, epoch, currentRequest);
        // A task that is already scheduled or running will pick up the replaced latest job, so no
        // second task is submitted.
        if (work != null) return true;
        long generation = ++workGeneration;
        work = new FutureTask<>(() -> {
            drain(generation);
            return null;
        });
        try {
            IO.execute(work);
            return true;
        } catch (RejectedExecutionException error) {
            work = null;
            latest = null;
            return false;
        }
    }

    // Runs queued jobs until none is left; only the most recent request is kept.
    private void drain(long generation) {
        synchronized (this) {
            // A task cancelled by disconnected may still be run, and the bumped generation makes
            // it return without touching newer state.
            if (work == null || workGeneration != generation) return;
            running = true;
        }
        while (true) {
            Job job;
            synchronized (this) {
                job = latest;
                latest = null;
                if (job == null || closed) {
                    running = false;
                    work = null;
                    return;
                }
                // A job whose epoch is no longer ready is discarded, and the loop fetches the next
                // latest job.
                if (job.epoch != readyEpoch) continue;
            }
            AuthRequest request = new AuthRequest(() -> {
                if (!job.current.getAsBoolean()) throw new IOException("farm_stats_obsolete");
            }, 20_000L);
            synchronized (this) {
                // This is rechecked after building the request because disconnected may have run
                // in the meantime. Publishing active under the lock lets a later disconnected
                // close this request.
                if (closed || job.epoch != readyEpoch) {
                    request.finish();
                    continue;
                }
                active = request;
            }
            try {
                request.check();
                transfer.sync(job.app, job.owner, request);
                request.check();
            } catch (Exception ignored) {
                // A failed sync is dropped; the next request retries.
            } finally {
                request.finish();
                synchronized (this) {
                    if (active == request) active = null;
                }
            }
        }
    }

    public synchronized void disconnected(long epoch) {
        if (connectedEpoch == epoch) disconnected();
    }

    public synchronized void disconnected() {
        connectedEpoch = Long.MIN_VALUE;
        readyEpoch = Long.MIN_VALUE;
        latest = null;
        if (active != null) active.close();
        // A task that is already running is left to finish, because closing active and clearing
        // latest make its loop end on the next pass. A task that has not started is cancelled and
        // removed from the queue.
        if (work != null && !running) {
            workGeneration++;
            work.cancel(false);
            IO.remove(work);
            work = null;
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        disconnected();
    }

    private static final class Job {
        final Context app;
        final String owner;
        final long epoch;
        final BooleanSupplier current;

        Job(Context app, String owner, long epoch, BooleanSupplier current) {
            this.app = app;
            this.owner = owner;
            this.epoch = epoch;
            this.current = current;
        }
    }
}

/*
 * Runs background loads and local mutations for one activity and delivers their results on the
 * main thread only while that activity is still waiting for them. Reads go to a single-thread
 * executor with one queue slot, and mutations go to a separate single-thread executor. Both paths
 * pass their callbacks through current, which drops results after cancel, after close, after a
 * session epoch change or once the activity is torn down. Every submit, mutate and cancel bumps
 * the generation counter, so only the newest request's callback is delivered. A Binding records
 * the login and epoch when work starts, so producers and the final check compare against the same
 * session.
 */
package com.talnotia.steamcardfarmer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public final class CardsUiWork<O extends Activity> implements AutoCloseable {
    /**
     * Ties work to the app context, the login snapshot taken when it started and the session
     * epoch; isCurrent is checked again after each step.
     */
    public static final class Binding {
        public final Context app;
        public final SteamSessionStore.Snapshot login;
        public final long epoch;

        private Binding(Context app, SteamSessionStore.Snapshot login, long epoch) {
            this.app = app;
            this.login = login;
            this.epoch = epoch;
        }

        /**
         * Returns the empty string when logged out, and CardsUiSource treats that as having no
         * owner.
         */
        public String owner() { return login.tokens == null ? "" : login.tokens.steamId; }

        public boolean isCurrent() throws Exception {
            if (!SessionBoundary.isEpoch(epoch)) return false;
            SteamSessionStore current = new SteamSessionStore(app);
            // A logged-out binding stays current only while there are still no tokens; a logged-in
            // one defers to the session store's comparison.
            return login.tokens == null ? current.snapshot().tokens == null : current.isCurrent(login);
        }
    }

    @FunctionalInterface public interface Producer<R> { R load(Binding binding) throws Exception; }

    /**
     * One worker and one queue slot: with one load running and another waiting, a further
     * submission is rejected by AbortPolicy, and submit then returns false.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(1), runnable -> {
            Thread thread = new Thread(runnable, "cards-ui-snapshot");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Runs mutations one at a time in submission order with up to 16 waiting; beyond that, execute
     * is rejected.
     */
    private static final ThreadPoolExecutor ACTIONS = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(16), runnable -> {
            Thread thread = new Thread(runnable, "cards-local-action");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so that queued work never keeps a finished activity alive.
     */
    private final WeakReference<O> owner;
    private final Context app;
    /**
     * Bumped by cancel; callbacks carry the value seen at submission and are dropped when it
     * differs.
     */
    private long generation;
    private Future<?> task;
    private boolean closed;

    public CardsUiWork(O owner) {
        this.owner = new WeakReference<>(owner);
        app = owner.getApplicationContext();
    }

    public <R> boolean submit(Producer<R> producer, BiConsumer<O, R> success, BiConsumer<O, Exception> failure) {
        if (closed) return false;
        // Cancels the previous load first, so each instance has at most one load pending and the
        // older callback is superseded.
        cancel();
        long ticket = generation, authority = SessionBoundary.epoch();
        // The task captures only weak references and the application context, never this instance
        // or the activity directly.
        WeakReference<CardsUiWork<O>> reference = new WeakReference<>(this);
        Context app = this.app;
        try {
            task = IO.submit(() -> {
                Binding binding = null;
                try {
                    if (Thread.currentThread().isInterrupted() ||
                        !SessionBoundary.isEpoch(authority)) return;
                    // The Binding uses the epoch captured on the calling thread, so a login change
                    // between submit and run is caught by isEpoch rather than silently adopted.
                    binding = new Binding(app, new SteamSessionStore(app).snapshot(), authority);
                    if (!SessionBoundary.isEpoch(authority)) return;
                    R value = producer.load(binding);
                    // A result from a session that changed during loading is discarded without
                    // calling either callback.
                    if (Thread.currentThread().isInterrupted() || !binding.isCurrent()) return;
                    MAIN.post(() -> {
                        CardsUiWork<O> work = reference.get();
                        O activity = work == null ? null : work.current(ticket, authority);
                        // Clearing task marks this load as finished, so a later cancel does not
                        // try to cancel it.
                        if (activity != null) { work.task = null; success.accept(activity, value); }
                    });
                } catch (Exception error) {
                    try {
                        // Failures are also dropped silently when the task was cancelled or is
                        // stale, and an exception from the staleness check drops them too.
                        if (Thread.currentThread().isInterrupted() ||
                            !SessionBoundary.isEpoch(authority) ||
                            binding != null && !binding.isCurrent()) return;
                    } catch (Exception ignored) {
                        return;
                    }
                    MAIN.post(() -> {
                        CardsUiWork<O> work = reference.get();
                        O activity = work == null ? null : work.current(ticket, authority);
                        if (activity != null) { work.task = null; failure.accept(activity, error); }
                    });
                }
            });
            return true;
        } catch (RejectedExecutionException overloaded) {
            task = null;
            return false;
        }
    }

    public <R> boolean mutate(Binding binding, Producer<R> producer, BiConsumer<O, R> success,
                              BiConsumer<O, Exception> failure) {
        return mutate(binding, false, producer, success, failure);
    }

    public <R> boolean mutateDevice(Binding binding, Producer<R> producer, BiConsumer<O, R> success,
                                    BiConsumer<O, Exception> failure) {
        return mutate(binding, true, producer, success, failure);
    }

    private <R> boolean mutate(Binding binding, boolean device, Producer<R> producer,
                               BiConsumer<O, R> success, BiConsumer<O, Exception> failure) {
        // A plain mutation needs a logged-in user, while a device mutation may run logged out. A
        // binding from an old epoch is refused up front.
        if (closed || binding == null || !device && binding.login.tokens == null ||
            !SessionBoundary.isEpoch(binding.epoch)) return false;
        // Bumping generation here also drops the callback of any load still in flight.
        cancel();
        long ticket = generation;
        WeakReference<CardsUiWork<O>> reference = new WeakReference<>(this);
        try {
            ACTIONS.execute(() -> {
                try {
                    final R value;
                    // The currency check and the producer run together under the lock, so other
                    // code synchronized on SessionBoundary.LOCK cannot interleave between them.
                    synchronized (SessionBoundary.LOCK) {
                        if (!binding.isCurrent()) return;
                        value = producer.load(binding);
                    }
                    if (!binding.isCurrent()) return;
                    MAIN.post(() -> {
                        CardsUiWork<O> work = reference.get();
                        O activity = work == null ? null : work.current(ticket, binding.epoch);
                        // Unlike submit, this leaves task alone, because mutations are never
                        // stored in it.
                        if (activity != null) success.accept(activity, value);
                    });
                } catch (Exception error) {
                    try { if (!binding.isCurrent()) return; } catch (Exception ignored) { return; }
                    MAIN.post(() -> {
                        CardsUiWork<O> work = reference.get();
                        O activity = work == null ? null : work.current(ticket, binding.epoch);
                        if (activity != null) failure.accept(activity, error);
                    });
                }
            });
            return true;
        } catch (RejectedExecutionException overloaded) {
            return false;
        }
    }

    private O current(long ticket, long authority) {
        O activity = owner.get();
        // Returns null, meaning skip the callback, when closed, superseded, the epoch has moved,
        // or the activity is gone, finishing or destroyed.
        return closed || generation != ticket || !SessionBoundary.isEpoch(authority) || activity == null ||
               activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    public void cancel() {
        generation++;
        if (task != null) {
            task.cancel(true);
            // The Future that submit returns is a FutureTask, which is itself a Runnable, so
            // removing it drops a load still waiting in the queue.
            if (task instanceof Runnable runnable) IO.remove(runnable);
            task = null;
        }
    }

    @Override public void close() {
        cancel();
        // After close, submit and mutate return false, and every pending callback finds no
        // activity.
        closed = true;
        owner.clear();
    }
}

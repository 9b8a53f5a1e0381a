/*
 * Runs login steps off the caller's thread. credentials and guard run on a two-thread network
 * pool; clearPending and logout run on a single-thread local pool. Each network call returns an
 * Operation whose future carries the result, and whose check fails once it is closed, once its
 * attempt epoch in AuthAttemptBoundary has moved, or sixty seconds after creation. Every write to
 * the pending-login or session store happens under SessionBoundary.LOCK with the epochs rechecked
 * there, so an account or attempt change during network work makes the write refuse. clearPending
 * can be chained after a credentials operation to remove the entry that operation saved.
 */
package com.talnotia.steamcardfarmer.steam;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.service.SteamSessionService;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AuthOperations {
    /**
     * The local pool runs one task with up to 16 waiting.
     */
    private static final ThreadPoolExecutor LOCAL = pool(1, 16, "cards-auth-local");
    /**
     * The network pool runs two tasks with one waiting slot. A fourth concurrent submission is
     * rejected by AbortPolicy, which the submit helpers turn into a result instead of a thrown
     * error.
     */
    private static final ThreadPoolExecutor NETWORK = pool(2, 1, "cards-auth-network");

    private AuthOperations() {
    }

    /**
     * Core and maximum size are equal, so the pool never grows past concurrency.
     * allowCoreThreadTimeOut lets idle threads end after 30 seconds. Daemon threads do not keep
     * the process alive.
     */
    private static ThreadPoolExecutor pool(int concurrency, int queued, String name) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(concurrency, concurrency, 30,
                TimeUnit.SECONDS, new ArrayBlockingQueue<>(queued), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Stores the task in operation.queued before execute so close can pull it back out of the
     * queue. The finally block finishes any attached transport and runs release before the future
     * completes, so callers never see a result while the password is still filled. release may run
     * more than once (after the task, on rejection, and again on any failure), so it must be
     * harmless to repeat.
     */
    private static <T> Operation<T> network(Operation<T> operation,
            Callable<T> work, Runnable release) {
        Runnable task = operation.queued = () -> {
            T value = null;
            Exception error = null;
            try {
                // Checked first so a task that waited in the queue past its deadline, or past a
                // new attempt, does no network work.
                operation.check();
                value = work.call();
            } catch (Exception e) {
                error = e;
            } finally {
                AuthRequest transport = operation.transport;
                if (transport != null) {
                    transport.finish();
                }
                release.run();
            }
            CompletableFuture<T> result = operation.result;
            if (error == null) {
                result.complete(value);
            } else {
                result.completeExceptionally(error);
            }
        };
        try {
            NETWORK.execute(task);
        } catch (RejectedExecutionException e) {
            release.run();
            operation.result.completeExceptionally(e);
        }
        // A task that close removed from the queue never reaches its finally block. This handler
        // makes its failed result still run release.
        operation.result.whenComplete((ignored, error) -> {
            if (error != null) {
                release.run();
            }
        });
        return operation;
    }

    /**
     * Sends the credentials, saves the returned pending session with a ten-minute deadline, and
     * returns the entry as read back from the store. baselineEpoch must be the stable
     * SessionBoundary epoch both before the request and at save time, and no saved session may
     * exist. Otherwise the call fails with auth_account_changed. The password array is zero-filled
     * on every path.
     */
    public static Operation<PendingAuthStore.SavedPendingAuth> credentials(Context context,
            String username, char[] password, long baselineEpoch, long attempt) {
        Context app = context.getApplicationContext();
        Operation<PendingAuthStore.SavedPendingAuth> operation = new Operation<>(attempt);
        return network(operation, () -> {
            operation.check();
            if (!SessionBoundary.isEpoch(baselineEpoch)) {
                throw new IOException("auth_account_changed");
            }
            AuthRequest transport = SteamAuthClients.loginRequest(app,
                    operation.remainingMillis(), operation::check);
            operation.attach(transport);
            AuthSession pending = SteamAuthClients.create(transport).beginCredentials(username, password);
            // Pending login stays resumable for ten minutes.
            long deadline = System.currentTimeMillis() + 600000L;
            // Under the lock the rechecks and the save cannot interleave with logout or an
            // identity mutation. A logout during the network call therefore cannot be followed by
            // a stale pending login.
            synchronized (SessionBoundary.LOCK) {
                operation.check();
                transport.check();
                if (!SessionBoundary.isEpoch(baselineEpoch)
                        || new SteamSessionStore(app).load() != null) {
                    throw new IOException("auth_account_changed");
                }
                PendingAuthStore store = new PendingAuthStore(app);
                store.save(pending, deadline);
                PendingAuthStore.SavedPendingAuth created =
                        store.load(System.currentTimeMillis());
                // Recorded before the final check so a clearPending chained on this operation can
                // still identify the entry even if this operation then fails.
                operation.createdPending = created;
                // A cancel that lands after the save passes the new entry to clearIfCurrent before
                // rethrowing, so a dead attempt does not leave a published pending login.
                try {
                    operation.check();
                } catch (IOException e) {
                    if (created != null) {
                        store.clearIfCurrent(created);
                    }
                    throw e;
                }
                // Only after a successful save by a still-current attempt is the pending
                // generation advanced and resume unblocked.
                AuthAttemptBoundary.pendingPublished(attempt);
                return created;
            }
        }, () -> Arrays.fill(password, '\0'));
    }

    /**
     * Submits a guard code for the saved pending login, which must match both expectedRequestId
     * and expectedDeadline; any other entry, or none, fails with auth_attempt_changed. A device
     * code is chosen over an email code when both are supported, and neither gives
     * auth_guard_unavailable. release is empty because no secret array is held. The result is the
     * saved session object.
     */
    public static Operation<AuthSession> guard(Context context,
            String expectedRequestId, long expectedDeadline, String code, long attempt) {
        Context app = context.getApplicationContext();
        Operation<AuthSession> operation = new Operation<>(attempt);
        return network(operation, () -> {
            operation.check();
            PendingAuthStore.SavedPendingAuth saved =
                    new PendingAuthStore(app).load(System.currentTimeMillis());
            if (saved == null
                    || !saved.session.requestId.equals(expectedRequestId)
                    || saved.deadlineMs != expectedDeadline) {
                throw new IOException("auth_attempt_changed");
            }
            AuthRequest transport = SteamAuthClients.pendingRequest(app, saved,
                    operation.remainingMillis(), operation::check);
            operation.attach(transport);
            AuthGuardType type = saved.session.supports(AuthGuardType.DEVICE_CODE)
                    ? AuthGuardType.DEVICE_CODE
                    : saved.session.supports(AuthGuardType.EMAIL_CODE)
                    ? AuthGuardType.EMAIL_CODE : AuthGuardType.UNKNOWN;
            if (type == AuthGuardType.UNKNOWN) {
                throw new IOException("auth_guard_unavailable");
            }
            SteamAuthClients.create(transport).submitGuardCode(saved.session, code, type);
            operation.check();
            return saved.session;
        }, () -> {
        });
    }

    /**
     * A rejected submission yields false.
     */
    private static CompletableFuture<Boolean> local(Callable<Boolean> work) {
        return local(work, false);
    }

    /**
     * Runs work on the local pool and mirrors its value or exception into the future. If the pool
     * rejects the task, the future completes normally with closedWith, so callers see an ordinary
     * negative outcome rather than an error.
     */
    private static <T> CompletableFuture<T> local(Callable<T> work, T closedWith) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            LOCAL.execute(() -> {
                try {
                    result.complete(work.call());
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            });
        } catch (RejectedExecutionException e) {
            result.complete(closedWith);
        }
        return result;
    }

    public static CompletableFuture<Boolean> clearPending(Context context,
            String requestId, long deadline, long attempt) {
        return clearPending(context, requestId, deadline, attempt, null);
    }

    /**
     * Removes the saved pending login for this attempt. When beginAfter is given, it first waits
     * for that operation to finish either way (handle turns its failure into true), so the clear
     * cannot run before that operation's save. Returns false if the attempt is no longer current,
     * the entry does not match, or clearIfCurrent returns false. An empty store counts as success
     * and still marks the pending state cleared.
     */
    public static CompletableFuture<Boolean> clearPending(Context context,
            String requestId, long deadline, long attempt,
            Operation<?> beginAfter) {
        Context app = context.getApplicationContext();
        CompletableFuture<?> ready = beginAfter == null
                ? CompletableFuture.completedFuture(true)
                : beginAfter.result.handle((ignored, error) -> true);
        return ready.thenCompose(started -> local(() -> {
            String expectedRequestId = requestId;
            long expectedDeadline = deadline;
            synchronized (SessionBoundary.LOCK) {
                if (!AuthAttemptBoundary.isCurrent(attempt)) {
                    return false;
                }
                PendingAuthStore store = new PendingAuthStore(app);
                PendingAuthStore.SavedPendingAuth saved =
                        store.load(System.currentTimeMillis());
                if (saved == null) {
                    AuthAttemptBoundary.pendingCleared(attempt);
                    return true;
                }
                PendingAuthStore.SavedPendingAuth created = beginAfter == null
                        ? null : beginAfter.createdPending;
                // With no request id from the caller (null or empty), falls back to the entry
                // beginAfter recorded. For example, a credentials call cancelled before its
                // request id was reported can still have its entry removed.
                if ((expectedRequestId == null || expectedRequestId.isEmpty())
                        && created != null) {
                    expectedRequestId = created.session.requestId;
                    expectedDeadline = created.deadlineMs;
                }
                // Both the request id and the deadline must match exactly, and an empty id never
                // matches, so a newer attempt's entry is left alone.
                if (expectedRequestId == null || expectedRequestId.isEmpty()
                        || !saved.session.requestId.equals(expectedRequestId)
                        || saved.deadlineMs != expectedDeadline) {
                    return false;
                }
                boolean removed = store.clearIfCurrent(saved);
                if (removed) {
                    AuthAttemptBoundary.pendingCleared(attempt);
                }
                return removed;
            }
        }));
    }

    /**
     * Waits for both the owner-stop request and authCleared, and goes on only if both are true.
     * Under the lock it rechecks that baselineEpoch is still the stable epoch and that snapshot is
     * still the stored session, then clears inside an identity mutation that advances the epoch by
     * two. Every miss, including a rejected local task, returns cleared false with baselineEpoch.
     */
    public static CompletableFuture<LogoutResult> logout(Context context,
            SteamSessionStore.Snapshot snapshot, long baselineEpoch,
            CompletableFuture<Boolean> authCleared) {
        Context app = context.getApplicationContext();
        LogoutResult missedBoundary = new LogoutResult(false, baselineEpoch);

        return SteamSessionService.requestOwnerStop(app, snapshot, baselineEpoch)
                .thenCombine(authCleared, (serviceCleared, clearedAuth) ->
                        serviceCleared && clearedAuth)
                .thenCompose(ready -> ready ? local(() -> {
                    synchronized (SessionBoundary.LOCK) {
                        SteamSessionStore store;
                        try {
                            store = new SteamSessionStore(app);
                            if (!SessionBoundary.isEpoch(baselineEpoch)
                                    || !store.isCurrent(snapshot)) {
                                return missedBoundary;
                            }
                        } catch (Exception e) {
                            return missedBoundary;
                        }
                        SessionBoundary.IdentityMutation mutation =
                                SessionBoundary.beginIdentityMutation();
                        boolean cleared;
                        // The mutation is closed even when clearing throws, so the epoch is even
                        // again and stableEpoch can be read below. Errors become cleared false,
                        // and an interrupt flag is restored.
                        try (mutation) {
                            try {
                                cleared = store.clearIfCurrent(snapshot);
                            } catch (Exception e) {
                                if (e instanceof InterruptedException) {
                                    Thread.currentThread().interrupt();
                                }
                                cleared = false;
                            }
                        }
                        return new LogoutResult(cleared, mutation.stableEpoch());
                    }
                }, missedBoundary) : CompletableFuture.completedFuture(
                        missedBoundary));
    }

    /** Reported outcome plus the completed identity boundary when one was reached. */
    public record LogoutResult(boolean cleared, long epoch) {
    }

    /**
     * Cancellation handle for one network step. closed, attempt and the deadline feed check, while
     * transport and queued are what close tears down.
     */
    public static final class Operation<T> implements AutoCloseable {
        public final CompletableFuture<T> result = new CompletableFuture<>();
        private final AtomicBoolean closed = new AtomicBoolean();
        private final long attempt;
        /**
         * Fixed at construction, so time spent waiting in the queue counts against the sixty
         * seconds.
         */
        private final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        private volatile Runnable queued;
        private volatile AuthRequest transport;
        private volatile PendingAuthStore.SavedPendingAuth createdPending;

        Operation(long attempt) {
            this.attempt = attempt;
        }

        void check() throws IOException {
            if (closed.get() || !AuthAttemptBoundary.isCurrent(attempt)
                    || System.nanoTime() >= deadline) {
                throw new IOException("auth_attempt_changed");
            }
        }

        /**
         * Floors at 1 ms so the timeout passed on is never zero or negative, even right at the
         * deadline.
         */
        long remainingMillis() throws IOException {
            check();
            return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(
                    deadline - System.nanoTime()));
        }

        /**
         * Sets the field before checking so close can reach the request. If the operation was
         * already closed or expired, close may have run before the field was set, so the request
         * is closed here.
         */
        void attach(AuthRequest request) throws IOException {
            transport = request;
            try {
                check();
            } catch (IOException e) {
                request.close();
                throw e;
            }
        }

        /**
         * Marks the operation closed so later checks fail, and closes any attached transport. If
         * the task is still waiting in the queue, it is removed and the future fails with
         * auth_cancelled. A task already running ends through its own failing checks.
         */
        @Override
        public void close() {
            closed.set(true);
            AuthRequest current = transport;
            if (current != null) {
                current.close();
            }
            Runnable pending = queued;
            if (pending != null && NETWORK.remove(pending)) {
                result.completeExceptionally(new IOException("auth_cancelled"));
            }
        }
    }
}

/*
 * Runs card-drop discovery one operation at a time on its own thread. submit checks admission at
 * once and returns null when it fails or another valid operation is still pending, unless the
 * running work itself asks (the final pass after an empty scan); otherwise the work runs later on
 * the discovery thread, so the caller always gets the operation before any callback. invalidate
 * bumps the generation, which ends every older operation; an operation is valid while it is open,
 * its generation is current and its predicates hold.
 */
package com.talnotia.steamcardfarmer.farm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class DiscoveryCoordinator {
    public enum Purpose { MANUAL, AUTOMATIC, FINAL, FINAL_RETRY }

    private static final AtomicLong GENERATION = new AtomicLong(1L);
    private static final Object LOCK = new Object();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "cards-discovery");
        thread.setDaemon(true);
        worker = thread;
        return thread;
    });
    private static Operation pending;
    private static volatile Thread worker;

    private DiscoveryCoordinator() { }

    public static Operation submit(String owner, Purpose purpose, BooleanSupplier admission,
                                   Consumer<Operation> work) {
        return submit(owner, purpose, admission, () -> true, work);
    }

    public static Operation submit(String owner, Purpose purpose, BooleanSupplier admission,
                                   BooleanSupplier stillCurrent, Consumer<Operation> work) {
        synchronized (LOCK) {
            if (pending != null && pending.valid() && Thread.currentThread() != worker) return null;
            if (!admission.getAsBoolean()) return null;
            Operation operation = new Operation(owner, purpose, GENERATION.get(), admission, stillCurrent);
            pending = operation;
            // The work runs even for an operation closed while queued: it sees valid() false and
            // still reports its end to its own observer.
            WORKER.execute(() -> {
                // The operation stays open after the work: the service applies the plan and ends
                // the auto flow in tasks the work queued, and they check valid() when they run.
                try {
                    work.accept(operation);
                } finally {
                    synchronized (LOCK) { if (pending == operation) pending = null; }
                }
            });
            return operation;
        }
    }

    public static void invalidate() { GENERATION.incrementAndGet(); }

    public static boolean isGeneration(long generation) { return GENERATION.get() == generation; }

    public static final class Operation {
        public final String owner;
        public final long generation;
        private final Purpose purpose;
        private final BooleanSupplier admission;
        private final BooleanSupplier stillCurrent;
        private volatile boolean closed;
        private volatile AutoCloseable request;

        private Operation(String owner, Purpose purpose, long generation, BooleanSupplier admission,
                          BooleanSupplier stillCurrent) {
            this.owner = owner == null ? "" : owner;
            this.purpose = purpose;
            this.generation = generation;
            this.admission = admission;
            this.stillCurrent = stillCurrent;
        }

        public boolean generationCurrent() { return isGeneration(generation); }

        public boolean valid() {
            return !closed && generationCurrent() && admission.getAsBoolean() && stillCurrent.getAsBoolean();
        }

        public boolean finalPass() { return purpose == Purpose.FINAL || purpose == Purpose.FINAL_RETRY; }

        /** The network request in flight, aborted by close. */
        void bind(AutoCloseable current) {
            request = current;
            if (closed) abort(current);
        }

        public void close() {
            closed = true;
            abort(request);
        }

        private static void abort(AutoCloseable current) {
            if (current == null) return;
            try { current.close(); } catch (Exception ignored) { }
        }
    }
}

/*
 * Generation fence for update actions: begin() and invalidate() move the generation, a task
 * captures it, and check() fails once it has moved, the task was cancelled or the host no longer
 * allows updates.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;
import java.util.function.BooleanSupplier;

final class UpdateActionFence {
    private long generation;

    synchronized void begin() {
        generation++;
    }

    synchronized long capture() {
        return generation;
    }

    synchronized void invalidate() {
        generation++;
    }

    void check(long captured, boolean cancelled, BooleanSupplier allowed) throws IOException {
        synchronized (this) {
            if (captured != generation) throw new IOException("Update action superseded");
        }
        if (cancelled) throw new IOException("Update cancelled");
        if (!allowed.getAsBoolean()) throw new IOException("Update access unavailable");
    }
}

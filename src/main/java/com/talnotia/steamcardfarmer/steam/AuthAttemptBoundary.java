/*
 * Holds process-wide login-attempt state in two counters and one flag. begin, cancelPending and
 * invalidate advance the attempt epoch, so work holding an older value fails isCurrent. The
 * pending generation advances only when the still-current attempt publishes or clears a saved
 * pending login. begin and cancelPending raise the resume-blocked flag, and only that same
 * current-attempt publish or clear lowers it.
 */
package com.talnotia.steamcardfarmer.steam;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Process-wide authority for one visible login attempt and its cleanup. */
public final class AuthAttemptBoundary {
    private static final AtomicLong EPOCH = new AtomicLong();
    private static final AtomicLong PENDING_GENERATION = new AtomicLong();
    private static final AtomicBoolean RESUME_BLOCKED = new AtomicBoolean();

    private AuthAttemptBoundary() {
    }

    public static long epoch() {
        return EPOCH.get();
    }

    public static boolean isCurrent(long attempt) {
        return EPOCH.get() == attempt;
    }

    public static long pendingGeneration() {
        return PENDING_GENERATION.get();
    }

    public static boolean isPendingGeneration(long generation) {
        return PENDING_GENERATION.get() == generation;
    }

    public static boolean resumeBlocked() {
        return RESUME_BLOCKED.get();
    }

    public static synchronized long invalidate() {
        return EPOCH.incrementAndGet();
    }

    public static synchronized long begin() {
        RESUME_BLOCKED.set(true);
        return EPOCH.incrementAndGet();
    }

    public static synchronized long cancelPending() {
        RESUME_BLOCKED.set(true);
        return EPOCH.incrementAndGet();
    }

    /**
     * Ignored unless attempt still equals the epoch. For example, if begin returned 5 and a later
     * invalidate made the epoch 6, pendingPublished(5) changes nothing and resume stays blocked.
     */
    public static synchronized void pendingPublished(long attempt) {
        if (EPOCH.get() == attempt) {
            PENDING_GENERATION.incrementAndGet();
            RESUME_BLOCKED.set(false);
        }
    }

    public static synchronized void pendingCleared(long attempt) {
        if (EPOCH.get() == attempt) {
            PENDING_GENERATION.incrementAndGet();
            RESUME_BLOCKED.set(false);
        }
    }
}

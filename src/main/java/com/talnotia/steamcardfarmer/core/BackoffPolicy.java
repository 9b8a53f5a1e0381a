/*
 * Retry delays: 2 s doubled per attempt up to 5 minutes, with "equal jitter" drawn from the seed,
 * so the delay lies between half and all of that step (attempt 0 gives 1 to 2 s, attempt 3 gives
 * 8 to 16 s). The same attempt and seed always give the same delay.
 */
package com.talnotia.steamcardfarmer.core;

import java.util.SplittableRandom;

public final class BackoffPolicy {
    private static final long BASE_MS = 2_000L;
    private static final long MAX_MS = 300_000L;

    private BackoffPolicy() {}

    public static long delayMs(int attempt, long seed) {
        int steps = Math.max(0, Math.min(attempt, 20));
        long step = Math.min(MAX_MS, BASE_MS << steps);
        long half = step / 2L;
        return half + new SplittableRandom(seed ^ (0x9E3779B97F4A7C15L * (steps + 1))).nextLong(half + 1L);
    }
}

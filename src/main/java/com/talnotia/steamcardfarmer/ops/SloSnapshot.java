/*
 * Immutable success summary: negative counts clamp to zero, the rate divides successes by at least
 * one attempt so zero attempts give 0.0, and meets lets an empty sample pass.
 */
package com.talnotia.steamcardfarmer.ops;

public final class SloSnapshot {
    public final int attempts;
    public final int successes;
    public final int failures;
    public final double successRate;

    public SloSnapshot(int attempts, int successes, int failures) {
        this.attempts = Math.max(0, attempts);
        this.successes = Math.max(0, successes);
        this.failures = Math.max(0, failures);
        this.successRate = (double) this.successes / Math.max(1, this.attempts);
    }

    public boolean meets(double minimumSuccessRate) {
        return attempts == 0 || successRate >= minimumSuccessRate;
    }
}

/*
 * Records the reliability history of one mirror endpoint: success and failure counts, the current
 * failure streak, a cooldown deadline, a smoothed latency and the name of the last failure
 * category. Instances cannot be changed. afterSuccess and afterFailure each return a new snapshot,
 * which the caller must store to keep it. The constructor clamps negative numbers to zero and
 * turns null strings into trimmed empty ones. This lets healthy build a blank record and lets
 * equality compare every field directly.
 */
package com.talnotia.skazka.download;

import java.util.Objects;

/** Mirror reliability state. */
public final class MirrorHealthSnapshot {

    private final String endpointId;
    private final long successes;
    private final long failures;
    /**
     * Reset to 0 by any success; it drives the growth of the cooldown.
     */
    private final int consecutiveFailures;
    /**
     * Absolute time before which the mirror is resting; 0 means no cooldown.
     */
    private final long cooldownUntil;
    private final long lastLatencyMillis;
    /**
     * Enum constant name of the last failure, or empty after a success.
     */
    private final String lastFailureCategory;

    public MirrorHealthSnapshot(String endpointId,
                                long successes,
                                long failures,
                                int consecutiveFailures,
                                long cooldownUntil,
                                long lastLatencyMillis,
                                String lastFailureCategory) {
        this.endpointId = endpointId == null ? "" : endpointId.trim();
        this.successes = Math.max(0L, successes);
        this.failures = Math.max(0L, failures);
        this.consecutiveFailures = Math.max(0, consecutiveFailures);
        this.cooldownUntil = Math.max(0L, cooldownUntil);
        this.lastLatencyMillis = Math.max(0L, lastLatencyMillis);
        this.lastFailureCategory = lastFailureCategory == null
                ? ""
                : lastFailureCategory.trim();
    }

    public static MirrorHealthSnapshot healthy(String endpointId) {
        return new MirrorHealthSnapshot(endpointId, 0L, 0L, 0, 0L, 0L, "");
    }

    public String endpointId() {
        return endpointId;
    }

    public long successes() {
        return successes;
    }

    public long failures() {
        return failures;
    }

    public int consecutiveFailures() {
        return consecutiveFailures;
    }

    public long cooldownUntil() {
        return cooldownUntil;
    }

    public long lastLatencyMillis() {
        return lastLatencyMillis;
    }

    public String lastFailureCategory() {
        return lastFailureCategory;
    }

    /**
     * Strict comparison: the mirror is usable again exactly at cooldownUntil.
     */
    public boolean coolingDown(long now) {
        return cooldownUntil > now;
    }

    public MirrorHealthSnapshot afterSuccess(long latencyMillis) {
        // An exponential moving average that gives the new sample one quarter weight; a stored 0
        // means no history, so the first sample is taken as is. Example: stored 100 and sample 200
        // give (300 + 200) / 4 = 125.
        long smoothed = lastLatencyMillis <= 0
                ? Math.max(0L, latencyMillis)
                : Math.max(0L, (lastLatencyMillis * 3L + latencyMillis) / 4L);
        // A success clears the streak, the cooldown and the last failure category, but keeps the
        // lifetime failure count.
        return new MirrorHealthSnapshot(endpointId, successes + 1, failures,
                0, 0L, smoothed, "");
    }

    /**
     * cooldownUntil is an absolute deadline chosen by the caller, not a duration; latency is left
     * unchanged.
     */
    public MirrorHealthSnapshot afterFailure(DownloadErrorCategory category,
                                             long cooldownUntil) {
        return new MirrorHealthSnapshot(endpointId, successes, failures + 1,
                consecutiveFailures + 1, cooldownUntil, lastLatencyMillis,
                category == null ? "" : category.name());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MirrorHealthSnapshot)) {
            return false;
        }
        MirrorHealthSnapshot that = (MirrorHealthSnapshot) other;
        return successes == that.successes && failures == that.failures
                && consecutiveFailures == that.consecutiveFailures
                && cooldownUntil == that.cooldownUntil
                && lastLatencyMillis == that.lastLatencyMillis
                && endpointId.equals(that.endpointId)
                && lastFailureCategory.equals(that.lastFailureCategory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpointId, successes, failures, consecutiveFailures,
                cooldownUntil, lastLatencyMillis, lastFailureCategory);
    }
}

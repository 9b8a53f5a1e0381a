/*
 * Decides whether an error category should move a download to another mirror, and how long a
 * failing mirror should rest. Cooldowns for ordinary failures double with each consecutive failure
 * from the base, are capped at the maximum and stop growing after nine failures. Integrity
 * failures use their own fixed cooldown, however many failures came first.
 */
package com.talnotia.skazka.download;

/** Deterministic failover classifier and cooldown calculator for mirrors. */
public final class MirrorHealthPolicy {

    private final long baseCooldownMillis;
    private final long maxCooldownMillis;
    private final long integrityCooldownMillis;

    public MirrorHealthPolicy(long baseCooldownMillis,
                              long maxCooldownMillis,
                              long integrityCooldownMillis) {
        // A base of at least 1 ms and a maximum no smaller than it keep every computed cooldown
        // within [base, max].
        if (baseCooldownMillis <= 0 || maxCooldownMillis < baseCooldownMillis
                || integrityCooldownMillis <= 0) {
            throw new IllegalArgumentException("Invalid mirror cooldown policy");
        }
        this.baseCooldownMillis = baseCooldownMillis;
        this.maxCooldownMillis = maxCooldownMillis;
        this.integrityCooldownMillis = integrityCooldownMillis;
    }

    /**
     * Defaults are 5 s base, 5 min cap and 10 min for integrity failures.
     */
    public static MirrorHealthPolicy defaults() {
        return new MirrorHealthPolicy(5_000L, 300_000L, 600_000L);
    }

    /**
     * Categories listed here stop failover; null and any other category allow it.
     */
    public boolean mayFailOver(DownloadErrorCategory category) {
        if (category == null) {
            return true;
        }
        switch (category) {
            case CANCELLED:
            case SIZE_LIMIT:
            case STORAGE_FULL:
            case PERMISSION_DENIED:
            case ATOMIC_COMMIT:
                return false;
            default:
                return true;
        }
    }

    public long cooldownMillis(DownloadErrorCategory category,
                               int consecutiveFailures) {
        // Content mismatches get the fixed integrity cooldown, whatever the failure count.
        if (category == DownloadErrorCategory.HASH_MISMATCH
                || category == DownloadErrorCategory.CONTENT_TYPE_MISMATCH
                || category == DownloadErrorCategory.CONTENT_CHANGED) {
            return integrityCooldownMillis;
        }
        // Counts of 0 or less are treated as 1, and counts above 10 are clamped to 10.
        int exponent = Math.max(1, Math.min(10, consecutiveFailures)) - 1;
        // The shift is capped at 8, so the multiplier never exceeds 256. With defaults: 1 failure
        // gives 5,000 ms, 3 give 20,000 ms, and 7 give 320,000 ms, which is capped to 300,000.
        long multiplier = 1L << Math.min(8, exponent);
        // Guards the multiplication so it saturates instead of overflowing.
        long value = baseCooldownMillis > Long.MAX_VALUE / multiplier
                ? Long.MAX_VALUE
                : baseCooldownMillis * multiplier;
        return Math.min(maxCooldownMillis, value);
    }

    public long baseCooldownMillis() {
        return baseCooldownMillis;
    }

    public long maxCooldownMillis() {
        return maxCooldownMillis;
    }

    public long integrityCooldownMillis() {
        return integrityCooldownMillis;
    }
}

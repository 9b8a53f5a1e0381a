/*
 * Paces transfers by handing out non-overlapping time slots on a global lane and on optional
 * per-group lanes, all measured on one nanosecond clock. acquire reserves a slot under the object
 * lock by pushing each lane's next-free time forward by the bytes' duration at that lane's rate.
 * It then sleeps for the gap between now and the slot start outside the lock, so other callers can
 * reserve slots behind it while it waits. The clock and sleeper can be injected, which makes waits
 * repeatable with a fake clock. reset clears the lane times and the wait total, but the configured
 * rates stay the same.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * Thread-safe monotonic reservation limiter.
 *
 * <p>Each acquisition reserves bytes on the global lane and, when configured, a
 * group lane. Waiting is performed outside the lock and remains interruptible.
 * Rates are integer bytes per second; ceiling division ensures finite requests
 * consume a non-zero interval once their transfer begins.</p>
 */
public final class BandwidthLimiter implements BandwidthController {

    /**
     * Clock used for all slot arithmetic; its values are only compared and subtracted, so any
     * origin works as long as it only moves forward.
     */
    @FunctionalInterface
    public interface TimeSource {
        long nanoTime();
    }

    /**
     * Blocks for about the given nanoseconds; it may return early, and it throws
     * InterruptedException to signal cancellation.
     */
    @FunctionalInterface
    public interface Sleeper {
        void sleepNanos(long nanos) throws InterruptedException;
    }

    private static final TimeSource SYSTEM_TIME = System::nanoTime;
    /**
     * parkNanos does not throw on interrupt; it returns early with the flag still set, which the
     * check after sleeping detects.
     */
    private static final Sleeper SYSTEM_SLEEPER = LockSupport::parkNanos;

    /**
     * Zero disables the global lane; the constructor rejects negative values.
     */
    private final long globalBytesPerSecond;
    /**
     * Immutable trimmed-id to rate map; a group that is missing or has rate zero is not paced on
     * its own lane.
     */
    private final Map<String, Long> groupBytesPerSecond;
    private final TimeSource time;
    private final Sleeper sleeper;
    /**
     * Next free nanosecond per paced group; entries are created only when a group first reserves a
     * slot, and it is guarded by this.
     */
    private final Map<String, Long> groupNextNanos = new LinkedHashMap<>();

    /**
     * Earliest nanosecond at which the next global reservation may start; guarded by this.
     */
    private long globalNextNanos;
    /**
     * Sum of all computed waits, saturating at Long.MAX_VALUE; a wait counts even if the sleep is
     * later interrupted.
     */
    private long totalThrottledNanos;

    public BandwidthLimiter(long globalBytesPerSecond,
                            Map<String, Long> groupBytesPerSecond) {
        this(globalBytesPerSecond, groupBytesPerSecond, SYSTEM_TIME, SYSTEM_SLEEPER);
    }

    public BandwidthLimiter(long globalBytesPerSecond,
                            Map<String, Long> groupBytesPerSecond,
                            TimeSource time,
                            Sleeper sleeper) {
        if (globalBytesPerSecond < 0L) {
            throw new IllegalArgumentException("globalBytesPerSecond must be >= 0");
        }
        if (time == null || sleeper == null) {
            throw new IllegalArgumentException("Time source and sleeper are required");
        }
        // Ids are trimmed before insertion, so " a" and "a" map to the same key and the later
        // entry's rate wins.
        LinkedHashMap<String, Long> groups = new LinkedHashMap<>();
        if (groupBytesPerSecond != null) {
            for (Map.Entry<String, Long> entry : groupBytesPerSecond.entrySet()) {
                String key = clean(entry.getKey());
                Long value = entry.getValue();
                // A blank id would collide with the empty string produced by clean for null keys,
                // so both are rejected.
                if (key.isEmpty() || value == null || value < 0L) {
                    throw new IllegalArgumentException(
                            "Group limits require non-empty id and non-negative rate");
                }
                groups.put(key, value);
            }
        }
        this.globalBytesPerSecond = globalBytesPerSecond;
        this.groupBytesPerSecond = Map.copyOf(groups);
        this.time = time;
        this.sleeper = sleeper;
    }

    @Override
    public void acquire(TransferQoS qos, int bytes) throws IOException {
        // Zero or negative byte counts reserve nothing and never block.
        if (bytes <= 0) {
            return;
        }
        TransferQoS policy = qos == null ? TransferQoS.DEFAULT : qos;
        long wait;
        // The slot must start after both lanes are free, and both lanes are then advanced from
        // that same start, so a paced group can only hold back the global lane, never the other
        // way round. Example at 1000 B/s global: two calls of 500 bytes at now=0 get start 0 and
        // then start 500,000,000, so the second waits 0.5 s and globalNextNanos ends at 1e9.
        synchronized (this) {
            long now = time.nanoTime();
            long start = now;
            if (globalBytesPerSecond > 0L) {
                start = Math.max(start, globalNextNanos);
            }
            long groupRate = groupBytesPerSecond.getOrDefault(policy.groupId(), 0L);
            if (groupRate > 0L) {
                start = Math.max(start, groupNextNanos.getOrDefault(policy.groupId(), 0L));
            }
            if (globalBytesPerSecond > 0L) {
                globalNextNanos = saturatedAdd(start, durationNanos(bytes, globalBytesPerSecond));
            }
            if (groupRate > 0L) {
                groupNextNanos.put(policy.groupId(), saturatedAdd(start, durationNanos(bytes, groupRate)));
            }
            // Negative when the lanes are idle and now has passed them; it is clamped so that no
            // wait is recorded.
            wait = Math.max(0L, start - now);
        }
        if (wait <= 0L) {
            return;
        }
        // The lock is taken again only to update the counter; sleeping while holding it would
        // block every other caller's reservation.
        synchronized (this) {
            totalThrottledNanos = saturatedAdd(totalThrottledNanos, wait);
        }
        try {
            sleeper.sleepNanos(wait);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so callers further up the stack still see the
            // cancellation.
            Thread.currentThread().interrupt();
            throw new DownloadException(DownloadErrorCategory.CANCELLED, 0,
                    "Bandwidth wait interrupted", interrupted);
        }
        // Catches an early return from parkNanos caused by an interrupt, which throws nothing.
        if (Thread.currentThread().isInterrupted()) {
            throw new DownloadException(DownloadErrorCategory.CANCELLED,
                    "Bandwidth wait interrupted");
        }
    }

    public synchronized void reset() {
        globalNextNanos = 0L;
        totalThrottledNanos = 0L;
        groupNextNanos.clear();
    }

    @Override
    public synchronized long totalThrottledNanos() {
        return totalThrottledNanos;
    }

    public long globalBytesPerSecond() {
        return globalBytesPerSecond;
    }

    public Map<String, Long> groupBytesPerSecond() {
        return groupBytesPerSecond;
    }

    /**
     * Ceiling of bytes × 1e9 / rate, at least 1 ns. Example: 1 byte at 3 B/s gives (1e9 + 2) / 3 =
     * 333,333,334 ns, so even tiny requests move the lane forward.
     */
    private static long durationNanos(int bytes, long rate) {
        if (rate <= 0L) {
            return 0L;
        }
        if (bytes > Long.MAX_VALUE / 1_000_000_000L) {
            return Long.MAX_VALUE;
        }
        long numerator = bytes * 1_000_000_000L;
        return Math.max(1L, (numerator + rate - 1L) / rate);
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping, so a huge duration cannot turn a next-free time
     * negative.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}

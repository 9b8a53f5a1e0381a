/*
 * Defines the hook a transfer calls before moving each chunk of payload bytes, so that an
 * implementation can block until those bytes fit its rate policy. UNLIMITED returns at once for
 * every request. The wait-time counter defaults to zero, so only implementations that measure
 * waiting need to override it.
 */
package com.talnotia.skazka.download;

import java.io.IOException;

/**
 * Acquires permission to transfer a specific number of payload bytes.
 */
@FunctionalInterface
public interface BandwidthController {

    /** Shared no-op controller. */
    BandwidthController UNLIMITED = (qos, bytes) -> {};

    /**
     * Waits until {@code bytes} may be transferred under the supplied policy.
     *
     * @param qos admitted transfer QoS, or {@code null} for default policy
     * @param bytes number of bytes about to be transferred; values {@code <= 0} are no-ops
     * @throws IOException if waiting is cancelled
     */
    void acquire(TransferQoS qos, int bytes) throws IOException;

    /**
     * Returns cumulative throttle wait time in nanoseconds.
     * Controllers that do not track waiting time return {@code 0}.
     */
    default long totalThrottledNanos() {
        return 0L;
    }
}

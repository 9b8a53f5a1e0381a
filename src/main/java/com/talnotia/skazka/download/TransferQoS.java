/*
 * Immutable value carrying a transfer's priority and group hint; the constructor normalizes null
 * inputs, so the accessors, equals and hashCode never see null.
 */
package com.talnotia.skazka.download;

import java.util.Objects;

/**
 * Requester-declared QoS hints for a transfer: a scheduling priority and an optional group id.
 *
 * <p>A blank group id means no group is set.
 */
public final class TransferQoS {
    /** Default QoS: NORMAL priority, no group. */
    public static final TransferQoS DEFAULT = new TransferQoS(DownloadPriority.NORMAL, "");

    private final DownloadPriority priority;
    private final String groupId;

    public TransferQoS(DownloadPriority priority, String groupId) {
        // A null priority becomes NORMAL and a null group becomes empty. Other group ids are
        // trimmed, so "  g1 " and "g1" give equal instances, and an all-whitespace id becomes
        // empty, meaning no group.
        this.priority = priority == null ? DownloadPriority.NORMAL : priority;
        this.groupId = groupId == null ? "" : groupId.trim();
    }

    /** Returns the scheduling priority. Never null; defaults to NORMAL when null is provided. */
    public DownloadPriority priority() {
        return priority;
    }

    /**
     * Returns the trimmed group identifier, or empty string if no group is set.
     */
    public String groupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransferQoS)) return false;
        TransferQoS that = (TransferQoS) o;
        // Enum constants are compared by identity, and groupId is never null after construction,
        // so calling equals on it cannot throw.
        return priority == that.priority && groupId.equals(that.groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(priority, groupId);
    }

    @Override
    public String toString() {
        return "TransferQoS[priority=" + priority + ", groupId=" + groupId + "]";
    }
}

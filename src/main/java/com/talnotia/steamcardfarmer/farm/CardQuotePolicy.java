/*
 * Decides whether a market quote may be shown. A quote without a lowest price is MISSING; one
 * whose observation time is unreadable or older than a day is STALE and its prices are withheld;
 * any other quote is FRESH and shown as received.
 */
package com.talnotia.steamcardfarmer.farm;

import java.time.Instant;

public final class CardQuotePolicy {
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    public enum Status { FRESH, STALE, MISSING }

    public record Price(String lowestPrice, String medianPrice, Status status) { }

    private CardQuotePolicy() { }

    /**
     * observedAt is the ISO-8601 instant the registry and the client use, for example
     * "2026-01-02T03:04:05Z".
     */
    public static Price price(String lowestPrice, String medianPrice, String observedAt, long now) {
        String lowest = lowestPrice == null ? "" : lowestPrice.trim();
        String median = medianPrice == null ? "" : medianPrice.trim();
        if (lowest.isEmpty()) return new Price("", "", Status.MISSING);
        long at;
        try {
            at = Instant.parse(observedAt).toEpochMilli();
        } catch (Exception unreadable) {
            return new Price("", "", Status.STALE);
        }
        if (now - at > MAX_AGE_MS) return new Price("", "", Status.STALE);
        return new Price(lowest, median, Status.FRESH);
    }
}

/*
 * Turns a rejected response's Retry-After value into a wait in milliseconds. Seconds and RFC 1123
 * dates are both read and capped at one hour; a missing or unreadable value falls back to one
 * minute for 429 (the server asked for a pause but did not say how long) and 30 seconds otherwise.
 */
package com.talnotia.skazka.download;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class RetryAfter {
    private static final long MAX_MILLIS = 3_600_000L;

    private RetryAfter() {}

    public static long fallbackMillis(int status, String retryAfter, long now) {
        if (retryAfter != null && retryAfter.length() <= 128) {
            String value = retryAfter.trim();
            try {
                if (value.matches("[0-9]{1,10}")) return Math.min(MAX_MILLIS, Long.parseLong(value) * 1000L);
                long at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli();
                return Math.max(0L, Math.min(MAX_MILLIS, at - now));
            } catch (RuntimeException ignored) {
                // Falls through to the status default.
            }
        }
        return status == 429 ? 60_000L : 30_000L;
    }
}

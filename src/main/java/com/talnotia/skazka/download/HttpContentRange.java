/*
 * Parses a byte Content-Range value of the form first-last/total into inclusive bounds, a byte
 * count and a total, where total is -1 if the size is unknown. Any malformed, reversed or
 * overflowing value yields null instead of an exception.
 */
package com.talnotia.skazka.download;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Minimal byte Content-Range parser. */
final class HttpContentRange {

    /**
     * Matches the whole trimmed value; unit names are case-insensitive and total may be "*", but
     * digits only, so values are never negative.
     */
    private static final Pattern VALUE = Pattern.compile(
            "bytes ([0-9]+)-([0-9]+)/([0-9]+|\\*)", Pattern.CASE_INSENSITIVE);

    final long first;
    final long last;
    final long total;
    /**
     * Inclusive byte count, last - first + 1.
     */
    final long length;

    private HttpContentRange(long first, long last, long total, long length) {
        this.first = first;
        this.last = last;
        this.total = total;
        this.length = length;
    }

    static HttpContentRange parse(String value) {
        if (value == null) {
            return null;
        }
        Matcher match = VALUE.matcher(value.trim());
        if (!match.matches()) {
            return null;
        }
        try {
            long first = Long.parseLong(match.group(1));
            long last = Long.parseLong(match.group(2));
            long total = "*".equals(match.group(3))
                    ? -1L
                    : Long.parseLong(match.group(3));
            // Rejects reversed ranges and ranges that reach past the declared total. Example:
            // "bytes 0-499/1000" passes with length 500, while "bytes 0-1000/1000" is rejected.
            if (last < first || (total != -1L && total <= last)) {
                return null;
            }
            long length = Math.addExact(Math.subtractExact(last, first), 1L);
            return new HttpContentRange(first, last, total, length);
        } catch (NumberFormatException | ArithmeticException invalid) {
            return null;
        }
    }
}

/*
 * Shared pieces of the farm stores: the one lock that serializes their read-modify-write steps
 * across every instance and owner, and the parsing of stored strings. Numbers that are missing or
 * unreadable give the fallback; id lists are stored as comma-separated positive ids in order.
 */
package com.talnotia.steamcardfarmer.farm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringJoiner;

final class FarmData {
    /** Taken after data.operation(), never before, as SessionStateStore does. */
    static final Object LOCK = new Object();

    private FarmData() { }

    static int intValue(String value, int fallback) { try { return Integer.parseInt(value.trim()); } catch (Exception ignored) { return fallback; } }
    static long longValue(String value, long fallback) { try { return Long.parseLong(value.trim()); } catch (Exception ignored) { return fallback; } }

    /** "440, 570,x,440,-1" gives [440, 570]: unreadable, non-positive and repeated ids are dropped. */
    static List<Integer> ids(String value) {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        if (value != null) for (String part : value.split(",")) {
            int id = intValue(part, 0);
            if (id > 0) ids.add(id);
        }
        return List.copyOf(ids);
    }

    static String join(Collection<Integer> ids) {
        StringJoiner joined = new StringJoiner(",");
        for (Integer id : new LinkedHashSet<>(ids)) if (id != null && id > 0) joined.add(Integer.toString(id));
        return joined.toString();
    }

    static List<Integer> ids(int[] apps) {
        List<Integer> ids = new ArrayList<>();
        if (apps != null) for (int app : apps) ids.add(app);
        return ids;
    }
}

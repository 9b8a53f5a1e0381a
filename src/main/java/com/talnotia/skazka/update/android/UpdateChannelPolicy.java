/*
 * Picks a channel name, preferring the prepared value, then the selected one. Any name outside the
 * fixed set becomes "unknown".
 */
package com.talnotia.skazka.update.android;

import java.util.Set;

final class UpdateChannelPolicy {

    private UpdateChannelPolicy() {}

    static String resolve(String prepared, String selected, boolean adapted) {
        // A non-canonical prepared value yields "unknown" rather than falling back to the selected
        // value.
        if (prepared != null) return canonical(prepared) ? prepared : "unknown";
        if (selected != null) return canonical(selected) ? selected : "unknown";
        return adapted ? "unknown" : "public";
    }

    private static boolean canonical(String value) {
        return Set.of(
                "public", "stable", "preview", "private-test",
                "private", "test", "unknown").contains(value);
    }
}

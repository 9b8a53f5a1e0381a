/*
 * Keeps mirror health snapshots in a concurrent map that lives only as long as this process, keyed
 * by mirror set and endpoint. Ids are trimmed before keys are built, and a lookup that misses
 * returns a fresh healthy snapshot without storing it.
 */
package com.talnotia.skazka.download;

import java.util.concurrent.ConcurrentHashMap;

/** In-memory, process-local mirror health store. */
public final class InMemoryMirrorHealthStore implements MirrorHealthStore {
    private final ConcurrentHashMap<String, MirrorHealthSnapshot> values =
            new ConcurrentHashMap<>();

    @Override
    public MirrorHealthSnapshot load(String mirrorSetId, String endpointId) {
        // A miss is not written back, so repeated misses each build a new healthy snapshot.
        return values.getOrDefault(key(mirrorSetId, endpointId),
                MirrorHealthSnapshot.healthy(endpointId));
    }

    @Override
    public void save(String mirrorSetId, MirrorHealthSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Mirror health snapshot is required");
        }
        // The key comes from the snapshot's own endpoint id, so a later save for the same set and
        // endpoint replaces the earlier one.
        values.put(key(mirrorSetId, snapshot.endpointId()), snapshot);
    }

    private static String key(String setId, String endpointId) {
        // A U+001F separator keeps ("ab", "c") apart from ("a", "bc").
        return clean(setId) + '\u001F' + clean(endpointId);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}

/*
 * Groups the endpoints that serve one artifact under a trimmed set id. It keeps them in the given
 * order, which makes the first one the primary. The constructor rejects an empty list, null
 * entries and repeated endpoint ids, and the stored list cannot be modified.
 */
package com.talnotia.skazka.download;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ordered mirror endpoints for one logical artifact.
 *
 * <p>Endpoint IDs are unique within the set; the first endpoint is the primary.</p>
 */
public final class MirrorSet {
    private final String id;
    private final List<MirrorEndpoint> endpoints;

    public MirrorSet(String id, List<MirrorEndpoint> endpoints) {
        // Null and whitespace-only set ids are both rejected.
        String cleanId = id == null ? "" : id.trim();
        if (cleanId.isEmpty()) {
            throw new IllegalArgumentException("Mirror set id is required");
        }
        if (endpoints == null || endpoints.isEmpty()) {
            throw new IllegalArgumentException("At least one mirror endpoint is required");
        }
        ArrayList<MirrorEndpoint> copy = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (MirrorEndpoint endpoint : endpoints) {
            if (endpoint == null) {
                throw new IllegalArgumentException("Mirror endpoint cannot be null");
            }
            // Endpoint ids are already trimmed, so ids that differ only by surrounding spaces
            // count as duplicates.
            if (!ids.add(endpoint.id())) {
                throw new IllegalArgumentException("Duplicate mirror id: " + endpoint.id());
            }
            copy.add(endpoint);
        }
        this.id = cleanId;
        // Keeps the caller's order, so later changes to the caller's list do not affect this set.
        this.endpoints = List.copyOf(copy);
    }

    public String id() {
        return id;
    }

    public List<MirrorEndpoint> endpoints() {
        return endpoints;
    }

    /**
     * Never fails, because the constructor guarantees at least one endpoint.
     */
    public MirrorEndpoint primary() {
        return endpoints.get(0);
    }
}

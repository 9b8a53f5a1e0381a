/*
 * Keeps mirror health snapshots per mirror set and endpoint. load returns a healthy snapshot for an
 * endpoint with no record; save stores a snapshot under its own endpoint id.
 */
package com.talnotia.skazka.download;

/** Storage for mirror health snapshots. */
public interface MirrorHealthStore {
    MirrorHealthSnapshot load(String mirrorSetId, String endpointId);

    void save(String mirrorSetId, MirrorHealthSnapshot snapshot);
}

/*
 * The host's side of the updater: it builds snapshots of the offered release (refresh from the
 * network, restore from stored state), confirms a selection is still current, and supplies the
 * transport rules for each purpose. A snapshot's selection carries the release identity, its
 * access, rollout and install mode, and the evidence window that bounds how long it may be used.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.update.UpdateManifest;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public interface UpdateAdapter {

    Snapshot refresh(UpdateIo io) throws Exception;

    Snapshot restore(UpdateIo io) throws Exception;

    void assertCurrent(Selection selected, UpdateIo io) throws Exception;

    Location handoff(Selection selected, UpdateIo io) throws Exception;

    UpdateTransportAccess transportAccess(Purpose purpose) throws Exception;

    void checkCurrent(Selection expected) throws Exception;

    /** An APK the host already holds for this selection, or null. */
    default Path retainedDownload(Selection selected) throws Exception {
        return null;
    }

    /**
     * Where the selected native APK is fetched from: its manifest URL, valid until the evidence
     * expires. Only SYSTEM_INSTALLER selections have one.
     */
    default Location artifact(Selection selected, UpdateIo io) throws Exception {
        io.check();
        if (selected.mode() != InstallMode.SYSTEM_INSTALLER || selected.nativeManifest() == null) {
            throw new IllegalStateException("No native artifact");
        }
        return new Location(selected.identity(), URI.create(selected.nativeManifest().apkUrl()),
                selected.evidence().expiresAt());
    }

    default long checkIntervalMillis() {
        return 3_600_000L;
    }

    enum Access { ALLOWED, REVOKED, AUTH_REQUIRED, UNKNOWN }

    enum InstallMode { SYSTEM_INSTALLER, EXTERNAL_HANDOFF }

    enum Purpose { METADATA, IMAGE, APK, EXTERNAL_HANDOFF_METADATA, EXTERNAL_HANDOFF }

    record Snapshot(Selection selected, List<History> history) {
        public Snapshot {
            history = history == null ? List.of() : List.copyOf(history);
        }
    }

    record Selection(
            Identity identity,
            String channel,
            Access access,
            boolean rolloutAllowed,
            InstallMode mode,
            UpdateManifest nativeManifest,
            String assetTag,
            Notes notes,
            String publishedAt,
            List<Media> media,
            Evidence evidence
    ) {
        public Selection {
            Objects.requireNonNull(identity);
            Objects.requireNonNull(channel);
            Objects.requireNonNull(access);
            Objects.requireNonNull(mode);
            Objects.requireNonNull(evidence);
            notes = notes == null ? new Notes("", "") : notes;
            media = media == null ? List.of() : List.copyOf(media);
        }
    }

    record Identity(String appId, String packageId, String versionName, long versionCode, String sha256) {}

    record Evidence(String scheme, String digest, long revision, long verifiedAt, long expiresAt, String bindingId) {}

    record Notes(String ru, String en) {
        public Notes {
            ru = ru == null ? "" : ru;
            en = en == null ? "" : en;
        }
    }

    record Media(URI uri, String sha256, String artifactSha256, String locale) {}

    record History(String versionName, long versionCode, String artifactSha256, Notes notes,
                   String publishedAt, List<Media> media) {
        public History {
            if (versionName == null || !versionName.matches("[0-9][0-9A-Za-z._-]{0,63}")
                    || versionCode < 1 || artifactSha256 == null
                    || !artifactSha256.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid release history entry");
            }
            notes = notes == null ? new Notes("", "") : notes;
            publishedAt = publishedAt == null ? "" : publishedAt;
            media = media == null ? List.of() : List.copyOf(media);
        }

        public History(String versionName, long versionCode, String artifactSha256, Notes notes, String publishedAt) {
            this(versionName, versionCode, artifactSha256, notes, publishedAt, List.of());
        }
    }

    /** A fetchable artifact location; closing it releases whatever the host tied to it. */
    record Location(Identity identity, URI uri, long expiresAt) implements AutoCloseable {
        @Override
        public void close() {}
    }
}

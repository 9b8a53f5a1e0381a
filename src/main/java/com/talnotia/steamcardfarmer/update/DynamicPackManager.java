/*
 * Downloads signed packs of a given type, checks them, and installs them into a per-type directory
 * in no-backup storage. update() fetches and verifies the pack and runs the caller's validator
 * outside the lock, then stages the files in "incoming" and swaps them into "current". The
 * replaced install is kept in "previous" for rollback() and for crash recovery. One static lock
 * orders every directory change across all instances, and GENERATION counts each completed
 * publication. For RELEASE packs, a stored revision acts as a floor; verifiedRelease() raises it
 * after re-proving the cached files.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import com.talnotia.steamcardfarmer.core.PackManifest;
import com.talnotia.steamcardfarmer.core.SignedPackVerifier;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class DynamicPackManager {
    /**
     * Static rather than per-instance, so two managers in one process can never interleave moves
     * in the same pack directory.
     */
    private static final Object PACK_LOCK = new Object();
    /** Monotone publication counter, bumped after each completed install or rollback. */
    private static final AtomicLong GENERATION = new AtomicLong();

    /**
     * Callers can compare two readings to tell whether an install or rollback finished in between.
     */
    public static long generation() {
        return GENERATION.get();
    }

    private final Context context;
    private final ControlPlaneClient client;

    public DynamicPackManager(Context context) { this(context, new ControlPlaneClient()); }

    public DynamicPackManager(Context context, ControlPlaneClient client) {
        this.context = context;
        this.client = client;
    }

    /**
     * Download, signature check, manifest parse and validation all happen before the lock, so a
     * failing validator leaves the disk untouched. Returns false when the pack is not newer: with
     * version 5 installed, a version-5 manifest returns false and a version-6 manifest installs.
     */
    public boolean update(String packType, int publishedSigningKeyId, RuntimeRegistry registry, PayloadValidator validator) throws Exception {
        DownloadedPack downloaded = fetchVerified(packType, publishedSigningKeyId, registry);
        PackManifest manifest = PackManifest.parse(downloaded.manifest);
        if (!manifest.packType.equalsIgnoreCase(packType)) throw new SecurityException("Pack type mismatch");
        if (validator != null) validator.validate(downloaded.payload);
        synchronized (PACK_LOCK) {
            long installed = installedVersionLocked(packType);
            if ("RELEASE".equals(packType)) {
                // This floor is written only by verifiedRelease(). With a stored revision of 7, a
                // version-6 RELEASE manifest throws instead of returning false.
                long revision = context.getSharedPreferences("release-trust-v1", Context.MODE_PRIVATE).getLong("revision", 0L);
                if (manifest.packVersion < revision) throw new SecurityException("release_revision_rollback");
            }
            if (manifest.packVersion <= installed) return false;

            File packDir = packRoot(packType), incoming = new File(packDir, "incoming"),
                    current = new File(packDir, "current"), previous = new File(packDir, "previous");
            // Clears leftovers from an interrupted earlier attempt so old and new files never mix.
            deleteTree(incoming);
            if (!incoming.mkdirs() && !incoming.isDirectory()) throw new IllegalStateException("Cannot create incoming pack directory");
            writeSynced(new File(incoming, "manifest.properties"), downloaded.manifest);
            writeSynced(new File(incoming, "manifest.sig"), downloaded.signature);
            writeSynced(new File(incoming, "payload.bin"), downloaded.payload);
            // The marker is written after the three data files, so a directory without it is
            // treated as incomplete by recoverCurrent().
            writeSynced(new File(incoming, ".complete"), new byte[] {'o', 'k', '\n'});
            syncDirectory(incoming);
            deleteTree(previous);
            // This order leaves at most a window with "previous" present and "current" missing,
            // which recoverCurrent() repairs on the next read.
            if (current.isDirectory()) move(current, previous);
            try {
                move(incoming, current);
                syncDirectory(packDir);
            } catch (Exception activate) {
                // Puts the old pack back only when activation left no "current" at all. The
                // original exception is rethrown either way.
                if (previous.isDirectory() && !current.exists()) {
                    move(previous, current);
                    syncDirectory(packDir);
                }
                throw activate;
            }
            // Bumped only after the new directory is in place and synced.
            GENERATION.incrementAndGet();
            return true;
        }
    }

    /**
     * Makes two full attempts, calling client.fetch() again each time. The exception names the
     * route and attempt number of the last failure.
     */
    private DownloadedPack fetchVerified(String packType, int publishedSigningKeyId, RuntimeRegistry registry) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            DownloadedPack downloaded = client.fetch(packType, registry);
            if (SignedPackVerifier.verifyP256(downloaded.manifest, downloaded.signature, downloaded.payload,
                    publishedSigningKeyId, Instant.now())) return downloaded;
            last = new SecurityException("Signed pack verification failed on " + downloaded.route + " attempt " + (attempt + 1));
        }
        throw last != null ? last : new SecurityException("Signed pack verification failed");
    }

    /**
     * Moves "current" aside to "failed", promotes "previous", then deletes "failed". Afterwards no
     * "previous" remains, so a second rollback returns false.
     */
    public boolean rollback(String packType) throws Exception {
        synchronized (PACK_LOCK) {
            File packDir = packRoot(packType), current = new File(packDir, "current"), previous = new File(packDir, "previous");
            if (!previous.isDirectory()) return false;
            File failed = new File(packDir, "failed");
            deleteTree(failed);
            if (current.isDirectory()) move(current, failed);
            move(previous, current);
            syncDirectory(packDir);
            deleteTree(failed);
            GENERATION.incrementAndGet();
            return true;
        }
    }

    /**
     * Returns null when no payload is installed.
     */
    public byte[] currentPayload(String packType) throws Exception {
        synchronized (PACK_LOCK) {
            File packDir = packRoot(packType);
            recoverCurrent(packDir);
            File file = new File(new File(packDir, "current"), "payload.bin");
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
    }

    /**
     * The payload is copied on construction and on every read, so holders cannot change each
     * other's bytes.
     */
    public record VerifiedRelease(byte[] payload, PackManifest manifest, String metadataSha256) {
        public VerifiedRelease { payload = payload.clone(); }
        @Override
        public byte[] payload() { return payload.clone(); }
    }

    /**
     * Re-reads the cached RELEASE files with size limits and checks them again against the given
     * key id at the current time. The type must equal "RELEASE" exactly, and the version must not
     * be below the stored revision. Returns null when nothing is installed.
     */
    public VerifiedRelease verifiedRelease(int trustedKeyId) throws Exception {
        synchronized (PACK_LOCK) {
            File packDir = packRoot("RELEASE");
            recoverCurrent(packDir);
            File current = new File(packDir, "current");
            if (!current.isDirectory()) return null;
            byte[] manifestBytes = bounded(new File(current, "manifest.properties"), 64 * 1024);
            byte[] signatureBytes = bounded(new File(current, "manifest.sig"), 4 * 1024);
            byte[] payloadBytes = bounded(new File(current, "payload.bin"), 4 * 1024 * 1024);
            PackManifest manifest = PackManifest.parse(manifestBytes);
            long revision = context.getSharedPreferences("release-trust-v1", Context.MODE_PRIVATE)
                    .getLong("revision", 0L);
            if (!"RELEASE".equals(manifest.packType) || manifest.packVersion < revision
                    || !SignedPackVerifier.verifyP256(manifestBytes, signatureBytes, payloadBytes,
                    trustedKeyId, Instant.now())) {
                throw new SecurityException("release_cache_proof_invalid");
            }
            // The revision is stored synchronously with commit(). Because the check above ensures
            // packVersion is at least the stored revision, the stored value never decreases.
            if (!context.getSharedPreferences("release-trust-v1", Context.MODE_PRIVATE)
                    .edit().putLong("revision", manifest.packVersion).commit()) {
                throw new IOException("release_revision_not_committed");
            }
            return new VerifiedRelease(payloadBytes, manifest, SignedPackVerifier.sha256(manifestBytes));
        }
    }

    /**
     * Rejects missing, empty or oversized files before reading. It then checks the byte count
     * actually read, since that can differ from the earlier length().
     */
    private static byte[] bounded(File file, int maximum) throws Exception {
        if (!file.isFile() || file.length() < 1 || file.length() > maximum) {
            throw new SecurityException("release_cache_incomplete");
        }
        byte[] value = Files.readAllBytes(file.toPath());
        if (value.length > maximum) throw new SecurityException("release_cache_too_large");
        return value;
    }

    public long installedVersion(String packType) {
        synchronized (PACK_LOCK) {
            return installedVersionLocked(packType);
        }
    }

    /**
     * Any failure, including recovery or parse errors, reads as version 0. The next update then
     * installs over an unreadable pack.
     */
    private long installedVersionLocked(String packType) {
        try {
            File packDir = packRoot(packType);
            recoverCurrent(packDir);
            File manifest = new File(new File(packDir, "current"), "manifest.properties");
            return manifest.isFile() ? PackManifest.parse(Files.readAllBytes(manifest.toPath())).packVersion : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Repairs the state an update leaves if it stops after moving "current" to "previous". It
     * promotes "previous" only when all four files, the completion marker included, are present.
     */
    private static void recoverCurrent(File packDir) throws Exception {
        File current = new File(packDir, "current");
        File previous = new File(packDir, "previous");
        if (!current.exists() && previous.isDirectory()) {
            if (!new File(previous, ".complete").isFile() || !new File(previous, "manifest.properties").isFile()
                    || !new File(previous, "manifest.sig").isFile() || !new File(previous, "payload.bin").isFile()) {
                throw new IllegalStateException("Incomplete previous pack");
            }
            move(previous, current);
            syncDirectory(packDir);
        }
    }

    private File packRoot(String packType) {
        // The type is lower-cased and every character outside a-z, 0-9, '_' and '-' is dropped:
        // "I18N_EN" becomes "i18n_en", and "../X" becomes "x".
        String safePackType = packType.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        File directory = new File(context.getNoBackupFilesDir(), "dynamic/packs/" + safePackType);
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /**
     * Syncs the file descriptor before closing, so the bytes are on disk before the directory is
     * synced and renamed.
     */
    private static void writeSynced(File target, byte[] value) throws Exception {
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(value);
            out.flush();
            out.getFD().sync();
        }
    }

    /**
     * Opens the directory read-only and fsyncs it, so new entries and renames inside it survive a
     * crash.
     */
    private static void syncDirectory(File directory) throws Exception {
        FileDescriptor descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        try {
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move only when the file
     * system rejects atomic moves.
     */
    private static void move(File source, File target) throws Exception {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes depth-first and throws on the first entry that cannot be removed, leaving the rest
     * in place.
     */
    private static void deleteTree(File target) throws Exception {
        if (!target.exists()) return;
        File[] children = target.isDirectory() ? target.listFiles() : null;
        if (children != null) for (File child : children) deleteTree(child);
        if (!target.delete()) throw new IllegalStateException("Cannot delete " + target);
    }

    /**
     * A validator that throws aborts update() before any file is written.
     */
    public interface PayloadValidator { void validate(byte[] payload) throws Exception; }
}

/*
 * Imports a portable recovery bundle from a directory into private SQLite and serves its rows back
 * by dataset. importGeneration first checks everything on disk: the manifest hash, manifest
 * fields, each dataset file's path, size, hash and line count. Only then does it open one write
 * transaction that inserts every row, makes the new generation the single active one and prunes
 * older ones. The read methods join records to the generation row flagged active, so readers see
 * the old generation until the transaction commits. All public methods are synchronized on the
 * store instance.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores verified recovery generations in app-private SQLite.
 *
 * <p>The table stores one JSON object per portable JSONL row. Exactly one generation can be
 * active at a time through a partial unique index and transactional cutover; besides the active
 * generation only the most recently imported previous one is kept.</p>
 */
public final class PortableRecoveryStateStore extends SQLiteOpenHelper {
    /**
     * Summary returned only after the import transaction has committed; records is the manifest's
     * declared row total across all datasets.
     */
    public static final class ImportResult {
        public final String bundleId;
        public final String createdAt;
        public final String manifestSha256;
        public final int datasets;
        public final long records;
        ImportResult(String bundleId, String createdAt, String manifestSha256, int datasets, long records) {
            this.bundleId = bundleId;
            this.createdAt = createdAt;
            this.manifestSha256 = manifestSha256;
            this.datasets = datasets;
            this.records = records;
        }
    }

    private static final String DB_NAME = "skazka_recovery_state_v2.db";
    /**
     * Any version above this reaches onUpgrade, which has no migrations and throws, so a bump
     * makes the database unopenable.
     */
    private static final int DB_VERSION = 1;
    /**
     * Import caps: at most 64 datasets and 1,000,000 rows or 2 GiB per dataset, checked against
     * the manifest's declared values before any file is read for rows.
     */
    private static final int MAX_DATASETS = 64;
    private static final long MAX_ROWS_PER_DATASET = 1_000_000L;
    private static final long MAX_DATASET_BYTES = 2L * 1024 * 1024 * 1024;
    /**
     * Measured in Java chars of a decoded line, not bytes.
     */
    private static final int MAX_JSON_LINE_CHARS = 2 * 1024 * 1024;
    /**
     * Shape checks for the caller-supplied bundle id, manifest dataset ids, table names and
     * lowercase hex SHA-256 digests; all are anchored, so partial matches fail.
     */
    private static final Pattern BUNDLE_ID = Pattern.compile("^skrb-[0-9]{8}T[0-9]{6}Z$");
    private static final Pattern DATASET_ID = Pattern.compile("^[a-z][a-z0-9-]{1,80}$");
    private static final Pattern TABLE_NAME = Pattern.compile("^grouple_[a-z0-9_]{1,80}$");
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-f]{64}$");

    public PortableRecoveryStateStore(Context context) {
        super(storageContext(context), DB_NAME, null, DB_VERSION);
        // Write-ahead logging lets reads of the active generation run alongside a long import
        // transaction at the database level.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Returns the application context unless the given context uses device-protected storage, in
     * which case that context is kept so the database file lives in that storage area.
     */
    private static Context storageContext(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        Context app = context.getApplicationContext();
        return !context.isDeviceProtectedStorage() ? app : context;
    }

    @Override public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Needed on every open because the ON DELETE CASCADE from records to generations only
        // fires with foreign keys on.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Generations hold the metadata and the active flag; records hold one JSONL line per row,
     * keyed by generation, dataset and zero-based row index.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recovery_generations ("
                + "generation_id TEXT PRIMARY KEY,"
                + "bundle_id TEXT NOT NULL,"
                + "created_at TEXT NOT NULL,"
                + "imported_at TEXT NOT NULL,"
                + "manifest_sha256 TEXT NOT NULL,"
                + "active INTEGER NOT NULL DEFAULT 0 CHECK(active IN (0,1))"
                + ")");
        // The partial unique index covers only rows with active=1, so any number of inactive
        // generations may exist but a second active row fails the insert or update.
        db.execSQL("CREATE UNIQUE INDEX recovery_generation_single_active ON recovery_generations(active) WHERE active=1");
        db.execSQL("CREATE TABLE recovery_records ("
                + "generation_id TEXT NOT NULL,"
                + "dataset_id TEXT NOT NULL,"
                + "row_index INTEGER NOT NULL,"
                + "payload TEXT NOT NULL,"
                + "PRIMARY KEY(generation_id,dataset_id,row_index),"
                + "FOREIGN KEY(generation_id) REFERENCES recovery_generations(generation_id) ON DELETE CASCADE"
                + ")");
        // Supports the read queries, which filter by dataset and then join to the generation and
        // order by row index.
        db.execSQL("CREATE INDEX recovery_records_active_lookup ON recovery_records(dataset_id,generation_id,row_index)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Portable Recovery State migration required: " + oldVersion + " -> " + newVersion);
    }

    /**
     * Throws IllegalArgumentException for bad arguments and SecurityException for any bundle check
     * that fails; nothing is written until all checks pass. The returned counts come from the
     * manifest, which the per-file checks have already matched against the files.
     */
    public synchronized ImportResult importGeneration(File root, String expectedBundleId, String expectedManifestSha256) throws Exception {
        if (root == null || !root.isDirectory()) throw new IllegalArgumentException("portableRoot");
        if (!BUNDLE_ID.matcher(String.valueOf(expectedBundleId)).matches()) throw new IllegalArgumentException("expectedBundleId");
        if (!SHA256.matcher(String.valueOf(expectedManifestSha256)).matches()) throw new IllegalArgumentException("expectedManifestSha256");
        // Canonicalizing the root first makes safeFile's prefix comparison work on resolved paths.
        root = root.getCanonicalFile();
        File manifestFile = safeFile(root, "manifest.json");
        if (!manifestFile.isFile()) throw new SecurityException("portable_manifest_missing");
        // The manifest is hashed as raw bytes and compared before being parsed, so only the exact
        // expected manifest is trusted for the dataset hashes it lists.
        String manifestSha = sha256(manifestFile);
        if (!manifestSha.equals(expectedManifestSha256)) throw new SecurityException("portable_manifest_sha256_mismatch");
        JSONObject manifest = new JSONObject(readUtf8(manifestFile));
        if (manifest.optInt("schema", 0) != 2
                || !"skazka-portable-state-v2".equals(manifest.optString("format"))
                || !"repeatable-read-single-transaction".equals(manifest.optString("consistency"))
                || !expectedBundleId.equals(manifest.optString("bundleId"))) {
            throw new SecurityException("portable_manifest_invalid");
        }
        JSONObject snapshot = manifest.optJSONObject("snapshot");
        if (snapshot == null
                || !"repeatable read".equalsIgnoreCase(snapshot.optString("isolation", ""))
                || !snapshot.optBoolean("readOnly", false)
                || snapshot.optString("database", "").isBlank()
                || snapshot.optString("snapshotFingerprint", "").isBlank()) {
            throw new SecurityException("portable_snapshot_invalid");
        }
        // Both timestamps must parse as ISO-8601 instants, for example 2020-01-01T00:00:00Z; the
        // snapshot one is only validated, while createdAt is stored.
        try { Instant.parse(snapshot.optString("transactionTimestamp", "")); }
        catch (Exception e) { throw new SecurityException("portable_snapshot_transaction_time_invalid", e); }
        String createdAt = manifest.optString("createdAt", "");
        try { Instant.parse(createdAt); }
        catch (Exception e) { throw new SecurityException("portable_manifest_created_at_invalid", e); }
        JSONArray tables = manifest.optJSONArray("tables");
        // A missing tables array is rejected but an empty one passes, giving a generation with no
        // records.
        if (tables == null || tables.length() > MAX_DATASETS) throw new SecurityException("portable_manifest_tables_invalid");

        List<Dataset> datasets = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < tables.length(); i++) {
            JSONObject e = tables.optJSONObject(i);
            if (e == null) throw new SecurityException("portable_dataset_invalid");
            String id = e.optString("id", "");
            String table = e.optString("table", "");
            String file = e.optString("file", "");
            String mode = e.optString("mode", "");
            long rows = e.optLong("rows", -1);
            long bytes = e.optLong("bytes", -1);
            String sha = e.optString("sha256", "");
            // The file path must be exactly tables/<id>.jsonl, which ties each dataset to one file
            // and keeps the id inside safeFile's allowed characters.
            if (!DATASET_ID.matcher(id).matches() || !TABLE_NAME.matcher(table).matches()
                    || !file.equals("tables/" + id + ".jsonl") || mode.isBlank()
                    || rows < 0 || rows > MAX_ROWS_PER_DATASET
                    || bytes < 0 || bytes > MAX_DATASET_BYTES || !SHA256.matcher(sha).matches()) {
                throw new SecurityException("portable_dataset_invalid:" + id);
            }
            File datasetFile = safeFile(root, file);
            // Symbolic links are refused in addition to the canonical-path check in safeFile.
            if (!datasetFile.isFile() || Files.isSymbolicLink(datasetFile.toPath())) {
                throw new SecurityException("portable_dataset_missing:" + id);
            }
            // Size is checked before hashing so a wrong-length file is rejected without reading it
            // all.
            if (datasetFile.length() != bytes) throw new SecurityException("portable_dataset_size_mismatch:" + id);
            if (!sha256(datasetFile).equals(sha)) throw new SecurityException("portable_dataset_sha256_mismatch:" + id);
            // Counts newline bytes, so the declared rows must equal the JSONL line count, with a
            // missing final newline still counting the last line.
            long lineCount = countLines(datasetFile);
            if (lineCount != rows) throw new SecurityException("portable_dataset_row_count_mismatch:" + id);
            // addExact throws on long overflow; the running total is also capped at 2,000,000 rows
            // across all datasets.
            total = Math.addExact(total, rows);
            if (total > 2_000_000L) throw new SecurityException("portable_total_rows_exceeded");
            datasets.add(new Dataset(id, table, datasetFile, mode, rows, bytes, sha));
        }

        // Taken once per import and used by pruning to order generations by recency.
        String importedAt = Instant.now().toString();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Re-importing the same bundle id replaces it: the delete cascades to its old records,
            // so row keys cannot collide.
            db.delete("recovery_generations", "generation_id=?", new String[]{expectedBundleId});
            db.execSQL("INSERT INTO recovery_generations(generation_id,bundle_id,created_at,imported_at,manifest_sha256,active) VALUES(?,?,?,?,?,0)",
                    new Object[]{expectedBundleId, expectedBundleId, createdAt, importedAt, manifestSha});
            SQLiteStatement insert = db.compileStatement("INSERT INTO recovery_records(generation_id,dataset_id,row_index,payload) VALUES(?,?,?,?)");
            try {
                for (Dataset dataset : datasets) {
                    importDataset(insert, expectedBundleId, dataset);
                }
            } finally { insert.close(); }
            // Clearing the old active flag before setting the new one keeps the partial unique
            // index from seeing two active rows at once.
            db.execSQL("UPDATE recovery_generations SET active=0 WHERE active=1");
            db.execSQL("UPDATE recovery_generations SET active=1 WHERE generation_id=?", new Object[]{expectedBundleId});
            // Runs inside the same transaction, so a failure anywhere rolls back the inserts, the
            // cutover and the deletions together.
            pruneOldGenerations(db, expectedBundleId);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return new ImportResult(expectedBundleId, createdAt, manifestSha, datasets.size(), total);
    }

    /**
     * Returns null when no generation is active, such as before the first successful import.
     */
    public synchronized String activeBundleId() {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT bundle_id FROM recovery_generations WHERE active=1 LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Counts rows of the active generation only; an unknown dataset or no active generation gives
     * 0.
     */
    public synchronized long activeDatasetCount(String datasetId) {
        if (!DATASET_ID.matcher(String.valueOf(datasetId)).matches()) throw new IllegalArgumentException("datasetId");
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT count(*) FROM recovery_records r JOIN recovery_generations g ON g.generation_id=r.generation_id "
                        + "WHERE g.active=1 AND r.dataset_id=?", new String[]{datasetId})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public synchronized List<String> activeRecords(String datasetId, int limit, int offset) {
        if (!DATASET_ID.matcher(String.valueOf(datasetId)).matches()) throw new IllegalArgumentException("datasetId");
        // Clamps paging, for example limit 0 becomes 1, limit 10000 becomes 5000 and offset -3
        // becomes 0.
        limit = Math.max(1, Math.min(5_000, limit));
        offset = Math.max(0, offset);
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Ordering by row_index returns payloads in the same order as the lines of the source
        // JSONL file.
        try (Cursor cursor = db.rawQuery(
                "SELECT r.payload FROM recovery_records r JOIN recovery_generations g ON g.generation_id=r.generation_id "
                        + "WHERE g.active=1 AND r.dataset_id=? ORDER BY r.row_index LIMIT ? OFFSET ?",
                new String[]{datasetId, Integer.toString(limit), Integer.toString(offset)})) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        return rows;
    }

    /**
     * Streams the file line by line into the shared prepared insert, binding row indexes 0, 1, 2
     * and so on. Any exception propagates out of the open transaction so the whole import rolls
     * back.
     */
    private static void importDataset(SQLiteStatement insert, String bundleId, Dataset dataset) throws Exception {
        long row = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataset.file), StandardCharsets.UTF_8), 64 * 1024)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > MAX_JSON_LINE_CHARS) throw new SecurityException("portable_dataset_json_too_large:" + dataset.id);
                if (line.isBlank()) throw new SecurityException("portable_dataset_blank_row:" + dataset.id);
                // Each row must parse as a JSON object before it is stored.
                new JSONObject(line);
                insert.clearBindings();
                insert.bindString(1, bundleId);
                insert.bindString(2, dataset.id);
                insert.bindLong(3, row);
                insert.bindString(4, line);
                insert.executeInsert();
                row++;
            }
        }
        // Re-counting while reading catches a file that changed between the earlier hash and
        // line-count checks and this read.
        if (row != dataset.rows) throw new SecurityException("portable_dataset_row_count_changed:" + dataset.id);
    }

    /**
     * Lists every generation other than the new active one, newest import first, and deletes all
     * but the first; with three older generations, the two oldest go.
     */
    private static void pruneOldGenerations(SQLiteDatabase db, String activeId) {
        List<String> old = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT generation_id FROM recovery_generations WHERE generation_id<>? ORDER BY imported_at DESC", new String[]{activeId})) {
            while (cursor.moveToNext()) old.add(cursor.getString(0));
        }
        // Keep the newest previous generation, drop the rest.
        for (int i = 1; i < old.size(); i++) {
            // Deleting the generation row removes its records through the foreign-key cascade.
            db.delete("recovery_generations", "generation_id=?", new String[]{old.get(i)});
        }
    }

    /**
     * Rejects blank, absolute, backslash and any path containing two dots before resolving, then
     * requires the canonical result to sit strictly inside root.
     */
    private static File safeFile(File root, String relative) throws Exception {
        if (relative == null || relative.isBlank() || relative.startsWith("/") || relative.startsWith("\\")
                || relative.contains("\\") || relative.contains("..")) {
            throw new SecurityException("portable_path_invalid");
        }
        File file = new File(root, relative).getCanonicalFile();
        String rootPath = root.getCanonicalPath();
        // Appending the separator stops a sibling such as /data/rootx from matching root
        // /data/root, and also rejects the root itself.
        if (!file.getCanonicalPath().startsWith(rootPath + File.separator)) {
            throw new SecurityException("portable_path_escape");
        }
        return file;
    }

    /**
     * Reads the whole file as UTF-8, aborting once more than 8 Mi chars have been buffered.
     */
    private static String readUtf8(File file) throws Exception {
        StringBuilder b = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 64 * 1024)) {
            char[] chunk = new char[16 * 1024];
            int read;
            while ((read = r.read(chunk)) >= 0) {
                if (read > 0) b.append(chunk, 0, read);
                if (b.length() > 8 * 1024 * 1024) throw new SecurityException("portable_manifest_too_large");
            }
        }
        return b.toString();
    }

    /**
     * Counts newline bytes and adds one when the file is non-empty but does not end in a newline,
     * so "a\nb" gives 2, "a\nb\n" gives 2 and an empty file gives 0.
     */
    private static long countLines(File file) throws Exception {
        long rows = 0;
        boolean any = false;
        boolean newline = true;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                if (read == 0) continue;
                any = true;
                // Only the last byte of each chunk matters, so after the loop this says whether
                // the file's final byte was a newline.
                newline = buffer[read - 1] == '\n';
                for (int i = 0; i < read; i++) if (buffer[i] == '\n') rows++;
            }
        }
        // A non-empty file without a trailing newline still has a last row.
        if (any && !newline) rows++;
        return rows;
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns the lowercase hex form that
     * the SHA256 pattern expects.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) if (read > 0) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder(bytes.length * 2);
        // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff, so each byte
        // always yields exactly two digits.
        for (byte value : bytes) b.append(String.format("%02x", value & 0xff));
        return b.toString();
    }

    /**
     * Holds one manifest entry after validation, with its resolved file, for the insert phase.
     */
    private static final class Dataset {
        final String id; final String table; final File file; final String mode;
        final long rows; final long bytes; final String sha256;
        Dataset(String id, String table, File file, String mode, long rows, long bytes, String sha256) {
            this.id=id; this.table=table; this.file=file; this.mode=mode; this.rows=rows; this.bytes=bytes; this.sha256=sha256;
        }
    }
}

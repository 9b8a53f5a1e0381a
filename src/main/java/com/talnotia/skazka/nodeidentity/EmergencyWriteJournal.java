/*
 * Keeps an append-only, hash-chained journal of write intents in a SQLite database on
 * device-protected storage, with each entry tied to a stored leadership grant. append verifies the
 * grant, validates the write, records the grant once and inserts the next entry, advancing
 * next_sequence and last_hash in one transaction. pendingBatch collects the oldest unacknowledged
 * entries of a single epoch, checks their chain and wraps them with their grants in a signed JSON
 * batch. markAcknowledged flags the returned event ids, so later batches move on. All public
 * methods synchronize on the instance.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device-protected append-only write intent journal.
 * Every intent is bound to a verified leadership grant.
 */
public final class EmergencyWriteJournal extends SQLiteOpenHelper {
    /**
     * The schema is fixed at version 1; raising DB_VERSION makes onUpgrade refuse to open the
     * existing database.
     */
    private static final String DB_NAME = "skazka_recovery_write_journal_v1.db";
    private static final int DB_VERSION = 1;
    /**
     * Caps for pendingBatch: the requested count is clamped to 1..250 entries, and the finished
     * batch JSON may not exceed 4 MiB (4,194,304 UTF-8 bytes).
     */
    private static final int MAX_BATCH_ENTRIES = 250;
    private static final int MAX_BATCH_BYTES = 4 * 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * DOMAIN needs a lowercase letter followed by 1 to 80 lowercase letters, digits, underscores,
     * dots or hyphens, so 2 to 81 characters in all. ENTITY allows 1 to 240 characters of anything
     * except CR or LF. NONCE allows 16 to 160 URL-safe Base64 characters.
     */
    private static final Pattern DOMAIN = Pattern.compile("^[a-z][a-z0-9_.-]{1,80}$");
    private static final Pattern ENTITY = Pattern.compile("^[^\\r\\n]{1,240}$");
    private static final Pattern NONCE = Pattern.compile("^[A-Za-z0-9_-]{16,160}$");
    private static final Set<String> OPERATIONS = Set.of("upsert", "delete", "append");

    /**
     * Device-protected context, used to look up this node's reference when verifying grants and
     * building batches.
     */
    private final Context app;

    /**
     * The helper and app both get the storage context, so the database file and the node lookup
     * use the same device-protected storage. Write-ahead logging lets reads run while a write is
     * in progress.
     */
    public EmergencyWriteJournal(Context context) {
        super(storageContext(context), DB_NAME, null, DB_VERSION);
        app = storageContext(context);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * A context already on device-protected storage is used as is; any other context is replaced
     * by the application's device-protected context, so the journal can be opened before the user
     * first unlocks the device. Null is rejected up front.
     */
    private static Context storageContext(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        Context application = context.getApplicationContext();
        return context.isDeviceProtectedStorage()
                ? context
                : application.createDeviceProtectedStorageContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Seeds the two meta rows that append depends on. meta throws when a key is missing, and
        // setMeta requires exactly one updated row, so neither row may be removed.
        db.execSQL("CREATE TABLE journal_meta (meta_key TEXT PRIMARY KEY,meta_value TEXT NOT NULL)");
        db.execSQL("INSERT INTO journal_meta(meta_key,meta_value) VALUES('next_sequence','1'),('last_hash','0000000000000000000000000000000000000000000000000000000000000000')");
        // leadership_proofs stores each grant once, keyed by nonce, and journal_entries refers to
        // it through grant_nonce. The index on (acked, leadership_epoch, sequence) serves the
        // pending-entry queries.
        db.execSQL("CREATE TABLE leadership_proofs (nonce TEXT PRIMARY KEY,leadership_epoch INTEGER NOT NULL,holder_node_id TEXT NOT NULL,not_before TEXT NOT NULL,expires_at TEXT NOT NULL,witness_signature TEXT NOT NULL,grant_json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE journal_entries (sequence INTEGER PRIMARY KEY,event_id TEXT UNIQUE NOT NULL,leadership_epoch INTEGER NOT NULL,domain TEXT NOT NULL,operation TEXT NOT NULL,entity_key TEXT NOT NULL,occurred_at TEXT NOT NULL,grant_nonce TEXT NOT NULL,payload_json TEXT NOT NULL,payload_sha256 TEXT NOT NULL,previous_hash TEXT NOT NULL,entry_hash TEXT UNIQUE NOT NULL,acked INTEGER NOT NULL DEFAULT 0 CHECK(acked IN (0,1)),FOREIGN KEY(grant_nonce) REFERENCES leadership_proofs(nonce))");
        db.execSQL("CREATE INDEX journal_pending_idx ON journal_entries(acked,leadership_epoch,sequence)");
    }

    /**
     * SQLite leaves foreign keys off unless they are enabled, so they are switched on for each
     * connection; an entry insert then fails when its grant row is absent.
     */
    @Override public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Any version change makes the open fail with an exception instead of migrating.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Emergency Write Journal migration required: " + oldVersion + " -> " + newVersion);
    }

    /** Appends a hash-chained local write intent bound to the given leadership grant. */
    public synchronized AppendResult append(JSONObject leadershipGrant, byte[] leadershipSnapshot,
                                            String witnessKeyId, String witnessSignature,
                                            String rawDomain, String rawOperation,
                                            String rawEntityKey, JSONObject rawPayload) throws Exception {
        // The grant is checked against this node and the current time before any other input is
        // parsed or the database is touched, so a rejected grant leaves no row behind.
        if (leadershipGrant == null) throw new IllegalArgumentException("leadershipGrant");
        String nodeId = NodeIdentityCore.nodeRef(app);
        RecoveryLeadershipVerifier.verify(RecoveryLeadershipVerifier.fromJson(leadershipGrant),
                leadershipSnapshot, witnessKeyId, witnessSignature, nodeId,
                System.currentTimeMillis());
        // Null and surrounding whitespace are normalised first; an empty result then fails its
        // pattern, so a missing value is rejected like an invalid one.
        String domain = rawDomain == null ? "" : rawDomain.trim();
        String operation = rawOperation == null ? "" : rawOperation.trim();
        String entityKey = rawEntityKey == null ? "" : rawEntityKey.trim();
        if (!DOMAIN.matcher(domain).matches()) throw new IllegalArgumentException("domain");
        if (!OPERATIONS.contains(operation)) throw new IllegalArgumentException("operation");
        if (!ENTITY.matcher(entityKey).matches()) throw new IllegalArgumentException("entityKey");
        // These fields are read again from the raw JSON to be stored. A missing epoch defaults to
        // 0 and a missing holder to "", and both fail the check below; the holder must also equal
        // this node's own reference.
        long epoch = leadershipGrant.optLong("epoch", 0);
        String holderNodeId = leadershipGrant.optString("holderNodeId", "");
        String notBefore = leadershipGrant.optString("notBefore", "");
        String expiresAt = leadershipGrant.optString("expiresAt", "");
        String grantNonce = leadershipGrant.optString("nonce", "");
        String witness = leadershipGrant.optString("signature", "");
        if (epoch <= 0 || !nodeId.equals(holderNodeId) || !NONCE.matcher(grantNonce).matches() || witness.isBlank()) {
            throw new SecurityException("recovery_journal_grant_invalid");
        }
        // A null payload is stored as an empty object. The limit counts UTF-8 bytes, not
        // characters: 400,000 three-byte characters make 1,200,000 bytes, which is above 1,048,576
        // and is rejected.
        JSONObject payload = rawPayload == null ? new JSONObject() : rawPayload;
        String payloadText = payload.toString();
        if (payloadText.getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new SecurityException("recovery_journal_payload_too_large");
        }
        String payloadHash = RecoveryJournalProtocol.sha256(payloadText);
        String occurredAt = Instant.now().toString();
        // 18 random bytes encode to exactly 24 unpadded URL-safe characters, which is the form
        // markAcknowledged requires.
        String eventId = "jrn_" + randomUrlSafe(18);
        SQLiteDatabase db = getWritableDatabase();
        // The proof insert, the meta reads, the entry insert and both meta updates share one
        // transaction. A failure anywhere rolls all of them back, so the counters never advance
        // without their entry.
        db.beginTransaction();
        try {
            // This has to run before the entry insert, because the foreign key on grant_nonce
            // requires the proof row to exist.
            ensureProof(db, grantNonce, epoch, holderNodeId, notBefore, expiresAt, witness, leadershipGrant.toString());
            long sequence = Long.parseLong(meta(db, "next_sequence"));
            String previousHash = meta(db, "last_hash");
            // Rejects corrupted meta: the sequence must be positive and the previous hash exactly
            // 64 lowercase hex digits.
            if (sequence <= 0 || !previousHash.matches("^[0-9a-f]{64}$")) {
                throw new SecurityException("recovery_journal_meta_invalid");
            }
            // The entry hash covers previousHash, which links each row to the one before it. If
            // next_sequence is 7, this row gets sequence 7, next_sequence becomes 8, and last_hash
            // becomes this row's hash.
            String entryHash = RecoveryJournalProtocol.entryHash(sequence, eventId, epoch, domain,
                    operation, entityKey, occurredAt, grantNonce, payloadHash, previousHash);
            ContentValues values = new ContentValues();
            values.put("sequence", sequence);
            values.put("event_id", eventId);
            values.put("leadership_epoch", epoch);
            values.put("domain", domain);
            values.put("operation", operation);
            values.put("entity_key", entityKey);
            values.put("occurred_at", occurredAt);
            values.put("grant_nonce", grantNonce);
            values.put("payload_json", payloadText);
            values.put("payload_sha256", payloadHash);
            values.put("previous_hash", previousHash);
            values.put("entry_hash", entryHash);
            values.put("acked", 0);
            if (db.insertOrThrow("journal_entries", null, values) < 0) throw new IllegalStateException("recovery_journal_insert_failed");
            setMeta(db, "next_sequence", Long.toString(sequence + 1));
            setMeta(db, "last_hash", entryHash);
            db.setTransactionSuccessful();
            return new AppendResult(sequence, eventId, epoch, entryHash);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when nothing is pending. Otherwise it returns a batch from a single leadership
     * epoch, so entries of a later epoch wait until the earlier epoch is fully acknowledged.
     */
    public synchronized PendingBatch pendingBatch(String rawClusterId, int requestedEntries) throws Exception {
        String clusterId = rawClusterId == null ? "" : rawClusterId.trim();
        if (!clusterId.matches("^[A-Za-z0-9_.:-]{3,120}$")) {
            throw new IllegalArgumentException("clusterId");
        }
        // Clamps the request to 1..250: zero or a negative number gives 1, and 1000 gives 250.
        int limit = Math.max(1, Math.min(MAX_BATCH_ENTRIES, requestedEntries));
        SQLiteDatabase db = getReadableDatabase();
        // The epoch of the oldest unacknowledged entry decides the batch, even when later epochs
        // also have pending entries.
        long epoch = firstPendingEpoch(db);
        if (epoch <= 0) return null;
        ArrayList<JSONObject> entries = new ArrayList<>();
        ArrayList<String> eventIds = new ArrayList<>();
        ArrayList<String> entryHashes = new ArrayList<>();
        LinkedHashMap<String, JSONObject> proofs = new LinkedHashMap<>();
        long fromSequence = 0;
        long toSequence = 0;
        String previousHash = "";
        String headHash = "";
        // Rows come in sequence order, so the first row supplies fromSequence and the hash it
        // links back to, and the last row supplies toSequence and headHash. Each grant is loaded
        // once per distinct nonce.
        try (Cursor cursor = db.rawQuery("SELECT sequence,event_id,leadership_epoch,domain,operation,entity_key,occurred_at,grant_nonce,payload_json,payload_sha256,previous_hash,entry_hash FROM journal_entries WHERE acked=0 AND leadership_epoch=? ORDER BY sequence LIMIT ?", new String[]{Long.toString(epoch), Integer.toString(limit)})) {
            while (cursor.moveToNext()) {
                long sequence = cursor.getLong(0);
                String event = cursor.getString(1);
                String grantNonce = cursor.getString(7);
                String payload = cursor.getString(8);
                JSONObject entry = new JSONObject()
                        .put("schema", RecoveryJournalProtocol.SCHEMA)
                        .put("sequence", sequence)
                        .put("eventId", event)
                        .put("leadershipEpoch", cursor.getLong(2))
                        .put("domain", cursor.getString(3))
                        .put("operation", cursor.getString(4))
                        .put("entityKey", cursor.getString(5))
                        .put("occurredAt", cursor.getString(6))
                        .put("grantNonce", grantNonce)
                        .put("payloadJson", payload)
                        .put("payloadSha256", cursor.getString(9))
                        .put("previousHash", cursor.getString(10))
                        .put("entryHash", cursor.getString(11));
                entries.add(entry);
                eventIds.add(event);
                entryHashes.add(cursor.getString(11));
                if (entries.size() == 1) {
                    fromSequence = sequence;
                    previousHash = cursor.getString(10);
                }
                toSequence = sequence;
                headHash = cursor.getString(11);
                if (!proofs.containsKey(grantNonce)) proofs.put(grantNonce, proof(db, grantNonce));
            }
        }
        if (entries.isEmpty()) return null;
        // Neighbouring rows must have consecutive sequences, and each previousHash must equal the
        // prior entryHash. For example, pending rows 5, 6 and 8 throw a sequence gap at 8.
        for (int index = 1; index < entries.size(); index++) {
            if (entries.get(index).getLong("sequence") != entries.get(index - 1).getLong("sequence") + 1) {
                throw new SecurityException("recovery_journal_sequence_gap");
            }
            if (!entries.get(index).getString("previousHash").equals(entries.get(index - 1).getString("entryHash"))) {
                throw new SecurityException("recovery_journal_chain_gap");
            }
        }
        // Nonces are sorted so the proof digest and the proof array do not depend on the order in
        // which grants were first met. Each line pairs a nonce with that grant's signature field.
        ArrayList<String> proofLines = new ArrayList<>();
        JSONArray proofArray = new JSONArray();
        ArrayList<String> nonces = new ArrayList<>(proofs.keySet());
        Collections.sort(nonces);
        for (String nonce : nonces) {
            JSONObject proof = proofs.get(nonce);
            proofArray.put(proof);
            proofLines.add(nonce + "=" + proof.optString("signature", ""));
        }
        String entriesDigest = RecoveryJournalProtocol.entriesDigest(entryHashes);
        String proofsDigest = RecoveryJournalProtocol.proofsDigest(proofLines);
        // The control signature covers these header fields and the two digests, not the raw entry
        // JSON; the entries are bound to it only through the digest of their entry hashes.
        String signedAt = Instant.now().toString();
        String nodeId = NodeIdentityCore.nodeRef(app);
        byte[] payload = RecoveryJournalProtocol.batchPayload(nodeId, clusterId, epoch,
                fromSequence, toSequence, previousHash, headHash, entriesDigest, proofsDigest,
                signedAt).getBytes(StandardCharsets.UTF_8);
        String signature = RecoveryControlKeyManager.signBase64Url(payload);
        JSONArray entryArray = new JSONArray();
        for (JSONObject entry : entries) entryArray.put(entry);
        JSONObject json = new JSONObject()
                .put("schema", RecoveryJournalProtocol.SCHEMA)
                .put("nodeId", nodeId)
                .put("clusterId", clusterId)
                .put("leadershipEpoch", epoch)
                .put("fromSequence", fromSequence)
                .put("toSequence", toSequence)
                .put("previousHash", previousHash)
                .put("headHash", headHash)
                .put("entriesDigest", entriesDigest)
                .put("proofsDigest", proofsDigest)
                .put("signedAt", signedAt)
                .put("entries", entryArray)
                .put("leadershipProofs", proofArray)
                .put("controlSignature", signature);
        // The size is checked on the complete, signed batch. An oversized batch throws instead of
        // being trimmed, so the caller has to request fewer entries.
        if (json.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BATCH_BYTES) {
            throw new SecurityException("recovery_journal_batch_too_large");
        }
        // The event ids are returned as a read-only list, in sequence order, in the form that
        // markAcknowledged accepts.
        return new PendingBatch(json, Collections.unmodifiableList(eventIds),
                fromSequence, toSequence);
    }

    /**
     * All or nothing: an id in the wrong form, or one that matches no row, throws, and the
     * transaction ends without success, so no entry in the list is marked.
     */
    public synchronized void markAcknowledged(List<String> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String event : eventIds) {
                if (event == null || !event.matches("^jrn_[A-Za-z0-9_-]{24}$")) {
                    throw new IllegalArgumentException("eventId");
                }
                ContentValues values = new ContentValues();
                values.put("acked", 1);
                if (db.update("journal_entries", values, "event_id=?", new String[]{event}) != 1) {
                    throw new IllegalStateException("recovery_journal_ack_unknown:" + event);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts unacknowledged entries across all epochs, so the total can exceed what a single
     * pendingBatch returns.
     */
    public synchronized long pendingCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM journal_entries WHERE acked=0", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Returns the hash of the most recently appended entry, or the seeded value while the journal
     * is empty; acknowledging entries does not change it.
     */
    public synchronized String headHash() {
        return meta(getReadableDatabase(), "last_hash");
    }

    private static long firstPendingEpoch(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT leadership_epoch FROM journal_entries WHERE acked=0 ORDER BY sequence LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Returns the stored grant JSON whole; a missing proof row throws and makes the entire batch
     * fail.
     */
    private static JSONObject proof(SQLiteDatabase db, String nonce) throws Exception {
        try (Cursor cursor = db.rawQuery("SELECT grant_json FROM leadership_proofs WHERE nonce=? LIMIT 1", new String[]{nonce})) {
            if (!cursor.moveToFirst()) throw new SecurityException("recovery_journal_proof_missing:" + nonce);
            return new JSONObject(cursor.getString(0));
        }
    }

    /**
     * A nonce may be reused only for the same grant: a stored row must match the epoch, holder and
     * witness signature, or a collision is raised. notBefore, expiresAt and the JSON text are not
     * compared, and the first stored copy is kept.
     */
    private static void ensureProof(SQLiteDatabase db, String nonce, long epoch, String holderNodeId,
                                    String notBefore, String expiresAt, String signature, String json) {
        try (Cursor cursor = db.rawQuery("SELECT leadership_epoch,holder_node_id,witness_signature FROM leadership_proofs WHERE nonce=? LIMIT 1", new String[]{nonce})) {
            if (cursor.moveToFirst()) {
                if (cursor.getLong(0) != epoch
                        || !holderNodeId.equals(cursor.getString(1))
                        || !signature.equals(cursor.getString(2))) {
                    throw new SecurityException("recovery_journal_proof_collision");
                }
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("nonce", nonce);
        values.put("leadership_epoch", epoch);
        values.put("holder_node_id", holderNodeId);
        values.put("not_before", notBefore);
        values.put("expires_at", expiresAt);
        values.put("witness_signature", signature);
        values.put("grant_json", json);
        db.insertOrThrow("leadership_proofs", null, values);
    }

    private static String meta(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.rawQuery("SELECT meta_value FROM journal_meta WHERE meta_key=? LIMIT 1", new String[]{key})) {
            if (!cursor.moveToFirst()) throw new IllegalStateException("recovery_journal_meta_missing:" + key);
            return cursor.getString(0);
        }
    }

    /**
     * Requires exactly one updated row, so a missing meta key throws, and the caller's transaction
     * ends without being marked successful.
     */
    private static void setMeta(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("meta_value", value);
        if (db.update("journal_meta", values, "meta_key=?", new String[]{key}) != 1) {
            throw new IllegalStateException("recovery_journal_meta_update_failed:" + key);
        }
    }

    private static String randomUrlSafe(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Returned by append; entryHash is also the new last_hash, so it matches headHash right after
     * the append.
     */
    public static final class AppendResult {
        public final long sequence;
        public final String eventId;
        public final long leadershipEpoch;
        public final String entryHash;
        AppendResult(long sequence, String eventId, long leadershipEpoch, String entryHash) {
            this.sequence = sequence;
            this.eventId = eventId;
            this.leadershipEpoch = leadershipEpoch;
            this.entryHash = entryHash;
        }
    }

    public static final class PendingBatch {
        public final JSONObject json;
        public final List<String> eventIds;
        public final long fromSequence;
        public final long toSequence;
        PendingBatch(JSONObject json, List<String> eventIds, long fromSequence, long toSequence) {
            this.json = json;
            this.eventIds = eventIds;
            this.fromSequence = fromSequence;
            this.toSequence = toSequence;
        }
    }
}

/*
 * Builds newline-joined, labelled text payloads for journal entries and failback batches and turns
 * them into lowercase hex SHA-256 digests. entryHash hashes exactly what entryPayload produces, so
 * an entry's hash covers its previousHash and each entry is linked to the one before it.
 * entriesDigest and proofsDigest fold lists of strings into one digest each, and a batch payload
 * carries those digests together with the chain's previous and head hashes. Null strings are
 * written as empty, so null and "" give the same bytes and the same hash.
 */
package com.talnotia.skazka.nodeidentity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Canonical, byte-stable payloads and digests for the hash-chained recovery journal
 * and its failback batches.
 */
public final class RecoveryJournalProtocol {
    public static final String ZERO_HASH = "0000000000000000000000000000000000000000000000000000000000000000";
    public static final int SCHEMA = 1;

    private RecoveryJournalProtocol() {}

    public static String entryPayload(
        long sequence,
        String eventId,
        long leadershipEpoch,
        String domain,
        String operation,
        String entityKey,
        String occurredAt,
        String grantNonce,
        String payloadSha256,
        String previousHash
    ) {
        // The first line, the labels and their order are all part of the hashed bytes, so
        // reordering, renaming or adding a line changes every entry hash. Only the entity key is
        // base64url-encoded, which keeps a newline or '=' inside it within its own line. The other
        // fields are written raw, and no trailing newline is added.
        return String.join("\n",
            "skazka-recovery-journal-entry-v1",
            "sequence=" + sequence,
            "eventId=" + safe(eventId),
            "leadershipEpoch=" + leadershipEpoch,
            "domain=" + safe(domain),
            "operation=" + safe(operation),
            "entityKeyBase64UrlUtf8=" + base64Url(entityKey),
            "occurredAt=" + safe(occurredAt),
            "grantNonce=" + safe(grantNonce),
            "payloadSha256=" + safe(payloadSha256),
            "previousHash=" + safe(previousHash)
        );
    }

    public static String batchPayload(
        String nodeId,
        String clusterId,
        long leadershipEpoch,
        long fromSequence,
        long toSequence,
        String previousHash,
        String headHash,
        String entriesDigest,
        String proofsDigest,
        String signedAt
    ) {
        // The labels, not the parameter names, fix the bytes.
        return String.join("\n",
            "skazka-recovery-failback-batch-v1",
            "nodeId=" + safe(nodeId),
            "clusterId=" + safe(clusterId),
            "leadershipEpoch=" + leadershipEpoch,
            "fromSequence=" + fromSequence,
            "toSequence=" + toSequence,
            "previousHash=" + safe(previousHash),
            "headHash=" + safe(headHash),
            "entriesDigest=" + safe(entriesDigest),
            "proofsDigest=" + safe(proofsDigest),
            "signedAt=" + safe(signedAt)
        );
    }

    public static String entryHash(
        long sequence,
        String eventId,
        long leadershipEpoch,
        String domain,
        String operation,
        String entityKey,
        String occurredAt,
        String grantNonce,
        String payloadSha256,
        String previousHash
    ) {
        return sha256(entryPayload(
            sequence,
            eventId,
            leadershipEpoch,
            domain,
            operation,
            entityKey,
            occurredAt,
            grantNonce,
            payloadSha256,
            previousHash
        ));
    }

    /**
     * Keeps the caller's order and ends every entry hash with a newline, so the list [a, b] hashes
     * the text "a\nb\n". An empty list still yields a digest rather than failing.
     */
    public static String entriesDigest(List<String> entryHashes) {
        StringBuilder out = new StringBuilder();
        for (String entryHash : entryHashes) out.append(entryHash).append('\n');
        return sha256(out.toString());
    }

    public static String proofsDigest(List<String> proofLines) {
        // Sorts a copy by natural String order, so the digest does not depend on the order the
        // proofs arrive in and the caller's list is left unchanged. Duplicates are kept, so a
        // repeated proof changes the digest.
        List<String> sorted = new ArrayList<>(proofLines);
        Collections.sort(sorted);
        StringBuilder out = new StringBuilder();
        for (String proof : sorted) out.append(proof).append('\n');
        return sha256(out.toString());
    }

    public static String sha256(String value) {
        try {
            // Null input hashes as the empty string. The catch exists only to turn the checked
            // exception from getInstance into an unchecked one.
            return hex(MessageDigest.getInstance("SHA-256").digest(safe(value).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException("sha256", ex);
        }
    }

    public static String base64Url(String value) {
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(safe(value).getBytes(StandardCharsets.UTF_8));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops negative bytes from sign-extending, so the byte -1 prints as
        // "ff". A 32-byte digest therefore becomes 64 characters.
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }
}

/*
 * Keeps the private release descriptor for this device and a separate assignment record that ties
 * the release to a node, with any access denial. save checks and parses a payload, writes the
 * assignment through remember, then stores the raw text with its save time. assignment reads the
 * record and, if none exists yet, builds one from the stored payload. load serves the payload for
 * 24 hours only. denied and observePrivate update the assignment, and the shared GENERATION
 * counter changes whenever either store changes in a way that matters.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.steamcardfarmer.core.SignedPackVerifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

final class PrivateReleaseStore {
    /**
     * Holds the raw payload text and its save time; clear() wipes only this store.
     */
    private static final String PREFS = "private-release-v1";
    private static final String PAYLOAD = "payload";
    private static final String SAVED_AT = "saved_at";
    /**
     * A separate store for the assignment record that remember writes. clear() never touches it,
     * so the node binding and any denial outlive a payload wipe.
     */
    private static final String ASSIGNMENT = "private-update-assignment-v1";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the longest time load will serve a saved payload.
     */
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Goes up whenever the payload text or a key assignment field changes. Callers can compare two
     * generation() readings to see whether anything changed.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    static long generation() {
        return GENERATION.get();
    }

    private PrivateReleaseStore() {}

    static void save(Context context, byte[] payload) throws Exception {
        save(context, payload, NodeIdentityCore.nodeRef(context));
    }

    /**
     * Throws, and stores nothing, when the size or credential checks fail, when parsing fails, or
     * when CardsUpdatePolicy.metadata rejects the parsed descriptor.
     */
    static void save(Context context, byte[] payload, String nodeRef) throws Exception {
        safePayload(payload);
        ReleaseChannel parsed = ReleaseChannel.parse(payload);
        CardsUpdatePolicy.metadata(parsed);
        // Both flags must agree. A descriptor with privateChannel=true but a different explicit
        // channel name is refused.
        if (!parsed.privateChannel || !"private".equals(parsed.channel)) {
            throw new SecurityException("private_channel_descriptor_required");
        }
        long now = System.currentTimeMillis();
        // The assignment is written before the payload with an empty denial. A successful save
        // therefore lifts any earlier REVOKED or AUTH_REQUIRED mark. The digest is taken over the
        // payload bytes, unlike the release hash kept under "sha256".
        remember(context, parsed, nodeRef, SignedPackVerifier.sha256(payload), now, "");
        String stored = new String(payload, StandardCharsets.UTF_8);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Saving the same text again leaves the generation unchanged.
        if (!stored.equals(preferences.getString(PAYLOAD, ""))) GENERATION.incrementAndGet();
        // commit() is synchronous, so a failed write surfaces here as an IOException and is not
        // lost.
        if (!preferences.edit()
                .putString(PAYLOAD, stored)
                .putLong(SAVED_AT, now)
                .commit()) {
            throw new IOException("private_metadata_not_committed");
        }
    }

    /**
     * Returns null only when neither store holds anything. A stored "channel" key means the record
     * already exists.
     */
    static Assignment assignment(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ASSIGNMENT, Context.MODE_PRIVATE);
        try {
            if (!preferences.getString("channel", "").isEmpty()) return readAssignment(preferences);
        } catch (RuntimeException malformed) {
            // On a malformed record, returns a placeholder with an empty node and an UNKNOWN
            // denial. RuntimeControl.releaseChannel then yields null for it.
            return new Assignment("", null, "", 1L, "UNKNOWN");
        }
        SharedPreferences legacy = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String payload = legacy.getString(PAYLOAD, "");
        long savedAt = legacy.getLong(SAVED_AT, 0L);
        // Nothing was ever saved, so there is no assignment to report.
        if ((payload == null || payload.isBlank()) && savedAt <= 0L) return null;
        ReleaseChannel parsed = null;
        String digest = "";
        try {
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            safePayload(bytes);
            ReleaseChannel candidate = ReleaseChannel.parse(bytes);
            CardsUpdatePolicy.metadata(candidate);
            if (candidate.privateChannel) {
                parsed = candidate;
                try {
                    digest = SignedPackVerifier.sha256(bytes);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // The derived record has an empty node, so it stays unusable until observePrivate or save
        // binds a node. A missing save time becomes 1 so observedAt is never 0.
        remember(context, parsed, "", digest, savedAt > 0L ? savedAt : 1L, "");
        return readAssignment(context.getSharedPreferences(ASSIGNMENT, Context.MODE_PRIVATE));
    }

    /**
     * Rebuilds a display channel from the stored fields alone, without the original payload. It
     * leaves display null when the fields fail the format checks.
     */
    private static Assignment readAssignment(SharedPreferences preferences) {
        ReleaseChannel display = null;
        try {
            String version = preferences.getString("version", "");
            String digest = preferences.getString("sha256", "");
            long code = preferences.getLong("code", 0L);
            // Example: code 1042, version "1.4.2" and a 64-char lowercase hex hash pass. A version
            // of "1.4-beta", uppercase hex or a code of 0 leaves display null.
            if (code > 0 && code <= Integer.MAX_VALUE
                    && version.matches("[0-9]+(?:\\.[0-9]+)*")
                    && digest.matches("[a-f0-9]{64}")) {
                String source = "channel=private\n"
                        + "privateChannel=true\n"
                        + "currentVersion=" + version + "\n"
                        + "currentCode=" + code + "\n"
                        + "currentSha256=" + digest + "\n"
                        + "currentUrl=" + CardsUpdatePolicy.PRIVATE_ENDPOINT.toString()
                        .replace("/private-update", "/private-apk") + "\n"
                        + "canaryPercent=" + preferences.getLong("canary", 100L) + "\n";
                ReleaseChannel candidate = ReleaseChannel.parse(source.getBytes(StandardCharsets.UTF_8));
                CardsUpdatePolicy.metadata(candidate);
                display = candidate;
            }
        } catch (Exception malformedCompanion) {
            // Unreadable display metadata leaves the assignment without a display channel.
        }
        try {
            String node = preferences.getString("node", "");
            // A node value with other characters, or longer than 120, is read as an empty node.
            if (!node.matches("[A-Za-z0-9_.:-]{0,120}")) node = "";
            return new Assignment(node, display, preferences.getString("digest", ""),
                    preferences.getLong("observed_at", 1L), preferences.getString("denial", ""));
        } catch (RuntimeException malformed) {
            return new Assignment("", null, "", 1L, "UNKNOWN");
        }
    }

    /**
     * Overwrites every assignment field in one synchronous commit. Null metadata stores empty
     * version and hash, code 0 and canary 0.
     */
    private static void remember(Context context, ReleaseChannel metadata,
            String nodeRef, String digest, long observedAt, String denial) {
        SharedPreferences preferences = context.getSharedPreferences(ASSIGNMENT, Context.MODE_PRIVATE);
        String version = metadata == null ? "" : metadata.currentVersion;
        String sha = metadata == null ? "" : metadata.currentSha256;
        long code = metadata == null ? 0L : metadata.currentCode;
        // Only channel, node, version, hash, code and denial count as a change. New canary, digest
        // or observedAt values alone do not bump the generation.
        if (!"private".equals(preferences.getString("channel", ""))
                || !nodeRef.equals(preferences.getString("node", ""))
                || !version.equals(preferences.getString("version", ""))
                || !sha.equals(preferences.getString("sha256", ""))
                || code != preferences.getLong("code", 0L)
                || !denial.equals(preferences.getString("denial", ""))) {
            GENERATION.incrementAndGet();
        }
        boolean committed = preferences.edit()
                .putString("channel", "private")
                .putString("node", nodeRef)
                .putString("version", version)
                .putLong("code", code)
                .putString("sha256", sha)
                .putLong("canary", metadata == null ? 0L : metadata.canaryPercent)
                .putString("digest", digest)
                .putLong("observed_at", observedAt)
                .putString("denial", denial)
                .commit();
        if (!committed) throw new IllegalStateException("private_assignment_not_committed");
    }

    /**
     * Returns null when no fresh private payload is stored. A stale or unreadable payload is also
     * cleared.
     */
    static ReleaseChannel load(Context context) {
        // Called first so an assignment record exists, derived from the payload if needed, before
        // the payload can be cleared below.
        assignment(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long savedAt = preferences.getLong(SAVED_AT, 0L);
        long now = System.currentTimeMillis();
        // A save time in the future is also stale. Example: saved at T, now T+25h gives 90,000,000
        // > 86,400,000, so the payload is cleared.
        if (savedAt <= 0L || now < savedAt || now - savedAt > MAX_AGE_MS) {
            clear(context);
            return null;
        }
        String payload = preferences.getString(PAYLOAD, "");
        if (payload == null || payload.isBlank()) return null;
        try {
            safePayload(payload.getBytes(StandardCharsets.UTF_8));
            ReleaseChannel parsed = ReleaseChannel.parse(payload.getBytes(StandardCharsets.UTF_8));
            CardsUpdatePolicy.metadata(parsed);
            // A parsed payload without privateChannel yields null but is kept.
            return parsed.privateChannel ? parsed : null;
        } catch (Exception ignored) {
            clear(context);
            return null;
        }
    }

    /**
     * Binds the record to nodeRef with an UNKNOWN denial, which blocks releaseChannel until a
     * later save clears it. Display, digest and time carry over only when the node is unchanged;
     * otherwise they reset and observedAt becomes 1.
     */
    static void observePrivate(Context context, String nodeRef) {
        Assignment existing = assignment(context);
        boolean sameNode = existing != null && nodeRef.equals(existing.nodeId());
        remember(context, sameNode ? existing.display() : null, nodeRef,
                sameNode ? existing.digest() : "", sameNode ? existing.observedAt() : 1L, "UNKNOWN");
    }

    /**
     * Maps 403 to REVOKED, 401 to AUTH_REQUIRED and any other code to UNKNOWN.
     */
    static void denied(Context context, int code) {
        Assignment existing = assignment(context);
        if (existing != null) {
            String denial = code == 403 ? "REVOKED" : code == 401 ? "AUTH_REQUIRED" : "UNKNOWN";
            // REVOKED is sticky. Example: a stored REVOKED followed by a 500 stays REVOKED, while
            // a 401 replaces it with AUTH_REQUIRED.
            if ("REVOKED".equals(existing.denial()) && code != 401) denial = "REVOKED";
            remember(context, existing.display(), existing.nodeId(), existing.digest(),
                    existing.observedAt(), denial);
        }
        // The payload is cleared even when no assignment record exists.
        clear(context);
    }

    /**
     * Accepts 1 to 32,768 bytes that load as Java properties. It refuses any entry that looks like
     * it carries a credential.
     */
    private static void safePayload(byte[] payload) throws Exception {
        if (payload.length < 1 || payload.length > 32_768) {
            throw new SecurityException("private_metadata_size_invalid");
        }
        Properties properties = new Properties();
        try (ByteArrayInputStream input = new ByteArrayInputStream(payload)) {
            properties.load(input);
        }
        for (String rawName : properties.stringPropertyNames()) {
            String name = rawName.toLowerCase(Locale.ROOT);
            String value = properties.getProperty(rawName, "");
            // Key names are compared in lower case, so "API_Token" is caught. Values are checked
            // for a credential query parameter or the fixed node prefix, case-sensitive.
            if (name.contains("secret") || name.contains("token")
                    || name.equals("authorization") || name.equals("ticket")
                    || value.contains("?ticket=") || value.contains("&ticket=")
                    || value.startsWith("SkazkaNode ")) {
                throw new SecurityException("private_metadata_credential_forbidden");
            }
        }
    }

    static void clear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The generation changes only when there was payload text to remove. apply() is
        // asynchronous, so a failed wipe is not reported.
        if (!preferences.getString(PAYLOAD, "").isEmpty()) GENERATION.incrementAndGet();
        // Only the payload store is cleared; the assignment record is kept.
        preferences.edit().clear().apply();
    }

    /**
     * display may be null. digest is the hash of the payload bytes. An empty denial means access
     * has not been refused.
     */
    record Assignment(String nodeId, ReleaseChannel display, String digest,
            long observedAt, String denial) {}
}

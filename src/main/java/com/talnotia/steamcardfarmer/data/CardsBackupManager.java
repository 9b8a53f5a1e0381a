/*
 * Builds and restores encrypted backups of the card data store and selected SharedPreferences
 * groups. create takes a snapshot under SessionBoundary.LOCK, keeps the keys of the logged-in
 * owner and the unowned keys, adds typed preference values, and hands the JSON to BackupCrypto.
 * restore decrypts and validates everything before taking the lock, then computes puts and
 * removals. It commits the new data together with a journal of the prior values in one atomic
 * mutation, applies preferences, and only then deletes the journal. recoverPendingRestore replays
 * that journal to undo a restore whose preference step failed or never finished.
 */
package com.talnotia.steamcardfarmer.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.data.backup.BackupCrypto;
import com.talnotia.steamcardfarmer.steam.BackupSession;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.update.CardsUpdatePreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in the data store, in SharedPreferences and behind BackupRecovery; the class
 * itself holds only constants.
 */
public final class CardsBackupManager {
    /**
     * A v1 backup has no owner field, so restore takes the owner from the current login and
     * archives keys that belong to any other owner. A v2 backup must match that owner.
     */
    private static final String LEGACY_SCHEMA = "skazka-cards-backup-v1";
    private static final String SCHEMA = "skazka-cards-backup-v2";
    /**
     * The 16 MiB cap applies to the serialized JSON in create and is passed to decrypt as its
     * limit in restore.
     */
    private static final int MAX_PLAINTEXT_BYTES = 16 * 1024 * 1024;
    /**
     * The journal is stored in the data store itself. Its presence means restored data was
     * committed but the preference step and cleanup have not completed.
     */
    private static final String JOURNAL = "backup.pending-restore-v1";
    /**
     * Only these groups are exported and applied back to SharedPreferences.
     */
    private static final Set<String> PORTABLE_PREFS = Set.of("farm-settings-v1", "language-v1", "ui-theme-v1", "drop-analytics-v1", "app-update-settings-v1");
    /**
     * The two extra groups are accepted on import only. restore turns their entries into
     * farm.status. and farm.catalog. data keys instead of applying them as preferences.
     */
    private static final Set<String> ACCEPTED_PREFS = Set.of("farm-settings-v1", "farm-status-v1", "farm-catalog-v1", "language-v1", "ui-theme-v1", "drop-analytics-v1", "app-update-settings-v1");
    /**
     * A data key is allowed if it starts with one of these prefixes, either bare or after
     * account-farm-v1.<17 digits>.
     */
    private static final String[] DATA_PREFIXES = {"queue.", "history.", "observations.", "snapshot.", "farm.status.", "farm.control.", "farm.discovery.", "farm.catalog.", "farm.stats."};
    private CardsBackupManager() {}
    public static boolean preferencesReady(Context context) { return BackupRecovery.ready(context); }
    public static long preferencesGeneration() { return BackupRecovery.generation(); }
    public static boolean preferencesReadySnapshot() { return BackupRecovery.preferencesReadable(); }
    public static void requirePreferencesReady(Context context) {
        if (!preferencesReady(context)) throw new IllegalStateException("backup_recovery_pending");
    }
    /**
     * Pairs the owner captured from a BackupSession with a chain of permits that must all still
     * hold when a write is committed.
     */
    public static final class Login {
        public final String owner;
        private final BackupSession binding;
        private final BooleanSupplier admission;
        private Login(BackupSession binding) { this(binding, () -> true); }
        private Login(BackupSession binding, BooleanSupplier admission) { this.binding = binding; this.admission = admission; this.owner = binding.owner; }
        /**
         * Used as the predicate of atomicMutateIf in restore. A guard that turned false, or an
         * identity epoch that moved on, refuses the commit.
         */
        private boolean commitPermit() { return admission.getAsBoolean() && binding.currentEpoch(); }
        public boolean currentIdentityEpoch() { return binding.currentEpoch(); }
        /**
         * Returns a new Login on the same binding whose admission ANDs the old chain with permit;
         * this instance is not changed.
         */
        public Login guarded(BooleanSupplier permit) {
            Objects.requireNonNull(permit);
            return new Login(binding, () -> admission.getAsBoolean() && permit.getAsBoolean());
        }
    }
    public static Login captureLogin(Context context) throws Exception { return new Login(BackupSession.capture(context)); }
    /**
     * A null login is never current. The admission chain is evaluated before the session binding.
     */
    public static boolean isCurrent(Context context, Login expected) { return expected != null && expected.admission.getAsBoolean() && expected.binding.isCurrent(context); }
    private static void requireCurrent(Context context, Login expected) { if (!isCurrent(context, expected)) throw new IllegalStateException("backup_owner_changed"); }
    /**
     * Captures the login at call time, so the backup is bound to whoever is signed in now.
     */
    public static Path create(Context context, String recoveryKey) throws Exception { return create(context, recoveryKey, captureLogin(context)); }
    public static Path create(Context context, String recoveryKey, Login expected) throws Exception {
        String key = BackupCrypto.normalizeRecoveryKey(recoveryKey);
        byte[] plain;
        // The owner check and the snapshot both run under the session lock, so the owner cannot
        // change between them.
        synchronized (SessionBoundary.LOCK) {
            requireCurrent(context, expected);
            // Both scopes are opened for the expected owner and closed in reverse order when the
            // block ends.
            try (CardsKeyValueStore.Scope snapshotScope = OwnerCardsStore.ownerScope(expected.owner);
                    CardsKeyValueStore.Scope operationScope = OwnerCardsStore.forOwner(context, expected.owner).operation()) {
                // The value the lambda returns becomes plain, so the JSON is built entirely inside
                // the exclusive section.
                plain = CardsDataStore.get(context).exclusiveRestore(() -> {
                    Map<String, String> all = CardsDataStore.get(context).snapshot();
                    JSONObject data = new JSONObject();
                    JSONObject legacy = new JSONObject();
                    for (Map.Entry<String, String> item : all.entrySet()) {
                        if (!allowedDataKey(item.getKey())) continue;
                        String source = keyOwner(item.getKey());
                        // Owned keys are kept only for the login owner and are stored in
                        // account-farm-v1 form. For example,
                        // account-lifetime-v2.12345678901234567.farm.stats.drops becomes
                        // account-farm-v1.12345678901234567.farm.stats.drops. With an empty owner,
                        // no owned key is exported.
                        if (!expected.owner.isEmpty() && source.equals(expected.owner)) {
                            data.put(normalizedKey(item.getKey()), item.getValue());
                        } else if (source.isEmpty() && (archiveOwner(item.getKey()).isEmpty() || archiveOwner(item.getKey()).equals(expected.owner))) {
                            legacy.put(item.getKey(), item.getValue());
                        }
                    }
                    // steamAuthIncluded is always false here, because restore rejects any backup
                    // where that flag is missing or true.
                    return new JSONObject().put("schema", SCHEMA).put("ownerSteamId", expected.owner)
                            .put("createdAt", System.currentTimeMillis()).put("steamAuthIncluded", false)
                            .put("data", data).put("legacyArchive", legacy)
                            .put("preferences", preferenceSnapshot(context))
                            .toString().getBytes(StandardCharsets.UTF_8);
                });
            }
        }
        // The size is checked only after the full JSON has been built. The encrypted file is
        // written under the cache directory.
        if (plain.length > MAX_PLAINTEXT_BYTES) throw new IllegalStateException("backup_too_large");
        return BackupCrypto.encrypt(context.getCacheDir().toPath(), plain, key);
    }
    public static void restore(Context context, Path encrypted, String recoveryKey) throws Exception { restore(context, encrypted, recoveryKey, captureLogin(context)); }
    public static void restore(Context context, Path encrypted, String recoveryKey, Login expected) throws Exception {
        byte[] plain = BackupCrypto.decrypt(encrypted, BackupCrypto.normalizeRecoveryKey(recoveryKey), MAX_PLAINTEXT_BYTES);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder archive = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 64 characters. This matches
        // the [0-9a-f]{64} check in allowedDataKey. The same backup file always yields the same
        // archive prefix.
        for (byte value : digest.digest(plain)) archive.append(Character.forDigit((value >>> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        String archivePrefix = "backup-legacy-archive-v1." + archive + ".";
        JSONObject root = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        boolean legacy = LEGACY_SCHEMA.equals(root.optString("schema"));
        if (!legacy && !SCHEMA.equals(root.optString("schema"))) throw new IllegalArgumentException("unsupported_backup");
        if (root.optBoolean("steamAuthIncluded", true)) throw new IllegalArgumentException("unsafe_backup");
        // All validation happens before the lock is taken, so one bad key, value or preference
        // group rejects the whole backup without touching the store.
        Map<String, String> data = validateData(root.getJSONObject("data"));
        Map<String, Map<String, Object>> preferences = validatePreferences(root.getJSONObject("preferences"));
        Map<String, String> legacyArchive = validateData(root.optJSONObject("legacyArchive") == null ? new JSONObject() : root.getJSONObject("legacyArchive"));
        synchronized (SessionBoundary.LOCK) {
            requireCurrent(context, expected);
            String dataOwner = legacy ? expected.owner : root.optString("ownerSteamId");
            // A non-empty owner must be 17 digits. For v2, an empty owner on either side skips the
            // equality test below.
            if (!dataOwner.isEmpty() && !dataOwner.matches("\\d{17}")) throw new IllegalArgumentException("backup_owner_mismatch");
            if (!legacy && !dataOwner.isEmpty() && !expected.owner.isEmpty() && !dataOwner.equals(expected.owner)) {
                throw new IllegalArgumentException("backup_owner_mismatch");
            }
            try (CardsKeyValueStore.Scope snapshotScope = OwnerCardsStore.ownerScope(expected.owner);
                    CardsKeyValueStore.Scope operationScope = OwnerCardsStore.forOwner(context, expected.owner).operation()) {
                CardsDataStore dataStore = CardsDataStore.get(context);
                dataStore.exclusiveRestore(() -> {
                // Checked again inside the exclusive section, so a permit that became false while
                // waiting stops the restore before anything is computed.
                requireCurrent(context, expected);
                Map<String, String> existing = dataStore.snapshot();
                Map<String, String> puts = new LinkedHashMap<>();
                LinkedHashSet<String> removals = new LinkedHashSet<>();
                // For v2 with an owner, ownerData starts true, so that owner's existing keys are
                // removed even if the backup holds none of them. For v1 it turns true only when a
                // matching key is found.
                boolean ownerData = !legacy && !dataOwner.isEmpty();
                // Unowned keys join the archive merge, and keys of the data owner are written in
                // normalized form. In a v1 backup, keys of any other owner are stored under the
                // digest prefix. In v2 such keys abort the restore.
                for (Map.Entry<String, String> item : data.entrySet()) {
                    String owner = keyOwner(item.getKey());
                    if (owner.isEmpty()) legacyArchive.put(item.getKey(), item.getValue());
                    else if (!dataOwner.isEmpty() && owner.equals(dataOwner)) {
                        puts.put(normalizedKey(item.getKey()), item.getValue()); ownerData = true;
                    } else if (legacy) legacyArchive.put(archivePrefix + normalizedKey(item.getKey()), item.getValue());
                    else throw new IllegalArgumentException("backup_owner_mismatch");
                }
                if (ownerData && !dataOwner.isEmpty()) {
                    // Both the account-farm-v1 and the account-lifetime-v2 forms of the owner's
                    // keys are removed, so only the normalized keys from the backup remain.
                    for (String existingKey : existing.keySet()) {
                        if (allowedDataKey(existingKey) && keyOwner(existingKey).equals(dataOwner)) removals.add(existingKey);
                    }
                }
                for (Map.Entry<String, Map<String, Object>> item : preferences.entrySet()) {
                    // For example, farm-status-v1 entry running=true becomes data key
                    // farm.status.running with value "true". It then goes through the merge below
                    // like any other unowned key.
                    if (item.getKey().equals("farm-status-v1") || item.getKey().equals("farm-catalog-v1")) {
                        for (Map.Entry<String, Object> value : item.getValue().entrySet()) {
                            String prefix = item.getKey().equals("farm-status-v1") ? "farm.status." : "farm.catalog.";
                            legacyArchive.put(prefix + value.getKey(), String.valueOf(value.getValue()));
                        }
                    }
                }
                for (Map.Entry<String, String> item : legacyArchive.entrySet()) {
                    // Rejects an owned key smuggled into a v2 legacyArchive section.
                    if (!keyOwner(item.getKey()).isEmpty()) throw new IllegalArgumentException("invalid_legacy_archive");
                    String value = existing.get(item.getKey());
                    // Missing keys are inserted, and equal values are left alone. For example,
                    // existing queue.x="a" with backup value "b" keeps "a" and writes "b" to
                    // backup-legacy-archive-v1.<hash>.queue.x.
                    if (value == null) puts.put(item.getKey(), item.getValue());
                    else if (!value.equals(item.getValue())) {
                        // Differing values are kept under the source-specific prefix instead of
                        // overwriting the existing key.
                        if (item.getKey().startsWith("backup-legacy-archive-v1.")) {
                            throw new IllegalArgumentException("legacy_archive_conflict");
                        }
                        String archiveKey = archivePrefix + item.getKey();
                        String archived = existing.get(archiveKey);
                        // A second restore of the same file finds the same archive key. Only a
                        // different value under it is treated as a conflict.
                        if (archived != null && !archived.equals(item.getValue())) {
                            throw new IllegalArgumentException("legacy_archive_conflict");
                        }
                        puts.put(archiveKey, item.getValue());
                    }
                }
                // Every key this restore removes or writes is listed. The journal records prior
                // values only for the keys that existed, so replaying it deletes new keys and puts
                // the old values back.
                LinkedHashSet<String> removalKeys = new LinkedHashSet<>(removals);
                removalKeys.addAll(puts.keySet());
                Map<String, String> crashSafeState = new LinkedHashMap<>();
                for (String key : removalKeys) {
                    String previous = existing.get(key);
                    if (previous != null) crashSafeState.put(key, previous);
                }
                LinkedHashMap<String, String> journalPuts = new LinkedHashMap<>(puts);
                // The journal goes into the same atomic mutation as the new data, so either both
                // are committed or neither is. The preference snapshot records the groups as they
                // were before applyPreferences runs.
                journalPuts.put(JOURNAL, new JSONObject()
                        .put("keys", new JSONArray(removalKeys))
                        .put("data", new JSONObject(crashSafeState))
                        .put("preferences", preferenceSnapshot(context))
                        .toString());
                // Mark the restore as pending before the journal and new data are committed.
                BackupRecovery.mark(context);
                // If the permit fails at commit time, nothing is written, so clearing the recovery
                // mark is enough.
                if (!dataStore.atomicMutateIf(journalPuts, removals,
                        Objects.requireNonNull(expected)::commitPermit)) {
                    BackupRecovery.clear(context);
                    throw new IllegalStateException("backup_operation_cancelled");
                }
                // The journal is deleted only after every preference group has committed. A crash
                // before that leaves the journal for recoverPendingRestore to replay.
                try {
                    applyPreferences(context, preferences);
                    dataStore.atomicMutate(Map.of(), List.of(JOURNAL));
                    BackupRecovery.clear(context);
                } catch (RuntimeException preferenceError) {
                    try {
                        recoverPendingRestore(context, dataStore);
                    } catch (RuntimeException recoveryError) {
                        preferenceError.addSuppressed(recoveryError);
                    }
                    throw preferenceError;
                }
                return null;
                });
            }
        }
    }
    /**
     * This is not synchronized here, and the lock is not taken. An empty journal value means there
     * is nothing to undo, so only the recovery mark is cleared.
     */
    static void recoverPendingRestore(Context context, CardsDataStore dataStore) {
        String raw = dataStore.get(JOURNAL);
        if (raw.isEmpty()) {
            BackupRecovery.clear(context);
            return;
        }
        try {
            JSONObject journal = new JSONObject(raw);
            Map<String, String> data = validateData(journal.getJSONObject("data"));
            List<String> removals = new ArrayList<>();
            JSONArray keys = journal.getJSONArray("keys");
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                // A journal that names a key outside the allowed data keys is rejected before any
                // write.
                if (!allowedDataKey(key)) throw new IllegalStateException("restore_journal_key");
                removals.add(key);
            }
            Map<String, Map<String, Object>> preferences =
                    validatePreferences(journal.getJSONObject("preferences"));
            // Data is rolled back before preferences, and the journal is deleted last. Any failure
            // along the way leaves the journal in place and is rethrown as
            // restore_recovery_required.
            dataStore.atomicMutate(data, removals);
            applyPreferences(context, preferences);
            dataStore.atomicMutate(Map.of(), List.of(JOURNAL));
            BackupRecovery.clear(context);
        } catch (Exception failure) {
            throw new IllegalStateException("restore_recovery_required", failure);
        }
    }
    /**
     * Returns the owner of the key nested inside an archive key. For example,
     * backup-legacy-archive-v1.<hash>.account-farm-v1.12345678901234567.queue.a gives
     * 12345678901234567. Any other key gives "".
     */
    private static String archiveOwner(String key) {
        if (!key.startsWith("backup-legacy-archive-v1.")) return "";
        String[] parts = key.split("\\.", 3);
        return parts.length == 3 ? keyOwner(parts[2]) : "";
    }
    /**
     * The owner is the second dotted segment. The device lifetime keys count as unowned.
     */
    private static String keyOwner(String key) {
        if (key.startsWith("account-farm-v1.")) return key.split("\\.", 3)[1];
        if (key.startsWith("account-lifetime-v2.")) {
            String owner = key.split("\\.", 3)[1];
            return owner.equals("device") ? "" : owner;
        }
        return "";
    }
    /**
     * Only reached for keys with an owner that passed allowedDataKey, so the three parts exist.
     */
    private static String normalizedKey(String key) {
        if (!key.startsWith("account-lifetime-v2.")) return key;
        String[] parts = key.split("\\.", 3);
        return "account-farm-v1." + parts[1] + "." + parts[2];
    }
    public static String newRecoveryKey() { return BackupCrypto.generateRecoveryKey(); }
    public static String normalizeRecoveryKey(String value) throws Exception { return BackupCrypto.normalizeRecoveryKey(value); }

    /**
     * Every portable group is written, even an empty one. Values that encode cannot represent are
     * dropped without error.
     */
    private static JSONObject preferenceSnapshot(Context context) throws Exception {
        JSONObject all = new JSONObject();
        for (String name : PORTABLE_PREFS) {
            JSONObject group = new JSONObject();
            for (Map.Entry<String, ?> item : portablePreferences(context, name).entrySet()) {
                JSONObject encoded = encode(item.getValue());
                if (encoded != null) group.put(item.getKey(), encoded);
            }
            all.put(name, group);
        }
        return all;
    }

    /**
     * Rejects any key outside allowedDataKey and any value that is not a JSON string.
     */
    private static Map<String, String> validateData(JSONObject source) {
        Map<String, String> result = new LinkedHashMap<>();
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!allowedDataKey(key)) throw new IllegalArgumentException("unexpected_data_key");
            Object value = source.opt(key);
            if (!(value instanceof String)) throw new IllegalArgumentException("invalid_data_value");
            result.put(key, (String) value);
        }
        return result;
    }

    /**
     * Every entry must be a typed object. decode throws on a plain JSON value or an unknown type
     * tag.
     */
    private static Map<String, Map<String, Object>> validatePreferences(JSONObject source) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        Iterator<String> groups = source.keys();
        while (groups.hasNext()) {
            String name = groups.next();
            if (!ACCEPTED_PREFS.contains(name)) throw new IllegalArgumentException("unexpected_preference_group");
            JSONObject group = source.optJSONObject(name);
            if (group == null) throw new IllegalArgumentException("invalid_preference_group");
            Map<String, Object> values = new LinkedHashMap<>();
            Iterator<String> names = group.keys();
            while (names.hasNext()) {
                String key = names.next();
                values.put(key, decode(group.optJSONObject(key)));
            }
            result.put(name, values);
        }
        return result;
    }

    private static Map<String, Map<String, Object>> snapshotPortablePrefs(Context context) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (String name : PORTABLE_PREFS) result.put(name, new LinkedHashMap<>(portablePreferences(context, name)));
        return result;
    }
    /**
     * The app update group comes from CardsUpdatePreferences.portableSnapshot, not from the raw
     * preferences file.
     */
    private static Map<String, ?> portablePreferences(Context context, String name) {
        return "app-update-settings-v1".equals(name)
                ? CardsUpdatePreferences.portableSnapshot(context)
                : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
    }

    /**
     * A group present in the snapshot is cleared and fully replaced. Each group commits on its
     * own, so a failure leaves the earlier groups already written, which the journal replay then
     * undoes.
     */
    private static void applyPreferences(Context context, Map<String, Map<String, Object>> values) {
        // Groups absent from the snapshot are left untouched.
        for (String name : PORTABLE_PREFS) {
            if (!values.containsKey(name)) continue;
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
            // The update generation is never restored; a fresh one is written below.
            for (Map.Entry<String, Object> item : values.getOrDefault(name, Map.of()).entrySet()) {
                if (name.equals("app-update-settings-v1") && item.getKey().equals(CardsUpdatePreferences.GENERATION)) continue;
                Object value = item.getValue();
                if (value instanceof String) editor.putString(item.getKey(), (String) value);
                else if (value instanceof Boolean) editor.putBoolean(item.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(item.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(item.getKey(), (Long) value);
                else if (value instanceof Float) editor.putFloat(item.getKey(), (Float) value);
                else throw new IllegalArgumentException("invalid_preference_value");
            }
            // A new random value is written on every apply, including during journal recovery.
            if (name.equals("app-update-settings-v1")) {
                editor.putString(CardsUpdatePreferences.GENERATION, UUID.randomUUID().toString());
            }
            // commit is synchronous. A false result becomes an exception, which makes restore roll
            // back.
            if (!editor.commit()) throw new IllegalStateException("preference_restore_failed");
        }
    }

    private static void clearLegacyFarmPrefs(Context context) {
        for (String name : new String[]{"farm-status-v1", "farm-catalog-v1"}) {
            if (!context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()) {
                throw new IllegalStateException("legacy_preference_cleanup_failed");
            }
        }
    }

    /**
     * Each value is stored as a {t, v} pair tagged s, b, i, l or f, so decode can rebuild the
     * exact SharedPreferences type. Any other type returns null.
     */
    private static JSONObject encode(Object value) throws Exception {
        if (value instanceof String) return new JSONObject().put("t", "s").put("v", value);
        if (value instanceof Boolean) return new JSONObject().put("t", "b").put("v", (boolean) value);
        if (value instanceof Integer) return new JSONObject().put("t", "i").put("v", (int) value);
        if (value instanceof Long) return new JSONObject().put("t", "l").put("v", (long) value);
        if (value instanceof Float) return new JSONObject().put("t", "f").put("v", (Float) value);
        return null;
    }
    /**
     * A missing v falls back to that type's zero or empty value. Floats are read as doubles and
     * narrowed back.
     */
    private static Object decode(JSONObject encoded) {
        if (encoded == null) throw new IllegalArgumentException("invalid_preference_value");
        return switch (encoded.optString("t", "")) {
            case "s" -> encoded.optString("v", "");
            case "b" -> encoded.optBoolean("v", false);
            case "i" -> encoded.optInt("v", 0);
            case "l" -> encoded.optLong("v", 0L);
            case "f" -> (float) encoded.optDouble("v", 0d);
            default -> throw new IllegalArgumentException("invalid_preference_type");
        };
    }
    /**
     * An archive key is allowed only if its hash is 64 lowercase hex digits and its inner key is
     * itself allowed and not nested again. For example, account-farm-v1.12345678901234567.queue.42
     * passes, while account-farm-v1.device.queue.1 fails the 17-digit check.
     */
    private static boolean allowedDataKey(String key) {
        if (key == null) return false;
        if (key.startsWith("backup-legacy-archive-v1.")) {
            String[] parts = key.split("\\.", 3);
            return parts.length == 3 && parts[1].matches("[0-9a-f]{64}")
                    && !parts[2].startsWith("backup-legacy-archive-v1.")
                    && allowedDataKey(parts[2]);
        }
        // The lifetime form allows only farm.stats. keys with a lowercase-and-underscore suffix,
        // for the device or a 17-digit owner.
        if (key.matches("account-lifetime-v2\\.(device|\\d{17})\\.farm\\.stats\\.[a-z_]+")) return true;
        if (key.startsWith("account-farm-v1.")) {
            String[] parts = key.split("\\.", 3);
            if (parts.length != 3 || !parts[1].matches("\\d{17}")) return false;
            key = parts[2];
        }
        for (String prefix : DATA_PREFIXES) if (key.startsWith(prefix)) return true;
        return false;
    }
}

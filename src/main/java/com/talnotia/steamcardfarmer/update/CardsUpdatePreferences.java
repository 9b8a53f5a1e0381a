/*
 * Keeps a newer update-settings store and a legacy store in step under SessionBoundary.LOCK.
 * prepare binds both stores to one backup-recovery generation and shares a token between them. It
 * imports legacy choices when the tokens differ, then registers a listener that schedules mirror
 * on the given executor whenever a choice changes. mirror copies normalized choices back under
 * legacy key names only while the generation and tokens still match. portableSnapshot reads the
 * merged view without a prepared instance.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.steamcardfarmer.data.BackupRecovery;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class CardsUpdatePreferences {

	/**
	 * Key of the shared token in both stores; portableSnapshot removes it from its result.
	 */
	public static final String GENERATION = "cards_update_generation";

	public interface DeferredWriter {
		boolean deferUpdatePreferences(Map<String, Object> values);
	}

	public interface Storage {
		SharedPreferences durableUpdatePreferences();
	}

	private SharedPreferences shared;
	private SharedPreferences legacy;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/**
	 * Set when the last legacy commit failed, so a repeat prepare with the same binding retries
	 * the mirror.
	 */
	private boolean mirrorPending;
	/**
	 * -1 means no store has been bound yet.
	 */
	private long epoch = -1L;

	public void prepare(
			SharedPreferences updateSettings,
			SharedPreferences legacySettings,
			long generation,
			Executor writer) {
		synchronized (SessionBoundary.LOCK) {
			// Fails fast while backup recovery is unfinished or when the caller's generation is
			// stale.
			if (!BackupRecovery.preferencesReadable()
					|| generation != BackupRecovery.generation()) {
				throw new IllegalStateException("update_preferences_recovery_pending");
			}
			// Same generation and same store: nothing is rebound, and only a pending mirror is
			// retried.
			if (epoch == generation && shared == updateSettings) {
				if (mirrorPending) mirror(generation);
				return;
			}
			if (shared != null && listener != null) {
				shared.unregisterOnSharedPreferenceChangeListener(listener);
			}
			String value = legacySettings.getString(GENERATION, "");
			// A missing token is created once and committed to legacy first, so both stores end up
			// carrying the same value.
			if (value.isEmpty()) value = UUID.randomUUID().toString();
			if (!legacySettings.edit().putString(GENERATION, value).commit()) {
				throw new IllegalStateException("update_preferences_generation_failed");
			}
			String current = updateSettings.getString(GENERATION, "");
			// A token mismatch means this legacy state was never imported. Flags are derived in
			// dependency order, so auto_check false forces autoDownload and autoPrompt to false
			// whatever is stored.
			if (!value.equals(current)) {
				boolean autoCheck = legacySettings.getBoolean("auto_check", true);
				boolean autoDownload = autoCheck
						&& legacySettings.getBoolean("auto_download", false);
				boolean autoPrompt = autoDownload
						&& legacySettings.getBoolean("auto_prompt_install", false);
				SharedPreferences.Editor editor = updateSettings.edit();
				// The new store is wiped before import unless the generation is 0 and the store
				// has never held a token.
				if (generation > 0 || updateSettings.contains(GENERATION)) editor.clear();
				if (!editor
						.putBoolean("autoCheck", autoCheck)
						.putBoolean("autoDownload", autoDownload)
						.putBoolean("autoPrompt", autoPrompt)
						.putLong("checkedAt",
								Math.max(0L, legacySettings.getLong("last_check_at", 0L)))
						.putString(GENERATION, value)
						.commit()) {
					throw new IllegalStateException("update_preferences_import_failed");
				}
			}
			if (!updateSettings.edit()
					.putString(GENERATION, value)
					.commit()) {
				throw new IllegalStateException("update_preferences_generation_failed");
			}
			shared = updateSettings;
			legacy = legacySettings;
			epoch = generation;
			// The listener captures this generation. After a rebind, mirrors still queued for the
			// old generation return early because epoch no longer matches. A null key also
			// triggers a mirror.
			listener = (preferences, key) -> {
				if (key == null || Set.of(
						"autoCheck",
						"autoDownload",
						"autoPrompt",
						"checkedAt").contains(key)) {
					writer.execute(() -> mirror(generation));
				}
			};
			updateSettings.registerOnSharedPreferenceChangeListener(listener);
			// The first mirror makes legacy reflect the new store right after binding.
			mirror(generation);
		}
	}

	// Copies the current choices back into the legacy store while both share the same generation.
	private void mirror(long generation) {
		synchronized (SessionBoundary.LOCK) {
			// Re-checks the binding under the lock because this may run later on the executor.
			if (epoch != generation || !BackupRecovery.preferencesReadable()
					|| generation != BackupRecovery.generation()) return;
			String incoming = shared.getString(GENERATION, "");
			if (!incoming.equals(legacy.getString(GENERATION, ""))) return;
			Map<String, Object> values = choices(shared.getAll());
			SharedPreferences.Editor editor = legacy.edit();
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				if (entry.getValue() instanceof Boolean bool) {
					editor.putBoolean(entry.getKey(), bool);
				} else {
					// choices yields only Boolean or Long values, so this cast holds.
					editor.putLong(entry.getKey(), (Long) entry.getValue());
				}
			}
			mirrorPending = !editor.commit();
		}
	}

	/**
	 * Maps new-store keys to legacy names. autoCheck is true unless explicitly false, and each
	 * other flag needs an explicit true plus its parent flag. checkedAt must be a Long, with
	 * negatives clamped: -5 gives 0, and an Integer gives 0.
	 */
	private static Map<String, Object> choices(Map<String, ?> stored) {
		boolean autoCheck = !Boolean.FALSE.equals(stored.get("autoCheck"));
		boolean autoDownload = autoCheck
				&& Boolean.TRUE.equals(stored.get("autoDownload"));
		boolean autoPrompt = autoDownload
				&& Boolean.TRUE.equals(stored.get("autoPrompt"));
		Object checked = stored.get("checkedAt");
		return Map.of(
				"auto_check", autoCheck,
				"auto_download", autoDownload,
				"auto_prompt_install", autoPrompt,
				"last_check_at", checked instanceof Long value
						? Math.max(0L, value) : 0L);
	}

	/**
	 * Starts from every legacy entry and overrides it with normalized new-store choices only when
	 * both stores carry the same non-empty token. The new store comes from the application's
	 * Storage when the application implements it.
	 */
	public static Map<String, Object> portableSnapshot(Context context) {
		SharedPreferences legacy = context
				.getSharedPreferences("app-update-settings-v1", Context.MODE_PRIVATE);
		Context appContext = context.getApplicationContext();
		SharedPreferences durable = appContext instanceof Storage storage
				? storage.durableUpdatePreferences()
				: appContext.getSharedPreferences("skazka-update", Context.MODE_PRIVATE);
		LinkedHashMap<String, Object> result = new LinkedHashMap<>(legacy.getAll());
		String generation = legacy.getString(GENERATION, "");
		if (!generation.isEmpty()
				&& generation.equals(durable.getString(GENERATION, ""))) {
			result.putAll(choices(durable.getAll()));
		}
		result.remove(GENERATION);
		return result;
	}
}

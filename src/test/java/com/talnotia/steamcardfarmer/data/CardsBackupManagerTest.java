/*
 * Covers key-protected backup and restore of the owner's card data and app settings. A wrong key
 * or a flipped byte must make restore fail and leave the current data untouched, while the right
 * key in any case or grouping restores it. A restore cut short mid-commit is replayed by
 * BackupRecovery in a fresh context. Before each test, signIn saves a session, requires
 * BackupRecovery.ready, and seeds one owner key plus two settings, so that changeEverything and
 * assertChanged can tell the backed-up state from the later one.
 */
package com.talnotia.steamcardfarmer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardsBackupManagerTest {
    private static final String OWNER = "76561198000000001";
    private final Context context = RuntimeEnvironment.getApplication();
    private CardsKeyValueStore owner;
    private SharedPreferences settings;

    @Before
    public void signIn() throws Exception {
        new SteamSessionStore(context).save(new AuthTokens(OWNER, "farmer", "refresh", "access"));
        // ready must be true before the stores are used; the first test checks it again after its
        // restore.
        assertTrue(BackupRecovery.ready(context));
        owner = OwnerCardsStore.forOwner(context, OWNER);
        settings = context.getSharedPreferences("farm-settings-v1", Context.MODE_PRIVATE);
        owner.put("queue.apps", "[10,20]");
        // commit writes synchronously, unlike apply, so the backup created next sees these values.
        settings.edit().putString("sort", "NAME").putInt("watchdog_minutes", 60).commit();
    }

    /**
     * Moves both stores away from the seeded state, adding queue.priority and removing
     * watchdog_minutes, so a restore has to both recreate and delete entries.
     */
    private void changeEverything() {
        owner.put("queue.apps", "[30]");
        owner.put("queue.priority", "[30]");
        settings.edit().putString("sort", "SMART").remove("watchdog_minutes").commit();
    }

    private void assertChanged() {
        assertEquals("[30]", owner.get("queue.apps"));
        assertEquals("SMART", settings.getString("sort", ""));
    }

    @Test
    public void createThenRestoreRoundTripsAndRefusesWrongKeyOrDamage() throws Exception {
        String key = CardsBackupManager.newRecoveryKey();
        Path backup = CardsBackupManager.create(context, key);
        changeEverything();

        String other = CardsBackupManager.newRecoveryKey();
        // A freshly generated key differs from the backup's, so restore must throw and leave the
        // changed data in place.
        assertThrows(Exception.class, () -> CardsBackupManager.restore(context, backup, other));
        assertChanged();
        byte[] damaged = Files.readAllBytes(backup);
        // Flipping one bit in the middle of the file must also make restore fail.
        damaged[damaged.length / 2] ^= 1;
        Path broken = Files.write(context.getCacheDir().toPath().resolve("broken.skb"), damaged);
        assertThrows(Exception.class, () -> CardsBackupManager.restore(context, broken, key));
        assertChanged();

        // The key is accepted in any case and grouping.
        CardsBackupManager.restore(context, backup, key.replace("-", "").toLowerCase());
        assertEquals("[10,20]", owner.get("queue.apps"));
        // queue.priority did not exist when the backup was made, so restore removes it and get
        // returns an empty string.
        assertEquals("", owner.get("queue.priority"));
        assertEquals("NAME", settings.getString("sort", ""));
        assertEquals(60, settings.getInt("watchdog_minutes", 0));
        assertTrue(BackupRecovery.ready(context));
    }

    @Test
    public void interruptedRestoreIsRolledBackByReady() throws Exception {
        String key = CardsBackupManager.newRecoveryKey();
        Path backup = CardsBackupManager.create(context, key);
        changeEverything();
        // Every write to the theme group fails, so both the restore and its in-place rollback stop
        // after the new data was committed, as if the process had died there.
        SharedPreferences theme = context.getSharedPreferences("ui-theme-v1", Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener crash = (prefs, changed) -> {
            throw new IllegalStateException("crash");
        };
        theme.registerOnSharedPreferenceChangeListener(crash);
        assertThrows(Exception.class, () -> CardsBackupManager.restore(context, backup, key));
        // The listener is unregistered before recovery so that the replay can write the theme
        // group.
        theme.unregisterOnSharedPreferenceChangeListener(crash);
        // After both the restore and the rollback have failed, BackupRecovery reports the
        // preferences as unreadable.
        assertFalse(BackupRecovery.preferencesReadable());

        // A new process (another application context) finds the mark and replays the journal.
        Context restarted = new ContextWrapper(context) {
            @Override public Context getApplicationContext() { return this; }
        };
        // The generation is read before the replay so the later check can show that a new one was
        // published.
        long generation = BackupRecovery.generation();
        // The first ready call on the new context is false while the journal is pending;
        // whenSettled counts down the latch once recovery finishes.
        assertFalse(BackupRecovery.ready(restarted));
        java.util.concurrent.CountDownLatch settled = new java.util.concurrent.CountDownLatch(1);
        BackupRecovery.whenSettled(settled::countDown);
        assertTrue(settled.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(BackupRecovery.ready(restarted));
        assertFalse(BackupRecovery.failed());
        assertTrue(BackupRecovery.generation() > generation);
        CardsKeyValueStore reopened = OwnerCardsStore.forOwner(restarted, OWNER);
        // The replay returns the data to its state before the restore, so the changeEverything
        // values remain, queue.priority included.
        assertEquals("[30]", reopened.get("queue.apps"));
        assertEquals("[30]", reopened.get("queue.priority"));
        assertEquals("SMART", settings.getString("sort", ""));
        // The pending-restore key is emptied once the journal has been replayed.
        assertEquals("", CardsDataStore.get(restarted).get("backup.pending-restore-v1"));
    }
}

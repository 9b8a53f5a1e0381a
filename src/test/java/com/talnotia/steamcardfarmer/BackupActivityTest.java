/*
 * Exports a backup of a two-entry farm queue from BackupActivity under a generated recovery key
 * and clears the queue. It then imports the file twice: with a newly made key the import fails and
 * the queue stays empty, and with the original key both app ids come back in order. transfer
 * presses a button, answers the document picker the screen opens with the file, and waits for the
 * expected status text.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.CardsBackupManager;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    private static final String OWNER = "76561198000000001";

    /** Presses the button, answers the document picker it opens with the file and waits for the status. */
    private static void transfer(BackupActivity screen, int button, File file, int expected) throws Exception {
        screen.findViewById(button).performClick();
        TextView status = screen.findViewById(R.id.backupStatus);
        String done = screen.getString(expected);
        Intent picker = null;
        // Up to 100 rounds, each a 50 ms sleep and 100 ms of looper time; any intent started in a
        // round is answered with RESULT_OK and the file's URI.
        for (int i = 0; i < 100 && !done.equals(status.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null) {
                picker = started;
                shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            }
        }
        // Fails when no picker was opened or the status never matched, with the last status as the
        // message.
        if (picker == null || !done.equals(status.getText().toString())) fail(status.getText().toString());
    }

    @Test public void exportedBackupBringsTheQueueBackOnlyWithItsKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SteamSessionStore(app).save(new AuthTokens(OWNER, "farmer", "refresh", "access"));
        FarmQueueStore queue = new FarmQueueStore(app, OWNER);
        queue.add(10);
        queue.add(20);
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        File file = new File(app.getFilesDir(), "Skazka-Cards-backup.skb");

        screen.findViewById(R.id.backupGenerateKey).performClick();
        EditText key = screen.findViewById(R.id.backupRecoveryKey);
        // The generate press fills the key field; the key is kept for the import that must
        // succeed.
        String generated = key.getText().toString();
        transfer(screen, R.id.backupExport, file, R.string.backup_export_ok);
        queue.clear();

        // A different key, so this import must fail and leave the queue empty.
        key.setText(CardsBackupManager.newRecoveryKey());
        transfer(screen, R.id.backupImport, file, R.string.backup_import_failed);
        assertEquals(List.of(), queue.appIds());
        key.setText(generated);
        transfer(screen, R.id.backupImport, file, R.string.backup_import_ok);
        assertEquals(List.of(10, 20), queue.appIds());
    }
}

/*
 * Installs CFG packs through TestPacks and checks that RuntimeControl.farmingAllowed follows the
 * killSwitch of the pack installed at that moment. It must return false once the installed payload
 * file is deleted.
 */
package com.talnotia.steamcardfarmer.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
public class RuntimeControlTest {

    @Test
    public void farmingFollowsTheInstalledConfigKillSwitch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestPacks packs = new TestPacks(context);
        // The control is created once, before any pack exists, so each farmingAllowed call must
        // see the pack installed just before it.
        RuntimeControl control = new RuntimeControl(context);
        Instant later = Instant.now().plus(1, ChronoUnit.DAYS);

        // Versions rise 1, 2, 3 because an older CFG pack is not installed over a newer one.
        packs.install("CFG", 1, "killSwitch=false\ncanaryPercent=100\nfeature.farming=true\n", later);
        assertTrue(control.farmingAllowed());
        packs.install("CFG", 2, "killSwitch=true\ncanaryPercent=100\nfeature.farming=true\n", later);
        assertFalse(control.farmingAllowed());
        packs.install("CFG", 3, "killSwitch=false\ncanaryPercent=100\nfeature.farming=true\n", later);
        assertTrue(control.farmingAllowed());
        // An installed pack whose payload went missing fails safe.
        Files.delete(new File(context.getNoBackupFilesDir(), "dynamic/packs/cfg/current/payload.bin").toPath());
        assertFalse(control.farmingAllowed());
    }
}

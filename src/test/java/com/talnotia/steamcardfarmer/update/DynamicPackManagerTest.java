/*
 * Drives DynamicPackManager.update through TestPacks, which serves freshly signed packs, and
 * checks what gets installed. A tampered or expired CFG pack throws SecurityException. An older,
 * validly signed CFG pack is skipped with false, while an older RELEASE pack throws. In both cases
 * the installed version stays put.
 */
package com.talnotia.steamcardfarmer.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
public class DynamicPackManagerTest {
    private final TestPacks server = new TestPacks(RuntimeEnvironment.getApplication());
    private final DynamicPackManager packs = server.manager;

    private void publish(String type, long version, String payload, Instant expiresAt, boolean tamper) throws Exception {
        server.publish(type, version, payload, expiresAt, tamper);
    }

    private void refused(String type) {
        // fail throws AssertionError, which is not an Exception, so a pack that installs escapes
        // this catch and fails the test.
        try {
            packs.update(type, 97, null, null);
            fail("pack accepted");
        } catch (Exception expected) {
            assertTrue(expected instanceof SecurityException);
        }
    }

    @Test
    public void signedPackIsAcceptedTamperedExpiredOrRolledBackIsRefused() throws Exception {
        Instant later = Instant.now().plus(1, ChronoUnit.DAYS);
        publish("CFG", 2, "killSwitch=false\n", later, false);
        assertTrue(packs.update("CFG", 97, null, RuntimeConfig::parse));
        assertEquals("killSwitch=false\n", new String(packs.currentPayload("CFG"), StandardCharsets.UTF_8));

        // Version 3 is above the installed 2, so only the tampered payload, or for the next
        // publish the past expiry, can cause the refusal.
        publish("CFG", 3, "killSwitch=true\n", later, true);
        refused("CFG");
        publish("CFG", 3, "killSwitch=true\n", Instant.now().minusSeconds(60), false);
        refused("CFG");
        // A validly signed older pack is not installed over the newer one.
        publish("CFG", 1, "killSwitch=true\n", later, false);
        assertFalse(packs.update("CFG", 97, null, null));
        assertEquals(2, packs.installedVersion("CFG"));

        // A release pack below the proven revision is refused outright.
        publish("RELEASE", 5, "channel=public\n", later, false);
        assertTrue(packs.update("RELEASE", 97, null, null));
        // verifiedRelease with key 97 reports the manifest version of the installed RELEASE pack.
        assertEquals(5, packs.verifiedRelease(97).manifest().packVersion);
        publish("RELEASE", 4, "channel=public\n", later, false);
        refused("RELEASE");
        assertEquals(5, packs.installedVersion("RELEASE"));
    }
}

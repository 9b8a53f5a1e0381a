/*
 * Checks that Observability.send keeps queued events while drop stats sharing is off, and that
 * once sharing is on it delivers and empties the queue, with the delivered body naming the
 * recorded feature.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObservabilityTest {
    @Test
    public void sendDeliversTheQueueToTheHubOnlyWhileSharingIsOn() throws Exception {
        StandIns.start();
        Context app = RuntimeEnvironment.getApplication();
        Observability.setDropStatsSharing(app, false);
        Observability.feature(app, "steam_connection_check");
        Observability.send(app);
        // With sharing off, send leaves the one feature event in the queue.
        assertEquals(1, Observability.snapshot(app).queued);
        Observability.setDropStatsSharing(app, true);
        Observability.send(app);
        // Turning sharing on and sending again empties the queue to zero.
        assertEquals(0, Observability.snapshot(app).queued);
        assertTrue(StandIns.control("https://farm-hub.example/api/v1/diagnostics/events").contains("steam_connection_check"));
    }
}

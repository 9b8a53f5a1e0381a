/*
 * Runs SteamAnonymousProbe without an account and checks the CM endpoint, cell id and heartbeat
 * interval it reports.
 */
package com.talnotia.steamcardfarmer.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnotia.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SteamAnonymousProbeTest {
    @Test
    public void probeReportsTheDirectoryEndpointCellAndHeartbeat() throws Exception {
        StandIns.start();
        SteamProbeResult result = new SteamAnonymousProbe().run();
        // The endpoint is the failure message, so a wrong host shows up in the report.
        assertTrue(result.server.endpoint, result.server.endpoint.startsWith("cm.steamserver.net:"));
        assertEquals(14, result.cellId);
        assertEquals(9, result.heartbeatSeconds);
    }
}

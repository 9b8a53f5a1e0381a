/*
 * Checks FarmStatsSync's readiness for a connection id. After connected and a heartbeat, request
 * posts the account's stats, which SharedFarmStatsClient reads back. After disconnected, a late
 * heartbeat leaves request refusing. It also checks that starting an account link returns a Steam
 * OpenID login URL.
 */
package com.talnotia.steamcardfarmer.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarmStatsSyncTest {
    @Test
    public void readySyncPostsTheAccountsStatsAndLinkGivesOpenIdUrl() throws Exception {
        StandIns.start();
        Context app = RuntimeEnvironment.getApplication();
        String steamId = "76561198012345678";
        FarmStatsSync sync = new FarmStatsSync();
        sync.connected(7);
        // A connect followed by a heartbeat on connection 7 lets the next request go out.
        sync.heartbeat(7);
        assertTrue(sync.request(app, steamId, 7, () -> true));
        SharedFarmStatsClient client = new SharedFarmStatsClient();
        JSONObject stats = client.fetch(app, steamId);
        // The posted stats may show up later, so re-fetching waits up to 50 rounds of 100 ms for
        // farmingMs.
        for (int i = 0; i < 50 && !stats.has("farmingMs"); i++) {
            Thread.sleep(100);
            stats = client.fetch(app, steamId);
        }
        assertEquals(steamId, stats.getString("steamId"));
        assertTrue(stats.toString(), stats.has("farmingMs"));
        assertTrue(client.beginAccountLink(app, steamId).startsWith("https://steamcommunity.com/openid/login?"));

        // A heartbeat that arrives after its connection ended does not make it ready again.
        sync.disconnected(7);
        sync.heartbeat(7);
        assertFalse(sync.request(app, steamId, 7, () -> true));
    }
}

/*
 * Drives SteamAuthApi through a whole sign-in: a refused password, a session that offers a device
 * code, a refused code, then an approved poll whose tokens go through SteamSessionStore and back.
 * The saved tokens are checked through SteamTokenClaims. ensureWebAccess then gets the saved
 * refresh token with an empty access token, and it must return a different web-audience access
 * token while keeping the refresh token. StandIns.start() runs before the first api call.
 */
package com.talnotia.skazka.auth.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.stubs.StandIns;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SteamAuthApiTest {
    @Test
    public void passwordAndGuardCodeYieldSavedTokensThatRefresh() throws Exception {
        StandIns.start();
        SteamAuthApi api = new SteamAuthApi("Skazka Cards", "Skazka Cards/0.3");
        try {
            api.beginCredentials("skazka_farmer", "wrong-horse".toCharArray());
            fail("wrong password accepted");
        } catch (IOException refused) {
            // No session for a wrong password.
        }
        AuthSession session = api.beginCredentials("skazka_farmer", "correct-horse-42".toCharArray());
        assertTrue(session.supports(AuthGuardType.DEVICE_CODE));
        // Polling before any code, and again after the refused one, shows that the session stays
        // unauthenticated until a correct code is accepted.
        assertFalse(api.poll(session).authenticated());
        try {
            api.submitGuardCode(session, "BAD00", AuthGuardType.DEVICE_CODE);
            fail("wrong code accepted");
        } catch (IOException refused) {
            // Steam refuses a wrong code with an X-eresult other than 1.
        }
        assertFalse(api.poll(session).authenticated());
        api.submitGuardCode(session, "F4RM7", AuthGuardType.DEVICE_CODE);
        AuthPollResult approved = api.poll(session);
        assertTrue(approved.authenticated());

        SteamSessionStore store = new SteamSessionStore(RuntimeEnvironment.getApplication());
        // Round trip through the store: the loaded tokens must still be usable and keep the Steam
        // ID, so a store that drops a field fails here.
        store.save(approved.tokens);
        AuthTokens saved = store.load();
        assertTrue(saved.isUsable());
        assertEquals("76561198012345678", saved.steamId);
        // The refresh token's own claims carry the same Steam ID, and the access token's audience
        // includes "web", the audience the refreshed token is checked for below.
        assertEquals("76561198012345678", SteamTokenClaims.steamId(saved.refreshToken));
        assertTrue(SteamTokenClaims.hasAudience(saved.accessToken, "web"));

        // Without a web access token, ensureWebAccess gets a new one for the saved refresh token.
        AuthTokens refreshed = api.ensureWebAccess(new AuthTokens(saved.steamId, saved.accountName, saved.refreshToken, ""));
        assertTrue(SteamTokenClaims.hasAudience(refreshed.accessToken, "web"));
        // A different access token shows that a new one was fetched rather than the old one echoed
        // back, and the refresh token must come back unchanged.
        assertNotEquals(saved.accessToken, refreshed.accessToken);
        assertEquals(saved.refreshToken, refreshed.refreshToken);
    }
}

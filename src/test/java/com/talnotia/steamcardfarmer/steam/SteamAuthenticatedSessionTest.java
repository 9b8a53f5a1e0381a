/*
 * Covers SteamAuthenticatedSession end to end. A refresh token the server did not issue is refused
 * as non-transient, while a real one logs on. Played games and a heartbeat appear in the CM server
 * state. A blocked-playing notice stops further game sends, and a logged-off frame ends the
 * session with its result code.
 */
package com.talnotia.steamcardfarmer.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.steamcardfarmer.TestAccount;
import com.talnotia.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SteamAuthenticatedSessionTest {
    @Test
    public void sessionLogsOnPlaysGamesAndEndsOnLoggedOff() throws Exception {
        AuthTokens tokens = TestAccount.signIn();

        // A refresh token the server never issued is refused for good, not retried.
        String forged = tokens.refreshToken.substring(0, tokens.refreshToken.indexOf('.'))
                + ".eyJzdWIiOiI3NjU2MTE5ODAxMjM0NTY3OCIsImF1ZCI6WyJjbGllbnQiXSwiZXhwIjo0MTAyNDQ0ODAwfQ.";
        try {
            SteamAuthenticatedSession.connect(new AuthTokens(tokens.steamId, tokens.accountName, forged, ""));
            fail("forged token accepted");
        } catch (SteamLogonRejectedException rejected) {
            assertFalse(rejected.isTransient());
        }

        try (SteamAuthenticatedSession session = SteamAuthenticatedSession.connect(tokens)) {
            assertTrue(session.logon.isOk());
            assertEquals(76561198012345678L, session.logon.steamId);
            // The ids are sent in descending order; the expected state below lists them ascending.
            session.setGamesPlayed(413150, 250900);
            session.heartbeat();
            String played = "\"heartbeats\":1,\"blocked\":false,\"games\":[250900,413150]";
            String state = "";
            // Polls the CM state for up to 5 s until it shows one heartbeat, playing not blocked,
            // and both games.
            for (int i = 0; i < 50 && !state.contains(played); i++) {
                Thread.sleep(100);
                state = StandIns.control("https://api.steampowered.com/stub/cm");
            }
            assertTrue(state, state.contains(played));
            // Another client starts playing: the session reads the blocked state and stops sending games.
            StandIns.control("https://api.steampowered.com/stub/cm/playing?blocked=1&appid=730");
            // Reads the pushed notice so the session takes in the blocked state.
            session.readFrame();
            assertTrue(session.playingBlocked());
            try {
                session.setGamesPlayed(413150);
                fail("games sent while blocked");
            } catch (IllegalStateException refused) {
                // The send guard refuses while blocked.
            }
            StandIns.control("https://api.steampowered.com/stub/cm/logged-off?eresult=6");
            try {
                // The pushed log-off surfaces from readFrame as an exception carrying result 6.
                session.readFrame();
                fail("no logged-off");
            } catch (SteamLoggedOffException loggedOff) {
                assertEquals(6, loggedOff.result);
            }
        }
    }
}

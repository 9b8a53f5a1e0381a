/*
 * Plays a game over an authenticated CM session until the community badge page shows fewer drops
 * left. It then checks that CardDropCorrelator attributes exactly that many new inventory cards to
 * the game. The page count, the card set and the inventory are all read through
 * SteamCommunityClient, before and after the drop.
 */
package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.steamcardfarmer.TestAccount;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;
import com.talnotia.stubs.StandIns;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SteamCommunityClientTest {
    @Test
    public void playingAGameDropsACardThatTheCorrelatorFindsInTheInventory() throws Exception {
        AuthTokens tokens = TestAccount.signIn();
        SteamCommunityClient community = new SteamCommunityClient(tokens.steamId, tokens.accessToken, null);
        try {
            dropWhilePlaying(tokens, community);
        } finally {
            // Other tests read the stand-in account as its data file has it.
            StandIns.control("https://api.steampowered.com/stub/reset");
        }
    }

    private static void dropWhilePlaying(AuthTokens tokens, SteamCommunityClient community) throws Exception {
        int app = 570940;
        int before = BadgePageParser.parseGameDrops(community.gameCardsPage(app));
        CardSetSnapshot setBefore = community.cardSet(app, false);
        // A game with no drops left could never show a drop, so a positive count is required
        // first.
        assertTrue(before > 0);

        int after = before;
        try (SteamAuthenticatedSession session = SteamAuthenticatedSession.connect(tokens)) {
            session.setGamesPlayed(app);
            StandIns.control("https://api.steampowered.com/stub/drops?everySeconds=1");
            // Polls at most 50 times, 100 ms apart (about 5 s), and ends as soon as the parsed
            // count changes.
            for (int i = 0; i < 50 && after == before; i++) {
                Thread.sleep(100);
                after = BadgePageParser.parseGameDrops(community.gameCardsPage(app));
            }
        } finally {
            // Restores the slow drop rate even when polling throws, so the fast rate does not
            // carry over.
            StandIns.control("https://api.steampowered.com/stub/drops?everySeconds=30");
        }
        // Drops are slow again from here, so the page and the set below agree.
        assertTrue(after < before);
        // Re-read after the loop, so a drop landing after the last poll is counted too; for
        // example, 3 before and 1 now gives 2.
        int dropped = before - BadgePageParser.parseGameDrops(community.gameCardsPage(app));
        // Compares the card set before and after the drop against the expected count, then
        // resolves class ids against the inventory.
        List<CardDropCorrelator.Resolved> resolved = CardDropCorrelator.resolveClassIds(
                CardDropCorrelator.correlate(setBefore, community.cardSet(app, false), null, null, dropped),
                community.cardInventory());
        int cards = 0;
        for (CardDropCorrelator.Resolved card : resolved) {
            assertEquals(app, card.item.appId);
            cards += card.count;
        }
        // Counts are summed, not entries, since one resolved card may stand for several copies.
        assertEquals(dropped, cards);
    }
}

/*
 * Exercises SteamCardRegistryClient's delivery queue in the shared CardsDataStore. A confirmed
 * post leaves nothing pending. An unconfirmed artwork post throws and stays queued with a retry
 * time. A rejected card post is settled without being queued. Pending deliveries are read back
 * under the card_registry.pending. prefix, and the last failure under diagnostic.card_registry.
 */
package com.talnotia.steamcardfarmer.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.talnotia.steamcardfarmer.data.CardsDataStore;
import com.talnotia.stubs.StandIns;
import java.io.IOException;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SteamCardRegistryClientTest {
    @Test
    public void postsQueuesADeferredDeliveryAndDropsARejectedOne() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        CardsDataStore store = CardsDataStore.get(context);
        SteamCardRegistryClient client = new SteamCardRegistryClient();

        SteamCardRegistryClient.Registry posted = client.post(context, 440, 5, List.of(new SteamCardRegistryClient.PublicCard(
                "440-Scout", "Scout", false, 9, 0, "https://cdn.steamstatic.com/scout.png", 5, "RUB", "3 pуб.", "4 pуб.", "10",
                java.time.Instant.now().toString())), List.of());
        // The posted quote comes back in the returned registry, with the price string as sent.
        assertEquals("3 pуб.", posted.card(false, "440-Scout").quote.lowestPrice);
        // A confirmed delivery leaves no pending entry.
        assertTrue(store.scan("card_registry.pending.").isEmpty());
        // A fresh get with the same two arguments returns the stored card.
        assertEquals("440-Scout", client.get(context, 440, 5).cards.get(0).marketHash);

        // New artwork is ingested later, so the receipt leaves it unconfirmed: the delivery stays queued.
        try {
            client.post(context, 440, 0, List.of(), List.of(new SteamCardRegistryClient.Artwork(
                    "BADGE_ART", "https://cdn.steamstatic.com/badge.png", "", "", false, 9)));
            fail();
        } catch (IOException expected) {
            assertEquals("card_registry_incomplete_artwork_ack", expected.getMessage());
        }
        assertEquals(1, store.scan("card_registry.pending.").size());
        JSONObject queued = new JSONObject(store.scan("card_registry.pending.").values().iterator().next());
        // After the first failure, one attempt is counted and the next is scheduled in the future.
        assertEquals(1, queued.getInt("attempts"));
        assertTrue(queued.getLong("nextAttemptAt") > System.currentTimeMillis());

        // A card of another game is rejected: the delivery is settled and dropped, not retried.
        client.post(context, 570, 0, List.of(new SteamCardRegistryClient.PublicCard(
                "440-Scout", "Scout", false, 9, 0, "", 0, "", "", "", "", "")), List.of());
        // Still one entry, the artwork delivery: the rejected post did not throw and queued
        // nothing.
        assertEquals(1, store.scan("card_registry.pending.").size());
        // The rejection is recorded as a JSON diagnostic carrying its code.
        assertEquals("card_registry_cards_rejected", new JSONObject(store.get("diagnostic.card_registry")).getString("code"));
    }
}

/*
 * Tests the shared card key-value data. CardsWriteBatch stages writes and removals that commit
 * together, and only when both commit guards agree; OwnerCardsStore keeps each account's keys
 * under its own prefix. SessionStateStore can be built over a batch, an owner slice, a context
 * plus an owner, or a context alone, and the last of these follows the signed-in session.
 * CardsDataStore.revision advances only on a real commit.
 */
package com.talnotia.steamcardfarmer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.service.SessionStateStore;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardsStoreTest {
    private static final String A = "76561198000000001";
    private static final String B = "76561198000000002";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void batchCommitsAllOrNothing() {
        CardsKeyValueStore owner = OwnerCardsStore.forOwner(context, A);
        owner.put("queue.old", "1");
        CardsWriteBatch batch = new CardsWriteBatch(owner);
        // SessionStateStore writes through whatever store it is given, which here is the batch.
        new SessionStateStore(batch).markConnected(1000L);
        batch.remove("queue.old");
        // Reads through the batch see the staged writes; the store does not yet.
        assertEquals("connected", new SessionStateStore(batch).state());
        assertEquals("", batch.get("queue.old"));
        assertFalse(batch.scan("queue.").containsKey("queue.old"));
        assertEquals("stopped", new SessionStateStore(owner).state());

        long revision = CardsDataStore.revision();
        // commitIf needs both suppliers to return true; if either is false, the commit is refused.
        assertFalse(batch.commitIf(() -> false, () -> true));
        assertFalse(batch.commitIf(() -> true, () -> false));
        assertEquals("stopped", new SessionStateStore(owner).state());
        assertEquals("1", owner.get("queue.old"));
        // A refused commit leaves the store unchanged and keeps the global revision where it was.
        assertEquals(revision, CardsDataStore.revision());

        assertTrue(batch.commitIf(() -> true, () -> true));
        SessionStateStore state = new SessionStateStore(owner);
        assertEquals("connected", state.state());
        assertEquals(1000L, state.lastConnectedAt());
        assertEquals("", owner.get("queue.old"));
        // One successful commit applies both the staged session state and the removal, and
        // advances the revision.
        assertTrue(CardsDataStore.revision() > revision);
    }

    @Test
    public void ownerPrefixesKeepAccountsApart() throws Exception {
        new SessionStateStore(context, A).setState("connected");
        // An empty owner writes unprefixed keys, as the raw snapshot below shows.
        new SessionStateStore(context, "").setState("auth_required");
        // An account with nothing written reads the default value, stopped.
        assertEquals("stopped", new SessionStateStore(context, B).state());
        assertEquals("connected", new SessionStateStore(context, A).state());

        Map<String, String> raw = CardsDataStore.get(context).snapshot();
        // Owned keys are stored as account-farm-v1., then the owner, a dot and the key.
        assertEquals("connected", raw.get("account-farm-v1." + A + ".service.session.state"));
        assertEquals("auth_required", raw.get("service.session.state"));
        // The unowned slice never shows owned keys.
        assertFalse(OwnerCardsStore.forOwner(context, "").scan().keySet().stream().anyMatch(k -> k.startsWith("account-farm-v1.")));
        assertThrows(IllegalArgumentException.class, () -> OwnerCardsStore.forOwner(context, "device"));
        // No owner means whoever is signed in now.
        assertEquals("auth_required", new SessionStateStore(context).state());
        new SteamSessionStore(context).save(new AuthTokens(A, "farmer", "refresh", "access"));
        // Once A is signed in, the ownerless store reads A's prefixed state instead of the
        // unprefixed one.
        assertEquals("connected", new SessionStateStore(context).state());

        // An owner scope fences the thread: another owner's operation is refused.
        assertTrue(OwnerCardsStore.matchesScope(B));
        // Leaving the try block closes the scope and lifts the fence, as the final read of B
        // shows.
        try (CardsKeyValueStore.Scope ignored = OwnerCardsStore.ownerScope(A)) {
            assertTrue(OwnerCardsStore.matchesScope(A));
            assertFalse(OwnerCardsStore.matchesScope(B));
            assertThrows(IllegalStateException.class, () -> new SessionStateStore(context, B).state());
            assertEquals("connected", new SessionStateStore(context, A).state());
        }
        assertEquals("stopped", new SessionStateStore(context, B).state());
    }
}

package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.SteamAuthApi;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.stubs.StandIns;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryScanTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manualDiscoveryCommitsTheGamesWithDropsAndResumesAtTheSavedPage() throws Exception {
        StandIns.start();
        SteamAuthApi api = new SteamAuthApi("Skazka Cards", "Skazka Cards/0.3");
        AuthSession login = api.beginCredentials("skazka_farmer", "correct-horse-42".toCharArray());
        api.submitGuardCode(login, "F4RM7", AuthGuardType.DEVICE_CODE);
        SteamSessionStore sessions = new SteamSessionStore(context);
        sessions.save(api.poll(login).tokens);
        SteamSessionStore.Snapshot snapshot = sessions.snapshot();
        String owner = snapshot.tokens.steamId;

        // Stopped after the first of the two badge pages: the scan stays active at page 2.
        List<Integer> pages = new ArrayList<>();
        CardDropDiscoveryResult first = scan(snapshot, (operation, page, packages, drops) -> {
            pages.add(page);
            operation.close();
        });
        assertFalse(first.completed);
        DiscoveryStateStore state = new DiscoveryStateStore(context, owner);
        assertTrue(state.active());
        assertEquals(2, state.nextPage());
        assertEquals(List.of(413150, 250900), state.foundIds());
        assertTrue(new FarmQueueStore(context, owner).appIds().isEmpty());

        // The next scan reads page 2 only and commits every game with drops left (not Portal 2).
        CardDropDiscoveryResult second = scan(snapshot, (operation, page, packages, drops) -> pages.add(page));
        assertEquals(List.of(1, 2), pages);
        assertTrue(second.completed);
        assertEquals(2, second.pagesScanned);
        List<Integer> found = new ArrayList<>();
        for (FarmTarget target : second.targets) found.add(target.appId);
        assertEquals(List.of(413150, 250900, 570940), found);
        assertEquals(found, new FarmQueueStore(context, owner).appIds());
        FarmCatalogStore catalog = new FarmCatalogStore(context, owner);
        assertEquals("Stardew Valley", catalog.name(413150));
        assertEquals(96, catalog.playtimeMinutes(413150));
        assertEquals(5, catalog.dropsRemaining(570940));
        assertEquals(DiscoveryCommitStore.total(second.targets), new FarmStatusStore(context, owner).queueInitialDrops());
        assertFalse(state.active());
    }

    private CardDropDiscoveryResult scan(SteamSessionStore.Snapshot snapshot, DiscoveryScan.Progress progress) throws Exception {
        SteamSessionStore sessions = new SteamSessionStore(context);
        CompletableFuture<CardDropDiscoveryResult> result = new CompletableFuture<>();
        assertNotNull(DiscoveryCoordinator.submit(snapshot.tokens.steamId, DiscoveryCoordinator.Purpose.MANUAL,
                () -> { try { return sessions.isCurrent(snapshot); } catch (Exception e) { return false; } },
                operation -> {
                    try { result.complete(new DiscoveryScan(context, snapshot, progress).run(operation)); }
                    catch (Exception e) { result.completeExceptionally(e); }
                }));
        return result.get(60, TimeUnit.SECONDS);
    }
}

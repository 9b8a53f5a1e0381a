/*
 * Checks that a manual card discovery scan over two badge pages can be stopped after the first
 * page and later resumed from the saved page, and that it then commits every game it read to the
 * queue, catalog and status stores. A signed-in session snapshot goes to
 * ManualCardDiscovery.start, and the Scan future captures its observer callbacks. The page
 * callback records each page number into a list that both runs share. The finished callback
 * completes the future so the helper can block on it. DiscoveryStateStore carries the active flag,
 * the next page and the found ids from one run to the next.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManualCardDiscoveryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manualDiscoveryCommitsEveryGameReadAndResumesAtTheSavedPage() throws Exception {
        SteamSessionStore sessions = new SteamSessionStore(context);
        sessions.save(TestAccount.signIn());
        SteamSessionStore.Snapshot snapshot = sessions.snapshot();
        String owner = snapshot.tokens.steamId;

        // Stopped after the first of the two badge pages, as the home screen's cancel does: the scan
        // stays active at page 2.
        List<Integer> pages = new ArrayList<>();
        // With stop set to true, the observer closes the operation inside the first page callback,
        // so finished reports completed as false after one page.
        Scan first = scan(snapshot, pages, true);
        assertFalse(first.completed);
        assertEquals(1, first.pages);
        DiscoveryStateStore state = new DiscoveryStateStore(context, owner);
        assertTrue(state.active());
        assertEquals(2, state.nextPage());
        // Ids found on page 1 are held in the discovery state, not in the queue, until a scan
        // completes.
        assertEquals(List.of(413150, 250900, 620), state.foundIds());
        assertTrue(new FarmQueueStore(context, owner).appIds().isEmpty());

        // The next scan reads page 2 only and commits every game it read; Portal 2, with no drops
        // left, is kept at 0 and not counted.
        Scan second = scan(snapshot, pages, false);
        // Both scans share this list, so [1, 2] shows that the second run began at page 2 and did
        // not reread page 1.
        assertEquals(List.of(1, 2), pages);
        assertTrue(second.completed);
        // pagesScanned counts both runs: the resumed scan read only one page but reports 2.
        assertEquals(2, second.pages);
        // Four games are queued but queued is 3, because app 620 has 0 drops remaining and is not
        // counted.
        assertEquals(3, second.queued);
        assertEquals(List.of(413150, 250900, 620, 570940), new FarmQueueStore(context, owner).appIds());
        FarmCatalogStore catalog = new FarmCatalogStore(context, owner);
        assertEquals("Stardew Valley", catalog.name(413150));
        assertEquals(96, catalog.playtimeMinutes(413150));
        assertEquals(5, catalog.dropsRemaining(570940));
        assertEquals(0, catalog.dropsRemaining(620));
        // The initial queue drops are the sum over the three counted games only, leaving 620 out.
        assertEquals(catalog.totalRemaining(List.of(413150, 250900, 570940)), new FarmStatusStore(context, owner).queueInitialDrops());
        // A completed scan clears the active flag that the stopped scan left set.
        assertFalse(state.active());
    }

    /**
     * Serves both as the observer passed to ManualCardDiscovery and as the future the test waits
     * on; it resolves to itself once finished is called.
     */
    private static final class Scan extends CompletableFuture<Scan> implements ManualCardDiscovery.Observer {
        final List<Integer> seen;
        final boolean stop;
        int pages, queued;
        boolean completed;

        Scan(List<Integer> seen, boolean stop) { this.seen = seen; this.stop = stop; }

        @Override public void page(DiscoveryCoordinator.Operation operation, int page, int packages, int drops) {
            seen.add(page);
            // Closing the operation here is what stops the scan after the page just reported.
            if (stop) operation.close();
        }

        @Override public void finished(DiscoveryCoordinator.Operation operation, int pagesScanned, int queuedCandidates,
                                       boolean completed, Exception failure) {
            pages = pagesScanned;
            queued = queuedCandidates;
            this.completed = completed;
            // A failure passed to finished makes get rethrow it inside an ExecutionException, so
            // the test fails before reading any counts.
            if (failure == null) complete(this); else completeExceptionally(failure);
        }
    }

    private Scan scan(SteamSessionStore.Snapshot snapshot, List<Integer> pages, boolean stop) throws Exception {
        Scan scan = new Scan(pages, stop);
        // The scan's outcome arrives only through the callbacks; get waits up to 60 seconds for
        // finished to be called.
        assertNotNull(ManualCardDiscovery.start(context, snapshot, scan));
        return scan.get(60, TimeUnit.SECONDS);
    }
}

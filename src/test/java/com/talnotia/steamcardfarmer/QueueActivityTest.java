/*
 * Drives QueueActivity under Robolectric against a two-game queue whose order comes from observed
 * drop counts. It then checks that the priority button moves a typed game to the top and that bad
 * app ids are refused. awaitRows polls the rendered list until its clickable rows match, because
 * the list is filled asynchronously rather than on the click itself.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueActivityTest {
    private static final String OWNER = "76561198000000001";

    /** The row titles the queue list shows, once it shows the expected ones. */
    private static void awaitRows(LinearLayout list, List<String> expected) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        // Each of up to 100 rounds sleeps 50 ms of real time and idles 100 ms of main-looper time,
        // giving about 5 seconds of wall time before the test fails.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            titles.clear();
            for (int row = 0; row < list.getChildCount(); row++) {
                // Only clickable LinearLayout children count as game rows; the first child of each
                // row is its title TextView.
                if (list.getChildAt(row) instanceof LinearLayout item && item.isClickable()) {
                    titles.add(((TextView) item.getChildAt(0)).getText().toString());
                }
            }
            // Returns on the first exact match; a wrong order keeps polling until the rounds run
            // out, and the last titles seen go into the failure message.
            if (titles.equals(expected)) return;
        }
        fail("rows " + titles + ", expected " + expected);
    }

    @Test public void priorityMovesTheTypedGameToTheTopAndABadIdIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The saved session uses the same OWNER whose queue and catalog are filled below.
        new SteamSessionStore(app).save(new AuthTokens(OWNER, "farmer", "refresh", "access"));
        FarmCatalogStore catalog = new FarmCatalogStore(OwnerCardsStore.forOwner(app, OWNER));
        FarmQueueStore queue = new FarmQueueStore(app, OWNER);
        queue.add(10);
        queue.add(20);
        // The smart order puts the game with fewer drops left first.
        catalog.observeDrops(10, 3, 1_000L, catalog.observationRevision(), () -> true, () -> true);
        catalog.observeDrops(20, 1, 1_000L, catalog.observationRevision(), () -> true, () -> true);
        String ten = catalog.displayName(10), twenty = catalog.displayName(20);

        QueueActivity screen = Robolectric.buildActivity(QueueActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.queueList);
        // Game 20 has 1 drop left against 3 for game 10, so it is listed first.
        awaitRows(list, List.of("1. " + twenty, "2. " + ten));

        TextView appId = screen.findViewById(R.id.queueAppId);
        // An empty id and a non-numeric id are each submitted with the end button; the row check
        // after the priority click shows that neither one changed the list.
        for (String bad : new String[]{"", "beta"}) {
            appId.setText(bad);  // refused: nothing is sent
            screen.findViewById(R.id.queueEnd).performClick();
        }
        // Surrounding spaces are accepted, so the id is trimmed before it is read.
        appId.setText(" 10 ");
        screen.findViewById(R.id.queuePriority).performClick();
        awaitRows(list, List.of("1. " + ten, "2. " + twenty));
        // The priority list is stored apart from the queue order and holds only 10.
        assertEquals(List.of(10), queue.priorityIds());
    }
}

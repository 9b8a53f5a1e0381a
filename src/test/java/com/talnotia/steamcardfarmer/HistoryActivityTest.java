/*
 * Checks that the history screen renders a recorded run and that clearing removes its events but
 * keeps the lifetime totals. The test seeds a signed-in session and per-owner stores for OWNER
 * before the activity is built, so the screen reads that data as it opens. Waiting relies on
 * MainActivityTest.await, and presence checks go through shows.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private static final String OWNER = "76561198000000001";

    /**
     * Searches the whole decor view with findViewsWithText and reports whether any view matched,
     * so the caller needn't know which list row holds the text.
     */
    private static boolean shows(HistoryActivity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test public void showsTheDropsOfARecordedRunAndClearsItsEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The saved session gives the screen a signed-in owner matching the stores seeded below.
        new SteamSessionStore(app).save(new AuthTokens(OWNER, "farmer", "refresh", "access"));
        // A run: 440 joins the plan, a check sees 3 cards left, a later one 1.
        FarmCatalogStore catalog = new FarmCatalogStore(OwnerCardsStore.forOwner(app, OWNER));
        new FarmHistoryStore(app, OWNER).markPlan(new int[]{440}, 1_000L);
        // Each observation passes the catalog's current revision; going from 3 cards left to 1
        // yields one drop event of 2 cards.
        catalog.observeDrops(440, 3, 2_000L, catalog.observationRevision(), () -> true, () -> true);
        catalog.observeDrops(440, 1, 3_000L, catalog.observationRevision(), () -> true, () -> true);

        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The expected line is built from the display name and 2, which is 3 minus 1.
        String drop = screen.getString(R.string.history_event_drop, catalog.displayName(440), 2);
        MainActivityTest.await(() -> shows(screen, drop));
        assertTrue(shows(screen, screen.getString(R.string.history_event_start, catalog.displayName(440))));
        TextView summary = screen.findViewById(R.id.historySummary);
        // Totals expect 2 drops, zeros elsewhere and 0 minutes; the run spans only 2 000 ms, from
        // the plan at 1 000 to the last check at 3 000.
        String totals = screen.getString(R.string.history_lifetime_totals, 2, 0, 0,
                screen.getString(R.string.history_duration_minutes, 0L), 0, 0);
        // Read right after the drop line appears, with no separate wait for the summary.
        assertEquals(totals, summary.getText().toString());

        // Clearing asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        screen.findViewById(R.id.clearHistory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String empty = screen.getString(R.string.history_empty);
        MainActivityTest.await(() -> shows(screen, empty));
        // The empty notice appearing is not enough: the drop line must also be gone.
        assertFalse(shows(screen, drop));
        // The lifetime totals stay.
        assertEquals(totals, summary.getText().toString());
    }
}

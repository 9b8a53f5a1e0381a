/*
 * Opens BadgeDetailActivity for app id 620 with a signed-in TestAccount session, then waits for
 * the normal badge status to read the craftable text. It then checks that there are eight card
 * rows and that the drops line is formatted with 0.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeDetailActivityTest {
    @Test public void showsTheSetReadinessAndEveryCardOfTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SteamSessionStore(app).save(TestAccount.signIn());

        // Portal 2 in the stand-in account: one of each of its 8 cards, so one set can be crafted.
        BadgeDetailActivity screen = Robolectric.buildActivity(BadgeDetailActivity.class,
                new Intent(app, BadgeDetailActivity.class).putExtra(BadgeDetailActivity.EXTRA_APP_ID, 620)).setup().get();
        TextView normal = screen.findViewById(R.id.badgeNormalStatus);
        // The expected text comes from the same resource with 1 and 0 as its format arguments, so
        // it follows whatever that string says.
        String craftable = screen.getString(R.string.badge_detail_craftable, 1, 0);
        // Up to 100 rounds of 50 ms sleep and 100 ms of looper time while the screen loads.
        for (int i = 0; i < 100 && !normal.getText().toString().equals(craftable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The failure message is the last status the screen showed.
        if (!normal.getText().toString().equals(craftable)) fail(normal.getText().toString());
        assertEquals(8, ((LinearLayout) screen.findViewById(R.id.badgeNormalCards)).getChildCount());
        assertEquals(screen.getString(R.string.badge_detail_drops, 0),
                ((TextView) screen.findViewById(R.id.badgeDrops)).getText().toString());
    }
}

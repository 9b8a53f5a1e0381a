/*
 * Checks that once CardsImageLoader has shown an image in an ImageView, binding that view to
 * another image that cannot be fetched clears it at once.
 */
package com.talnotia.steamcardfarmer.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;

import com.talnotia.stubs.StandIns;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardsImageLoaderTest {
    @Test public void aViewBoundToAnotherImageNoLongerShowsTheOldOne() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        ImageView poster = new ImageView(app);
        CardsImageLoader.load(app, poster, "https://cdn.steamstatic.com/steam/apps/620/header.jpg", "", 240, 360);
        // Each pass sleeps 50 ms of real time for the fetch, then runs 100 ms of the paused main
        // looper. It gives up after 100 passes, about five seconds.
        for (int i = 0; i < 100 && poster.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(poster.getDrawable());

        // The next game's poster is one the media service does not have.
        CardsImageLoader.load(app, poster, "https://cards-media.example/api/v1/media/missing", "", 240, 360);
        // This is checked straight after load, with no looper idling, so the old drawable must be
        // removed inside the load call itself.
        assertNull(poster.getDrawable());
    }
}

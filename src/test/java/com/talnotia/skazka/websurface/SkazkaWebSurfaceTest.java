/*
 * Checks SkazkaWebSurface.openHttps. A plain http URL throws IllegalArgumentException, and an
 * https URL throws ActivityNotFoundException while no activity handles it, leaving nothing
 * started. After a browser component with an https VIEW filter is registered, the call starts an
 * intent for that URL that carries the colour given as the third argument.
 */
package com.talnotia.skazka.websurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkazkaWebSurfaceTest {
    @Test public void opensOnlyHttpsPagesThatSomethingCanShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(IllegalArgumentException.class,
                () -> SkazkaWebSurface.openHttps(activity, "http://support.example/", 1, 2));
        assertThrows(ActivityNotFoundException.class,
                () -> SkazkaWebSurface.openHttps(activity, "https://support.example/", 1, 2));
        // Neither refused call left a started intent behind.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        SkazkaWebSurface.openHttps(activity, "https://support.example/report", 0xFF112233, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://support.example/report", started.getDataString());
        // The colour 0xFF112233 travels in the custom tabs toolbar colour extra; the fourth
        // argument is not checked here.
        assertEquals(0xFF112233, started.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    }
}

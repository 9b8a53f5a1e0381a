/*
 * Checks that the settings language button toggles between Russian and English, and that a home
 * screen stopped before the switch shows the new language once it is restarted. Each click is
 * followed by idling the main looper, and views are looked up again from the controller afterwards
 * rather than reused.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test public void languageButtonSwitchesTheScreenBetweenRussianAndEnglish() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Button language = controller.get().findViewById(R.id.settingsLanguage);
        // The screen starts in Russian in this test environment.
        assertEquals("Язык: Русский", language.getText().toString());

        language.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button english = controller.get().findViewById(R.id.settingsLanguage);
        assertEquals("Language: English", english.getText().toString());
        // A second label is checked to show that the whole screen switched, not just the button.
        assertEquals("Keep the screen on",
                ((Switch) controller.get().findViewById(R.id.keepScreenOn)).getText().toString());

        english.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Язык: Русский",
                ((Button) controller.get().findViewById(R.id.settingsLanguage)).getText().toString());
    }

    @Test public void homeOpenedBeforeTheLanguageSwitchReadsInTheNewLanguageOnReturn() {
        // Home is set up, then paused and stopped, so it sits in the background during the switch.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.settingsLanguage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Settings is destroyed before home returns, so only home can show the change.
        settings.pause().stop().destroy();
        home.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The restarted home screen's navigation label reads in English.
        assertEquals("Home", ((Button) home.get().findViewById(R.id.navHome)).getText().toString());
    }
}

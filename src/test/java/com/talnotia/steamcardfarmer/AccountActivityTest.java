/*
 * Drives AccountActivity's cloud buttons after StandIns.start() has run. A fresh owner id keeps
 * each run's document apart. The test saves, syncs and restores the watchdog setting. A second
 * client then puts collection "fav" directly, so a local put based on revision 0 conflicts, and
 * the conflict is resolved by keeping the local one. Every wait goes through await, which advances
 * the main looper while background work finishes.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.account.AccountCloudStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.stubs.StandIns;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each a 50 ms real sleep plus 100 ms of looper time, so about 10 s of
        // real time before it fails.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("timed out");
    }

    /** The account screen's button with this label. */
    private static Button button(AccountActivity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text that contains the label, ignoring case, so the first
        // match is taken; with no match this throws.
        return (Button) found.get(0);
    }

    private static boolean status(AccountActivity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Needs exact text on a view that is not a Button, so a button whose label contains the
        // status text does not count.
        return found.stream().anyMatch(view -> !(view instanceof Button)
                && ((TextView) view).getText().toString().equals(screen.getString(text)));
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test public void savedSettingsComeBackFromTheCloudAndAConflictKeepsTheLocalChoice() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // Its own account, so the stand-in's document starts empty whatever ran before.
        String owner = "7656119" + (System.nanoTime() % 9_000_000_000L + 1_000_000_000L);
        new SteamSessionStore(app).save(new AuthTokens(owner, "farmer", "refresh", "access"));
        FarmSettingsStore settings = new FarmSettingsStore(app);
        // 60 is the local value that Save sends; it is later changed to 720, so Restore must bring
        // 60 back.
        settings.setWatchdogMinutes(60);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity screen = controller.get();
        // The screen reports cloud_saved on its own before any button is used.
        await(() -> status(screen, R.string.cloud_saved));

        button(screen, R.string.cloud_save).performClick();
        // Save's result is read back through a new AccountCloudStore.
        await(() -> new AccountCloudStore(app).savedPreferences().optInt("watchdog") == 60);
        button(screen, R.string.cloud_sync).performClick();
        await(() -> status(screen, R.string.cloud_saved));
        settings.setWatchdogMinutes(720);
        button(screen, R.string.cloud_restore).performClick();
        // Restore asks for confirmation, and the positive button accepts it.
        answer(AlertDialog.BUTTON_POSITIVE);
        // The screen is rebuilt once the cloud's settings are in place.
        await(() -> controller.get() != screen && settings.watchdogMinutes() == 60);

        // Another device creates collection "fav" first, so this one's put of a new "fav" is refused.
        HttpURLConnection other = (HttpURLConnection) new URL("https://cards-sync.example/api/v1/nexus/collections").openConnection();
        other.setRequestProperty("Authorization", "SkazkaNode phone.secret");
        other.setDoOutput(true);
        other.getOutputStream().write(("{\"steamId\":\"" + owner + "\",\"operation\":{\"op\":\"put\",\"id\":\"fav\","
                + "\"collection\":{\"name\":\"Phone\"}}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, other.getResponseCode());
        AccountCloudStore cloud = new AccountCloudStore(app);
        // baseRevision 0 says the local change assumes no "fav" exists yet, which the other
        // client's put now contradicts.
        cloud.change(new JSONObject().put("op", "put").put("id", "fav").put("baseRevision", 0)
                .put("collection", new JSONObject().put("name", "Tablet")));
        AccountActivity fresh = controller.get();
        button(fresh, R.string.cloud_sync).performClick();
        await(() -> status(fresh, R.string.cloud_conflict));
        button(fresh, R.string.cloud_resolve).performClick();
        // Waits until the resolve dialog is actually showing before its button is pressed.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog dialog && dialog.isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> status(fresh, R.string.cloud_saved));
        // Keeping the local choice leaves "Tablet" saved and no changes pending.
        assertEquals("Tablet", new AccountCloudStore(app).savedCollection("fav").optString("name"));
        assertEquals(0, cloud.pendingCount());
    }
}

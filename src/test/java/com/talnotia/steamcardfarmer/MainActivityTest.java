/*
 * Drives MainActivity under Robolectric through its stages. These are the signed-out start, a
 * sign-in that first rejects and then accepts a Steam Guard code before handing off to
 * AuthApprovalService, and the Russian language pack load. They also cover start farming, which
 * sends an automate command that SteamSessionService runs in the foreground, and the recovery gate
 * shown while a restore mark is pending. Robolectric records service starts without running them,
 * so tests pull the started intent and build the service themselves. Every wait goes through
 * await, which HistoryActivityTest also uses.
 */
package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.i18n.DynamicStrings;
import com.talnotia.steamcardfarmer.service.AuthApprovalService;
import com.talnotia.steamcardfarmer.service.SessionStateStore;
import com.talnotia.steamcardfarmer.service.SteamSessionService;
import com.talnotia.stubs.StandIns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String OWNER = "76561198000000001";

    /** Runs the main looper alongside the screen's worker threads until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any wait, so one already true returns without advancing
        // the looper. Otherwise, 100 rounds of a 50 ms real sleep and 100 ms of looper time allow
        // about 5 s real and 10 s of looper time.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("timed out");
    }

    /**
     * Reads the current text of the TextView with the given id as a plain string.
     */
    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test public void opensOnTheSignedOutStage() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected text is looked up through DynamicStrings by key, with the resource as
        // fallback, rather than taken from the resource directly.
        String needAuth = new DynamicStrings(screen).get("automation_need_auth", R.string.automation_need_auth);
        await(() -> needAuth.equals(text(screen, R.id.automationStatus)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.authPanel).getVisibility());
        // Without a session the farming step stays disabled.
        assertFalse(screen.findViewById(R.id.stepFarming).isEnabled());
    }

    @Test public void signInThroughTheScreenReachesTheSignedInStage() throws Exception {
        StandIns.start();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.steamAccountName)).setText("skazka_farmer");
        ((TextView) screen.findViewById(R.id.steamPassword)).setText("correct-horse-42");
        screen.findViewById(R.id.startSteamLogin).performClick();
        // The guard code field showing means the name and password step got through.
        await(() -> screen.findViewById(R.id.steamGuardCode).isShown());
        ((TextView) screen.findViewById(R.id.steamGuardCode)).setText("WRONG1");
        screen.findViewById(R.id.submitSteamGuardCode).performClick();
        await(() -> text(screen, R.id.authStatus).equals(screen.getString(R.string.auth_guard_code_failed)));
        ((TextView) screen.findViewById(R.id.steamGuardCode)).setText("F4RM7");
        screen.findViewById(R.id.submitSteamGuardCode).performClick();
        // The screen hands the wait for Steam's answer to the approval service it starts.
        Intent approval = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<AuthApprovalService> service =
                Robolectric.buildService(AuthApprovalService.class, approval).create().startCommand(0, 1);
        await(() -> text(screen, R.id.authStatus).equals(screen.getString(R.string.auth_saved, "skazka_farmer")));
        assertEquals("76561198012345678", new SteamSessionStore(RuntimeEnvironment.getApplication()).load().steamId);
        assertFalse(screen.findViewById(R.id.steamPassword).isShown());
        // Destroying the service ends it before the test finishes.
        service.destroy();
    }

    @Test public void russianLanguagePackStringReadsInCyrillic() throws Exception {
        StandIns.start();
        // The main screen fetches the control plane's packs as it opens.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen fetches packs in the background as it opens, so this polls until
        // DynamicStrings returns the Cyrillic text for the key.
        await(() -> "Фарм выключен удалённо (панель управления)".equals(
                new DynamicStrings(screen).get("farm_disabled_remote", R.string.farm_disabled_remote)));
    }

    @Test public void startFarmingSendsAutomateThatTheServiceRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SteamSessionStore(app).save(new AuthTokens(OWNER, "farmer", "refresh", "access"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The farming step enables only once the saved session is loaded.
        await(() -> screen.findViewById(R.id.stepFarming).isEnabled());
        screen.findViewById(R.id.startFarming).performClick();
        // A one-element array lets the lambda keep the intent it found, since captured locals must
        // be effectively final.
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(SteamSessionService.ACTION_AUTOMATE, sent[0].getAction());
        assertEquals(OWNER, sent[0].getStringExtra("farm_command_owner"));
        // Pressing start records the desired session state and RUNNING mode before any service
        // runs.
        assertTrue(new SessionStateStore(app).desired());
        assertEquals(FarmMode.RUNNING, new FarmControlStore(app).mode());
        ServiceController<SteamSessionService> service =
                Robolectric.buildService(SteamSessionService.class, sent[0]).create().startCommand(0, 1);
        // The service takes the command into the foreground and starts its session.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The session state leaving "stopped" shows the service began its session.
        await(() -> !"stopped".equals(new SessionStateStore(app).state()));
        service.destroy();
    }

    // CardsApplication reads the recovery state as it starts, before a test could leave a mark, so
    // this runs on the plain Application, as a process started over an existing mark would see it.
    @Config(application = Application.class)
    @Test public void recoveryGateShowsWhileARestoreMarkIsPending() throws Exception {
        // Under this Config, the Application here is the plain one, so nothing has read the
        // recovery state before the mark is written.
        Context app = RuntimeEnvironment.getApplication();
        // A mark left by a restore that a dead process did not finish.
        app.getSharedPreferences("backup-recovery-v1", Context.MODE_PRIVATE).edit()
                .putBoolean("restore_pending", true).commit();
        // Only create() runs, so the gate must already be in place from onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity screen = controller.get();
        // A missing start button shows the main layout was not inflated.
        assertNull(screen.findViewById(R.id.startFarming));
        ArrayList<View> shown = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(shown,
                screen.getString(R.string.backup_recovering), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(shown.isEmpty());
        // Once the recovery settles, the screen comes back as the main screen.
        await(() -> controller.get().findViewById(R.id.startFarming) != null);
    }
}

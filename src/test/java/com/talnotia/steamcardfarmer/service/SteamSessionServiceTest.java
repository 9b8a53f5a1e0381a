/*
 * Runs SteamSessionService under Robolectric and checks its outcomes from outside: the games the
 * CM server reports the account playing, the notifications posted, and SessionStateStore. Each
 * test signs in by saving tokens and starts the service with an owner-scoped action. It then polls
 * with await while idling the main looper. setUp resets server state and gives the active network
 * internet capability. tearDown destroys the service and joins its worker threads, so nothing
 * carries into the next test.
 */
package com.talnotia.steamcardfarmer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.R;
import com.talnotia.steamcardfarmer.TestAccount;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.i18n.DynamicStrings;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SteamSessionServiceTest {
    private static final String OWNER = "76561198012345678";
    /**
     * Thread names of the service's workers that tearDown waits on.
     */
    private static final Set<String> WORKERS = Set.of("steam-session-supervisor", "steam-drop-monitor",
            "steam-cm-reader", "skazka-control-plane");
    private Application app;
    /**
     * Kept so tearDown can destroy whichever service the test started.
     */
    private ServiceController<SteamSessionService> controller;

    @Before
    public void setUp() throws Exception {
        StandIns.control("https://api.steampowered.com/stub/reset");
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network reports internet capability before any service is built.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /**
     * Destroys the service and waits for its workers to end, so none acts on the next test's
     * process-wide state; the stand-in account gets its drops back for the tests that follow.
     */
    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each named worker gets up to 10 s to end; threads with other names are left alone.
            if (WORKERS.contains(thread.getName())) thread.join(10_000L);
        }
        StandIns.control("https://api.steampowered.com/stub/reset");
    }

    /** Without the notification permission, the status notice still shows the farming buttons. */
    @Test
    public void automatedRunPlaysDiscoveredGamesAndNotificationPausesAndResumes() throws Exception {
        signIn(TestAccount.signIn());
        SteamSessionService service = start("AUTOMATE");
        // More than two characters means the list holds at least one id, not just "[]".
        await(() -> games().length() > 2);
        String farmed = games();
        // The discovered games with drops left (Portal 2 has none) are the ones played.
        assertTrue(farmed, farmed.contains("413150") && !farmed.contains("620,") && !farmed.contains("620]"));

        // Start ids 2 and 3 follow the first start's 1, as successive deliveries would.
        tap(service, "PAUSE_FARM", 2);
        // Paused means an open session playing nothing ("[]"), not a closed one, which games()
        // reports as "".
        await(() -> "[]".equals(games()));
        tap(service, "RESUME_FARM", 3);
        // Resuming restores exactly the list played before the pause.
        await(() -> farmed.equals(games()));
    }

    @Test
    public void automatedRunFarmsUntilNoDropsAreLeftAndStopsWithTheQueueCompleteNotice() throws Exception {
        // Granted so the queue-complete notice is posted and can be found at the end.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn(TestAccount.signIn());
        // A game first in the queue that Steam has no card page for leaves its count unknown while the others go on.
        new FarmQueueStore(app, OWNER).moveToFront(999999);
        SteamSessionService service = start("AUTOMATE");
        await(() -> games().length() > 2);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Android reports the network in use on registration.
        moveTo(connectivity.getActiveNetwork(), internet);
        // A card drops for each second a game is played. Each move to another network makes the
        // service reconnect and check the drops at once instead of in five minutes.
        StandIns.control("https://api.steampowered.com/stub/drops?everySeconds=1");
        // Up to 30 network changes (ids 100 to 129), each after up to 2 s of looper time (20
        // rounds of 100 ms), stopping once the service stops itself.
        for (int network = 100; network < 130 && !shadowOf(service).isStoppedBySelf(); network++) {
            for (int i = 0; i < 20 && !shadowOf(service).isStoppedBySelf(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // When the session plays only 999999, blacklisting it lets the queue run out.
            if ("[999999]".equals(games())) new FarmQueueStore(app, OWNER).blacklist(999999);
            // A new Network object each round, so each call reports a different network.
            if (!shadowOf(service).isStoppedBySelf()) moveTo(ShadowNetwork.newInstance(network), internet);
        }
        await(() -> shadowOf(service).isStoppedBySelf());
        // Resolves the queue-complete text by key, falling back to the bundled resource.
        String complete = new DynamicStrings(app).get("notification_queue_complete", R.string.notification_queue_complete);
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notices).getAllNotifications().stream().anyMatch(notice ->
                complete.equals(notice.extras.getCharSequence(Notification.EXTRA_TEXT))));
        // The farmed game ends with no drops left, while 999999 stays at -1, the unknown count.
        assertEquals(0, new FarmCatalogStore(app, OWNER).dropsRemaining(570940));
        assertEquals(-1, new FarmCatalogStore(app, OWNER).dropsRemaining(999999));
        // An empty string means the CM server holds no session for the account.
        assertEquals("", games());
    }

    @Test
    public void loggedOffElsewhereLeavesSessionConflictAndStops() throws Exception {
        signIn(TestAccount.signIn());
        SteamSessionService service = start("START_SESSION");
        SessionStateStore state = new SessionStateStore(app, OWNER);
        // Waits for the connected state before pushing the log-off, so the log-off reaches a live
        // session.
        await(() -> "connected".equals(state.state()));
        StandIns.control("https://api.steampowered.com/stub/cm/logged-off?eresult=6");
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("session_conflict", state.state());
    }

    @Test
    public void expiredRefreshTokenLeavesAuthRequired() throws Exception {
        // Builds a token for OWNER with an empty signature segment and an exp claim, in Unix
        // seconds, that is long past.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"sub\":\"" + OWNER + "\",\"aud\":[\"client\"],\"exp\":1000000000}").getBytes(StandardCharsets.UTF_8));
        signIn(new AuthTokens(OWNER, "skazka_farmer", "eyJhbGciOiJFZERTQSJ9." + payload + ".", ""));
        SteamSessionService service = start("START_SESSION");
        await(() -> shadowOf(service).isStoppedBySelf());
        SessionStateStore state = new SessionStateStore(app, OWNER);
        assertEquals("auth_required", state.state());
        // The stored session is cleared as well, so load returns null.
        assertEquals(null, new SteamSessionStore(app).load());
    }

    /**
     * Delivers a capabilities change for the given network to every callback the service
     * registered, as Android would on a network change.
     */
    private void moveTo(Network network, NetworkCapabilities internet) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, internet);
        }
    }

    /** The games the CM stand-in's open session for the account plays, as "[a,b]", or "" without a session. */
    private static String games() {
        try {
            String cm = StandIns.control("https://api.steampowered.com/stub/cm");
            // The lazy .*? takes the first games array after the owner's steamId, and the group
            // keeps the brackets.
            Matcher games = Pattern.compile("\"steamId\":\"" + OWNER + "\".*?\"games\":(\\[[\\d,]*\\])").matcher(cm);
            return games.find() ? games.group(1) : "";
        } catch (Exception e) {
            // A failed control request reads as no session, so await simply polls again.
            return "";
        }
    }

    /** Sends the shown notification's button for the action to the service, as the system does on a tap. */
    private void tap(SteamSessionService service, String action, int startId) throws Exception {
        // The notice may not carry the button yet, so this waits for it first.
        await(() -> button(action) != null);
        service.onStartCommand(shadowOf(button(action)).getSavedIntent(), 0, startId);
    }

    private PendingIntent button(String action) {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        // Null when nothing is posted under id 1001 or the notice has no buttons.
        if (shown == null || shown.actions == null) return null;
        for (Notification.Action button : shown.actions) {
            // Intent actions carry the full com.talnotia.steamcardfarmer.action. prefix, so only
            // the suffix is compared.
            if (shadowOf(button.actionIntent).getSavedIntent().getAction().endsWith(action)) return button.actionIntent;
        }
        return null;
    }

    private void signIn(AuthTokens tokens) throws Exception {
        // Saves the tokens while holding SessionBoundary.LOCK and an open identity mutation; the
        // mutation closes before the lock is released.
        synchronized (SessionBoundary.LOCK) {
            try (SessionBoundary.IdentityMutation ignored = SessionBoundary.beginIdentityMutation()) {
                new SteamSessionStore(app).save(tokens);
            }
        }
    }

    /** Creates the service and sends it an action, as startForegroundService does. */
    private SteamSessionService start(String action) {
        Intent intent = new Intent(app, SteamSessionService.class)
                .setAction("com.talnotia.steamcardfarmer.action." + action)
                .putExtra("farm_command_owner", OWNER)
                .putExtra("farm_command_epoch", SessionBoundary.epoch());
        controller = Robolectric.buildService(SteamSessionService.class, intent);
        // create, then startCommand with start id 1; get returns the live service instance.
        return controller.create().startCommand(0, 1).get();
    }

    /** Runs the main looper while the service's workers go on, until the condition holds (20 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle and check after the loop, so a condition met during the last sleep still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}

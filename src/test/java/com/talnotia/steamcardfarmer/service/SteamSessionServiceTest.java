package com.talnotia.steamcardfarmer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamAuthApi;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SteamSessionServiceTest {
    private static final String OWNER = "76561198012345678";
    private Application app;
    private ServiceController<SteamSessionService> controller;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void loggedOffElsewhereLeavesSessionConflictAndStops() throws Exception {
        signIn(signedInTokens());
        SteamSessionService service = start("START_SESSION");
        SessionStateStore state = new SessionStateStore(app, OWNER);
        await(() -> "connected".equals(state.state()));
        StandIns.control("https://api.steampowered.com/stub/cm/logged-off?eresult=6");
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("session_conflict", state.state());
        assertEquals("steam_result_6", state.lastError());
    }

    @Test
    public void expiredRefreshTokenLeavesAuthRequired() throws Exception {
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"sub\":\"" + OWNER + "\",\"aud\":[\"client\"],\"exp\":1000000000}").getBytes(StandardCharsets.UTF_8));
        signIn(new AuthTokens(OWNER, "skazka_farmer", "eyJhbGciOiJFZERTQSJ9." + payload + ".", ""));
        SteamSessionService service = start("START_SESSION");
        await(() -> shadowOf(service).isStoppedBySelf());
        SessionStateStore state = new SessionStateStore(app, OWNER);
        assertEquals("auth_required", state.state());
        assertEquals("refresh_token_expired", state.lastError());
        assertEquals(null, new SteamSessionStore(app).load());
    }

    private static AuthTokens signedInTokens() throws Exception {
        SteamAuthApi api = new SteamAuthApi("Skazka Cards", "Skazka Cards/0.3");
        AuthSession login = api.beginCredentials("skazka_farmer", "correct-horse-42".toCharArray());
        api.submitGuardCode(login, "F4RM7", AuthGuardType.DEVICE_CODE);
        return api.poll(login).tokens;
    }

    private void signIn(AuthTokens tokens) throws Exception {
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
        return controller.create().startCommand(0, 1).get();
    }

    /** Runs the main looper while the service's workers go on, until the condition holds (20 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}

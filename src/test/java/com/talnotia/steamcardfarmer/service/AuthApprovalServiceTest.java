/*
 * Drives a sign-in whose guard is device confirmation through AuthApprovalService. The credentials
 * call yields a pending auth, the service polls it, and once approval is signalled through
 * StandIns the saved session must appear and the pending record must be gone.
 */
package com.talnotia.steamcardfarmer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.steam.AuthAttemptBoundary;
import com.talnotia.steamcardfarmer.steam.AuthOperations;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.stubs.StandIns;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AuthApprovalServiceTest {
    @Test
    public void signInApprovedOnTheDeviceIsSavedByThePollingService() throws Exception {
        StandIns.start();
        Context app = RuntimeEnvironment.getApplication();
        // The attempt id from this call is passed, with the session epoch, to the credentials
        // call.
        long attempt = AuthAttemptBoundary.begin();
        PendingAuthStore.SavedPendingAuth pending = AuthOperations.credentials(app, "skazka_farmer",
                "correct-horse-42".toCharArray(), SessionBoundary.epoch(), attempt).result.get(30, TimeUnit.SECONDS);
        assertTrue(pending.session.supports(AuthGuardType.DEVICE_CONFIRMATION));

        ServiceController<AuthApprovalService> service = Robolectric.buildService(AuthApprovalService.class,
                new Intent(AuthApprovalService.ACTION_START)).create().startCommand(0, 1);
        // Approval is signalled only after the service has started.
        StandIns.control("https://api.steampowered.com/stub/approve");
        SteamSessionStore sessions = new SteamSessionStore(app);
        // Waits up to 100 rounds of 100 ms, idling the main looper each round so work the service
        // posts there runs.
        for (int i = 0; i < 100 && sessions.load() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AuthTokens saved = sessions.load();
        assertEquals("76561198012345678", saved.steamId);
        assertTrue(saved.isUsable());
        // No pending auth remains once the session is saved.
        assertNull(new PendingAuthStore(app).load(System.currentTimeMillis()));
        service.destroy();
    }
}

package com.talnotia.steamcardfarmer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.talnotia.stubs.StandIns;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataDiagnosticsActivityTest {
    @Test public void sendEmptiesTheShownQueueIntoTheHubAndTheSwitchAllowsExtendedSending() throws Exception {
        StandIns.start();
        DataDiagnosticsActivity screen = Robolectric.buildActivity(DataDiagnosticsActivity.class).setup().get();
        Observability.setDropStatsSharing(screen, true);
        Observability.feature(screen, "diagnostics_screen_check");
        TextView status = screen.findViewById(R.id.observabilityStatus);
        String allowed = screen.getString(R.string.observability_allowed);

        ((Switch) screen.findViewById(R.id.extendedDiagnostics)).setChecked(true);
        // The status format takes the queue size and then the allowed label twice; with one queued
        // event it reads "1", allowed, allowed.
        assertTrue(status.getText().toString(), status.getText().toString().equals(
                screen.getString(R.string.observability_status, "1", allowed, allowed)));

        screen.findViewById(R.id.sendDiagnostics).performClick();
        String sent = screen.getString(R.string.observability_status, "0", allowed, allowed);
        // Up to 50 rounds of a 100 ms real sleep plus 500 ms of looper time give the send about 5
        // s of real time and 25 s of looper time.
        for (int i = 0; i < 50 && !sent.equals(status.getText().toString()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Failing with the current status text shows how far the send got.
        if (!sent.equals(status.getText().toString())) fail(status.getText().toString());
        assertTrue(StandIns.control("https://farm-hub.example/api/v1/diagnostics/events").contains("diagnostics_screen_check"));
    }
}

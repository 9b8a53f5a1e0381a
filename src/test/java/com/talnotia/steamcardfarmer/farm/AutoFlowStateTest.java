/*
 * Pins down how AutoFlowState.resolve maps sign-in, service state, discovery, farm mode, farming,
 * queue and error inputs to a single Stage, and how progress turns a percentage into a per-stage
 * value. The connected helper fixes the first two flags as true and the service state as
 * connected. The service helper varies only the service state and leaves everything else idle with
 * the mode running.
 */
package com.talnotia.steamcardfarmer.farm;

import static org.junit.Assert.assertEquals;

import com.talnotia.steamcardfarmer.farm.AutoFlowState.Stage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoFlowStateTest {
    private static Stage connected(boolean discovery, FarmMode mode, boolean farming, boolean empty, long lastDiscovery, String error) {
        return AutoFlowState.resolve(true, true, "connected", discovery, mode, farming, empty, lastDiscovery, error);
    }

    private static Stage service(String state) {
        return AutoFlowState.resolve(true, true, state, false, FarmMode.RUNNING, false, false, 0L, "");
    }

    @Test
    public void resolvesEachServiceState() {
        // The first flag set to false gives NEED_AUTH even though the service reports connected
        // and farming is on.
        assertEquals(Stage.NEED_AUTH, AutoFlowState.resolve(false, true, "connected", false, FarmMode.RUNNING, true, false, 1L, ""));
        assertEquals(Stage.NEED_AUTH, service("auth_required"));
        assertEquals(Stage.ATTENTION, service("session_conflict"));
        for (String state : new String[]{"starting", "connecting", "restoring"}) assertEquals(state, Stage.CONNECTING, service(state));
        for (String state : new String[]{"reconnecting", "interrupted", "restore_pending"}) assertEquals(state, Stage.RECONNECTING, service(state));
        assertEquals(Stage.WAITING, service("playing_blocked"));
        // With the second flag true, a stopped service reads as WAITING; with it false, the stage
        // is STOPPED or PAUSED depending on the farm mode.
        assertEquals(Stage.WAITING, service("stopped"));
        assertEquals(Stage.STOPPED, AutoFlowState.resolve(true, false, "stopped", false, FarmMode.RUNNING, false, false, 0L, ""));
        assertEquals(Stage.PAUSED, AutoFlowState.resolve(true, false, "stopped", false, FarmMode.PAUSED, false, false, 0L, ""));
    }

    @Test
    public void resolvesConnectedStagesAndProgress() {
        assertEquals(Stage.DISCOVERING, connected(true, FarmMode.RUNNING, false, true, 0L, ""));
        // Discovery with farming on shows FARMING_REFRESHING; discovery with an empty queue and no
        // farming shows DISCOVERING.
        assertEquals(Stage.FARMING_REFRESHING, connected(true, FarmMode.RUNNING, true, false, 0L, ""));
        assertEquals(Stage.PAUSED, connected(false, FarmMode.PAUSED, false, false, 0L, ""));
        assertEquals(Stage.STOPPED, connected(false, FarmMode.STOPPED, false, false, 0L, ""));
        // An error string does not override FARMING while farming is on.
        assertEquals(Stage.FARMING, connected(false, FarmMode.RUNNING, true, false, 5L, "old"));
        // With no farming and an empty queue, a past discovery timestamp gives ATTENTION when an
        // error is set and IDLE when it is not, while a zero timestamp gives WAITING.
        assertEquals(Stage.ATTENTION, connected(false, FarmMode.RUNNING, false, true, 5L, "discovery: IOException"));
        assertEquals(Stage.IDLE, connected(false, FarmMode.RUNNING, false, true, 5L, ""));
        assertEquals(Stage.WAITING, connected(false, FarmMode.RUNNING, false, true, 0L, ""));
        assertEquals(40, AutoFlowState.progress(Stage.DISCOVERING, 40));
        // progress passes 40 through for DISCOVERING, caps 150 at 100 for FARMING_REFRESHING,
        // reports 100 for IDLE and 0 for NEED_AUTH.
        assertEquals(100, AutoFlowState.progress(Stage.FARMING_REFRESHING, 150));
        assertEquals(100, AutoFlowState.progress(Stage.IDLE, 0));
        assertEquals(0, AutoFlowState.progress(Stage.NEED_AUTH, 80));
    }
}

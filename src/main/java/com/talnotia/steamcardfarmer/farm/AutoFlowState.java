/*
 * The dashboard's view of the auto flow. resolve folds sign-in, the service state, discovery and
 * the farm mode into one Stage, checked in this order: sign-in, service trouble, an unwanted
 * session, the connection, discovery, the mode, then the queue. progress maps a stage to the
 * dashboard bar, with discovery stages following the page percent.
 */
package com.talnotia.steamcardfarmer.farm;

public final class AutoFlowState {
    public enum Stage {
        WAITING, NEED_AUTH, CONNECTING, RECONNECTING, DISCOVERING, FARMING_REFRESHING, FARMING,
        PAUSED, STOPPED, IDLE, ATTENTION
    }

    private AutoFlowState() { }

    public static Stage resolve(boolean signed, boolean desired, String serviceState,
                                boolean discoveryRunning, FarmMode mode, boolean farmRuntimeActive,
                                boolean queueEmpty, long lastDiscoveryAt, String lastError) {
        String state = serviceState == null ? "" : serviceState;
        FarmMode farm = mode == null ? FarmMode.STOPPED : mode;
        if (!signed || "auth_required".equals(state)) return Stage.NEED_AUTH;
        if ("session_conflict".equals(state)) return Stage.ATTENTION;
        // A session nobody wants shows the farm mode it was left in.
        if (!desired) return farm == FarmMode.PAUSED ? Stage.PAUSED : Stage.STOPPED;
        switch (state) {
            case "starting", "connecting", "restoring" -> { return Stage.CONNECTING; }
            case "reconnecting", "interrupted", "restore_pending" -> { return Stage.RECONNECTING; }
            // Another client plays on the account; the farm waits for it to stop.
            case "playing_blocked" -> { return Stage.WAITING; }
            case "connected" -> { }
            default -> { return Stage.WAITING; }
        }
        if (discoveryRunning) return farmRuntimeActive ? Stage.FARMING_REFRESHING : Stage.DISCOVERING;
        if (farm == FarmMode.PAUSED) return Stage.PAUSED;
        if (farm == FarmMode.STOPPED) return Stage.STOPPED;
        if (farmRuntimeActive) return Stage.FARMING;
        if (lastError != null && !lastError.isBlank()) return Stage.ATTENTION;
        // Example: a finished search that left nothing to farm is idle; before any search the
        // flow is still waiting for one.
        if (queueEmpty && lastDiscoveryAt > 0L) return Stage.IDLE;
        return Stage.WAITING;
    }

    public static int progress(Stage stage, int loadPercent) {
        int page = Math.max(0, Math.min(100, loadPercent));
        return switch (stage == null ? Stage.WAITING : stage) {
            case CONNECTING, RECONNECTING -> 5;
            case DISCOVERING, FARMING_REFRESHING -> page;
            case FARMING, IDLE -> 100;
            default -> 0;
        };
    }
}

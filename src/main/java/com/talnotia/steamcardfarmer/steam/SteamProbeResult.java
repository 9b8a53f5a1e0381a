/*
 * Immutable result of an anonymous probe: the server that answered, its cell id and the heartbeat
 * interval in seconds.
 */
package com.talnotia.steamcardfarmer.steam;

public final class SteamProbeResult {
    public final CmServer server;
    public final int cellId;
    public final int heartbeatSeconds;
    public SteamProbeResult(CmServer server, int cellId, int heartbeat) {
        this.server = server;
        this.cellId = cellId;
        heartbeatSeconds = heartbeat;
    }
}

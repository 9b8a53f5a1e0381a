/*
 * Holds the values parseLogonResponse reads from a logon response. isOk counts only a result code
 * of 1 as success.
 */
package com.talnotia.steamcardfarmer.steam.protocol;

public final class SteamLogonResponse {
    public SteamLogonResponse(int eResult, int heartbeatSeconds, int cellId, long steamId, int sessionId) {
        result = eResult;
        this.heartbeatSeconds = heartbeatSeconds;
        this.cellId = cellId;
        this.steamId = steamId;
        this.sessionId = sessionId;
    }

    public final int result;
    public final int heartbeatSeconds;
    public final int cellId;
    public final long steamId;
    public final int sessionId;

    public boolean isOk() { return result == 1; }
}

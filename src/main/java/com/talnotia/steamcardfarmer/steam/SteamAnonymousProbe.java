/*
 * Runs a one-off anonymous Steam logon to check connectivity within a single 30-second connection
 * attempt. It fetches one CM candidate, opens a TLS WebSocket to it and sends an anonymous logon
 * frame. It then reads up to eight frames and searches each one for a logon response, including
 * responses nested inside Multi containers. On an OK response it sends a logoff and returns the
 * server, cell id and heartbeat interval. A non-OK result, or eight frames with no logon response,
 * ends in an IllegalStateException.
 */
package com.talnotia.steamcardfarmer.steam;

import com.talnotia.steamcardfarmer.steam.protocol.SteamCodec;
import com.talnotia.steamcardfarmer.steam.protocol.SteamFrame;
import com.talnotia.steamcardfarmer.steam.protocol.SteamLogonResponse;
import com.talnotia.steamcardfarmer.steam.protocol.SteamMessages;
import com.talnotia.steamcardfarmer.steam.protocol.SteamMulti;
import com.talnotia.steamcardfarmer.steam.ws.ConnectionAttempt;
import com.talnotia.steamcardfarmer.steam.ws.WebSocketTlsClient;

import java.util.List;

public final class SteamAnonymousProbe {
    public SteamProbeResult run() throws Exception {
        try (ConnectionAttempt attempt = new ConnectionAttempt(30_000L)) {
            // complete() is reached only when execute returns normally, so a failed probe closes
            // the attempt without completing it.
            SteamProbeResult result = attempt.execute(() -> run(attempt));
            attempt.complete();
            return result;
        }
    }

    private SteamProbeResult run(ConnectionAttempt attempt) throws Exception {
        List<CmServer> servers = new CmDirectoryClient().fetchCandidates(1, attempt);
        CmServer server = servers.get(0);
        try (WebSocketTlsClient ws = WebSocketTlsClient.connect(server.endpoint, attempt)) {
            ws.sendBinary(SteamMessages.anonymousLogonFrame());
            // This counts frames, not time: unrelated frames each use up one of the eight reads
            // before the timeout exception below. Every read gets a fresh expansion budget.
            for (int i = 0; i < 8; i++) {
                SteamLogonResponse response = findLogon(SteamCodec.decode(ws.readBinary()), 0, new SteamMulti.ExpansionBudget());
                if (response != null) {
                    if (!response.isOk()) {
                        throw new IllegalStateException("Steam result " + response.result);
                    }
                    // The logoff is sent without waiting for a reply, and the socket is then
                    // closed by try-with-resources.
                    ws.sendBinary(SteamMessages.logoffFrame(response.steamId, response.sessionId));
                    return new SteamProbeResult(server, response.cellId, response.heartbeatSeconds);
                }
            }
        }
        throw new IllegalStateException("Steam logon response timeout");
    }

    private static SteamLogonResponse findLogon(SteamFrame frame, int depth, SteamMulti.ExpansionBudget budget) throws Exception {
        // The received frame is depth 0, so four levels of Multi nesting are accepted and a fifth
        // throws instead of returning null.
        if (depth > 4) throw new IllegalArgumentException("Nested Multi depth");
        if (frame.emsg == SteamMessages.CLIENT_LOGON_RESPONSE) return SteamMessages.parseLogonResponse(frame);
        // Multi container holding nested frames
        if (frame.emsg == SteamMessages.MULTI) {
            // One budget is shared by the whole recursion, so it limits the total expansion of a
            // single received frame, not each level separately.
            for (SteamFrame inner : SteamMulti.expand(frame, budget, depth)) {
                SteamLogonResponse found = findLogon(inner, depth + 1, budget);
                if (found != null) return found;
            }
        }
        return null;
    }
}

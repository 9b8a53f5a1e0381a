/*
 * Builds the client frames sent to the server and parses the replies the connection code handles.
 * Each builder writes a header with the SteamID in field 1 and the session id in field 2, adds a
 * body, and wraps both with SteamCodec.encode. Each parser walks the header and body with
 * ProtoReader, keeps the fields it knows and skips the rest. The session frames take the SteamID
 * and session id as parameters, which parseLogonResponse supplies.
 */
package com.talnotia.steamcardfarmer.steam.protocol;

import com.talnotia.steamcardfarmer.steam.proto.ProtoReader;
import com.talnotia.steamcardfarmer.steam.proto.ProtoWriter;

public final class SteamMessages {
    public static final int MULTI = 1;
    public static final int CLIENT_LOGON = 5514;
    public static final int CLIENT_LOGOFF = 706;
    public static final int CLIENT_HEARTBEAT = 703;
    public static final int CLIENT_GAMES_PLAYED = 742;
    public static final int CLIENT_LOGGED_OFF = 757;
    public static final int PLAYING_SESSION_STATE = 9600;
    public static final int CLIENT_LOGON_RESPONSE = 751;
    private static final long ANON_STEAM_ID = 117093590311632896L;

    public static final class PlayingSessionState {
        public PlayingSessionState(boolean blocked, long appId) {
            this.blocked = blocked;
            this.appId = appId;
        }

        public final boolean blocked;
        public final long appId;
    }

    /**
     * Unlike the other parsers, this one does not check the EMsg. When fields are missing, the
     * result is not blocked with app 0, and when a field repeats, the last value wins.
     */
    public static PlayingSessionState parsePlayingSessionState(SteamFrame frame) {
        ProtoReader reader = new ProtoReader(frame.body);
        boolean blocked = false;
        long appId = 0;
        while (reader.hasRemaining()) {
            int field = reader.nextField();
            if (field == 2) {
                blocked = reader.readInt32() != 0;
            } else if (field == 3) {
                appId = reader.readUInt64();
                // readUInt64 returns a signed long, so values above 2^63 arrive negative; this
                // check rejects them along with anything wider than 32 bits.
                if (appId < 0 || appId > 0xffffffffL) {
                    throw new IllegalArgumentException("playing_app_uint32");
                }
            } else reader.skip();
        }
        return new PlayingSessionState(blocked, appId);
    }

    private SteamMessages() {}

    /**
     * The header carries session id 0 because no session exists before logon.
     */
    public static byte[] anonymousLogonFrame() {
        byte[] header = new ProtoWriter()
                .fixed64(1, ANON_STEAM_ID)
                .int32(2, 0)
                .toByteArray();
        byte[] body = new ProtoWriter()
                .uint32(1, 65580)
                .uint32(3, 0)
                .string(6, "english")
                .string(80, "anonymous")
                .toByteArray();
        return SteamCodec.encode(CLIENT_LOGON, header, body);
    }

    public static SteamLogonResponse parseLogonResponse(SteamFrame frame) {
        if (frame.emsg != CLIENT_LOGON_RESPONSE) {
            throw new IllegalArgumentException("Unexpected EMsg: " + frame.emsg);
        }

        int sessionId = 0;
        long header = 0;
        ProtoReader headerReader = new ProtoReader(frame.header);
        while (headerReader.hasRemaining()) {
            int field = headerReader.nextField();
            if (field == 1) header = headerReader.readFixed64();
            else if (field == 2) sessionId = headerReader.readInt32();
            else headerReader.skip();
        }

        // The result starts at 2, so a response with no field 1 never makes isOk true.
        int result = 2;
        int heartbeat = 0;
        int cell = 0;
        long body = 0;
        ProtoReader reader = new ProtoReader(frame.body);
        while (reader.hasRemaining()) {
            int field = reader.nextField();
            if (field == 1) result = reader.readInt32();
            else if (field == 3) heartbeat = reader.readInt32();
            else if (field == 7) cell = reader.readInt32();
            else if (field == 20) body = reader.readFixed64();
            else reader.skip();
        }
        // Prefer the SteamID from the header; fall back to body field 20.
        long steamId = header != 0 ? header : body;
        return new SteamLogonResponse(result, heartbeat, cell, steamId, sessionId);
    }

    public static int parseLoggedOffResult(SteamFrame frame) {
        if (frame.emsg != CLIENT_LOGGED_OFF) {
            throw new IllegalArgumentException("not logged-off");
        }
        // The same default of 2 applies when the logged-off body has no field 1.
        int result = 2;
        ProtoReader reader = new ProtoReader(frame.body);
        while (reader.hasRemaining()) {
            if (reader.nextField() == 1) result = reader.readInt32();
            else reader.skip();
        }

        return result;
    }

    public static byte[] authorizedLogonFrame(long accountSteamId, String refreshToken) {
        // Checked before any bytes are built, so an empty token throws rather than producing a
        // logon frame.
        if (refreshToken == null || refreshToken.isEmpty()) {
            throw new IllegalArgumentException("refreshToken");
        }
        byte[] header = new ProtoWriter()
                .fixed64(1, accountSteamId)
                .int32(2, 0)
                .toByteArray();
        ProtoWriter body = new ProtoWriter()
                .uint32(1, 65580)
                .uint32(3, 0)
                .string(6, "english")
                .uint32(8, 1)
                .string(96, "Skazka Cards")
                .uint32(102, 1)
                .string(108, refreshToken);
        // Body field 22 is written only for a nonzero SteamID, while the header always carries the
        // value, even when it is 0.
        if (accountSteamId != 0) body.fixed64(22, accountSteamId);
        return SteamCodec.encode(CLIENT_LOGON, header, body.toByteArray());
    }

    public static byte[] gamesPlayedFrame(long steamId, int sessionId, int... appIds) {
        ProtoWriter body = new ProtoWriter();
        // When appIds is null or empty, the frame has an empty body with no entries.
        if (appIds != null) {
            for (int appId : appIds) {
                if (appId <= 0) throw new IllegalArgumentException("appId");
                // Each app id becomes its own nested message in repeated field 1. For example, app
                // 300 produces 0x0A 0x09, then 0x11, then the eight bytes 2C 01 00 00 00 00 00 00.
                body.bytes(1, new ProtoWriter()
                        // Each games_played entry carries the app id as fixed64 field 2.
                        .fixed64(2, Integer.toUnsignedLong(appId))
                        .toByteArray());
            }
        }
        return sessionFrame(CLIENT_GAMES_PLAYED, steamId, sessionId, body.toByteArray());
    }

    public static byte[] heartbeatFrame(long steamId, int sessionId) {
        // Heartbeat and logoff frames have empty bodies, so only the header's SteamID and session
        // id identify them.
        return sessionFrame(CLIENT_HEARTBEAT, steamId, sessionId, new byte[0]);
    }

    public static byte[] logoffFrame(long steamId, int sessionId) {
        return sessionFrame(CLIENT_LOGOFF, steamId, sessionId, new byte[0]);
    }

    private static byte[] sessionFrame(int emsg, long steamId, int sessionId, byte[] body) {
        byte[] header = new ProtoWriter()
                .fixed64(1, steamId)
                .int32(2, sessionId)
                .toByteArray();
        return SteamCodec.encode(emsg, header, body);
    }

}

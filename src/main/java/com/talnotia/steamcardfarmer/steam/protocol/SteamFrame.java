/*
 * Holds one decoded frame: the EMsg with the protobuf bit already cleared, plus the header and
 * body arrays exactly as passed in, without copying them.
 */
package com.talnotia.steamcardfarmer.steam.protocol;

public final class SteamFrame {
    public SteamFrame(int emsg, byte[] header, byte[] body) {
        this.emsg = emsg;
        this.header = header;
        this.body = body;
    }

    public final int emsg;
    public final byte[] header;
    public final byte[] body;
}

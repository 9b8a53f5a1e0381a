/*
 * Converts between protobuf messages and the frame layout described below. encode packs an already
 * serialized header and body into one frame. decode checks a slice of a larger array and splits it
 * into a SteamFrame holding copies of the header and body. Frames without the protobuf bit are
 * rejected, and both directions enforce the same header and frame size limits.
 */
package com.talnotia.steamcardfarmer.steam.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Steam CM binary frame codec: little-endian EMsg with protobuf mask,
 * protobuf header length, optional protobuf header, and protobuf body.
 */
public final class SteamCodec {
    public static final int PROTO_MASK = 0x80000000;
    private static final int MAX_HEADER = 64 * 1024;
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private SteamCodec() {}

    public static byte[] encode(int emsg, byte[] protoHeader, byte[] body) {
        if (protoHeader.length > MAX_HEADER) throw new IllegalArgumentException("header too large");
        // The 8 covers the two four-byte ints, the EMsg and the header length, that come before
        // the header.
        int frameSize = 8 + protoHeader.length + body.length;
        if (frameSize > MAX_FRAME) throw new IllegalArgumentException("frame too large");
        ByteBuffer buffer = ByteBuffer.allocate(frameSize).order(ByteOrder.LITTLE_ENDIAN);
        // For example, CLIENT_LOGON 5514 (0x158A) is written as 0x8000158A, which is the bytes 8A
        // 15 00 80.
        buffer.putInt(PROTO_MASK | emsg);
        buffer.putInt(protoHeader.length);
        buffer.put(protoHeader);
        buffer.put(body);
        return buffer.array();
    }

    public static SteamFrame decode(byte[] data) {
        return decode(data, 0, data.length);
    }

    public static SteamFrame decode(byte[] data, int offset, int length) {
        // Writing the bound as data.length - length keeps offset + length from overflowing int.
        if (offset < 0 || length < 8 || length > MAX_FRAME || offset > data.length - length) {
            throw new IllegalArgumentException("invalid frame size");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        int rawEMsg = buffer.getInt();
        if ((rawEMsg & PROTO_MASK) == 0) {
            throw new IllegalArgumentException("non-protobuf frame");
        }
        int emsg = rawEMsg & ~PROTO_MASK;
        int headerLength = buffer.getInt();
        // remaining counts only the bytes after the first eight, so the header must fit inside
        // this frame's slice.
        if (headerLength < 0 || headerLength > MAX_HEADER || headerLength > buffer.remaining()) {
            throw new IllegalArgumentException("invalid header length");
        }
        int headerStart = buffer.position();
        byte[] header = Arrays.copyOfRange(data, headerStart, headerStart + headerLength);
        // The body ends at offset + length rather than at data.length, so when SteamMulti splits a
        // payload, each child stops at its own length.
        byte[] body = Arrays.copyOfRange(data, headerStart + headerLength, offset + length);
        return new SteamFrame(emsg, header, body);
    }
}

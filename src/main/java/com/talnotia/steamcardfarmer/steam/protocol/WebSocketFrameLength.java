/*
 * Produces the length part of a WebSocket frame header: the byte holding the mask bit and a
 * seven-bit length, followed by an extended length when the value needs one. Lengths up to 125 fit
 * in that byte. Lengths up to 65535 use the marker 126 followed by two big-endian bytes, and
 * larger lengths use 127 followed by eight.
 */
package com.talnotia.steamcardfarmer.steam.protocol;

import java.io.ByteArrayOutputStream;

/** Encodes a WebSocket frame length, with an optional mask bit. */
public final class WebSocketFrameLength {
    private WebSocketFrameLength() {}

    public static byte[] encode(long length, boolean masked) {
        if (length < 0) throw new IllegalArgumentException("length");
        int maskBit = masked ? 0x80 : 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream(9);
        if (length <= 125) {
            output.write(maskBit | (int) length);
        } else if (length <= 0xffff) {
            output.write(maskBit | 126);
            output.write((int) ((length >>> 8) & 0xff));
            output.write((int) (length & 0xff));
        } else {
            output.write(maskBit | 127);
            // Bytes are written from the highest byte down, so 65536 becomes 00 00 00 00 00 01 00
            // 00.
            for (int shift = 56; shift >= 0; shift -= 8) {
                output.write((int) ((length >>> shift) & 0xff));
            }
        }
        return output.toByteArray();
    }
}

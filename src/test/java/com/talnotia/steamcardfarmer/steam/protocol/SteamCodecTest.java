/*
 * Round-trips a logon response through SteamCodec and SteamMulti, both plain and gzip-wrapped
 * inside a MULTI message. It also checks that malformed frames are rejected with
 * IllegalArgumentException. ProtoWriter builds the header and body fields by hand, so each
 * asserted value traces straight to its field number.
 */
package com.talnotia.steamcardfarmer.steam.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talnotia.steamcardfarmer.steam.proto.ProtoWriter;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SteamCodecTest {
    private static byte[] logonResponse() {
        // Header field 1 is read back as steamId and field 2 as sessionId.
        byte[] header = new ProtoWriter().fixed64(1, 76561198000000001L).int32(2, 4242).toByteArray();
        // Body field 1 set to 1 makes isOk true; field 3 becomes heartbeatSeconds (9) and field 7
        // becomes cellId (88).
        byte[] body = new ProtoWriter().int32(1, 1).int32(3, 9).int32(7, 88).toByteArray();
        return SteamCodec.encode(SteamMessages.CLIENT_LOGON_RESPONSE, header, body);
    }

    private static byte[] multi(byte[] child, boolean gzip) throws Exception {
        // The payload is the child frame behind its little-endian 4-byte length.
        byte[] payload = ByteBuffer.allocate(4 + child.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(child.length).put(child).array();
        ProtoWriter body = new ProtoWriter();
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer before the bytes are taken.
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) { out.write(payload); }
            // Gzip mode adds the uncompressed size as field 1 and the compressed bytes as field 2;
            // plain mode sends only field 2.
            body.int32(1, payload.length).bytes(2, zipped.toByteArray());
        } else {
            body.bytes(2, payload);
        }
        // The MULTI frame goes out with an empty header.
        return SteamCodec.encode(SteamMessages.MULTI, new byte[0], body.toByteArray());
    }

    @Test
    public void logonResponseInsideMultiRoundTrips() throws Exception {
        for (boolean gzip : new boolean[]{false, true}) {
            // Each mode must unwrap to exactly one frame with the same parsed values.
            List<SteamFrame> frames = SteamMulti.expand(SteamCodec.decode(multi(logonResponse(), gzip)));
            assertEquals(1, frames.size());
            SteamLogonResponse response = SteamMessages.parseLogonResponse(frames.get(0));
            assertTrue(response.isOk());
            assertEquals(9, response.heartbeatSeconds);
            assertEquals(88, response.cellId);
            assertEquals(76561198000000001L, response.steamId);
            assertEquals(4242, response.sessionId);
        }
    }

    @Test
    public void malformedFramesAreRejected() {
        byte[] frame = logonResponse();
        frame[3] = 0; // protobuf bit cleared
        // decode must throw rather than parse the frame.
        assertThrows(IllegalArgumentException.class, () -> SteamCodec.decode(frame));
        byte[] child = logonResponse();
        byte[] badChild = java.util.Arrays.copyOf(child, child.length);
        // 1 << 20 is 1,048,576 bytes, far beyond the child's own length.
        ByteBuffer.wrap(badChild).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 1 << 20); // header past frame
        // The child is wrapped uncompressed, so only the bad length, not gzip, can cause the
        // failure.
        assertThrows(IllegalArgumentException.class, () -> SteamMulti.expand(SteamCodec.decode(multi(badChild, false))));
    }
}

/*
 * Unpacks a multi frame into the child frames it carries. Its body holds an optional uncompressed
 * size in field 1 and a payload in field 2. When the size is nonzero the payload is gunzipped, and
 * it is then split into length-prefixed children decoded by SteamCodec. One ExpansionBudget is
 * threaded through the whole process and charged for the payload copy, the gunzipped output and
 * each child, so memory use and child count stay within its limits. split does not expand nested
 * multi frames, so a caller expanding them can pass the same budget so the limits cover the whole
 * tree.
 */
package com.talnotia.steamcardfarmer.steam.protocol;

import com.talnotia.steamcardfarmer.steam.proto.ProtoReader;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class SteamMulti {
    private static final int MAX_CHILDREN = 4096;
    private static final int MAX_EXPANDED = 64 * 1024 * 1024;

    private SteamMulti() {}

    /** Expands a CMsgMulti frame into its child frames, gunzipping the payload when a size is given. */
    public static List<SteamFrame> expand(SteamFrame frame) throws Exception {
        return expand(frame, new ExpansionBudget(), 0);
    }

    public static final class ExpansionBudget {
        private long remainingBytes;
        private int remainingChildren;

        public ExpansionBudget() {
            this(MAX_EXPANDED, MAX_CHILDREN);
        }

        public ExpansionBudget(long bytes, int children) {
            if (bytes < 0 || children < 0) throw new IllegalArgumentException("Multi budget");
            remainingBytes = bytes;
            remainingChildren = children;
        }

        private int available() {
            // Clamps the remaining bytes to an int so the value can serve as the readBytes cap.
            return (int) Math.min(Integer.MAX_VALUE, remainingBytes);
        }

        private void reserve(long bytes) {
            if (bytes < 0 || bytes > remainingBytes) {
                throw new IllegalArgumentException("Multi memory budget");
            }
            remainingBytes -= bytes;
        }

        private void child() {
            if (remainingChildren <= 0) throw new IllegalArgumentException("Multi child budget");
            --remainingChildren;
        }
    }

    public static List<SteamFrame> expand(SteamFrame frame, ExpansionBudget budget,
                                          int depth) throws Exception {
        // The depth is only range-checked here, since nothing in this class recurses.
        if (depth < 0 || depth > 4) {
            throw new IllegalArgumentException("Nested Multi depth");
        }
        if (frame.emsg != SteamMessages.MULTI) {
            throw new IllegalArgumentException("not Multi");
        }
        int size = 0;
        byte[] data = null;
        ProtoReader reader = new ProtoReader(frame.body);
        while (reader.hasRemaining()) {
            int field = reader.nextField();
            if (field == 1) size = reader.readInt32();
            else if (field == 2) {
                // The cap is applied before the copy, so an oversized field fails without
                // allocating, and reserve then charges the copy to the budget.
                data = reader.readBytes(budget.available());
                budget.reserve(data.length);
            } else {
                reader.skip();
            }
        }
        if (data == null) {
            throw new IllegalArgumentException("Multi has no body");
        }
        // A size of 0, or a missing field 1, means the payload is used exactly as received.
        if (size != 0) {
            data = gunzip(data, size, budget);
        }
        return split(data, budget);
    }

    private static byte[] gunzip(byte[] compressed, int expectedSize,
                                 ExpansionBudget budget) throws Exception {
        if (expectedSize < 0 || expectedSize > MAX_EXPANDED) {
            throw new IllegalArgumentException("Multi too large");
        }
        // The budget is charged before the array is allocated, so a declared size larger than the
        // bytes left fails before any allocation.
        budget.reserve(expectedSize);
        byte[] output = new byte[expectedSize];
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            int offset = 0;
            // The loop runs until the whole declared size is filled; a stream that ends early
            // throws a size mismatch.
            while (offset < output.length) {
                int read = input.read(output, offset, output.length - offset);
                if (read < 0) {
                    throw new IllegalArgumentException("Multi size mismatch");
                }
                offset += read;
            }
            // Any decompressed byte beyond the declared size is rejected, so the declared size is
            // an exact bound rather than a hint.
            if (input.read() != -1) {
                throw new IllegalArgumentException("Multi expansion limit");
            }
        }
        return output;
    }

    private static List<SteamFrame> split(byte[] data,
                                          ExpansionBudget budget) {
        List<SteamFrame> frames = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // A leftover tail shorter than four bytes cannot hold a length prefix, so it counts as
            // a malformed payload.
            if (frames.size() >= MAX_CHILDREN || buffer.remaining() < 4) {
                throw new IllegalArgumentException("Invalid Multi payload");
            }
            int length = buffer.getInt();
            // For example, the prefix 10 00 00 00 marks a 16-byte child starting at position 4,
            // and the next prefix is then read at position 20. Children shorter than 8 bytes pass
            // this check but are rejected by SteamCodec.decode.
            if (length <= 0 || length > buffer.remaining()) {
                throw new IllegalArgumentException("Invalid child length");
            }
            budget.child();
            // Each child is charged its length plus 64 bytes, so even many tiny children use up
            // the byte budget.
            budget.reserve(length + 64L);
            // decode copies the child's header and body out of data, so the returned frames do not
            // share the payload array.
            frames.add(SteamCodec.decode(data, buffer.position(), length));
            buffer.position(buffer.position() + length);
        }
        return frames;
    }
}

/*
 * Decodes protobuf wire format one field at a time. Callers loop while hasRemaining, call
 * nextField to get the field number, and then call the typed read that matches the wire type, or
 * skip. The wire type stored by nextField links those two calls, and each typed read checks it.
 * Every read is checked against the array bounds, so truncated or malformed input throws an
 * exception instead of reading past the end.
 */
package com.talnotia.steamcardfarmer.steam.proto;

import java.util.Arrays;

/** Small bounded reader for the Protobuf subset used by the Steam protocol code. */
public final class ProtoReader {
    private final byte[] data;
    private int pos;
    private int wireType;

    public ProtoReader(byte[] data) { this.data = data; }

    public boolean hasRemaining() { return pos < data.length; }

    /** Reads the next field key, remembering its wire type, and returns the field number. */
    public int nextField() {
        long key = readVarint();
        // The low three bits of the key are the wire type and the rest is the field number. For
        // example, key 0x1A (26) gives field 3 with wire type 2.
        wireType = (int) (key & 0x07);
        return (int) (key >>> 3);
    }

    public int readInt32() {
        ensureWire(0);
        // Casting to int keeps the low 32 bits, so a negative int32, which protobuf writes as a
        // ten-byte varint, comes back as the same negative value.
        return (int) readVarint();
    }

    public long readUInt64() {
        ensureWire(0);
        return readVarint();
    }

    public long readFixed64() {
        ensureWire(1);
        require(8);
        long value = 0;
        // The first byte is the least significant, so bytes 01 00 00 00 00 00 00 00 read as 1.
        for (int i = 0; i < 8; i++) value |= ((long) data[pos++] & 0xff) << (8 * i);
        return value;
    }

    public byte[] readBytes() {
        return readBytes(Integer.MAX_VALUE);
    }

    public byte[] readBytes(int maxLength) {
        ensureWire(2);
        int len = checkedLength(readVarint());
        // The cap is checked before anything is copied, so an oversized declared length fails
        // without allocating memory.
        if (len > maxLength) throw new IllegalArgumentException("Protobuf allocation budget");
        require(len);
        byte[] out = Arrays.copyOfRange(data, pos, pos + len);
        pos += len;
        return out;
    }

    /** Skips the value of the current field according to its wire type. */
    public void skip() {
        switch (wireType) {
            case 0: readVarint(); break;
            case 1: require(8); pos += 8; break;
            case 2: { int l = checkedLength(readVarint()); require(l); pos += l; break; }
            case 5: require(4); pos += 4; break;
            default: throw new IllegalArgumentException("Unsupported wire type: " + wireType);
        }
    }

    private long readVarint() {
        long result = 0;
        // At most ten bytes are read, for shifts 0 through 63. For example, bytes 0xAC 0x02 give
        // 0x2C | (2 << 7) = 300.
        for (int shift = 0; shift < 64; shift += 7) {
            require(1);
            int b = data[pos++] & 0xff;
            result |= ((long) (b & 0x7f)) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IllegalArgumentException("Varint too long");
    }

    private int checkedLength(long value) {
        if (value < 0 || value > Integer.MAX_VALUE) throw new IllegalArgumentException("Invalid length");
        return (int) value;
    }

    private void ensureWire(int expected) {
        // The wire type starts at 0 before any nextField call, so a varint read at that point
        // passes this check.
        if (wireType != expected) throw new IllegalStateException("Wire type mismatch");
    }

    private void require(int length) {
        // Comparing against data.length - pos instead of pos + length avoids int overflow when a
        // huge declared length is checked.
        if (length < 0 || length > data.length - pos) {
            throw new IllegalArgumentException("Truncated protobuf");
        }
    }
}

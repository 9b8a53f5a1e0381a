/*
 * Builds protobuf wire-format bytes by appending fields to an in-memory buffer in the order they
 * are called. Each writer returns this so calls can be chained, and toByteArray returns what has
 * been written so far. Fields are neither sorted nor deduplicated.
 */
package com.talnotia.steamcardfarmer.steam.proto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Small writer for the Protobuf subset used by the Steam protocol code. */
public final class ProtoWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The mask keeps only the low 32 bits, so -1 is written as the five-byte varint for 4294967295
     * rather than ten bytes.
     */
    public ProtoWriter uint32(int field, long value) { tag(field, 0); varint(value & 0xffffffffL); return this; }
    /**
     * A negative value is sign-extended to long and written as ten bytes, which is how int32 is
     * encoded on the wire.
     */
    public ProtoWriter int32(int field, int value) { tag(field, 0); varint(value); return this; }
    public ProtoWriter fixed64(int field, long value) {
        tag(field, 1);
        for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)) & 0xff);
        return this;
    }
    public ProtoWriter string(int field, String value) { return bytes(field, value.getBytes(StandardCharsets.UTF_8)); }
    public ProtoWriter bytes(int field, byte[] value) {
        tag(field, 2); varint(value.length); out.write(value, 0, value.length); return this;
    }
    public byte[] toByteArray() { return out.toByteArray(); }

    private void tag(int field, int wireType) {
        if (field <= 0) throw new IllegalArgumentException("field");
        varint(((long) field << 3) | wireType);
    }

    private void varint(long value) {
        // Each loop writes the low seven bits with the continuation bit set. For example, 300
        // becomes 0xAC and then 0x02.
        while ((value & ~0x7fL) != 0) {
            out.write((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}

/*
 * The few protobuf wire-format pieces the CM stand-in needs: a reader that walks fields (varint, fixed64,
 * length-delimited, fixed32) and a writer for varint, fixed64 and length-delimited fields.
 */
package com.talnotia.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Proto {
    private Proto() {}

    static final class Reader {
        private final byte[] data;
        private int position;
        int field;
        int wireType;

        Reader(byte[] data) {
            this.data = data;
        }

        boolean next() {
            if (position >= data.length) return false;
            long key = varint();
            field = (int) (key >>> 3);
            wireType = (int) (key & 7);
            return true;
        }

        long varint() {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                byte b = data[position++];
                value |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return value;
            }
            throw new IllegalArgumentException("varint");
        }

        long fixed64() {
            long value = 0;
            for (int i = 0; i < 8; i++) value |= (data[position++] & 0xffL) << (8 * i);
            return value;
        }

        byte[] bytes() {
            int length = (int) varint();
            if (length < 0 || length > data.length - position) throw new IllegalArgumentException("length");
            byte[] out = java.util.Arrays.copyOfRange(data, position, position + length);
            position += length;
            return out;
        }

        String string() {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        void skip() {
            if (wireType == 0) varint();
            else if (wireType == 1) position += 8;
            else if (wireType == 2) bytes();
            else if (wireType == 5) position += 4;
            else throw new IllegalArgumentException("wire type " + wireType);
        }
    }

    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer varint(int field, long value) {
            raw((long) field << 3);
            raw(value);
            return this;
        }

        Writer fixed64(int field, long value) {
            raw((long) field << 3 | 1);
            for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)));
            return this;
        }

        Writer bytes(int field, byte[] value) {
            raw((long) field << 3 | 2);
            raw(value.length);
            out.writeBytes(value);
            return this;
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }

        private void raw(long value) {
            while ((value & ~0x7fL) != 0) {
                out.write((int) (value & 0x7f) | 0x80);
                value >>>= 7;
            }
            out.write((int) value);
        }
    }
}

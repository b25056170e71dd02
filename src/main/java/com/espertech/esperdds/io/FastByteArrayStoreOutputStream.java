package com.espertech.esperdds.io;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable in-memory byte buffer that every reply and data message is written to. Numbers are
 * big-endian; a String or BigInteger is an int length (-1 for null) followed by its bytes (UTF-8
 * for a String, two's complement for a BigInteger). FastByteArrayStoreInputStream reads it back.
 */
public class FastByteArrayStoreOutputStream {

    private byte[] buf = new byte[256];
    private int size;

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public void writeByte(int value) {
        ensure(1);
        buf[size++] = (byte) value;
    }

    /**
     * Keeps the low 16 bits.
     */
    public void writeChar(int value) {
        writeShort(value);
    }

    /**
     * Keeps the low 16 bits, so a value above 32767 reads back negative.
     */
    public void writeShort(int value) {
        ensure(2);
        buf[size++] = (byte) (value >>> 8);
        buf[size++] = (byte) value;
    }

    public void writeInt(int value) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            buf[size++] = (byte) (value >>> shift);
        }
    }

    public void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    /**
     * A null string is written as length -1, an empty one as length 0.
     */
    public void writeString(String value) {
        writeBytesWithLength(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null value is written as length -1.
     */
    public void writeBigInteger(BigInteger value) {
        writeBytesWithLength(value == null ? null : value.toByteArray());
    }

    /**
     * Appends the bytes as they are, without a length.
     */
    public void writeFast(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buf, size, bytes.length);
        size += bytes.length;
    }

    /**
     * Returns exactly the bytes written so far, without copying when the buffer is exactly full.
     */
    public byte[] getByteArrayFast() {
        return size == buf.length ? buf : Arrays.copyOf(buf, size);
    }

    private void writeBytesWithLength(byte[] bytes) {
        if (bytes == null) {
            writeInt(-1);
            return;
        }
        writeInt(bytes.length);
        writeFast(bytes);
    }

    private void ensure(int more) {
        if (size + more > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + more));
        }
    }
}

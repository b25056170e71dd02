/*
 * Reads values back in the order and big-endian layout FastByteArrayStoreOutputStream used,
 * through one cursor into the array that the typed readers and the InputStream methods share.
 * Typed reads check the remaining length first and throw, while the InputStream reads return -1 at
 * the end. So ObjectDeSerializer.deserializeDirect can take an object from the current position,
 * and later reads go on from the cursor.
 */
package com.espertech.esperdds.io;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Reads what FastByteArrayStoreOutputStream wrote, from the start of the given array. Reading past
 * the end throws IllegalStateException. As an InputStream it can feed an ObjectInputStream from
 * the current position.
 */
public class FastByteArrayStoreInputStream extends InputStream {

    private final byte[] bytes;
    /**
     * Index of the next unread byte; every read moves it forward, and it never passes
     * bytes.length.
     */
    private int pos;

    public FastByteArrayStoreInputStream(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public byte readByte() {
        check(1);
        return bytes[pos++];
    }

    public char readChar() {
        return (char) readShort();
    }

    public short readShort() {
        check(2);
        // Masking with 0xff stops sign extension: bytes 0xFF, 0x80 give 0xFF80, which the cast
        // turns into -128.
        int value = ((bytes[pos] & 0xff) << 8) | (bytes[pos + 1] & 0xff);
        pos += 2;
        return (short) value;
    }

    public int readInt() {
        check(4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (bytes[pos++] & 0xff);
        }
        return value;
    }

    public long readLong() {
        long high = readInt();
        // The low word is masked so its sign bits stay out of the high half; halves 1 and -1 give
        // 0x1FFFFFFFF.
        return (high << 32) | (readInt() & 0xffffffffL);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Returns null when null was written.
     */
    public String readString() {
        byte[] value = readBytesWithLength();
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Returns null when null was written.
     */
    public BigInteger readBigInteger() {
        byte[] value = readBytesWithLength();
        return value == null ? null : new BigInteger(value);
    }

    /**
     * Fills the whole array with the next bytes.
     */
    public void readFast(byte[] dest) {
        check(dest.length);
        System.arraycopy(bytes, pos, dest, 0, dest.length);
        pos += dest.length;
    }

    public int read() {
        return pos < bytes.length ? bytes[pos++] & 0xff : -1;
    }

    public int read(byte[] dest, int off, int len) {
        // A zero-length request returns 0 even at the end, as the InputStream contract asks.
        if (len == 0) {
            return 0;
        }
        if (pos >= bytes.length) {
            return -1;
        }
        // Returns fewer bytes than asked when fewer remain, so a caller that needs all of them
        // must loop.
        int count = Math.min(len, bytes.length - pos);
        System.arraycopy(bytes, pos, dest, off, count);
        pos += count;
        return count;
    }

    public int available() {
        return bytes.length - pos;
    }

    private byte[] readBytesWithLength() {
        int len = readInt();
        // A negative length, such as the -1 written for null, gives null and reads nothing more.
        if (len < 0) {
            return null;
        }
        byte[] value = new byte[len];
        readFast(value);
        return value;
    }

    private void check(int len) {
        // Comparing with bytes.length - pos rather than pos + len keeps a large len from
        // overflowing int.
        if (len < 0 || len > bytes.length - pos) {
            throw new IllegalStateException("Cannot read " + len + " bytes at position " + pos + " of " + bytes.length);
        }
    }
}

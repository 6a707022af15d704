/*
 * Encodes values into a byte array that grows on demand, appending each value at size, the count
 * of bytes written so far. Every write calls ensure first, so the array may be replaced between
 * calls and an earlier getBytes result can go stale. The array is usually longer than size.
 * toReader hands that array and size to a BinaryReader without copying.
 */
package app.view;

import app.util.DataUtil;

import java.nio.charset.StandardCharsets;

/**
 * A growing byte buffer written big-endian, in the layout BinaryReader reads.
 */
public class BinaryWriter {
    byte[] data;
    int size;

    public BinaryWriter(int capacity) {
        data = new byte[Math.max(capacity, 16)];
    }

    void ensure(int more) {
        if (size + more > data.length) {
            // Doubling keeps repeated small writes cheap, and size + more covers a single write
            // larger than the doubled array.
            byte[] grown = new byte[Math.max(data.length * 2, size + more)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
    }

    public void writeBytes(byte[] bytes, int offset, int count) {
        ensure(count);
        System.arraycopy(bytes, offset, data, size, count);
        size += count;
    }

    public void write(byte[] bytes) {
        writeBytes(bytes, 0, bytes.length);
    }

    public void writeInt(int v) {
        ensure(4);
        DataUtil.writeInt(data, size, v);
        size += 4;
    }

    public void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeByte(int v) {
        ensure(1);
        data[size++] = (byte) v;
    }

    public void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    public void writeString(String s) {
        // A null string is written like an empty one: a zero length and no bytes.
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        write(bytes);
    }

    public void writeDecimal(float v) {
        // The value is stored in thousandths and rounded, so 2.5 becomes 2500, which readDecimal
        // turns back into 2.5; digits past the third are lost.
        writeInt(Math.round(v * 1000));
    }

    public int size() {
        return size;
    }

    public byte[] getBytes() {
        return data;
    }

    public BinaryReader toReader() {
        return new BinaryReader(data, size);
    }
}

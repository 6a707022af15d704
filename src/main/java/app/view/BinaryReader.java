/*
 * Decodes a byte buffer from front to back with a single cursor. Each read takes its value at the
 * cursor and moves the cursor past the bytes it used, so values must be read in the order they
 * were written. Ints come through DataUtil, and floats and thousandths build on the int read.
 * Strings carry either a length prefix or a fixed, padded width. Reads never check the cursor
 * against length; available() reports how much is left, and rewind, skip and skipPadding move the
 * cursor without reading.
 */
package app.view;

import app.util.DataUtil;

import java.nio.charset.StandardCharsets;

/**
 * Reads big-endian values, as DataUtil and BinaryWriter write them, from a byte buffer.
 */
public class BinaryReader {
    final byte[] data;
    final int length;
    int position;

    public BinaryReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public int readInt() {
        int v = DataUtil.readInt(data, position);
        position += 4;
        return v;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public short readShort() {
        // The high byte comes first, and masking each byte with 0xff stops sign extension before
        // the two halves are joined.
        short v = (short) (((data[position] & 0xff) << 8) | (data[position + 1] & 0xff));
        position += 2;
        return v;
    }

    public byte readByte() {
        return data[position++];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    /**
     * A length in bytes, then the UTF-8 text.
     */
    public String readString() {
        int n = readInt();
        String s = new String(data, position, n, StandardCharsets.UTF_8);
        position += n;
        return s;
    }

    /**
     * n bytes holding a zero-padded name; the text ends at the first zero byte.
     */
    public String readFixedString(int n) {
        // The text runs from the cursor to the first zero byte or to n bytes, whichever comes
        // first, yet the cursor always moves the full n afterwards.
        int end = position;
        while (end < position + n && data[end] != 0) end++;
        String s = new String(data, position, end - position, StandardCharsets.UTF_8);
        position += n;
        return s;
    }

    /**
     * A number stored in thousandths.
     */
    public float readDecimal() {
        // For example, a stored 12345 gives 12.345.
        return readInt() / 1000f;
    }

    public void readBytes(byte[] dest, int offset, int count) {
        System.arraycopy(data, position, dest, offset, count);
        position += count;
    }

    public int available() {
        return length - position;
    }

    public byte[] getBytes() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getPosition() {
        return position;
    }

    public void rewind() {
        position = 0;
    }

    public void skip(int count) {
        position += count;
    }

    /**
     * Moves on to the next multiple of n, counted from the start of the buffer.
     */
    public void skipPadding(int n) {
        // This rounds up with integer division: with n = 4, position 5 becomes 8 and position 8
        // stays 8.
        position = (position + n - 1) / n * n;
    }
}

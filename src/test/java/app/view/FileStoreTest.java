/*
 * Round-trips typed values through BinaryWriter, FileStore and BinaryReader in a temporary folder,
 * then checks the reader's fixed-width string and padding moves on an in-memory buffer.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class FileStoreTest {
    @Test
    public void writtenValuesAreReadBackFromTheFile() throws Exception {
        String dir = Files.createTempDirectory("store").toString();
        BinaryWriter w = new BinaryWriter(4);
        w.writeInt(-5);
        w.writeFloat(2.5f);
        w.writeBoolean(true);
        w.writeString("Tech ä");
        w.writeDecimal(0.015f);
        w.writeByte(7);
        assertTrue(FileStore.writeFile(w, dir, "favorite.dat"));

        // Values must be read in the order they were written; available() of 0 shows no bytes are
        // left over.
        BinaryReader r = FileStore.readFile(dir, "favorite.dat");
        assertEquals(-5, r.readInt());
        assertEquals(2.5f, r.readFloat(), 0);
        assertTrue(r.readBoolean());
        assertEquals("Tech ä", r.readString());
        assertEquals(0.015f, r.readDecimal(), 0);
        assertEquals(7, r.readByte());
        assertEquals(0, r.available());
        assertTrue(FileStore.exists(dir, "favorite.dat"));

        FileStore.delete(dir, "favorite.dat");
        assertFalse(FileStore.exists(dir, "favorite.dat"));
        // After the delete, readFile returns null and getAge returns 0 rather than failing.
        assertNull(FileStore.readFile(dir, "favorite.dat"));
        assertEquals(0, FileStore.getAge(dir, "favorite.dat"));
    }

    @Test
    public void fixedNamesAndPaddingFollowTheMarketFileLayout() {
        BinaryWriter w = new BinaryWriter(64);
        w.writeInt(1);
        // Four letters and eight zero bytes make a 12-byte field after the 4-byte int.
        w.write(new byte[]{'A', 'A', 'P', 'L', 0, 0, 0, 0, 0, 0, 0, 0});
        BinaryReader r = w.toReader();
        r.skip(4);
        // readFixedString(12) consumes all 12 bytes, trailing zeros included, and moves to 16.
        // skipPadding(12) then moves to 24, and a second call at 24 stays put, so it aligns to the
        // next multiple of 12 rather than always skipping.
        assertEquals("AAPL", r.readFixedString(12));
        assertEquals(16, r.getPosition());
        r.skipPadding(12);
        assertEquals(24, r.getPosition());
        r.skipPadding(12);
        assertEquals(24, r.getPosition());
    }
}

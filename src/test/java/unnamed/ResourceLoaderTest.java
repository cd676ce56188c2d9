/*
 * Builds resource packs byte by byte, writes them where the game reads its packs, and checks what
 * ResourceLoader keeps from them. Each test chains record calls into the shared pack buffer, then
 * load stores that buffer as a file and runs loadShared on it. The static getters then expose the
 * parsed records, and the loader's counters show how many bytes it read.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import emulator.ShortReads;

/** The pack format: type, length and id, then the data; any other type or the end ends the pack. */
public class ResourceLoaderTest
{
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream pack = new ByteArrayOutputStream();

    private ResourceLoaderTest record(int type, int id, int... data)
    {
        pack.write(type);
        pack.write(data.length & 255);
        // Length and id are written little-endian; for example, id 0x8E0D is written as 0x0D then
        // 0x8E. Any value above 65535 loses its high bits.
        pack.write(data.length >> 8);
        pack.write(id & 255);
        pack.write(id >> 8);
        for (int i = 0; i < data.length; i++) pack.write(data[i]);
        return this;
    }

    /** Writes the pack at the class path root, where the game reads its packs, and loads it. */
    private ResourceLoader load(String name) throws Exception
    {
        File root = new File(ResourceLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(root, name));
        pack.writeTo(out);
        out.close();
        ResourceLoader loader = new ResourceLoader();
        // The progress divisor; with 375 bytes read, progress is 375 * 100 / 1000 = 37.
        loader.totalBytes = 1000;
        loader.loadShared(null, name);
        return loader;
    }

    // a one-note MIDI file
    private static final int[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
        0, 0x90, 60, 64, 96, 0x80, 60, 64, 0, 0xFF, 0x2F, 0};

    @Test
    public void intRecordHoldsItsNineFieldsLittleEndianAndNamesItsSound() throws Exception
    {
        record(1, 0x8E0D, MIDI);
        // The 13 bytes make nine fields of 2,2,1,1,2,1,1,1,2 bytes. For example, 0xF0 then 0x80
        // gives 0x80F0, and the last field, 0x0D then 0x8E, gives 0x8E0D, which is the MIDI
        // record's id.
        record(3, 0x8123, 0xF0, 0x80, 0x05, 0x04, 6, 0xC7, 0x09, 0x08, 16, 11, 12, 0x0D, 0x8E).load("ints.c");
        assertArrayEquals(new int[]{0x80F0, 0x0405, 6, 0xC7, 0x0809, 16, 11, 12, 0x8E0D}, ResourceLoader.getIntData(0x8123));
        assertNotNull("the sound named by field 8", ResourceLoader.getPlayer(0x8123));
    }

    @Test
    public void eachRecordIsReadByItsLengthAndCounted() throws Exception
    {
        int[] big = new int[300];
        big[299] = 42;
        // The flag is static, so it is set back after the load for the tests that follow.
        GameState.soundDisabled = true;
        record(2, 501).record(2, 502, 1, 2, 3).record(1, 503, MIDI).record(2, 504, big);
        // Field 8 here is 0xF7 then 0x01, which gives 0x01F7 = 503, the MIDI record.
        ResourceLoader loader = record(3, 505, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0xF7, 0x01).load("raw.c");
        GameState.soundDisabled = false;

        assertEquals(0, ResourceLoader.getByteData(501).length);
        assertArrayEquals(new byte[]{1, 2, 3}, ResourceLoader.getByteData(502));
        assertNull("no sound while sound is disabled", ResourceLoader.getPlayer(505));
        assertEquals(300, ResourceLoader.getByteData(504).length);
        assertEquals(42, ResourceLoader.getByteData(504)[299]);
        assertEquals("the int record after them", 1, ResourceLoader.getIntData(505)[6]);
        // The expected total is 3 + 34 + 300 + 13 + 25 = 375.
        assertEquals("data plus 5 header bytes a record", 3 + MIDI.length + 300 + 13 + 5 * 5, loader.bytesRead);
        assertEquals(loader.bytesRead * 100 / 1000, loader.progress);
    }

    @Test
    public void aRecordHandedOverInPiecesIsReadWhole() throws Exception
    {
        int[] big = new int[300];
        big[299] = 42;
        record(2, 511, big).record(2, 512, 9).load("pieces.c");
        // The class is loaded a second time through a separate loader, so it is driven by
        // reflection.
        Class pieces = new ShortReads("unnamed.ResourceLoader").loadClass("unnamed.ResourceLoader");
        Object loader = pieces.newInstance();
        pieces.getField("totalBytes").setInt(loader, 1000);
        pieces.getMethod("loadShared", Listener.class, String.class).invoke(loader, null, "pieces.c");
        assertEquals(42, ((byte[]) pieces.getMethod("getByteData", int.class).invoke(null, 511))[299]);
        assertArrayEquals("the record after it", new byte[]{9}, (byte[]) pieces.getMethod("getByteData", int.class).invoke(null, 512));
    }

    @Test
    public void unknownTypeOrTheEndEndsThePack() throws Exception
    {
        record(2, 601, 7).record(4, 602, 7).record(2, 603, 7).load("unknown.c");
        assertNotNull(ResourceLoader.getByteData(601));
        assertNull("after an unknown type", ResourceLoader.getByteData(603));

        // Clears the first pack so the second pack starts empty.
        pack.reset();
        record(2, 604, 7).record(2, 605, 7);
        pack.write(2); // a record cut after its type
        load("cut.c");
        assertNotNull(ResourceLoader.getByteData(605));

        // The test passes only if no exception escapes.
        new ResourceLoader().loadShared(null, "missing.c"); // a missing pack is skipped
    }
}

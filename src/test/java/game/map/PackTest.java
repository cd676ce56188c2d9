/*
 * Builds pack files with Bytes, writes them to the class path root where the game reads its packs,
 * loads them into ResourceCache and checks them through its static lookups; further tests cover
 * the key bits, the save record and which sound plays. The frame loop is stopped first, so only
 * the tests change the cache and the canvas statics. Since the lookups are static and shared by
 * every load, each test keeps its records to its own id range. Every file written is deleted once
 * the class ends.
 */
package game.map;

import static emulator.Handset.*;
import static game.map.Play.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import emulator.ShortReads;

import app.game.GameCanvas;
import app.game.MessageListener;
import app.game.ResourceCache;

/** Rules under the jobs: the pack reader, the key mapping, the save record and the sound priority. */
public class PackTest
{
    private static File root;
    private static Vector written = new Vector();

    @BeforeClass
    public static void startUp() throws Exception
    {
        Play.startStopped();
        // new File with a URI needs the class path root to be a folder, not a jar.
        root = new File(PackTest.class.getResource("/").toURI());
    }

    @AfterClass
    public static void cleanUp()
    {
        for (int i = 0; i < written.size(); i++) ((File) written.elementAt(i)).delete();
    }

    /** Puts a pack at the class path root, where the game's packs are read from. */
    private static String pack(String name, Bytes records) throws Exception
    {
        File file = new File(root, name);
        written.addElement(file);
        FileOutputStream out = new FileOutputStream(file);
        out.write(records.bytes());
        out.close();
        return name;
    }

    /** A cache as the game holds one: its progress counts against a total set before loading. */
    private static ResourceCache cache()
    {
        ResourceCache cache = new ResourceCache();
        // percentLoaded is measured against this total: a 300-byte pack would read 30.
        cache.totalBytes = 1000;
        return cache;
    }

    private static byte[] png(int width, int height) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank image is enough, since the tests check only its width.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static byte[] sound(String tag)
    {
        // The first four bytes are the tag the cache sorts sounds by; the rest is a fixed tail.
        return (tag + "\0\0\0\6\0\0\0\1\0\140").getBytes();
    }

    @Test
    public void packRecordsOfEachTypeLandWhereTheGameLooksThemUp() throws Exception
    {
        Vector progress = new Vector();
        ResourceCache cache = cache();
        // Layout 9001 puts 0x1234, 0x8001 and 0xFFFE in 16-bit fields and 255 in an 8-bit one, so
        // a sign-extended read would come back negative, e.g. -2 for 0xFFFE.
        Bytes records = new Bytes()
            .entry(3, 9001, Bytes.layout(0x1234, 240, 200, 255, 0x8001, 16, 3, 1, 0xFFFE))
            .entry(0, 9002, png(8, 4))
            .entry(3, 9003, Bytes.layout(8, 4, 0, 1, 0, 0, 1, 1, 9002))
            .entry(2, 9004, new byte[]{5, -6, 7})
            .entry(1, 9005, sound("MThd"))
            .entry(1, 9006, sound("RIFF"))
            .entry(3, 9007, Bytes.layout(0, 0, 0, 5, 0, 0, 1, 1, 9005))
            .entry(3, 9008, Bytes.layout(0, 0, 0, 5, 0, 0, 1, 1, 9006));
        cache.loadPack((message, data) -> progress.addElement(new Short(message)), pack("records.c", records));

        assertArrayEquals(new int[]{0x1234, 240, 200, 255, 0x8001, 16, 3, 1, 0xFFFE}, ResourceCache.getLayout(9001));
        // The layout's last field names its image, so this follows layout 9003 to image 9002 and
        // its 8-pixel width.
        assertEquals(8, ResourceCache.getImage(ResourceCache.getLayout(9003)[8]).getWidth());
        assertArrayEquals(new byte[]{5, -6, 7}, ResourceCache.getRawBytes(9004));
        // only data opening with the MIDI file tag becomes a MIDI player; the rest is handed over
        // as AMR, for which the emulator has no player
        assertEquals("audio/midi", ((Player) ResourceCache.getPlayer(9007)).getContentType());
        assertNull(ResourceCache.getPlayer(9008));
        // every record reports its 5 header bytes and its data as progress
        assertEquals(8, progress.size());
        assertEquals(records.bytes().length, cache.bytesLoaded);
        assertEquals(records.bytes().length * 100 / 1000, cache.percentLoaded);
    }

    @Test
    public void anUnknownTypeOrTheEndOfTheFileEndsThePack() throws Exception
    {
        ResourceCache cache = cache();
        // Type 9 is unknown: the record before it is kept, while it and the one after it are not.
        cache.loadPack(null, pack("unknown.c", new Bytes().entry(2, 9011, new byte[]{1}).entry(9, 9014, new byte[]{9}).entry(2, 9012, new byte[]{2})));
        cache.loadPack(null, pack("last.c", new Bytes().entry(2, 9013, new byte[]{3})));
        // A pack that does not exist is passed over without an exception reaching the test.
        cache.loadPack(null, "missing.c");
        assertArrayEquals(new byte[]{1}, ResourceCache.getRawBytes(9011));
        assertNull(ResourceCache.getRawBytes(9014));
        assertNull(ResourceCache.getRawBytes(9012));
        assertArrayEquals(new byte[]{3}, ResourceCache.getRawBytes(9013));
    }

    @Test
    public void aRecordHandedOverInPiecesIsReadWhole() throws Exception
    {
        // Only the last of the 300 bytes is set, so a read that stopped short would leave 0 there.
        byte[] big = new byte[300];
        big[299] = 42;
        pack("pieces.c", new Bytes().entry(2, 9015, big).entry(2, 9016, new byte[]{9}));
        // ShortReads defines its own copy of ResourceCache, whose resource streams give at most
        // four bytes a read; that copy has its own statics, so every call to it goes through
        // reflection.
        Class pieces = new ShortReads("app.game.ResourceCache").loadClass("app.game.ResourceCache");
        Object cache = pieces.newInstance();
        pieces.getField("totalBytes").setInt(cache, 1000);
        pieces.getMethod("loadPack", MessageListener.class, String.class).invoke(cache, null, "pieces.c");
        assertEquals(42, ((byte[]) pieces.getMethod("getRawBytes", int.class).invoke(null, 9015))[299]);
        assertArrayEquals("the record after it", new byte[]{9}, (byte[]) pieces.getMethod("getRawBytes", int.class).invoke(null, 9016));
    }

    @Test
    public void stageImagesShadowPackImagesAndOutliveALevelChange() throws Exception
    {
        ResourceCache cache = cache();
        cache.loadPack(null, pack("pack.c", new Bytes().entry(0, 9021, png(8, 4)).entry(0, 9022, png(8, 4))
            .entry(3, 9023, Bytes.layout(8, 4, 0, 1, 0, 0, 1, 1, 9022)).entry(2, 9024, new byte[]{4})));
        Vector messages = new Vector();
        // The stage holds a 16x2 image under id 9021, which the pack already gave as 8x4; the
        // lookup must return the stage's image.
        cache.loadStage((message, data) -> messages.addElement(new Short(message)), pack("stage.c", new Bytes().entry(0, 9021, png(16, 2))));
        // the end of the stage asks for the level list
        assertEquals(new Short((short) 5), messages.lastElement());
        assertEquals(16, ResourceCache.getImage(9021).getWidth());

        // Unloading drops the pack's images but keeps the stage image, the layouts and the raw
        // bytes.
        cache.unloadPack();
        assertEquals(16, ResourceCache.getImage(9021).getWidth());
        assertNull(ResourceCache.getImage(9022));
        assertEquals(9022, ResourceCache.getLayout(9023)[8]);
        assertNotNull(ResourceCache.getRawBytes(9024));
    }

    @Test
    public void aLowerPriorityNumberCutsInAndAFinishedSoundGivesWay() throws Exception
    {
        Bytes records = new Bytes();
        // Layouts 9030 to 9033 carry these priorities and point at sounds 9040 to 9043.
        int[] priorities = {10, 5, 2, 2};
        for (int i = 0; i < 4; i++)
            records.entry(1, 9040 + i, sound("MThd")).entry(3, 9030 + i, Bytes.layout(0, 0, 0, priorities[i], 0, 0, 1, 1, 9040 + i));
        cache().loadPack(null, pack("sounds.c", records));
        GameCanvas.musicEnabled = true;
        GameCanvas.controlPlayer((short) 1, -1);

        // Each pair is the sound asked for and the one expected to play: 9031 (5) cuts in on 9030
        // (10), 9030 cannot cut back in, 9032 (2) cuts in, and 9033 at the same 2 does not, so
        // only a lower number wins.
        int[][] steps = {{9030, 9030}, {9031, 9031}, {9030, 9031}, {9032, 9032}, {9033, 9032}};
        for (int i = 0; i < steps.length; i++)
        {
            GameCanvas.playSound(steps[i][0], false, 50);
            assertSame("sound " + i, ResourceCache.getPlayer(steps[i][1]), field(GameCanvas.class, "currentSound"));
        }
        // a sound that has ended is back in PREFETCHED and holds its priority no more
        ((Player) ResourceCache.getPlayer(9032)).stop();
        GameCanvas.playSound(9030, false, 50);
        assertSame(ResourceCache.getPlayer(9030), field(GameCanvas.class, "currentSound"));

        GameCanvas.controlPlayer((short) 1, -1);
        GameCanvas.musicEnabled = false;
        // With music off nothing becomes the current sound, whatever its priority.
        GameCanvas.playSound(9031, false, 50);
        assertNull(field(GameCanvas.class, "currentSound"));
        GameCanvas.musicEnabled = true;
    }

    @Test
    public void keypadCodesBecomeTheGameKeyBits() throws Exception
    {
        // Key '3' gives no bit, while '2', '4', '5', '6' and '8' give the same bits as up, left,
        // fire, right and down.
        int[][] keys = {{UP, 1}, {DOWN, 2}, {LEFT, 4}, {RIGHT, 8}, {FIRE, 16}, {LEFT_SOFT, 32}, {RIGHT_SOFT, 64},
            {'1', 128}, {'2', 1}, {'3', 0}, {'4', 4}, {'5', 16}, {'6', 8}, {'7', 8192}, {'8', 2}, {'9', 32768},
            {'0', 65536}, {'*', 131072}, {'#', 262144}};
        for (int i = 0; i < keys.length; i++)
        {
            int bit = keys[i][1];
            // Set to -1 first, so the wait passes only once the key handling writes a new value;
            // releasedKeys is primed the same way below.
            GameCanvas.pressedKeys = -1;
            hold(keys[i][0]);
            waitFor("key " + keys[i][0], () -> GameCanvas.pressedKeys == bit && GameCanvas.heldKeys == bit, 2000);
            GameCanvas.releasedKeys = -1;
            release(keys[i][0]);
            waitFor("key " + keys[i][0] + " released", () -> GameCanvas.releasedKeys == bit && GameCanvas.heldKeys == 0, 2000);
        }
        // a direction drops its opposite
        hold(LEFT);
        hold(RIGHT);
        waitFor("right alone", () -> GameCanvas.heldKeys == 8, 2000);
        release(RIGHT);
        release(LEFT);
    }

    @Test
    public void savesOverwriteTheOneRecordAndKeepTheSoundFlagLast() throws Exception
    {
        // Two saves, sound on then off: the second must replace the record rather than add one,
        // and byte 6 of the seven holds the flag.
        for (int i = 0; i < 2; i++)
        {
            GameCanvas.musicEnabled = i == 0;
            canvas().saveGame();
            RecordStore store = RecordStore.openRecordStore("DND", false);
            assertEquals(1, store.getNumRecords());
            byte[] saved = store.getRecord(1);
            store.closeRecordStore();
            assertEquals(7, saved.length);
            assertEquals(i == 0 ? 1 : 0, saved[6]);
        }
        GameCanvas.musicEnabled = true;
    }
}

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes the resource packs that both versions read from the class path root (run by the build:
 * java src/packs/MakePacks.java target/classes). Each record is a type byte (0 PNG image, 1 sound,
 * 2 raw bytes, 3 int record), a little-endian 16-bit length, a little-endian 16-bit id and the
 * data. The art is placeholder: every image is one flat colour at the size the code draws, every
 * sound a one-note MIDI file.
 */
public class MakePacks
{
    static final int TILE = 44;

    /** Int records by id: sheet width, sheet height, ticks per frame, hp or priority, initial delay, mode, columns, rows, image or sound id. */
    static HashMap<Integer, int[]> records = new HashMap<Integer, int[]>();
    static Vector<Integer> order = new Vector<Integer>();

    // modes read by the loaders
    static final int STILL = 0, CYCLE = 5, MARKER = 6, SPAWNER = 9, PICKUP = 11, BARRIER = 16;

    static void sprite(int id, int frameWidth, int frameHeight, int frames, int ticks, int mode)
    {
        record(id, frameWidth * frames, frameHeight, ticks, 0, 0, mode, frames, id);
    }

    static void record(int id, int width, int height, int ticks, int value, int initialDelay, int mode, int frames, int key)
    {
        records.put(Integer.valueOf(id), new int[]{width, height, ticks, value, initialDelay, mode, frames, 1, key});
        order.addElement(Integer.valueOf(id));
    }

    static void prototypes()
    {
        // intro, menus, loading font
        sprite(2, 128, 64, 1, 0, STILL);        // splash
        sprite(205, 160, 80, 1, 0, STILL);      // title
        sprite(801, 72, 18, 1, 0, STILL);       // menu panel
        sprite(734, 238, 10, 1, 0, STILL);      // label sheet, sliced by the pause and menu tables
        sprite(320, 203, 8, 1, 0, STILL);       // font sheet, also the HUD digits
        sprite(760, 6, 6, 1, 0, STILL);         // sign for unlimited shots
        // sounds: value is the priority, key the sound entry
        record(1000, 0, 0, 0, 10, 0, STILL, 1, 1000);
        record(1019, 0, 0, 0, 5, 0, STILL, 1, 1019);
        record(1020, 0, 0, 0, 5, 0, STILL, 1, 1020);

        // HUD
        sprite(754, 112, 16, 1, 0, STILL);
        int[] panels = {757, 756, 758, 759};
        for (int i = 0; i < panels.length; i++) sprite(panels[i], 30, 16, 1, 0, STILL);
        sprite(755, 12, 16, 1, 0, STILL);
        sprite(354, 16, 16, 1, 0, STILL);

        // hero parts with the frames their sequences index
        int[][] hero = {{704, 5}, {702, 9}, {703, 4}, {705, 4}, {709, 2}, {708, 4}, {706, 3}, {707, 3}, {733, 2}, {744, 2}, {741, 2}};
        for (int i = 0; i < hero.length; i++) sprite(hero[i][0], 20, 22, hero[i][1], 2, STILL);

        // shots, grenade, explosion, muzzle flashes, pick-up popups
        sprite(710, 8, 4, 1, 2, STILL);
        sprite(716, 8, 8, 8, 2, CYCLE);
        sprite(736, 8, 8, 4, 2, CYCLE);
        sprite(739, 12, 6, 2, 2, CYCLE);
        sprite(735, 8, 8, 2, 2, CYCLE);
        sprite(717, 32, 32, 8, 2, CYCLE);
        sprite(738, 12, 12, 4, 1, STILL);
        sprite(199, 12, 12, 4, 1, STILL);
        int[] popups = {366, 367, 368, 369, 370, 187};
        for (int i = 0; i < popups.length; i++) sprite(popups[i], 16, 8, 1, 0, STILL);

        // pick-ups and crates
        int[] pickups = {749, 750, 751, 752, 753, 343};
        for (int i = 0; i < pickups.length; i++) sprite(pickups[i], 16, 16, 1, 0, PICKUP);
        int[] crates = {197, 198, 359, 360};
        for (int i = 0; i < crates.length; i++) sprite(crates[i], 24, 24, 1, 0, PICKUP);
        sprite(701, 32, 44, 1, 0, STILL);       // level exit

        // enemies: walker parts, flyer parts, chaser parts, the boss's herald
        int[][] walker = {{712, 8}, {711, 3}, {713, 4}, {715, 7}, {714, 4}, {28, 3}, {740, 3}};
        for (int i = 0; i < walker.length; i++) sprite(walker[i][0], 24, 40, walker[i][1], 2, STILL);
        int[][] flyer = {{725, 3}, {746, 2}, {319, 3}, {318, 2}};
        for (int i = 0; i < flyer.length; i++) sprite(flyer[i][0], 32, 20, flyer[i][1], 2, STILL);
        int[][] chaser = {{726, 5}, {745, 2}, {727, 1}};
        for (int i = 0; i < chaser.length; i++) sprite(chaser[i][0], 24, 24, chaser[i][1], 2, STILL);
        // the herald decides once a loop of its idle frames and may then call two walkers: four
        // ticks a frame pace those calls
        sprite(317, 40, 40, 3, 4, STILL);

        // boss parts at the sizes of its part table, its beam and the ending pieces
        int[][] boss = {{298, 94, 23}, {299, 107, 61}, {300, 30, 41}, {301, 41, 8}, {302, 47, 42}, {303, 44, 10},
                        {304, 41, 5}, {305, 47, 45}, {306, 43, 10}, {307, 35, 43}, {308, 119, 12}, {309, 119, 12}};
        for (int i = 0; i < boss.length; i++) sprite(boss[i][0], boss[i][1], boss[i][2], 1, 0, STILL);
        sprite(310, 16, 16, 1, 0, STILL);
        int[] ending = {311, 312, 313, 314};
        for (int i = 0; i < ending.length; i++) sprite(ending[i], 16, 16, 1, 0, STILL);

        // level objects with no image: start marker, spawners, boss markers, barrier
        record(700, 16, 16, 0, 0, 1, MARKER, 1, 700);
        int[] spawners = {47, 50, 52, 53, 54, 55, 718, 273, 316, 347, 348, 349, 742, 353, 315};
        for (int i = 0; i < spawners.length; i++) record(spawners[i], 16, 16, 0, 0, 20, SPAWNER, 1, spawners[i]);
        record(321, 16, 16, 0, 0, 0, STILL, 1, 321);
        record(850, 352, 176, 0, 0, 0, BARRIER, 1, 850);

        // background cells per level: open space, and ground where a cell holds a solid tile
        for (int level = 0; level < 4; level++)
        {
            sprite(901 + level, 88, 44, 1, 0, STILL);
            sprite(911 + level, 88, 44, 1, 0, STILL);
        }
    }

    // ---------------------------------------------------------------- levels

    /** A level: header, collision tiles up to the end mark 6, then objects. */
    static class Level
    {
        int columns, rows, cell;
        boolean[][] solid;
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();

        Level(int columns, int rows, int cell)
        {
            this.columns = columns;
            this.rows = rows;
            this.cell = cell;
            solid = new boolean[rows * TILE / 44][columns * TILE / 88];
        }

        void tile(int type, int column, int row)
        {
            solid[row * TILE / 44][column * TILE / 88] = true;
            tiles.write(type);
            short16(tiles, column);
            short16(tiles, row);
        }

        void floor(int type, int from, int to, int row)
        {
            for (int column = from; column <= to; column++) tile(type, column, row);
        }

        void object(int command, int id, int x, int y)
        {
            objects.write(command);
            short16(objects, id);
            short16(objects, x);
            short16(objects, y);
        }

        /** A layer-0 object standing on the top of the given row, by its top-left corner. */
        void place(int id, int column, int row)
        {
            object(1, id, column * TILE, row * TILE - ((int[]) records.get(Integer.valueOf(id)))[1]);
        }

        byte[] bytes()
        {
            for (int y = 0; y < solid.length; y++)
                for (int x = 0; x < solid[y].length; x++)
                    object(0, solid[y][x] ? cell + 10 : cell, x * 88, y * 44);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            int32(out, columns);
            int32(out, rows);
            out.write(TILE);
            out.write(TILE);
            out.write(tiles.toByteArray(), 0, tiles.size());
            out.write(6);
            out.write(objects.toByteArray(), 0, objects.size());
            return out.toByteArray();
        }
    }

    static byte[][] levels()
    {
        // level 0: a high ledge (camera region 0..36 x 0..4), then the low ground (31..50 x 2..6)
        Level l0 = new Level(50, 6, 901);
        l0.floor(1, 0, 30, 3);
        l0.floor(1, 31, 49, 5);
        l0.floor(1, 0, 30, 4);
        l0.floor(1, 0, 30, 5);
        l0.floor(1, 14, 15, 2);
        l0.place(700, 2, 3);
        l0.place(749, 8, 3);
        l0.place(751, 10, 3);
        l0.place(197, 20, 3);
        l0.place(718, 17, 3);
        l0.place(47, 26, 3);
        l0.place(273, 37, 4);
        l0.place(343, 40, 5);
        l0.place(718, 44, 5);
        l0.place(701, 48, 5);

        // level 1: flat ground with a half tile, a barrier holding enemies back
        Level l1 = new Level(56, 4, 902);
        l1.floor(1, 0, 55, 3);
        l1.floor(2, 12, 13, 2);
        l1.place(700, 2, 3);
        l1.place(752, 7, 3);
        l1.place(316, 16, 2);
        l1.place(198, 22, 3);
        l1.object(1, 850, 28 * TILE, 0);
        l1.place(50, 32, 3);
        l1.place(353, 33, 2);
        l1.place(52, 34, 3);
        l1.place(750, 40, 3);
        l1.place(359, 46, 3);
        l1.place(701, 54, 3);

        // level 2: a long run with every other enemy kind
        Level l2 = new Level(90, 4, 903);
        l2.floor(1, 0, 89, 3);
        l2.floor(1, 20, 21, 2);
        l2.floor(2, 40, 41, 2);
        l2.place(700, 2, 3);
        l2.place(753, 8, 3);
        l2.place(53, 15, 3);
        l2.place(54, 28, 3);
        l2.place(360, 34, 3);
        l2.place(55, 45, 3);
        l2.place(347, 55, 2);
        l2.place(749, 60, 3);
        l2.place(348, 65, 2);
        l2.place(349, 72, 2);
        l2.place(742, 80, 2);
        l2.place(701, 87, 3);

        // level 3: the boss room, with the herald's spawn points and no exit. Its floor is half
        // tiles, whose top is the height of the boss's beam, and the herald hovers over the middle,
        // where its dodges of one to three tiles keep it inside the room.
        Level l3 = new Level(8, 4, 904);
        l3.floor(2, 0, 7, 3);
        l3.place(700, 1, 3);
        l3.place(321, 2, 3);
        l3.place(321, 6, 3);
        l3.object(1, 315, (8 * TILE - 40) / 2, 2 * TILE - 16);

        return new byte[][]{l0.bytes(), l1.bytes(), l2.bytes(), l3.bytes()};
    }

    // ---------------------------------------------------------------- packs

    static ByteArrayOutputStream pack;

    static void entry(int type, int id, byte[] data)
    {
        pack.write(type);
        short16(pack, data.length);
        short16(pack, id);
        pack.write(data, 0, data.length);
    }

    static void images(int[] ids) throws IOException
    {
        for (int i = 0; i < ids.length; i++) entry(0, ids[i], png(ids[i]));
    }

    static void intRecords()
    {
        for (int i = 0; i < order.size(); i++)
        {
            Integer id = (Integer) order.elementAt(i);
            int[] r = (int[]) records.get(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            short16(out, r[0]);
            short16(out, r[1]);
            out.write(r[2]);
            out.write(r[3]);
            short16(out, r[4]);
            out.write(r[5]);
            out.write(r[6]);
            out.write(r[7]);
            short16(out, r[8]);
            entry(3, id.intValue(), out.toByteArray());
        }
    }

    static final int[] COMMON = {320, 760, 754, 757, 756, 758, 759, 755, 354, 734,
        704, 702, 703, 705, 709, 708, 706, 707, 733, 744, 741,
        710, 716, 717, 738, 199, 366, 367, 368, 369, 370, 187,
        749, 750, 751, 752, 753, 343, 197, 198, 359, 360, 701};
    static final int[] ENEMIES = {712, 711, 713, 715, 714, 28, 740, 725, 746, 319, 318, 726, 745, 727, 735, 736, 739};
    static final int[] BOSS = {317, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314};

    public static void main(String[] args) throws IOException
    {
        File dir = new File(args[0]);
        dir.mkdirs();
        prototypes();

        start();
        images(new int[]{2});
        write(dir, "pack1.c");

        start();
        intRecords();
        write(dir, "prototypes.c");

        start();
        images(new int[]{205, 801, 734});
        int[] sounds = {1000, 1019, 1020};
        for (int i = 0; i < sounds.length; i++) entry(1, sounds[i], midi(60 + i * 4));
        write(dir, "menu.c");

        // loaded once after the intro and never released: what every level draws
        start();
        images(COMMON);
        write(dir, "trns.c");

        start();
        images(ENEMIES);
        write(dir, "shared.c");

        start();
        byte[][] levels = levels();
        for (int i = 0; i < levels.length; i++) entry(2, i, levels[i]);
        write(dir, "levels.c");

        String[] levelPacks = {"pack2.c", "pack3.c", "pack4.c", "pack5.c"};
        for (int i = 0; i < levelPacks.length; i++)
        {
            start();
            images(new int[]{901 + i, 911 + i});
            // level 2 loads no shared.c, so its pack carries the enemies itself
            if (i == 2) images(ENEMIES);
            if (i == 3) images(BOSS);
            write(dir, levelPacks[i]);
        }

        // the map version reads it before every level; what all levels share is already in trns.c
        start();
        write(dir, "noise.c");
    }

    static void start()
    {
        pack = new ByteArrayOutputStream();
    }

    static void write(File dir, String name) throws IOException
    {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        pack.writeTo(out);
        out.close();
    }

    /** A flat-colour PNG at the record's sheet size, its colour taken from the id. */
    static byte[] png(int id) throws IOException
    {
        int[] r = (int[]) records.get(Integer.valueOf(id));
        BufferedImage image = new BufferedImage(r[0], r[1], BufferedImage.TYPE_INT_RGB);
        int colour = (id * 0x9E3779B1) >>> 8 | 0x404040;
        for (int y = 0; y < r[1]; y++)
            for (int x = 0; x < r[0]; x++)
                image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-track MIDI file that plays one note. */
    static byte[] midi(int note)
    {
        byte[] track = {0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('M'); out.write('T'); out.write('h'); out.write('d');
        int32be(out, 6);
        out.write(0); out.write(0); out.write(0); out.write(1); out.write(0); out.write(96);
        out.write('M'); out.write('T'); out.write('r'); out.write('k');
        int32be(out, track.length);
        out.write(track, 0, track.length);
        return out.toByteArray();
    }

    static void short16(ByteArrayOutputStream out, int value)
    {
        out.write(value & 255);
        out.write(value >> 8 & 255);
    }

    static void int32(ByteArrayOutputStream out, int value)
    {
        short16(out, value & 0xFFFF);
        short16(out, value >>> 16);
    }

    static void int32be(ByteArrayOutputStream out, int value)
    {
        out.write(value >>> 24);
        out.write(value >> 16 & 255);
        out.write(value >> 8 & 255);
        out.write(value & 255);
    }
}

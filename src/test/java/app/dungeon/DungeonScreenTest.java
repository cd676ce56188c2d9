/*
 * Builds a small level as bytes, stores them under resource id 9 and has DungeonScreen.loadLevel
 * read them before each test. It then checks the loaded tile map, background cells, sprites and
 * actions, and the static tile rules settleVertically, moveHorizontally and isPassable against
 * that map. The class setup boots the game once and loads shared data, so every test in the class
 * uses the same running MIDlet. Helper sprites are 16 px wide and count their own removals in the
 * field removed, which the deadly-tile checks read.
 */
package app.dungeon;

import static emulator.Handset.field;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Action;
import unnamed.ResourceLoader;
import unnamed.Sprite;

/** The level loader and the tile rules: settling, horizontal moves and passability. */
public class DungeonScreenTest
{
    /**
     * The screen whose loadLevel last filled the static tileMap that the static tile rules read.
     */
    private DungeonScreen level;
    /**
     * Counts onRemove calls of sprites made by sprite(); it starts at 0 in each test because JUnit
     * makes a new instance per test.
     */
    private int removed;

    @BeforeClass
    public static void intRecords() throws Exception
    {
        Play.boot(null); // a move onto a deadly tile asks the game for its hero
        ResourceLoader loader = new ResourceLoader();
        loader.totalBytes = 1;
        loader.loadShared(null, "prototypes.c");
    }

    /**
     * Writes the low 16 bits little-endian: the low byte first, then value >> 8, of which write
     * keeps only the low 8 bits; so 8 becomes the bytes 8, 0.
     */
    private static void short16(ByteArrayOutputStream out, int value)
    {
        out.write(value & 255);
        out.write(value >> 8);
    }

    /**
     * An 8 x 4 map of 44-px tiles. Row 3: solid, half, slope down, slope up, deadly, then open;
     * a solid block at column 6, row 1. Then a background cell and objects, one of an unknown kind.
     */
    @Before
    public void loadLevel() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // not read
        short16(out, 8); // columns and rows, 32-bit
        short16(out, 0);
        short16(out, 4);
        short16(out, 0);
        // Tile width and height in px, one byte each: 8 x 44 makes the map 352 px wide and 4 x 44
        // makes it 176 px high.
        out.write(44);
        out.write(44);
        // Each entry is kind, column, row: kinds 1 to 5 fill columns 0 to 4 of row 3, and a kind-1
        // block sits at column 6, row 1.
        int[][] tiles = {{1, 0, 3}, {2, 1, 3}, {3, 2, 3}, {4, 3, 3}, {5, 4, 3}, {1, 6, 1}};
        for (int i = 0; i < tiles.length; i++)
        {
            out.write(tiles[i][0]);
            short16(out, tiles[i][1]);
            short16(out, tiles[i][2]);
        }
        // The object count, then per object a type byte and three 16-bit values: kind, x, y.
        out.write(6);
        // Type 0 becomes a background cell: x 88 and y 44 over 88 x 44 cells land in cells[1][1] =
        // 901; type 7 yields nothing in the expected sprites or actions.
        int[][] objects = {{0, 901, 88, 44}, {1, 749, 10, 20}, {1, 850, 176, 0}, {2, 701, 300, 0}, {7, 1, 2, 3}, {1, 47, 50, 60}};
        for (int i = 0; i < objects.length; i++)
        {
            out.write(objects[i][0]);
            for (int j = 1; j < 4; j++) short16(out, objects[i][j]);
        }
        ((Hashtable) field(ResourceLoader.class, "byteData")).put(Integer.valueOf(9), out.toByteArray());
        level = new DungeonScreen(9, null, (short) 6);
        level.loadLevel();
    }

    private Sprite sprite(int x, int y, int speed)
    {
        // The anonymous subclass only adds the removal count; everything else is the plain Sprite
        // placed on this level.
        Sprite s = new Sprite(x, y, level, 0)
        {
            public void onRemove()
            {
                removed++;
            }
        };
        s.width = 16;
        s.speed = speed;
        return s;
    }

    private int settled(int x)
    {
        Sprite s = sprite(x, 100, 0);
        // At 4 px a frame, 40 frames cover 160 px, enough to take y 100 down to the map's last row
        // at 175.
        for (int i = 0; i < 40; i++) DungeonScreen.settleVertically(s);
        assertFalse(s.airborne);
        return s.y;
    }

    private int moved(int x, int y, int dir, int speed)
    {
        Sprite s = sprite(x, y, speed);
        DungeonScreen.moveHorizontally(s, dir, 0);
        return s.x;
    }

    @Test
    public void loadLevelReadsTilesBackgroundAndObjects() throws Exception
    {
        int[][] map = (int[][]) field(DungeonScreen.class, "tileMap");
        assertEquals(4, map.length);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 0, 0, 0}, map[3]);
        assertEquals(1, map[1][6]);
        int[][] cells = (int[][]) field(DungeonScreen.class, "tileImages");
        // 352 / 88 gives 4 columns and 176 / 44 gives 4 rows of background cells.
        assertEquals("88 x 44 background cells", "4 x 4", cells.length + " x " + cells[0].length);
        assertEquals(901, cells[1][1]);

        StringBuffer found = new StringBuffer();
        Vector sprites = (Vector) field(level, "addedSprites");
        for (int i = 0; i < sprites.size(); i++)
        {
            Sprite s = (Sprite) sprites.elementAt(i);
            found.append(s.getClass().getSimpleName() + " " + s.kind + " " + s.x + "," + s.y + " layer " + s.layer + "; ");
        }
        // The expected y values add 16 for kinds 749 and 47 and 44 for kind 701, while the trigger
        // of kind 850 keeps y 0; type 2 puts kind 701 on layer 4.
        assertEquals("top-left corners become bottom-left; the unknown kind is skipped",
            "Sprite 749 10,36 layer 0; Trigger 850 176,0 layer 0; Sprite 701 300,44 layer 4; Sprite 47 50,76 layer 0; ", found.toString());

        found.setLength(0);
        Vector actions = (Vector) field(level, "addedActions");
        for (int i = 0; i < actions.size(); i++)
        {
            found.append(((Sprite) field(actions.elementAt(i), "sprite")).kind + ":" + field(actions.elementAt(i), "opcode") + " ");
        }
        assertEquals("pick-up and exit are touched (12), the spawner counts (2)", "749:12 701:12 47:2 ", found.toString());
        assertTrue(level.ready);
    }

    @Test
    public void spritesFallAndSettleOnEachTileKind()
    {
        Sprite s = sprite(220, 20, 0);
        DungeonScreen.settleVertically(s);
        // x 220 is over open column 5, so one frame moves y from 20 to 24.
        assertEquals("4 px a frame in open air", 24, s.y);
        assertTrue(s.airborne);

        // The expected heights fit the column under the sprite's middle, x + 8, with y as its
        // lowest row: x 0 gives column 0, solid, whose top at 3 * 44 = 132 leaves y 131.
        assertEquals("on a solid tile", 131, settled(0));
        s = sprite(36, 140, 0);
        DungeonScreen.settleVertically(s);
        assertEquals("falling into the empty half of a half tile", 144, s.y);
        assertEquals("on a half tile", 132 + 22, settled(36));
        // x 90 gives a middle of 98, 10 px into column 2, which starts at 88, so y = 176 - 10 =
        // 166; x 134 gives 142, 10 px into column 3, so y = 132 + 10.
        assertEquals("on the slope down, 10 px into the tile", 132 + 44 - 10, settled(90));
        assertEquals("on the slope up", 132 + 10, settled(134));
        assertEquals("at the bottom of the map", 175, settled(240));
        assertEquals(0, removed);
        // The middle 192 is over column 4, the deadly tile, so the sprite falls to 175 and is
        // removed on the way.
        assertEquals("through a deadly tile", 175, settled(184));
        assertTrue("removed by it", removed > 0);
    }

    @Test
    public void horizontalMovesStopAtWallsEdgesAndTheBarrier()
    {
        assertEquals("open ground", 224, moved(220, 131, 1, 4));
        // A step of 8 from 240 would push the sprite into the block of column 6 at 264; it stops
        // at 247, where x + 16 = 263 is one px short.
        assertEquals("wall ahead", 6 * 44 - 16 - 1, moved(240, 80, 1, 8));
        // 312 - 8 = 304 would lie inside the block, which spans 264 to 307, so the sprite stops at
        // 309.
        assertEquals("wall behind", 7 * 44 + 1, moved(312, 80, -1, 8));
        assertEquals("left edge", 0, moved(2, 131, -1, 4));
        assertEquals("right edge", 8 * 44 - 16 - 1, moved(330, 131, 1, 8));
        // A step of 4 to the left from 90 to 86 lifts y from 170 to the half tile's surface, 132 +
        // 22.
        Sprite s = sprite(90, 170, 4);
        DungeonScreen.moveHorizontally(s, -1, 0);
        assertEquals("steps onto a half tile", 86, s.x);
        assertEquals(132 + 22, s.y);
        s = sprite(160, 150, 4);
        DungeonScreen.moveHorizontally(s, 1, 0);
        assertEquals("onto a deadly tile, above its bottom", 0, removed);
        // At y 175 the same step onto the deadly tile removes the sprite, where at y 150 it did
        // not.
        s.y = 175;
        DungeonScreen.moveHorizontally(s, 1, 0);
        assertEquals("at its bottom", 1, removed);

        int[] parts = {704, 702, 703, 705, 709, 708, 706, 707, 733, 744, 741};
        Sprite[] sprites = new Sprite[parts.length];
        // The eleven part sprites are created on layer 2 and make up the hero's body.
        for (int i = 0; i < parts.length; i++) sprites[i] = level.createSprite(parts[i], 0, 0, 2);
        PlayerActor hero = new PlayerActor(sprites, 100, 131, level, 2);
        // The third argument acts as the view's left edge: 100 - 4 = 96 lies left of 98, so the
        // hero stays put, while with 90 the step goes through.
        DungeonScreen.moveHorizontally(hero, -1, 98);
        assertEquals("the hero stays right of the view's left edge", 100, hero.x);
        DungeonScreen.moveHorizontally(hero, -1, 90);
        assertEquals(96, hero.x);

        hero.x = 170;
        // Event 16 with a kind-850 trigger raises the barrier, and event 17 below clears it.
        level.handleEvent((short) 16, new Trigger(850, new int[]{88, 176, 0, 0, 0, 16, 1, 0, 850}, 100, 0, level, 0));
        DungeonScreen.moveHorizontally(hero, 1, 0);
        assertEquals("the barrier holds the hero", 170, hero.x);
        level.handleEvent((short) 17, null);
        DungeonScreen.moveHorizontally(hero, 1, 0);
        assertEquals("until it clears", 174, hero.x);
    }

    /** Runs the action until it ends, at most 100 frames. */
    private void run(Action action) throws Exception
    {
        Vector ended = (Vector) field(level, "removedActions");
        // Stops once the action shows up in removedActions; an action that never ends just leaves
        // the sprite where 100 frames took it.
        for (int i = 0; i < 100 && !ended.contains(action); i++) action.update();
    }

    @Test
    public void glidesEndOnlyWhereBothXAndYAreReached() throws Exception
    {
        Sprite s = sprite(0, 0, 0);
        // Opcode 34 moves a px a frame on each axis; y reaches 3 after 3 frames, but the action
        // runs on until x reaches 10 as well.
        run(new Action(s, 34, new int[]{10, 3}, 0));
        assertEquals("a pixel a frame on each axis", "10,3", s.x + "," + s.y);
        s = sprite(4, 100, 0);
        // Boss.offsets is static, so these zeroes stay for any later test in this JVM.
        Boss.offsets[0][0] = Boss.offsets[0][1] = 0;
        run(new Action(s, 27, new int[]{0}, 0));
        assertTrue("an eighth of the gap a frame, to under 8 px", s.y < 8);
    }

    @Test
    public void onlyOpenSpaceAndTheUpperHalfOfHalfTilesArePassable()
    {
        int[][] passable = {{230, 100}, {50, 140}};
        // Blocked are the solid tile, the lower half of the half tile (y 160), both slopes, and
        // points at the map's edges: x 0, x 352, y 176 and y -1.
        int[][] blocked = {{10, 140}, {50, 160}, {100, 140}, {150, 140}, {0, 100}, {352, 100}, {100, 176}, {100, -1}};
        for (int i = 0; i < passable.length; i++) assertTrue(DungeonScreen.isPassable(sprite(passable[i][0], passable[i][1], 0)));
        for (int i = 0; i < blocked.length; i++)
        {
            assertFalse(blocked[i][0] + "," + blocked[i][1], DungeonScreen.isPassable(sprite(blocked[i][0], blocked[i][1], 0)));
        }
    }
}

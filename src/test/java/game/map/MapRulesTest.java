package game.map;

import static emulator.Handset.*;
import static game.map.Play.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.ResourceCache;
import app.game.Sprite;
import app.game.SpriteAction;

/** Rules under the levels: reading a level's raw record, settling on tiles and moving along them. */
public class MapRulesTest
{
    @BeforeClass
    public static void startUp() throws Exception
    {
        Play.startStopped();
    }

    private static MapScreen load(int level, byte[] data) throws Exception
    {
        MapScreen map = new MapScreen(level, (message, sprite) -> {}, (short) 6);
        Method load = MapScreen.class.getDeclaredMethod("loadLevel", byte[].class);
        load.setAccessible(true);
        load.invoke(map, data);
        return map;
    }

    private static void tiles(int size, int[][] kinds)
    {
        MapScreen.tileWidth = MapScreen.tileHeight = size;
        MapScreen.tileMap = kinds;
    }

    private static int ends;

    /** An 8-pixel wide sprite standing with its bottom at y; its end is counted. */
    private static Sprite sprite(int x, int y)
    {
        Sprite sprite = new Sprite(x, y, null, 0)
        {
            public void onEnd()
            {
                ends++;
            }
        };
        sprite.frameWidth = 8;
        sprite.speed = 4;
        return sprite;
    }

    private static Sprite settled(int x, int y)
    {
        Sprite sprite = sprite(x, y);
        MapScreen.settleSprite(sprite);
        return sprite;
    }

    @Test
    public void levelRecordGivesTheTilesTheBackgroundAndTheObjects() throws Exception
    {
        Bytes level = new Bytes().u8(0).u32(4).u32(2).u8(44).u8(44)
            .u8(1).u16(0).u16(1).u8(2).u16(3).u16(1).u8(6)
            .u8(0).u16(902).u16(88).u16(44)     // a background cell, snapped to the 88x44 grid
            .u8(1).u16(749).u16(10).u16(20)     // a pick-up, given by its top-left corner
            .u8(1).u16(850).u16(44).u16(0)      // mode 16: a barrier
            .u8(2).u16(701).u16(100).u16(0)     // the exit, on layer 4
            .u8(7).u16(749).u16(0).u16(0)       // no such command: skipped
            .u8(1).u16(9999).u16(0).u16(0)      // no such object: the list ends here
            .u8(1).u16(749).u16(0).u16(0);
        MapScreen map = load(0, level.bytes());
        assertEquals(44, MapScreen.tileWidth);
        assertArrayEquals(new int[][]{{0, 0, 0, 0}, {1, 0, 0, 2}}, MapScreen.tileMap);
        assertArrayEquals(new int[][]{{0, 0}, {0, 902}}, MapScreen.tileImageGrid);

        Vector added = (Vector) field(map, "pendingSpriteAdds");
        assertEquals(3, added.size());
        Sprite pickup = (Sprite) added.elementAt(0), exit = (Sprite) added.elementAt(2);
        assertEquals(749, pickup.animId);
        assertEquals(0, pickup.layer);
        assertEquals(10, pickup.x);
        assertEquals(20 + 16, pickup.y);
        // from a sheet of two rows, the bottom is one 10-px frame below the top
        assertEquals(7 + 10, new Sprite(1, new int[]{8, 20, 0, 1, 0, 0, 1, 2, 0}, null, 5, 7, map, 0).y);
        assertTrue(added.elementAt(1) instanceof TriggerZone);
        assertEquals(701, exit.animId);
        assertEquals(4, exit.layer);
        // pick-ups and the exit wait for the hero's touch; the barrier does not
        Vector actions = (Vector) field(map, "pendingActionAdds");
        assertEquals(2, actions.size());
        assertSame(pickup, field(actions.elementAt(0), "target"));
        assertSame(exit, field(actions.elementAt(1), "target"));
        assertEquals(12, field(actions.elementAt(1), "opcode"));
    }

    @Test
    public void everyLevelFillsItsCameraRegionsStartsOnceAndOnlyTheBossRoomHasNoExit() throws Exception
    {
        short[][] regions = (short[][]) field(MapScreen.class, "cameraRegions");
        for (int level = 0; level < 4; level++)
        {
            MapScreen map = load(level, ResourceCache.getRawBytes(level));
            for (int r = 0; r < regions[level].length; r += 4)
            {
                assertTrue(regions[level][r + 1] <= MapScreen.tileMap[0].length && regions[level][r + 3] <= MapScreen.tileMap.length);
                // the background is drawn from whole 88x44 cells over all of the region
                assertTrue(regions[level][r + 1] * MapScreen.tileWidth <= MapScreen.tileImageGrid[0].length * 88);
                assertTrue(regions[level][r + 3] * MapScreen.tileHeight <= MapScreen.tileImageGrid.length * 44);
            }
            for (int y = 0; y < MapScreen.tileMap.length; y++)
                for (int x = 0; x < MapScreen.tileMap[y].length; x++)
                    assertTrue("a kind settling can handle", MapScreen.tileMap[y][x] <= 5);
            int starts = 0, exits = 0, bosses = 0;
            Vector added = (Vector) field(map, "pendingSpriteAdds");
            for (int i = 0; i < added.size(); i++)
            {
                int id = ((Sprite) added.elementAt(i)).animId;
                starts += id == 700 ? 1 : 0;
                exits += id == 701 ? 1 : 0;
                bosses += id == 315 ? 1 : 0;
            }
            assertEquals("level " + level, 1, starts);
            assertEquals("level " + level, level < 3 ? 1 : 0, exits);
            assertEquals("level " + level, level == 3 ? 1 : 0, bosses);
        }
    }

    @Test
    public void spritesFallFourPixelsAStepAndRestOnWhatTheTileHolds()
    {
        // 16-pixel tiles: a floor in row 2, then in row 1 a half tile and the two slopes, an
        // open column and a hazard at the map's bottom
        tiles(16, new int[][]{{0, 0, 0, 0, 0, 0}, {0, 2, 3, 4, 0, 0}, {1, 1, 1, 1, 0, 5}});
        Sprite falling = settled(0, 2);
        assertEquals(6, falling.y);
        assertTrue(falling.dead);
        Sprite landed = settled(0, 30);
        assertEquals(31, landed.y);
        assertFalse(landed.dead);
        assertEquals(24, settled(16, 22).y);    // the half tile's middle
        assertEquals(28, settled(32, 26).y);    // kind 3 rises to the right: 4 px in, 12 below the top
        assertEquals(20, settled(48, 18).y);    // kind 4 falls to the right: 4 px in, 4 below the top
        assertEquals(47, settled(64, 45).y);    // the bottom of the map
        ends = 0;
        Sprite burnt = settled(80, 45);
        assertEquals(1, ends);
        assertEquals(47, burnt.y);
    }

    /** Runs the action until it ends, at most 100 fires. */
    private static void run(MapScreen map, SpriteAction action) throws Exception
    {
        Vector ended = (Vector) field(map, "pendingActionRemovals");
        for (int i = 0; i < 100 && !ended.contains(action); i++) action.step();
    }

    @Test
    public void glidesEndOnlyWhereBothXAndYAreReached() throws Exception
    {
        tiles(16, new int[4][4]);
        MapScreen map = new MapScreen(0, null, (short) 6);
        Sprite sprite = new Sprite(0, 0, map, 0);
        run(map, new SpriteAction(sprite, 34, new int[]{10, 3}, 0));
        assertEquals("a pixel a fire on each axis", "10,3", sprite.x + "," + sprite.y);
        sprite = new Sprite(4, 100, map, 0);
        Station.partOffsets[0][0] = Station.partOffsets[0][1] = 0;
        run(map, new SpriteAction(sprite, 27, new int[]{0}, 0));
        assertTrue("an eighth of the gap a fire, to under 8 px", sprite.y < 8);
    }

    @Test
    public void standingNeedsAnOpenCellOrTheTopHalfOfAHalfTile() throws Exception
    {
        tiles(16, new int[][]{{0, 0, 0, 0}, {0, 2, 3, 4}, {1, 1, 1, 1}});
        MapScreen map = new MapScreen(0, null, (short) 6);
        int[][] places = {{5, 10, 1}, {0, 10, 0}, {5, 40, 0}, {20, 17, 1}, {20, 26, 0}, {36, 20, 0}, {52, 20, 0}, {5, 48, 0}, {64, 10, 0}};
        for (int i = 0; i < places.length; i++)
            assertEquals("place " + i, places[i][2] == 1, map.canStandAt(sprite(places[i][0], places[i][1])));
    }

    @Test
    public void wallsStopAMoveOnePixelShortAndHalfTilesLiftIt()
    {
        tiles(16, new int[][]{{0, 0, 1, 0, 2, 0, 5, 0}, {1, 1, 1, 1, 1, 1, 1, 1}});
        int[][] moves = {
            // x, direction, x after, y after
            {20, 1, 23, 15}, {50, -1, 49, 15}, {52, -1, 48, 15}, {56, 1, 60, 8}, {2, -1, 0, 15}, {118, 1, 119, 15}};
        for (int i = 0; i < moves.length; i++)
        {
            Sprite sprite = sprite(moves[i][0], 15);
            MapScreen.moveSprite(sprite, moves[i][1], 0, 0);
            assertEquals("move " + i, moves[i][2], sprite.x);
            assertEquals("move " + i, moves[i][3], sprite.y);
        }
        // a hazard ends anyone walking into it at its bottom, and only the hero goes on
        ends = 0;
        MapScreen.moveSprite(sprite(84, 11), 1, 0, 0);
        assertEquals("above its bottom", 0, ends);
        Sprite enemy = sprite(84, 15);
        MapScreen.moveSprite(enemy, 1, 0, 0);
        assertEquals(1, ends);
        assertEquals(84, enemy.x);
    }

    @Test
    public void heroCannotWalkBackOutOfTheViewButInTheBossRoom() throws Exception
    {
        tiles(44, new int[8][20]);
        MapScreen map = new MapScreen(0, null, (short) 6);
        map.placeSprite(null, 200, 131);
        GameWorld hero = canvas().world;
        MapScreen.moveSprite(hero, -1, 197, 0);    // the view's left edge at 197 is a wall
        assertEquals(200, hero.x);
        MapScreen.moveSprite(hero, -1, 100, 0);
        assertEquals(196, hero.x);
        new MapScreen(3, null, (short) -1);
        MapScreen.moveSprite(hero, -1, 197, 0);
        assertEquals(192, hero.x);
    }
}

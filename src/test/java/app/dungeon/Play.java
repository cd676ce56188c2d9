package app.dungeon;

import static emulator.Handset.*;

import javax.microedition.rms.RecordStore;

import unnamed.GameState;

/**
 * Drives the dungeon version (unnamed.WRAPPER) through its own screens by keys, for the tests of
 * this package: one MIDlet a JVM, brought back to the main menu or a fresh level before each test.
 */
final class Play
{
    static final int MAIN = 0, CONTROLS = 1, CREDITS = 2, THE_END = 3, GAME_OVER = 4, MISSION = 5;

    private Play()
    {
    }

    /** Starts the MIDlet, stores the record (if any) before the game reads it, and passes the ad screen. */
    static void boot(byte[] record) throws Exception
    {
        if (GameState.game != null) return;
        start("unnamed.WRAPPER");
        if (record != null)
        {
            RecordStore rs = RecordStore.openRecordStore("DND", true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        }
        passAdScreen();
        waitFor("the mission screen", () -> scene() instanceof MenuScreen && screen() == MISSION, 20000);
    }

    /** The ad stand-in's screen: a soft key opens its menu, '1' runs its only command. */
    static void passAdScreen() throws Exception
    {
        final Object ad = current();
        press(LEFT_SOFT);
        pressUntil('1', "the ad screen to hand over", () -> current() != ad, 5000);
    }

    /** The main menu, from wherever the game is: the pause menu's last row, or fire on the other screens. */
    static void menu() throws Exception
    {
        boot(null);
        long end = System.currentTimeMillis() + 20000;
        while (!(scene() instanceof MenuScreen && screen() == MAIN && state() == 6))
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the main menu");
            if (state() == 4)
            {
                press(DOWN);
                press(DOWN);
                press(FIRE);
            }
            else if (state() == 6) press(scene() instanceof DungeonScreen ? RIGHT_SOFT : FIRE);
            pause(300);
        }
    }

    /** Moves the menu's highlight to the row and selects it, until the condition holds. */
    static void choose(final int row, String what, Condition done) throws Exception
    {
        pressUntil(DOWN, "row " + row, () -> lane() == row, 5000);
        pressUntil(FIRE, what, done, 5000);
    }

    /** A new game from the menu, up to the hero standing in level 0. */
    static DungeonScreen newGame() throws Exception
    {
        menu();
        choose(0, "a new game", () -> !(scene() instanceof MenuScreen));
        return level(0);
    }

    /** Waits for level n to run with its hero placed. */
    static DungeonScreen level(final int n) throws Exception
    {
        waitFor("level " + n + " with its hero", () -> scene() instanceof DungeonScreen && ((DungeonScreen) scene()).hero != null
            && field(DungeonScreen.class, "level").equals(Integer.valueOf(n)) && state() == 6, 10000);
        return (DungeonScreen) scene();
    }

    static GameState game()
    {
        return GameState.game;
    }

    static PlayerActor hero()
    {
        return GameState.game.player;
    }

    static Object scene() throws Exception
    {
        return GameState.game == null ? null : field(GameState.game, "currentScreen");
    }

    static int state() throws Exception
    {
        return ((Short) field(GameState.game, "state")).intValue();
    }

    static int screen() throws Exception
    {
        return ((Integer) field(MenuScreen.class, "screen")).intValue();
    }

    static int lane() throws Exception
    {
        return ((Integer) field(MenuScreen.class, "lane")).intValue();
    }

    /** The first sprite of the layer that is of the type, or null. */
    static Object find(DungeonScreen level, int layer, Class type)
    {
        for (int i = 0; i < level.layers[layer].size(); i++)
        {
            if (type.isInstance(level.layers[layer].elementAt(i))) return level.layers[layer].elementAt(i);
        }
        return null;
    }

    /** Record 1 of the store "DND". */
    static byte[] record() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("DND", true);
        try
        {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        }
        finally
        {
            rs.closeRecordStore();
        }
    }
}

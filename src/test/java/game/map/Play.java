package game.map;

import static emulator.Handset.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import app.game.GameCanvas;
import app.game.Sprite;
import emulator.Handset;

/**
 * Drives the map version the way a player does, through the harness, and reads back what the
 * game keeps: its scene, the menu's state, the level and the record store.
 */
final class Play
{
    static final int MENU = 0, CONTROLS = 1, CREDITS = 2, WIN = 3, LOSE = 4, MISSION = 5;

    static GameCanvas canvas()
    {
        return GameCanvas.instance;
    }

    static Object scene() throws Exception
    {
        return field(GameCanvas.instance, "currentScene");
    }

    /** The canvas state: 4 is the pause box, 6 a running scene. */
    static int state() throws Exception
    {
        return ((Short) field(GameCanvas.instance, "state")).intValue();
    }

    static boolean menuAt(int screenState) throws Exception
    {
        return scene() instanceof MenuScreen && ((Integer) field(MenuScreen.class, "screenState")).intValue() == screenState;
    }

    static int row() throws Exception
    {
        return ((Integer) field(MenuScreen.class, "selectedRow")).intValue();
    }

    static void until(String what, Condition condition) throws Exception
    {
        waitFor(what, condition, 15000);
    }

    /** Starts the MIDlet and waits through the intro for the "Mission begins" screen. */
    static void start() throws Exception
    {
        Handset.start("game.map.DND");
        waitFor("the mission screen", () -> menuAt(MISSION), 20000);
    }

    /** Starts the MIDlet and stops its frame loop at the mission screen, so no frame takes a key, a sound, a pack or a level static from the test. */
    static void startStopped() throws Exception
    {
        start();
        Thread loop = (Thread) field(canvas(), "gameThread");
        canvas().stopThread();
        loop.join(2000);
    }

    /** Leaves whatever the game shows (level, pause box, any menu screen) for the main menu. */
    static void toMenu() throws Exception
    {
        for (int i = 0; !menuAt(MENU); i++)
        {
            if (i == 40) throw new AssertionError("the main menu is out of reach");
            if (state() == 4)
            {
                press(DOWN);
                press(DOWN);
                press(FIRE);
            }
            else press(scene() instanceof MapScreen ? RIGHT_SOFT : FIRE);
            pause(150);
        }
    }

    /** Picks a main menu row (0 new game ... 5 exit) with the keys and fires it. */
    static void choose(int wanted) throws Exception
    {
        toMenu();
        while (row() != wanted) press(DOWN);
        press(FIRE);
    }

    /** Waits until the given level runs with its hero placed, and returns the hero. */
    static GameWorld inLevel(int level) throws Exception
    {
        until("level " + level, () -> {
            Vector[] layers = layers();
            return MapScreen.levelIndex == level && layers != null && layers[2].contains(canvas().world);
        });
        return canvas().world;
    }

    /** The layers of the running level, or null while none runs. */
    static Vector[] layers() throws Exception
    {
        Object scene = scene();
        return scene instanceof MapScreen ? ((MapScreen) scene).layers : null;
    }

    static GameWorld newGame() throws Exception
    {
        choose(0);
        return inLevel(0);
    }

    /**
     * Goes to the main menu, leaves in the store the record an earlier session would have saved,
     * and reads it as startup does, which starts with no hero.
     */
    static void savedAt(byte[] record) throws Exception
    {
        toMenu();
        canvas().world = null;
        RecordStore store = RecordStore.openRecordStore("DND", true);
        if (store.getNumRecords() > 0) store.setRecord(1, record, 0, record.length);
        else store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        canvas().loadGame();
    }

    static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("DND", true);
        try
        {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** A sprite of the given class in a layer of the running level, or null. */
    static Actor find(int layer, Class type) throws Exception
    {
        return nearest(layer, type, null);
    }

    /** Of the sprites of the given class in a layer, the one nearest to the given sprite. */
    static Actor nearest(int layer, Class type, Sprite to) throws Exception
    {
        Vector[] layers = layers();
        Object[] sprites = layers == null ? new Object[0] : layers[layer].toArray();
        Actor found = null;
        for (int i = 0; i < sprites.length; i++)
        {
            if (type.isInstance(sprites[i]) && (found == null || to != null
                && Math.abs(((Actor) sprites[i]).x - to.x) < Math.abs(found.x - to.x))) found = (Actor) sprites[i];
        }
        return found;
    }
}

package game.map;

import static emulator.Handset.*;
import static game.map.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.game.GameCanvas;
import app.game.ResourceCache;

/** Jobs 1 and 12: the start up to "Mission begins / Press fire", and Exit from the menu. */
public class StartExitTest
{
    private static Object intro;

    @BeforeClass
    public static void startUp() throws Exception
    {
        emulator.Handset.start("game.map.DND");
        waitFor("the first scene", () -> (intro = scene()) != null, 5000);
        waitFor("the mission screen", () -> menuAt(MISSION), 20000);
    }

    @Test
    public void startShowsTheIntroLoadsThePacksAndReachesTheMissionScreen() throws Exception
    {
        assertEquals("ImageTransition", intro.getClass().getSimpleName());
        // its end asks for the stage pack, whose end asks for the levels and the mission screen
        assertEquals(3, ((Short) field(intro, "state")).intValue());
        for (int level = 0; level < 4; level++) assertNotNull(ResourceCache.getRawBytes(level));
        assertNotNull(ResourceCache.getImage(ResourceCache.getLayout(320)[8]));
        assertNotNull(ResourceCache.getImage(ResourceCache.getLayout(734)[8]));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        GameCanvas canvas = canvas();
        choose(5);
        waitFor("the MIDlet to end", () -> DND.instance == null, 5000);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DND);
        assertNull(field(canvas, "gameThread"));
    }
}

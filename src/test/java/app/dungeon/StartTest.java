/*
 * Starts the MIDlet itself, without Play.boot, so it can see the ad screen before any game exists.
 * It then passes that screen and follows the intro to the mission screen and on to the main menu,
 * checking which images and data are loaded at each stage.
 */
package app.dungeon;

import static emulator.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameState;
import unnamed.MenuCanvas;
import unnamed.ResourceLoader;

/** Jobs 13 (the ad screen before the game) and 1 (intro, packs, "Mission begins / Press fire"). */
public class StartTest
{
    @Test
    public void adScreenThenIntroThenMissionScreen() throws Exception
    {
        start("unnamed.WRAPPER");
        assertTrue("the ad screen comes first", showing(MenuCanvas.class));
        assertNull("no game before the ad screen hands over", GameState.game);

        Play.passAdScreen();
        // Once the ad screen hands over, the game canvas is the current Displayable.
        assertSame(GameState.game, current());
        assertEquals("the intro splash", "FadeScene", Play.scene().getClass().getSimpleName());
        assertNotNull("the intro's packs", ResourceLoader.getImage(2));

        waitFor("the mission screen", () -> Play.scene() instanceof MenuScreen, 15000);
        assertEquals(Play.MISSION, Play.screen());
        assertNotNull("trns.c, loaded after the intro", ResourceLoader.getImage(320));
        assertNotNull("levels.c", ResourceLoader.getByteData(3));
        pressUntil(FIRE, "the menu", () -> Play.screen() == Play.MAIN, 3000);
    }
}

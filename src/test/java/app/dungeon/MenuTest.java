/*
 * Checks the main menu through the keypad: six rows that wrap around, the controls and credits
 * screens and the way back from them, and the sound row. The sound flag is stored in record byte 6
 * and decides whether title music 1000 plays. Each test first returns to the main menu through
 * Play.menu.
 */
package app.dungeon;

import static emulator.Handset.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameState;
import unnamed.ResourceLoader;

/** Jobs 2 (main menu), 3 (controls and credits) and 4 (sound on/off kept in "DND"). */
public class MenuTest
{
    @Before
    public void atTheMenu() throws Exception
    {
        Play.menu();
    }

    @Test
    public void sixRowsUpDownAndFireSelects() throws Exception
    {
        pressUntil(UP, "the first row", () -> Play.lane() == 0, 5000);
        press(UP);
        // Up from row 0 goes to row 5; the three downs below then wrap through 0 and 1 to reach 2.
        assertEquals("up from the first row wraps to exit", 5, Play.lane());
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(2, Play.lane());
        pressUntil(FIRE, "the controls", () -> Play.screen() == Play.CONTROLS, 3000);
    }

    @Test
    public void controlsAndCreditsLeadBackToTheMenu() throws Exception
    {
        Play.choose(2, "the controls", () -> Play.screen() == Play.CONTROLS);
        pressUntil(FIRE, "the menu", () -> Play.screen() == Play.MAIN, 3000);
        Play.choose(4, "the credits", () -> Play.screen() == Play.CREDITS);
        pressUntil(RIGHT_SOFT, "the menu", () -> Play.screen() == Play.MAIN, 3000);
        // Back from the credits, the highlight stays on row 4.
        assertEquals(4, Play.lane());
    }

    @Test
    public void soundRowTogglesTheSoundAndStoresIt() throws Exception
    {
        for (int i = 0; i < 2; i++)
        {
            final boolean before = GameState.soundOn;
            Play.choose(3, "the sound to flip", () -> GameState.soundOn != before);
            pause(100);
            assertEquals("the stored sound flag", GameState.soundOn ? 1 : 0, Play.record()[6]);
            assertEquals("the title music follows the flag", GameState.soundOn ? ResourceLoader.getPlayer(1000) : null,
                field(GameState.class, "currentPlayer"));
        }
    }
}

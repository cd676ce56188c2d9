/*
 * Drives the main menu of the one running game with keys and checks where each press leads,
 * reading the menu's state and the stored record by reflection through Play.
 */
package game.map;

import static emulator.Handset.*;
import static game.map.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameCanvas;

/** Jobs 2 to 4: the main menu, its controls and credits screens, and its sound row. */
public class MenuTest
{
    @BeforeClass
    public static void startUp() throws Exception
    {
        Play.start();
    }

    @Test
    public void upAndDownRunRoundTheSixRows() throws Exception
    {
        toMenu();
        while (row() != 0) press(UP);
        for (int i = 1; i <= 6; i++)
        {
            // Six presses of DOWN visit rows 1 to 5 and then wrap to 0, which i % 6 gives on the
            // sixth pass.
            int next = i % 6;
            press(DOWN);
            until("row " + next, () -> row() == next);
        }
        // UP from row 0 wraps to the last row, 5.
        press(UP);
        until("the last row", () -> row() == 5);
    }

    @Test
    public void controlsAndCreditsLeadBackToTheMenu() throws Exception
    {
        choose(2);
        until("the controls", () -> menuAt(CONTROLS));
        press(RIGHT_SOFT);
        until("the menu", () -> menuAt(MENU));
        choose(4);
        until("the credits", () -> menuAt(CREDITS));
        press(FIRE);
        until("the menu", () -> menuAt(MENU));
    }

    @Test
    public void soundRowSwitchesTheMusicAndStoresIt() throws Exception
    {
        boolean on = GameCanvas.musicEnabled;
        for (int i = 0; i < 2; i++)
        {
            // now flips on each pass, so the second pass switches the sound back to where it
            // began.
            boolean now = on = !on;
            // After the first pass the menu still sits on row 3, so FIRE alone fires that row
            // again.
            if (i == 0) choose(3);
            else press(FIRE);
            until("the sound switched", () -> GameCanvas.musicEnabled == now);
            until("the stored flag", () -> record() != null && record()[6] == (now ? 1 : 0));
            // off stops the menu music, on starts it again
            assertEquals(now, field(GameCanvas.class, "currentSound") != null);
        }
    }
}

/*
 * Plays level 0 of the running game with key presses from the harness, waits with until for each
 * effect, then asserts on the hero, the canvas and the level, some read by reflection. One game is
 * started for the whole class, so each test reaches its start from whatever screen the one before
 * left, through newGame or choose. Some tests set fields such as the hero's frameCount directly,
 * to reach a case sooner than play would.
 */
package game.map;

import static emulator.Handset.*;
import static game.map.Play.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameCanvas;

/** Jobs 5, 6, 9 and 10: a new game, play in level 0, the pause box and losing lives. */
public class LevelTest
{
    @BeforeClass
    public static void startUp() throws Exception
    {
        Play.start();
    }

    @Test
    public void newGameShowsTheLevelTitleThenTheLevelWithItsHud() throws Exception
    {
        choose(0);
        GameWorld hero = inLevel(0);
        assertEquals("BERSVILLE LAKE", GameCanvas.statusText);
        assertEquals(6, canvas().livesLeft);
        // The hero starts at x 88, two 44-pixel columns in.
        assertEquals(2 * 44, hero.x);
        // the HUD's health bar is as wide as the hero's 73 points of health
        Image shot = Image.createImage(176, 220);
        canvas().paint(shot.getGraphics());
        int[] bar = new int[2];
        // Reads two neighbouring pixels of row 13, columns 109 and 110: the last column of a
        // 73-pixel bar that begins at column 37, and the first column past it.
        shot.getRGB(bar, 0, 2, 37 + 72, 13, 2, 1);
        assertEquals(0xFF923A, bar[0] & 0xFFFFFF);
        assertNotEquals(0xFF923A, bar[1] & 0xFFFFFF);
        pause(200);
        assertEquals(6, state());
    }

    @Test
    public void heroCrouchesJumpsShootsThrowsAndPicksUp() throws Exception
    {
        GameWorld hero = newGame();
        hold(DOWN);
        until("a crouch", () -> hero.state == 2);
        release(DOWN);
        pressUntil(UP, "standing up", () -> hero.state == 0, 5000);
        press('5');
        until("a jump", () -> hero.y < 110);
        // y grows downward, so the jump shows as y under 110 and the landing as the standing y of
        // 131 again.
        until("the landing", () -> hero.y == 131 && hero.state == 0);
        hold('1');
        // the starting gun is unlimited and counts down from -1
        until("a shot", () -> hero.primaryWeapon.shotsLeft < -1);
        release('1');
        press('7');
        until("a grenade", () -> hero.secondaryWeapon.shotsLeft == 3);
        hold(RIGHT);
        until("the rifle lying at column 10", () -> hero.primaryWeapon.weaponType == 3);
        release(RIGHT);
        assertEquals(30, hero.primaryWeapon.shotsLeft);
        hold(RIGHT);
        pause(300);
        hold(LEFT);     // pressed while right is still down: the hero turns
        int x = hero.x;
        until("walking back left", () -> hero.x < x - 20);
        release(LEFT);
        release(RIGHT);
    }

    @Test
    public void enemiesAppearHurtTheHeroAndDieOfHisShots() throws Exception
    {
        GameWorld hero = newGame();
        until("the enemy of column 17", () -> find(3, AiSprite.class) != null);
        hero.x = 16 * 44 + 2;   // past the wall, facing the enemy
        // frameCount serves as the hero's health here, full at 73, so any lower value means a hit.
        until("a hit on the hero", () -> hero.frameCount < 73);
        hold('1');
        until("a hit on the enemy", () -> nearest(3, AiSprite.class, hero).frameCount < 5);
        release('1');

        // a chaser that dies shows its death part until it is taken away
        MapScreen level = (MapScreen) scene();
        // Actor id 353 is made 60 pixels ahead of the hero, and the cast checks that it comes out
        // as a chaser; the wait below covers the time before it shows up in layer 3.
        ChaserEnemy chaser = (ChaserEnemy) level.createActor(353, hero.x + 60, hero.y);
        level.addSprite(chaser);
        until("the chaser", () -> level.layers[3].contains(chaser));
        chaser.onEnd();
        // Every 20 ms while the chaser is still in layer 3, its currentPart must read 2.
        while (level.layers[3].contains(chaser))
        {
            assertEquals(2, field(chaser, "currentPart"));
            pause(20);
        }
    }

    @Test
    public void pauseBoxResumesSwitchesSoundAndQuits() throws Exception
    {
        GameWorld hero = newGame();
        press(RIGHT_SOFT);
        until("the pause box", () -> state() == 4);
        int x = hero.x;
        hold(RIGHT);
        pause(300);
        release(RIGHT);
        assertEquals(x, hero.x);
        press(FIRE);
        until("the level again", () -> state() == 6);

        // Showing another screen, as an incoming call would, hides the canvas and must open the
        // pause box; bringing the canvas back keeps the game paused until FIRE.
        Display.getDisplay(DND.instance).setCurrent(new Form("call"));
        until("the pause box", () -> state() == 4);
        Display.getDisplay(DND.instance).setCurrent(canvas());
        press(FIRE);
        until("the level again", () -> state() == 6);

        press('#');
        until("the pause box", () -> state() == 4);
        boolean on = GameCanvas.musicEnabled;
        // The second row of the pause box switches the sound; the cursor stays on it, so FIRE
        // alone switches it back.
        press(DOWN);
        press(FIRE);
        until("the sound switched", () -> GameCanvas.musicEnabled != on);
        press(FIRE);
        until("the sound switched back", () -> GameCanvas.musicEnabled == on);
        press(DOWN);
        press(FIRE);
        until("the main menu", () -> menuAt(MENU));
    }

    @Test
    public void lostLifeBringsTheHeroBackWhereHeLastStoodSafely() throws Exception
    {
        GameWorld hero = newGame();
        hold(RIGHT);
        until("a safe spot on the way", () -> hero.savedX > 4 * 44);
        release(RIGHT);
        // Zeroing frameCount empties the health, which costs one of the six lives.
        hero.frameCount = 0;
        until("a life lost", () -> canvas().livesLeft == 5);
        // He must be standing again with the full 73 health, at his last saved x.
        until("the hero back", () -> hero.state == 0 && hero.frameCount == 73);
        assertEquals(hero.savedX, hero.x);
        assertTrue(hero.x > 4 * 44);
        assertTrue(layers()[2].contains(hero));
    }

    @Test
    public void lastLifeLostEndsInGameOverThenTheMenu() throws Exception
    {
        GameWorld hero = newGame();
        // With no lives left, emptying the health must lead to the GAME OVER screen.
        canvas().livesLeft = 0;
        hero.frameCount = 0;
        until("GAME OVER", () -> menuAt(LOSE));
        press(FIRE);
        until("the main menu", () -> menuAt(MENU));
    }
}

/*
 * Plays level 0 of the running game through the emulated keypad and checks what a player would
 * see. It covers the title and HUD, walking, jumping and crouching, enemies, grenades, the exit to
 * level 1 with its save, the pause menu, pausing when another screen shows, and losing lives down
 * to GAME OVER. Each test starts a new game through Play.newGame, then holds and presses keys
 * while polling the game's fields within time limits. Held keys are released in finally blocks,
 * because the game and its static key state outlive each test in this one JVM.
 */
package app.dungeon;

import static emulator.Handset.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameState;
import unnamed.ResourceLoader;
import unnamed.Sprite;

/** Jobs 5 (new game), 6 (play), 7 (exit and save), 9 (pause) and 10 (lives, GAME OVER), each from a new game. */
public class LevelTest
{
    /**
     * Reads one ARGB pixel and drops the alpha byte, so colours compare as 0xRRGGBB.
     */
    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The first sprite of that kind in the layer, or null, which the callers read as "not there
     * yet".
     */
    private static Sprite kind(DungeonScreen level, int layer, int kind)
    {
        for (int i = 0; i < level.layers[layer].size(); i++)
        {
            if (((Sprite) level.layers[layer].elementAt(i)).kind == kind) return (Sprite) level.layers[layer].elementAt(i);
        }
        return null;
    }

    @Test
    public void newGameShowsTheLevelTitleThenTheLevelWithItsHud() throws Exception
    {
        DungeonScreen level = Play.newGame();
        assertEquals("the level title", "BERSVILLE LAKE", field(GameState.class, "message"));
        assertSame(Play.hero(), level.hero);
        // A new game starts with 6 lives and the hero at 73 health.
        assertEquals(6, Play.game().turnsLeft);
        assertEquals(73, Play.hero().health);

        // Paints one frame into an off-screen 176 x 220 image so its pixels can be read; each HUD
        // image's top-left pixel must appear at its spot on screen.
        Image screen = Image.createImage(176, 220);
        Play.game().paint(screen.getGraphics());
        int[][] hud = {{754, 2, 5}, {757, 120, 10}, {755, 150, 10}}; // frame, weapon panel, grenade icon
        for (int i = 0; i < hud.length; i++)
        {
            assertEquals("HUD " + hud[i][0], pixel(ResourceLoader.getImage(hud[i][0]), 0, 0), pixel(screen, hud[i][1], hud[i][2]));
        }
        assertEquals("HP bar", 0xFF923A, pixel(screen, 40, 10));
    }

    @Test
    public void walkingOverPickUpsHealsAndArmsTheHero() throws Exception
    {
        Play.newGame();
        final PlayerActor hero = Play.hero();
        // Low health lets the check below tell a heal (health above 50) from none.
        hero.health = 20;
        int x = hero.x;
        hold(RIGHT);
        try
        {
            waitFor("the rifle pick-up", () -> hero.weaponA.type == 3, 5000);
        }
        finally
        {
            // Released even on a timeout, so the held key does not carry over in the static key
            // state into the next test.
            release(RIGHT);
        }
        assertTrue("walked right", hero.x > x + 300);
        assertTrue("healed by the first pick-up", hero.health > 50);
        assertEquals(30, hero.weaponA.ammo);

        hold(RIGHT);
        pause(300);
        hold(LEFT); // pressed while right is still down: the hero turns
        final int turnedAt = hero.x;
        try
        {
            waitFor("the hero walking back left", () -> hero.x < turnedAt - 20, 3000);
        }
        finally
        {
            release(LEFT);
            release(RIGHT);
        }
    }

    @Test
    public void jumpsCrouchesAndStandsUp() throws Exception
    {
        Play.newGame();
        final PlayerActor hero = Play.hero();
        pause(200);
        // The hero's height after 200 ms of standing is taken as the ground level.
        final int ground = hero.y;
        press('5');
        waitFor("a jump", () -> hero.y < ground - 30, 1000);
        waitFor("the landing", () -> hero.y == ground && hero.phase == 0, 3000);
        hold('8');
        pause(200);
        release('8');
        // Phase 2 is the crouch; the hero stays down after '8' is released and stands up only on
        // '2'.
        assertEquals("crouched", 2, hero.phase);
        pause(300);
        assertEquals("stays down", 2, hero.phase);
        pressUntil('2', "standing up", () -> hero.phase == 0, 3000);
    }

    @Test
    public void enemiesAppearHurtTheHeroAndDieByItsShot() throws Exception
    {
        final DungeonScreen level = Play.newGame();
        waitFor("the spawn markers to become enemies", () -> Play.find(level, 3, Dragon.class) != null, 3000);
        final Dragon dragon = (Dragon) Play.find(level, 3, Dragon.class);
        final PlayerActor hero = Play.hero();
        // Moves the dragon onto the hero's row, 100 px to its right.
        dragon.x = hero.x + 100;
        dragon.y = hero.y;
        waitFor("an enemy to hurt the hero", () -> hero.health < 73, 10000);
        pressUntil('1', "the shot to kill the enemy", () ->
        {
            // The dragon is moved back to 80 px ahead before each check, so every press of '1'
            // finds it in front.
            dragon.x = hero.x + 80;
            return dragon.health == 0;
        }, 5000);

        // a bat that dies shows its death part until it is taken away
        final Bat bat = (Bat) level.createEntity(353, hero.x + 60, hero.y);
        level.addSprite(bat);
        waitFor("the bat", () -> level.layers[3].contains(bat), 2000);
        // onRemove is called directly; for as long as the bat stays on layer 3 it must show part
        // 2.
        bat.onRemove();
        while (level.layers[3].contains(bat))
        {
            assertEquals(2, bat.partIndex);
            pause(20);
        }
    }

    @Test
    public void grenadeKeyThrowsAGrenadeThatExplodes() throws Exception
    {
        final DungeonScreen level = Play.newGame();
        final PlayerActor hero = Play.hero();
        // Presses the left soft key until ammo drops below 4; exactly one grenade must be spent,
        // leaving 3.
        pressUntil(LEFT_SOFT, "a grenade", () -> hero.weaponB.ammo < 4, 2000);
        assertEquals(3, hero.weaponB.ammo);
        // Kind 717 on layer 1 marks the explosion.
        waitFor("the explosion", () -> kind(level, 1, 717) != null, 3000);
    }

    @Test
    public void exitLeadsToTheNextLevelAndSavesIt() throws Exception
    {
        // Kind 701 on layer 0 is the exit; the hero starts 60 px left of it, on its row, and walks
        // right into it.
        Sprite exit = kind(Play.newGame(), 0, 701);
        Play.hero().x = exit.x - 60;
        Play.hero().y = exit.y;
        hold(RIGHT);
        try
        {
            Play.level(1);
        }
        finally
        {
            release(RIGHT);
        }
        assertEquals(1, Play.game().level);
        // Byte 0 of the record holds level 1, and byte 1 holds the 6 lives, which are unchanged.
        assertEquals("the saved level", 1, Play.record()[0]);
        assertEquals("the saved lives", 6, Play.record()[1]);
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndQuitsToTheTitle() throws Exception
    {
        Play.newGame();
        pressUntil(RIGHT_SOFT, "the pause menu", () -> Play.state() == 4, 3000);
        boolean sound = GameState.soundOn;
        // Row 1 of the pause menu flips the sound; UP goes back to row 0, and FIRE there resumes
        // to state 6.
        press(DOWN);
        press(FIRE);
        assertEquals("the sound row", !sound, GameState.soundOn);
        press(UP);
        pressUntil(FIRE, "resuming", () -> Play.state() == 6, 3000);
        assertTrue(Play.scene() instanceof DungeonScreen);

        // '#' opens the pause menu just as the right soft key does; its row 2 quits to the title's
        // main screen.
        pressUntil('#', "the pause menu", () -> Play.state() == 4, 3000);
        press(DOWN);
        press(DOWN);
        pressUntil(FIRE, "the title", () -> Play.scene() instanceof MenuScreen, 5000);
        assertEquals(Play.MAIN, Play.screen());
    }

    @Test
    public void hidingTheCanvasPauses() throws Exception
    {
        Play.newGame();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Displayable hides the game canvas, which must pause the game.
        display.setCurrent(new Form("call"));
        waitFor("the pause menu", () -> Play.state() == 4, 3000);
        // Put back so that later tests find the game canvas current.
        display.setCurrent(Play.game());
    }

    @Test
    public void losingALifeRespawnsAndTheLastEndsInGameOver() throws Exception
    {
        final DungeonScreen level = Play.newGame();
        final PlayerActor hero = Play.hero();
        pause(1000);
        int x = hero.x;
        // With one life left, health 0 costs that life: the hero respawns with 0 lives, full
        // health and the x it last stood on.
        Play.game().turnsLeft = 1;
        hero.health = 0;
        waitFor("the respawn", () -> Play.game().turnsLeft == 0 && level.hero == hero && hero.phase == 0, 10000);
        assertEquals("full health", 73, hero.health);
        assertEquals("where it last stood", x, hero.x);

        // With no lives left, the next death ends in GAME OVER and clears the player.
        hero.health = 0;
        waitFor("GAME OVER", () -> Play.scene() instanceof MenuScreen && Play.screen() == Play.GAME_OVER, 10000);
        assertNull(Play.hero());
        pressUntil(FIRE, "the menu", () -> Play.screen() == Play.MAIN, 3000);
    }
}

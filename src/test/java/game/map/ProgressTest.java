package game.map;

import static emulator.Handset.*;
import static game.map.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameCanvas;
import app.game.Sprite;

/**
 * Jobs 7, 8 and 11: from level to level with a save, Continue, the boss and the ending; and the
 * camera barrier that the way to level 1's exit rests on.
 */
public class ProgressTest
{
    @BeforeClass
    public static void startUp() throws Exception
    {
        Play.start();
    }

    @Test
    public void exitLeadsToTheNextLevelAndSavesIt() throws Exception
    {
        GameWorld hero = newGame();
        hero.x = 47 * 44;   // on the low ground, a step before the exit of column 48
        hero.y = 5 * 44 - 1;
        hold(RIGHT);
        assertSame(hero, inLevel(1));
        release(RIGHT);
        byte[] saved = record();
        assertEquals(1, saved[0]);
        assertEquals(canvas().livesLeft, saved[1]);
        assertEquals(hero.primaryWeapon.weaponType, saved[3]);
        assertEquals(hero.secondaryWeapon.shotsLeft, saved[5]);
        assertEquals(GameCanvas.musicEnabled ? 1 : 0, saved[6]);
    }

    @Test
    public void continueStartsTheSavedLevelWithTheSavedHero() throws Exception
    {
        savedAt(new byte[]{2, 3, 40, 3, 25, 2, 1});
        // the sound row stores its flag and keeps the saved level
        choose(3);
        until("the sound off", () -> !GameCanvas.musicEnabled);
        assertArrayEquals(new byte[]{2, 3, 40, 3, 25, 2, 0}, record());
        choose(1);
        GameWorld hero = inLevel(2);
        assertEquals(3, canvas().livesLeft);
        assertEquals(40, hero.frameCount);
        assertEquals(3, hero.primaryWeapon.weaponType);
        assertEquals(25, hero.primaryWeapon.shotsLeft);
        assertEquals(2, hero.secondaryWeapon.shotsLeft);
    }

    @Test
    public void bossDeathEndsInToBeContinuedThenTheMenu() throws Exception
    {
        savedAt(new byte[]{3, 6, 73, 1, -1, 4, 1});
        choose(1);
        inLevel(3);
        until("the boss's herald", () -> find(3, Npc.class) != null);
        find(3, Npc.class).frameCount = 0;
        waitFor("the boss to land", () -> find(3, Station.class) != null, 40000);
        find(3, Station.class).frameCount = 0;
        waitFor("To be continued...", () -> menuAt(WIN), 40000);
        assertEquals(0, canvas().levelIndex);
        press(FIRE);
        until("the main menu", () -> menuAt(MENU));
    }

    @Test
    public void barrierHoldsTheHeroUntilTheEnemiesBehindItAreGone() throws Exception
    {
        savedAt(new byte[]{1, 6, 73, 1, -1, 4, 1});
        choose(1);
        GameWorld hero = inLevel(1);
        until("the enemies behind the barrier", () -> find(3, ChaserEnemy.class) != null);
        hero.x = 30 * 44;   // in the barrier's box (columns 28 to 35), short of the enemies
        until("the barrier", () -> field(MapScreen.class, "barrier") != null);
        hold(RIGHT);
        until("the hero to stop", () -> {
            int x = hero.x;
            pause(300);
            return x == hero.x && hero.state != 3;
        });
        assertTrue(hero.x + hero.frameWidth <= 36 * 44);
        Object[] enemies = layers()[3].toArray();
        for (int i = 0; i < enemies.length; i++) ((Sprite) enemies[i]).frameCount = 0;
        until("the hero past the barrier", () -> {
            hold(RIGHT);    // a respawn would have dropped the held key
            pause(100);
            return hero.x > 36 * 44;
        });
        release(RIGHT);
    }
}

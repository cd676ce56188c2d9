package app.dungeon;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameState;

/** Job 8: Continue starts the level kept in the record store "DND", with the hero as saved, after a sound toggle too. */
public class ContinueTest
{
    @Test
    public void continueStartsTheSavedLevelWithTheSavedHero() throws Exception
    {
        // level 2, 3 lives, hp 50, rifle (type 3) with 17 shots, 2 grenades, sound on
        Play.boot(new byte[]{2, 3, 50, 3, 17, 2, 1});
        Play.menu();
        assertEquals("the highlight starts on Continue", 1, Play.lane());
        // the sound row stores its flag and keeps the saved level
        Play.choose(3, "the sound off", () -> !GameState.soundOn);
        assertArrayEquals(new byte[]{2, 3, 50, 3, 17, 2, 0}, Play.record());
        Play.choose(1, "the saved level", () -> !(Play.scene() instanceof MenuScreen));
        Play.level(2);
        PlayerActor hero = Play.hero();
        assertEquals(2, Play.game().level);
        assertEquals(3, Play.game().turnsLeft);
        assertEquals(50, hero.health);
        assertEquals(3, hero.weaponA.type);
        assertEquals(17, hero.weaponA.ammo);
        assertEquals(2, hero.weaponB.ammo);
    }
}

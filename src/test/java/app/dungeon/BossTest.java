package app.dungeon;

import static emulator.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Sprite;

/** Job 11: the last level's herald and boss, beaten by keys alone, then "To be continued..." and the menu. */
public class BossTest
{
    /** The key held down, 0 for none. */
    private static int held;

    @Test
    public void heraldAndBossFallToTheHerosShotsThenTheEndAndTheMenu() throws Exception
    {
        Play.boot(new byte[]{3, 6, 73, 1, 0, 4, 1});
        // as a user would, Continue again after a GAME OVER
        for (int tries = 1; !(Play.scene() instanceof MenuScreen && Play.screen() == Play.THE_END); tries++)
        {
            assertTrue("To be continued... within five tries", tries <= 5);
            Play.menu();
            Play.choose(1, "the boss room", () -> !(Play.scene() instanceof MenuScreen));
            final DungeonScreen room = Play.level(3);
            waitFor("the boss's herald", () -> Play.find(room, 3, Serpent.class) != null, 3000);
            final Serpent herald = (Serpent) Play.find(room, 3, Serpent.class);
            if (!fight(room, herald, 0, () -> Play.find(room, 3, Boss.class) != null)) continue;
            final Boss boss = (Boss) Play.find(room, 3, Boss.class);
            // its hit box is the strip under its middle, where its beam also runs: stand a step aside
            fight(room, boss, 35, () -> Play.scene() instanceof MenuScreen);
        }
        assertEquals("a new campaign starts at level 0", 0, Play.game().level);
        pressUntil(FIRE, "the menu", () -> Play.screen() == Play.MAIN, 3000);
    }

    /**
     * Plays as a user would until done, or false at GAME OVER: the knife for a walker at hand, a
     * walk up to one near, a step aside from a bomb overhead, up held while flyers are about, and
     * otherwise up held under the target's middle (or aside from it), which fires upwards.
     */
    private static boolean fight(DungeonScreen room, Monster target, int aside, Condition done) throws Exception
    {
        while (!done.holds() && !(Play.scene() instanceof MenuScreen))
        {
            PlayerActor hero = Play.hero();
            if (hero == null) break;
            int centre = hero.x + hero.width / 2, key = 0, walker = 0;
            boolean flyers = false;
            for (int i = 0; i < room.layers[3].size(); i++)
            {
                Sprite s = (Sprite) room.layers[3].elementAt(i);
                int dx = s.x + s.width / 2 - centre;
                if (s instanceof Dragon && ((Dragon) s).phase != 3 && Math.abs(dx) < 90)
                {
                    if (hero.overlaps(s) || s.overlaps(hero)) key = '1';
                    else if (walker == 0 || Math.abs(dx) < Math.abs(walker)) walker = dx;
                }
                else if (s instanceof Enemy && s.health > 0 && !((Enemy) s).dying) flyers = true;
                else if (s instanceof Trap && Math.abs(dx) < 20 && s.y < hero.y - 25 && key == 0) key = dx > 0 ? LEFT : RIGHT;
            }
            int goal = target.x + target.width / 2 + aside - centre;
            if (hero.phase == 3) key = 0;
            else if (key != '1' && walker != 0) key = walker < 0 ? LEFT : RIGHT;
            else if (key == 0) key = flyers || Math.abs(goal) <= 8 ? UP : goal < 0 ? LEFT : RIGHT;
            if (key == '1')
            {
                keep(0);
                press('1');
            }
            else
            {
                keep(key);
                pause(20);
            }
        }
        keep(0);
        return done.holds();
    }

    /** Holds the key down in place of the one held before. */
    private static void keep(int key)
    {
        if (key == held) return;
        if (held != 0) release(held);
        pause(40);
        if (key != 0) hold(key);
        held = key;
    }
}

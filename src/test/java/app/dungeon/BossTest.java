package app.dungeon;

import static emulator.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the last level's boss, then "To be continued...", then the menu. */
public class BossTest
{
    @Test
    public void bossDeathLeadsToTheEndAndTheMenu() throws Exception
    {
        Play.boot(new byte[]{3, 6, 73, 1, 0, 4, 1});
        Play.menu();
        Play.choose(1, "the boss room", () -> !(Play.scene() instanceof MenuScreen));
        final DungeonScreen room = Play.level(3);
        waitFor("the boss's herald", () -> Play.find(room, 3, Serpent.class) != null, 3000);
        Serpent herald = (Serpent) Play.find(room, 3, Serpent.class);
        herald.subState = 7;
        waitFor("enemies at the two markers", () -> room.layers[3].size() == 3, 5000);
        for (int i = 0; i < room.layers[3].size(); i++) ((Monster) room.layers[3].elementAt(i)).delay = 0;
        waitFor("the boss to take the stage", () -> Play.find(room, 3, Boss.class) != null
            && !((Boss) Play.find(room, 3, Boss.class)).dying && room.layers[3].size() == 1, 20000);
        final Boss boss = (Boss) Play.find(room, 3, Boss.class);
        for (int i = 0; i < 2; i++)
        {
            // alone it sends enemies down, then with them around it opens and sweeps
            boss.subState = 7;
            waitFor("the boss's attack " + i, () -> boss.subState == 3, 8000);
        }
        Play.hero().delay = 73;
        boss.delay = 0;

        waitFor("To be continued...", () -> Play.scene() instanceof MenuScreen && Play.screen() == Play.THE_END, 30000);
        assertEquals("a new campaign starts at level 0", 0, Play.game().level);
        pressUntil(FIRE, "the menu", () -> Play.screen() == Play.MAIN, 3000);
    }
}

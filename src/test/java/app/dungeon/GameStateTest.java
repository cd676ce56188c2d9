/*
 * Checks three rules of GameState: key codes become bits in keysHeld, saveGame writes a single
 * record of bytes to the store "DND", and playSound lets a sound take over the current one only by
 * its priority value. The key and save tests drive the live MIDlet through Handset. The sound test
 * instead puts fake players and int data straight into ResourceLoader's static tables and sets
 * GameState's private statics by reflection, so no real audio is involved.
 */
package app.dungeon;

import static emulator.Handset.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameState;
import unnamed.ResourceLoader;

/** The canvas's rules: key codes to bits, the save record, and which sound may play over which. */
public class GameStateTest
{
    /**
     * Holds the key without releasing it, waits 60 ms for the canvas to take the event, then
     * returns the whole mask, so keys held earlier still show in it.
     */
    private static int held(int key)
    {
        hold(key);
        pause(60);
        return GameState.keysHeld;
    }

    @Test
    public void keysMapToTheirBitsAndADirectionCancelsItsOpposite() throws Exception
    {
        Play.menu();
        // Each arrow shares its bit with a number key: up and '2' give 1, down and '8' give 2,
        // left and '4' give 4, right and '6' give 8.
        int[][] keys = {{UP, 1}, {'2', 1}, {DOWN, 2}, {'8', 2}, {LEFT, 4}, {'4', 4}, {RIGHT, 8}, {'6', 8}, {'1', 128},
            {LEFT_SOFT, 32}, {RIGHT_SOFT, 64}, {'7', 8192}, {'9', 32768}, {'0', 65536}, {'*', 131072}, {'#', 262144}};
        for (int i = 0; i < keys.length; i++)
        {
            assertEquals("key " + keys[i][0], keys[i][1], held(keys[i][0]));
            release(keys[i][0]);
            pause(60);
            assertEquals(0, GameState.keysHeld);
        }
        held('1');
        // '1' is still held, so the mask is 128 | 4 = 132.
        assertEquals("held together", 128 | 4, held(LEFT));
        assertEquals("right cancels left", 128 | 8, held(RIGHT));
        release(RIGHT);
        pause(60);
        // Left is still held, but its bit, cleared by right, does not come back when right is
        // released.
        assertEquals("a release clears only its key", 128, GameState.keysHeld);
        release('1');
        held(UP);
        assertEquals("down cancels up", 2, held(DOWN));
        release(DOWN);
        release(UP);
        pause(60);
        assertEquals(0, GameState.keysHeld);
    }

    @Test
    public void saveGameWritesOneRecordOfLevelLivesHpWeaponAmmoGrenadesAndSound() throws Exception
    {
        Play.newGame();
        // State 4 is the pause menu.
        pressUntil(RIGHT_SOFT, "the pause menu", () -> Play.state() == 4, 3000);
        PlayerActor hero = Play.hero();
        Play.game().level = 2;
        Play.game().turnsLeft = 4;
        hero.health = 33;
        hero.setWeapon(5);
        hero.weaponA.ammo = 11;
        hero.weaponB.ammo = 7;
        GameState.soundOn = false;
        // Two saves, sound off and then on, must still leave one record, whose last byte comes
        // from the second save: 1 for sound on.
        Play.game().saveGame();
        GameState.soundOn = true;
        Play.game().saveGame();

        RecordStore rs = RecordStore.openRecordStore("DND", false);
        assertEquals("record 1 is overwritten", 1, rs.getNumRecords());
        rs.closeRecordStore();
        // Byte order: level 2, lives 4, health 33, weapon 5, ammo 11 and 7, sound flag 1.
        assertArrayEquals(new byte[]{2, 4, 33, 5, 11, 7, 1}, Play.record());
    }

    /** A player that only keeps its state, as the media API's players do. */
    private static Object player(final int[] state)
    {
        // One proxy serves as both player and volume control, since getControl returns the proxy
        // itself; state[0] is shared with the test, which reads it to see a stop and writes it to
        // end a sound.
        return Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class, VolumeControl.class}, (proxy, method, args) ->
        {
            String name = method.getName();
            if (name.equals("getState")) return Integer.valueOf(state[0]);
            if (name.equals("getControl")) return proxy;
            if (name.equals("start")) state[0] = Player.STARTED;
            if (name.equals("stop") || name.equals("prefetch")) state[0] = Player.PREFETCHED;
            // Methods that return long or int get 0, and all others get null, which covers the
            // void ones.
            if (method.getReturnType() == long.class) return Long.valueOf(0);
            return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
        });
    }

    /**
     * Sets a private static of GameState by name, such as currentPlayer or currentPriority.
     */
    private static void set(String name, Object value) throws Exception
    {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void aSoundPlaysOverAnotherOnlyWithAPriorityValueNotAboveIt() throws Exception
    {
        // sounds 9001-9006 with priorities 5, 3, 7, 2, 2, 3 (lower wins)
        int[] priorities = {5, 3, 7, 2, 2, 3};
        int[][] states = new int[priorities.length][];
        Hashtable ints = (Hashtable) field(ResourceLoader.class, "intData");
        Hashtable players = (Hashtable) field(ResourceLoader.class, "playerData");
        for (int i = 0; i < priorities.length; i++)
        {
            states[i] = new int[]{Player.REALIZED};
            // Index 3 of each sound's int data holds its priority.
            ints.put(Integer.valueOf(9001 + i), new int[]{0, 0, 0, priorities[i], 0, 0, 1, 0, 9001 + i});
            players.put(Integer.valueOf(9001 + i), player(states[i]));
        }
        set("currentPlayer", null);
        set("currentPriority", Integer.valueOf(99));
        GameState.soundOn = true;

        // With no current player and currentPriority at 99, 9001 at priority 5 starts.
        GameState.playSound(9001, false, 50);
        assertSame(ResourceLoader.getPlayer(9001), field(GameState.class, "currentPlayer"));
        GameState.playSound(9002, false, 50);
        assertSame("a lower value takes over", ResourceLoader.getPlayer(9002), field(GameState.class, "currentPlayer"));
        assertEquals("and stops the other", Player.PREFETCHED, states[0][0]);
        GameState.playSound(9006, false, 50);
        assertSame("so does an equal one", ResourceLoader.getPlayer(9006), field(GameState.class, "currentPlayer"));
        // 9003 has 7, above 9006's 3, so 9006 keeps playing.
        GameState.playSound(9003, false, 50);
        assertSame("a higher value waits", ResourceLoader.getPlayer(9006), field(GameState.class, "currentPlayer"));
        GameState.playSound(9004, false, 50);
        GameState.playSound(9005, false, 50);
        // 9004 at 2 took over from 9006 at 3, but 9005, also at 2, did not take over from 9004.
        assertSame("priority 2 never cuts priority 2", ResourceLoader.getPlayer(9004), field(GameState.class, "currentPlayer"));

        states[3][0] = Player.PREFETCHED; // played to its end
        GameState.playSound(9003, false, 50);
        // Once 9004 reports PREFETCHED, 9003 at priority 7 starts, even though 9004 had 2.
        assertSame("an ended sound blocks nothing", ResourceLoader.getPlayer(9003), field(GameState.class, "currentPlayer"));

        GameState.soundOn = false;
        // With soundOn false, 9002 does not replace 9003.
        GameState.playSound(9002, false, 50);
        GameState.soundOn = true;
        assertSame("no sound while it is off", ResourceLoader.getPlayer(9003), field(GameState.class, "currentPlayer"));
    }
}

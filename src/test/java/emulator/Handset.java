package emulator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet of the suite in MicroEmulator with no window, in this JVM, and hands it keys
 * the way the emulator's keypad does. One MIDlet per JVM: the games keep their state in statics.
 */
public final class Handset
{
    // key codes of the emulated phone (src/main/resources/org/microemu/device/default/dnd.xml)
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static MIDlet start(String midletClass) throws Exception
    {
        Headless.main(new String[]{"--device", "org/microemu/device/default/dnd.xml",
            "--appclassloader", "system", midletClass});
        waitFor("the MIDlet to start", new Condition()
        {
            public boolean holds()
            {
                return MIDletBridge.getCurrentMIDlet() != null && current() != null;
            }
        }, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current()
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    public static void press(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        pause(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        pause(60);
    }

    public static void hold(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses the key every half second until the condition holds. */
    public static void pressUntil(int key, String what, Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            press(key);
            pause(400);
        }
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    public static boolean showing(Class type)
    {
        return type.isInstance(current());
    }

    public static boolean isCanvas()
    {
        return current() instanceof Canvas;
    }

    public static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Reads a field that the code keeps private, by name, from an object or (with a class) a static. */
    public static Object field(Object owner, String name) throws Exception
    {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true)
        {
            try
            {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            }
            catch (NoSuchFieldException e)
            {
                type = type.getSuperclass();
                if (type == null) throw e;
            }
        }
    }
}

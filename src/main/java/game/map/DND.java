/*
 * MIDlet entry point that creates the game canvas on first start, shows it, starts its thread and
 * posts the intro-load message, then forwards pauses to it as messages.
 */
package game.map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.GameCanvas;

public class DND extends MIDlet
{
    public  static DND instance;
    private static String vendorName = "Sample_Studio_www.samplestudio.example";
    private GameCanvas game;

    public DND()
    {
        instance = this;
    }

    public void startApp()
    {
        // startApp runs again on each resume, so the null check keeps a second canvas from being
        // made.
        if (game == null)
        {
            game = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(game);
            game.startThread();
            game.sendMessage(GameCanvas.CMD_LOAD_INTRO, this);
        }
    }

    public void pauseApp()
    {
        if (game != null)
        {
            game.sendMessage(GameCanvas.CMD_PAUSE, this);
        }
    }

    public void destroyApp(boolean unconditional) {}

    public static void shutdown()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();

        instance.game = null;
        instance = null;
    }
}

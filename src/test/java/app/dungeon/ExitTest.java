package app.dungeon;

import static emulator.Handset.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MenuCanvas;

/** Jobs 12 (Exit ends the MIDlet) and 13 (the ad screen on exit hands over to WRAPPER.exitApp). */
public class ExitTest
{
    @Test
    public void exitShowsTheAdScreenThenEndsTheMidlet() throws Exception
    {
        Play.menu();
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Play.choose(5, "the ad screen", () -> showing(MenuCanvas.class));
        assertNull("the frame loop stops", field(Play.game(), "gameThread"));
        Play.passAdScreen();
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}

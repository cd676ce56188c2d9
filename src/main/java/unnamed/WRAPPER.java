/*
 * A MIDlet subclass of the game that sets up a HovrClient before the game runs. The first startApp
 * builds a client attached to this MIDlet and calls begin. Later calls run the game's startApp
 * only while the static running flag is false, which exitApp and restartApp clear. launch repeats
 * the setup for a given MIDlet, calling start instead of begin, and destroys any MIDlet that is
 * not a WRAPPER.
 */
package unnamed;

import app.dungeon.DND;

import javax.microedition.midlet.MIDlet;

public class WRAPPER extends DND {
    private boolean started;
    private static boolean running;

    public static void launch(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            running = true;
            HovrClient client = new HovrClient(midlet);
            client.setKey("YOUR_APP_ID");
            client.attach((WRAPPER) midlet);
            client.start();
        } else {
            midlet.notifyDestroyed();
        }
    }

    public final void exitApp() {
        running = false;
        notifyDestroyed();
    }

    public void startApp() {
        if (started) {
            if (!running) {
                try {
                    super.startApp();
                } catch (Exception e) {
                }
            }
        } else {
            running = true;
            started = true;
            HovrClient client = new HovrClient(this);
            client.setKey("YOUR_APP_ID");
            client.attach(this);
            client.begin();
        }
    }

    /**
     * Since started is already true, the startApp call goes straight to the game's startApp.
     * Failures from either step are rethrown as Error.
     */
    public final void restartApp() {
        running = false;
        try {
            registerInstance();
        } catch (Exception e) {
            throw new Error(e.toString());
        }
        try {
            startApp();
            return;
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}

/*
 * Hosts the game as a MIDlet: the first startApp creates the GameState screen, shows it, starts
 * its loop and sends it event 4, while later calls find gameScreen already set and do nothing.
 * pauseApp forwards event 2 only once a screen exists. shutdown works through the static instance,
 * which registerInstance sets.
 */
package app.dungeon;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;
import unnamed.GameState;

public class DND extends MIDlet {
    private GameState gameScreen;
    private static DND instance;
    
    /**
     * 初始化实例
     */
    public final void registerInstance() {
        instance = this;
    }

    /**
     * 启动MIDlet
     */
    public void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameState(this);
            Display.getDisplay(this).setCurrent(gameScreen);
            gameScreen.startLoop();
            gameScreen.handleEvent((short) 4, this);
        }
    }

    /**
     * 暂停MIDlet
     */
    public void pauseApp() {
        if (gameScreen != null)
            gameScreen.handleEvent((short) 2, this);
    }

    /**
     * 销毁MIDlet
     */
    public void destroyApp(boolean cond) {
    }

    /**
     * 关闭MIDlet
     */
    public static void shutdown() {
        // Needs registerInstance to have run; shutdown leaves instance null, so a second call
        // throws NullPointerException.
        instance.destroyApp(true);
        WRAPPER.launch(instance);
        instance.gameScreen = null;
        instance = null;
    }
}

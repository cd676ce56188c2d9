/*
 * Runs a full-screen game on a 176×220 canvas. A thread started by startThread repaints, updates
 * and sleeps once per frame. sendMessage is the command dispatcher that loads resource packs,
 * swaps scenes and changes state. Scenes are handed over through setPendingScene and taken up at
 * the start of the next frame under the canvas lock, and paint draws loading text, the pause
 * dialog or the current scene according to state. Key events become bit flags in static fields
 * that the frame loop reads and then clears, static helpers play and stop one sound at a time by
 * priority, and saveGame/loadGame keep a seven-byte record in the record store.
 */
package app.game;

import game.map.DND;
import game.map.GameWorld;
import game.map.MapScreen;
import game.map.MenuScreen;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Also the MessageListener that ResourceCache reports load progress and stage completion to;
 * instance points to the most recently constructed canvas.
 */
public class GameCanvas extends Canvas implements Runnable, MessageListener {
    public static GameCanvas instance;
    public static ResourceCache resources;

    /**
     * Each key constant is a distinct power of two, so several held keys fit in one int; NO_KEY
     * (0) leaves a mask unchanged when ORed in.
     */
    public static final int NO_KEY = 0;
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 8;
    public static final int SELECT = 16;
    public static final int SOFT_KEY_LEFT = 32;
    public static final int SOFT_KEY_RIGHT = 64;
    public static final int KEY_1 = 128;
    public static final int KEY_2 = 256;
    public static final int KEY_3 = 512;
    public static final int KEY_4 = 1024;
    public static final int KEY_5 = 2048;
    public static final int KEY_6 = 4096;
    public static final int KEY_7 = 8192;
    public static final int KEY_8 = 16384;
    public static final int KEY_9 = 32768;
    public static final int KEY_0 = 65536;
    public static final int KEY_STAR = 131072;
    public static final int KEY_POUND = 262144;
    /**
     * Raw key codes matched in mapKeyCode's fallback branch for the two soft keys.
     */
    public static final int SOFT_KEY_LEFT_CODE = -21;
    public static final int SOFT_KEY_RIGHT_CODE = -22;
    public static final int SELECT_KEY_CODE = 23;

    /**
     * Command codes passed to sendMessage; a code with no case there, such as the CMD_SLOT ones,
     * falls through the switch and does nothing.
     */
    public static final short CMD_PROGRESS = 0;
    public static final short CMD_EXIT = 1;
    public static final short CMD_PAUSE = 2;
    public static final short CMD_RESUME = 3;
    public static final short CMD_LOAD_INTRO = 4;
    public static final short CMD_LOAD_LEVELS = 5;
    public static final short CMD_START_LEVEL = 6;
    public static final short CMD_SPRITE_TIMER = 7;
    public static final short CMD_SLOT_8 = 8;
    public static final short CMD_LOAD_TRANSITION = 9;
    public static final short CMD_LIFE_LOST = 10;
    public static final short CMD_SHOW_MENU = 11;
    public static final short CMD_RESTART = 12;
    public static final short CMD_SYNC = 13;
    public static final short CMD_SLOT_14 = 14;
    public static final short CMD_SLOT_15 = 15;
    public static final short CMD_SLOT_16 = 16;
    public static final short CMD_SLOT_17 = 17;

    /**
     * Actions for controlPlayer; SOUND_NONE matches no case, so it only returns false.
     */
    public static final short SOUND_NONE = 0;
    public static final short SOUND_STOP = 1;
    public static final short SOUND_DEALLOCATE = 2;
    public static final short SOUND_CLOSE = 3;
    public static final short SOUND_PREFETCH = 4;
    public static final short SOUND_CHECK = 5;

    /**
     * paint reads pairs 3, 7 and 2 for the three fixed labels, and pair 0 or pair 5 for the music
     * setting depending on musicEnabled.
     */
    public static final short[] labelStrips = {
        0, 14,
        6, 50,
        49, 23,
        72, 49,
        121, 25,
        146, 19,
        165, 41,
        206, 32
    };

    /**
     * Pause-menu row, kept in 0 to 2 by updateMenu and reset to 0 on each pause.
     */
    private static short selectedOption = 0;
    public static final int HIGHLIGHT_COLOR = 0xFDEA75;
    private Thread gameThread;

    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;

    /**
     * Milliseconds the last frame's work took, used to shorten the sleep that follows.
     */
    private long frameTime;
    public static Random random;
    /**
     * currentScene is read by paint and updateMenu on the frame thread; pendingScene and
     * scenePending are written under the canvas lock and copied into currentScene at the top of
     * the next frame.
     */
    private SpriteWorld currentScene;
    private SpriteWorld pendingScene;
    /**
     * Defaults used until loadGame reads a stored record; the bytes follow saveGame's order, with
     * byte 6 the music flag.
     */
    public byte[] saveData = new byte[] { 0, 6, 73, 1, 0, 4,
            (byte)(GameCanvas.musicEnabled ? 1 : 0) };
    public boolean continueSaved = false;
    public GameWorld world;
    public static final int SAVE_SLOT_COUNT = 6;
    private boolean scenePending;
    public int loadProgress;
    public int tickCounter;
    /**
     * Decremented on CMD_LIFE_LOST; the game ends once it drops below zero.
     */
    public int livesLeft;
    protected MIDlet midlet;

    /**
     * Values for state; each picks a branch in paint, and only STATE_PAUSED changes what
     * updateMenu does.
     */
    public static final short STATE_LOGO = 0;
    public static final short STATE_LOADING = 1;
    public static final short STATE_PAUSED = 4;
    public static final short STATE_GAME_OVER = 5;
    public static final short STATE_RUNNING = 6;
    public static final short STATE_INIT = 7;

    /**
     * previousState is overwritten on every setState, so CMD_RESUME returns to whatever state came
     * just before the current one.
     */
    private short state;
    private short previousState;

    /**
     * heldKeys keeps every key currently down; pressedKeys and releasedKeys hold only the latest
     * key of each event and are cleared after each frame's update.
     */
    public static int heldKeys = 0;
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;

    /**
     * The one player that may be playing, held as Object and cast to Player; its priority is 99
     * when nothing plays, which lets any sound take the slot.
     */
    private static Object currentSound = null;
    private static int currentSoundPriority = 99;
    public static boolean musicEnabled = true;
    public static boolean soundUnsupported = false;

    /**
     * Fill width of the progress bar in pixels, taken from the loader's percent (0 to 100) and
     * reset to 0 by every non-running setState.
     */
    protected int progressWidth;

    /**
     * Text shown on the loading screens; STATE_LOADING draws it without a null check.
     */
    public static String statusText;
    private MenuScreen screen;

    private MapScreen levelController;
    private ImageTransition loadScreen;

    /**
     * loadedLevelIndex starts at -1, so the first CMD_START_LEVEL always loads packs; after that,
     * packs are reloaded only when levelIndex differs.
     */
    public int levelIndex;
    public int loadedLevelIndex;

    /**
     * Indexed by levelIndex + 1 in CMD_START_LEVEL, so level 0 shows the second name.
     */
    public static String[] levelNames = {
        "MISSION BEGINS",
        "BERSVILLE LAKE",
        "BERSVILLE",
        "ALIEN BASE",
        "INVASION BEGINS"
    };

    /**
     * Order of glyphs in the font sheet; a character's index here selects its pair in
     * glyphMetrics.
     */
    public final String glyphCharset;

    // Pairs of (x offset in the font sheet, glyph width) for each character of the glyph charset
    private static final short[] glyphMetrics = {
        0, 5, 5, 3, 8, 5, 13, 5, 18, 5, 23, 5, 28, 5,
        33, 5, 38, 5, 43, 5, 48, 5, 53, 5, 58, 5,
        63, 5, 68, 5, 73, 5, 78, 5, 83, 5, 86, 2,
        88, 5, 93, 5, 98, 5, 103, 7, 108, 6, 114, 5,
        119, 5, 124, 5, 129, 5, 134, 5, 139, 6, 145, 5,
        150, 5, 155, 7, 162, 5, 167, 5, 172, 5, 101,
        2, 177, 2, 179, 2, 181, 6, 187, 5, 192, 6, 196, 5, 201, 2
    };

    /**
     * Registers itself as instance and creates the shared ResourceCache; the frame thread is not
     * started here, so startThread must follow.
     */
    public GameCanvas(MIDlet midlet) {
        this.scenePending = false;
        this.tickCounter = 0;
        this.state = STATE_INIT;
        this.previousState = STATE_INIT;
        this.progressWidth = 0;
        this.levelIndex = 0;
        this.loadedLevelIndex = -1;
        this.glyphCharset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.:!?/+-`";
        GameCanvas.instance = this;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        GameCanvas.resources = new ResourceCache();
    }

    /**
     * Handles each command on the caller's thread, so loads run to completion inside this call;
     * the loader calls back into it with CMD_PROGRESS and, from loadStage, with CMD_LOAD_LEVELS.
     */
    public void sendMessage(short messageType, Object data) {
        switch (messageType) {
            case CMD_PROGRESS: {
                // Repaints only when the percent changed; serviceRepaints makes the bar appear now
                // rather than after the load returns.
                if (this.progressWidth != GameCanvas.resources.percentLoaded) {
                    this.progressWidth = GameCanvas.resources.percentLoaded;
                    this.repaint();
                    this.serviceRepaints();
                    return;
                }
                break;
            }
            case CMD_EXIT: {
                // Clearing gameThread ends the frame loop after its current frame, before the
                // MIDlet is shut down.
                this.stopThread();
                ((DND) this.midlet).shutdown();
                break;
            }
            case CMD_PAUSE: {
                // Skipped when already paused, so previousState is not overwritten with
                // STATE_PAUSED, which would make resume land back in the pause menu.
                if (this.state != STATE_PAUSED) {
                    GameCanvas.selectedOption = 0;
                    this.setState(STATE_PAUSED);
                    controlPlayer(SOUND_STOP, -1);
                    break;
                }
                break;
            }
            case CMD_RESUME: {
                this.setState(this.previousState);
                break;
            }
            case CMD_LOAD_INTRO: {
                // totalBytes must be set before the packs load, because readResourceFile divides
                // by it to get the percent.
                statusText = "LOADING";
                GameCanvas.resources.totalBytes = 83906;
                this.setState(STATE_INIT);
                // Sound support is probed before any pack loads, since readResourceFile builds
                // players only while soundUnsupported is false.
                GameCanvas.soundUnsupported = !controlPlayer(SOUND_CHECK, -1);
                random = new Random(System.currentTimeMillis());
                GameCanvas.resources.loadPack(this, "pack1.c");
                GameCanvas.resources.loadPack(this, "prototypes.c");
                GameCanvas.resources.loadPack(this, "menu.c");
                this.loadScreen = new ImageTransition(2, 205);
                this.setPendingScene(this.loadScreen);
                this.setState(STATE_RUNNING);
                this.loadGame();
                // Takes the music flag from the stored record, or from the default byte 6 when no
                // record was read.
                GameCanvas.musicEnabled = (this.saveData[6] != 0);
                break;
            }
            case CMD_LOAD_LEVELS: {
                // Runs after loadStage finishes; the intro screen's images are dropped and
                // collected before the menu screen is built.
                GameCanvas.resources.loadPack(this, "shared.c");
                GameCanvas.resources.loadPack(this, "levels.c");
                this.setState(STATE_INIT);
                this.loadScreen.bannerImage = null;
                this.loadScreen.splashImage = null;
                this.loadScreen = null;
                System.gc();
                this.screen = new MenuScreen(5);
                this.setPendingScene(this.screen);
                this.setState(STATE_RUNNING);
                break;
            }
            case CMD_START_LEVEL: {
                controlPlayer(SOUND_STOP, -1);
                statusText = GameCanvas.levelNames[this.levelIndex + 1];
                this.setState(STATE_LOADING);
                // Any menu or earlier level screen is disposed and collected before the level's
                // packs are read.
                if (this.screen != null) {
                    this.screen.dispose();
                    this.screen = null;
                }
                if (this.levelController != null) {
                    this.levelController.dispose();
                    this.levelController = null;
                }
                System.gc();
                // Level 3 passes -1 as the map mode; every other level passes 6.
                int mapMode = (this.levelIndex == 3) ? -1 : 6;
                // Packs are reread only when a different level was loaded last; restarting the
                // same level keeps the current images and players.
                if (this.levelIndex != this.loadedLevelIndex) {
                    GameCanvas.resources.unloadPack();
                    System.gc();
                    // Progress restarts at zero for the new level.
                    GameCanvas.resources.percentLoaded = 0;
                    GameCanvas.resources.bytesLoaded = 0;
                    GameCanvas.resources.loadPack(this, "noise.c");
                    // Each level sets its own byte total for the percent and reads its pack;
                    // levels 0, 1 and 3 also read shared.c, level 2 does not, and any other index
                    // reads only noise.c.
                    switch (this.levelIndex) {
                        case 0: {
                            GameCanvas.resources.totalBytes = 51899;
                            GameCanvas.resources.loadPack(this, "pack2.c");
                            GameCanvas.resources.loadPack(this, "shared.c");
                            break;
                        }
                        case 1: {
                            GameCanvas.resources.totalBytes = 48157;
                            GameCanvas.resources.loadPack(this, "pack3.c");
                            GameCanvas.resources.loadPack(this, "shared.c");
                            break;
                        }
                        case 2: {
                            GameCanvas.resources.totalBytes = 65106;
                            GameCanvas.resources.loadPack(this, "pack4.c");
                            break;
                        }
                        case 3: {
                            GameCanvas.resources.totalBytes = 42584;
                            GameCanvas.resources.loadPack(this, "pack5.c");
                            GameCanvas.resources.loadPack(this, "shared.c");
                            break;
                        }
                    }
                }
                // The new level screen is queued only after initScreen returns.
                this.levelController = new MapScreen(this.levelIndex, this, (short)mapMode);
                this.levelController.initScreen();
                // Input bits are cleared so a key still held from the menu does not act on the
                // first frame of the level.
                heldKeys = 0;
                pressedKeys = 0;
                releasedKeys = 0;
                this.setPendingScene(this.levelController);
                this.loadedLevelIndex = this.levelIndex;
                this.setState(STATE_RUNNING);
                break;
            }
            case CMD_SPRITE_TIMER:
            case CMD_SYNC: {
                this.handleSceneEvent(messageType, data);
                break;
            }
            case CMD_LOAD_TRANSITION: {
                // Reads the transition stage; loadStage ends by sending CMD_LOAD_LEVELS back into
                // this method.
                GameCanvas.resources.loadStage(this, "trns.c");
                break;
            }
            case CMD_LIFE_LOST: {
                // Example: with livesLeft 1 the count drops to 0 and the world respawns at its
                // saved point; with 0 it drops to -1 and the menu built with 4 is shown.
                --this.livesLeft;
                if (this.livesLeft >= 0) {
                    this.world.reset();
                    this.levelController.placeSprite(this.world, this.world.savedX, this.world.savedY);
                    break;
                }
                controlPlayer(SOUND_STOP, -1);
                this.setState(STATE_LOGO);
                // A null listener suppresses progress messages for this load.
                GameCanvas.resources.loadPack(null, "menu.c");
                this.screen = new MenuScreen(4);
                this.setPendingScene(this.screen);
                this.world = null;
                this.setState(STATE_RUNNING);
                break;
            }
            case CMD_SHOW_MENU: {
                controlPlayer(SOUND_STOP, -1);
                this.setState(STATE_LOGO);
                if (this.levelController != null) {
                    this.levelController.dispose();
                    this.levelController = null;
                }
                GameCanvas.resources.loadPack(null, "menu.c");
                this.screen = new MenuScreen(0);
                this.setPendingScene(this.screen);
                this.setState(STATE_RUNNING);
                break;
            }
            // Starts over from level 0 and shows the menu built with 3.
            case CMD_RESTART: {
                controlPlayer(SOUND_STOP, -1);
                this.levelIndex = 0;
                this.setState(STATE_LOGO);
                GameCanvas.resources.loadPack(null, "menu.c");
                this.screen = new MenuScreen(3);
                this.setPendingScene(this.screen);
                this.setState(STATE_RUNNING);
                break;
            }
        }
    }

    /**
     * Non-running states reset the bar and paint at once, so the loading screen is visible before
     * the blocking load that usually follows.
     */
    public void setState(short newState) {
        this.previousState = this.state;
        this.state = newState;
        if (newState != STATE_RUNNING) {
            this.progressWidth = 0;
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * progress is a width in pixels; the 103-wide outline from x 33 leaves room for a fill of up
     * to 100 pixels from x 35, so 50 percent fills x 35 to 84.
     */
    public void drawProgressBar(Graphics g, int progress) {
        // The clip is reset because drawText leaves it set to the last glyph's box.
        g.setClip(0, 0, 176, 220);
        g.setColor(0xFFFF99);
        g.drawRect(33, 208, 103, 6);
        g.fillRect(35, 210, progress, 3);
    }

    public void paint(Graphics g) {
        switch (this.state) {
            // STATE_LOGO checks statusText for null; STATE_LOADING expects it to have been set by
            // CMD_START_LEVEL.
            case STATE_LOGO: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                if (GameCanvas.statusText != null) {
                    this.drawText(g, GameCanvas.statusText, 88, 110, Graphics.HCENTER);
                }
                this.drawProgressBar(g, this.progressWidth);
                break;
            }
            case STATE_LOADING: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                this.drawText(g, GameCanvas.statusText, 88, 110, Graphics.HCENTER);
                this.drawProgressBar(g, this.progressWidth);
                break;
            }
            // The pause dialog is drawn over whatever the canvas holds, without clearing the
            // screen.
            case STATE_PAUSED: {
                g.setColor(0x4C4C4C);
                g.fillRect(45, 76, 88, 41);

                g.setColor(0x000000);
                g.drawLine(44, 77, 44, 115);
                g.drawLine(133, 77, 133, 115);
                g.drawLine(45, 76, 132, 76);
                g.drawLine(45, 116, 132, 116);

                // Entry 8 of layout 734 is the image id of the pause sheet; only the frame is
                // drawn if that image is not loaded.
                Image pauseIcon = ResourceCache.getImage(ResourceCache.getLayout(734)[8]);
                if (pauseIcon != null) {
                    int iconHeight = pauseIcon.getHeight();
                    g.setColor(HIGHLIGHT_COLOR);
                    // The highlight band moves by icon height + 2 per option; with a 10-pixel
                    // icon, option 1 starts at y 90, one pixel above the second row at 91.
                    g.fillRect(45, 78 + GameCanvas.selectedOption * (iconHeight + 2), 88, iconHeight + 2);

                    // labelStrips holds (source x, width) pairs within the pause sheet. The clip
                    // shows one strip, drawn shifted left by its source x, and anchor 20 is TOP |
                    // LEFT. For the top row, width 49 gives x = 63.
                    int x = (176 - GameCanvas.labelStrips[7]) / 2;
                    g.setClip(x, 79, GameCanvas.labelStrips[7], iconHeight);
                    g.drawImage(pauseIcon, x - GameCanvas.labelStrips[6], 79, 20);

                    // The second row is the fixed strip (pair 7) plus the music strip, centered
                    // with a 2-pixel gap; music on gives (176 - (32 + 14) + 2) / 2 = 66, music off
                    // gives (176 - (32 + 19) + 2) / 2 = 63.
                    x = (176 - (GameCanvas.labelStrips[15] + GameCanvas.labelStrips[(GameCanvas.musicEnabled ? 0 : 5) * 2 + 1]) + 2) / 2;
                    g.setClip(x, 91, GameCanvas.labelStrips[15], iconHeight);
                    g.drawImage(pauseIcon, x - GameCanvas.labelStrips[14], 91, 20);

                    // The music strip starts 2 pixels after the fixed strip, at 66 + 34 = 100 when
                    // music is on.
                    int iconOffset = x + (GameCanvas.labelStrips[15] + 2);
                    int optX = GameCanvas.labelStrips[(GameCanvas.musicEnabled ? 0 : 5) * 2 + 1];
                    g.setClip(iconOffset, 91, optX, iconHeight);
                    g.drawImage(pauseIcon, iconOffset - GameCanvas.labelStrips[(GameCanvas.musicEnabled ? 0 : 5) * 2], 91, 20);

                    // The third row uses pair 2: (176 - 23) / 2 = 76.
                    x = (176 - GameCanvas.labelStrips[5]) / 2;
                    g.setClip(x, 103, GameCanvas.labelStrips[5], iconHeight);
                    g.drawImage(pauseIcon, x - GameCanvas.labelStrips[4], 103, 20);
                }
                break;
            }
            // Nothing is drawn in these states; after a crash, run sets STATE_GAME_OVER so paint
            // never touches the dropped scene.
            case STATE_GAME_OVER:
            case STATE_INIT: {
                break;
            }
            default: {
                // A scene is painted only once its sorted flag is set.
                if (this.currentScene != null && this.currentScene.sorted) {
                    this.currentScene.paint(g, 0, 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Called once per frame after painting; it reads only the one-frame pressedKeys, so holding a
     * key moves the pause cursor by a single step.
     */
    private void updateMenu() {
        switch (this.state) {
            case STATE_PAUSED: {
                if ((GameCanvas.pressedKeys & GameCanvas.KEY_UP) != 0x0) {
                    if (GameCanvas.selectedOption > 0) {
                        --GameCanvas.selectedOption;
                        break;
                    }
                    break;
                } else if ((GameCanvas.pressedKeys & GameCanvas.KEY_DOWN) != 0x0) {
                    if (GameCanvas.selectedOption < 2) {
                        ++GameCanvas.selectedOption;
                        break;
                    }
                    break;
                } else if ((GameCanvas.pressedKeys & GameCanvas.SELECT) != 0x0) {
                    switch (GameCanvas.selectedOption) {
                        case 1: {
                            // The music option does nothing when sound support is missing; it
                            // flips only the flag, and the saved byte changes on the next
                            // saveGame.
                            if (!GameCanvas.soundUnsupported) {
                                GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            this.sendMessage(CMD_SHOW_MENU, this);
                            break;
                        }
                        case 0:
                        default: {
                            this.sendMessage(CMD_RESUME, this);
                            // Keys are cleared on resume so the select press that closed the menu
                            // is not seen as held by the scene.
                            GameCanvas.heldKeys = 0;
                            GameCanvas.pressedKeys = 0;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            default: {
                if (this.currentScene != null) {
                    this.currentScene.flush();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Synchronized with the swap in run, so the frame loop never sees the flag without the scene
     * it goes with.
     */
    public final synchronized void setPendingScene(SpriteWorld scene) {
        this.pendingScene = scene;
        this.scenePending = true;
    }

    public final void run() {
        try {
            while (this.gameThread != null) {
                long startTime = System.currentTimeMillis();
                synchronized (this) {
                    if (this.scenePending) {
                        this.currentScene = this.pendingScene;
                        this.scenePending = false;
                    }
                }
                // Each frame paints first, then updates, then clears the one-frame key bits, so
                // every press is seen by exactly one update.
                this.repaint();
                this.serviceRepaints();
                this.updateMenu();
                releasedKeys = 0;
                pressedKeys = 0;
                // A frame whose work took FRAME_MILLIS or longer starts the next one without
                // sleeping.
                this.frameTime = System.currentTimeMillis() - startTime;
                long delay = SpriteWorld.FRAME_MILLIS - this.frameTime;
                if (delay > 0L) {
                    Thread.sleep(delay);
                }
            }
        } catch (Throwable t) {
            // Any error, including one thrown from a scene, ends the loop: the scene and resources
            // are dropped, STATE_GAME_OVER makes paint draw nothing, and the thread reference is
            // cleared.
            this.currentScene = null;
            GameCanvas.resources = null;
            this.state = STATE_GAME_OVER;
            this.repaint();
            this.serviceRepaints();
            this.stopThread();
        }
    }

    /**
     * Each call starts a new thread running the loop; stopThread only clears the reference, so the
     * loop exits at its next check.
     */
    public void startThread() {
        (this.gameThread = new Thread(this)).start();
    }

    public void stopThread() {
        this.gameThread = null;
    }

    /**
     * Called when the canvas leaves the screen; pausing also stops the current sound.
     */
    public void hideNotify() {
        this.sendMessage(CMD_PAUSE, this);
    }

    public void resumeGame() {
        this.sendMessage(CMD_RESUME, this);
    }

    /**
     * Game actions take precedence over raw codes. Only when getGameAction gives none of the five
     * does the raw code decide: 2, 4, 5, 6 and 8 become directions and select, and unlisted keys
     * give NO_KEY.
     */
    private int mapKeyCode(int keyCode) {
        int mappedKey = NO_KEY;
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                mappedKey = KEY_UP;
                break;
            }
            case Canvas.DOWN: {
                mappedKey = KEY_DOWN;
                break;
            }
            case Canvas.RIGHT: {
                mappedKey = KEY_RIGHT;
                break;
            }
            case Canvas.LEFT: {
                mappedKey = KEY_LEFT;
                break;
            }
            case Canvas.FIRE: {
                mappedKey = SELECT;
                break;
            }
            default: {
                switch (keyCode) {
                    case SOFT_KEY_LEFT_CODE: {
                        mappedKey = SOFT_KEY_LEFT;
                        break;
                    }
                    case SOFT_KEY_RIGHT_CODE: {
                        mappedKey = SOFT_KEY_RIGHT;
                        break;
                    }
                    case Canvas.KEY_NUM1: {
                        mappedKey = KEY_1;
                        break;
                    }
                    case Canvas.KEY_NUM2: {
                        mappedKey = KEY_UP;
                        break;
                    }
                    case Canvas.KEY_NUM4: {
                        mappedKey = KEY_LEFT;
                        break;
                    }
                    case Canvas.KEY_NUM5: {
                        mappedKey = SELECT;
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        mappedKey = KEY_RIGHT;
                        break;
                    }
                    case Canvas.KEY_NUM7: {
                        mappedKey = KEY_7;
                        break;
                    }
                    case Canvas.KEY_NUM8: {
                        mappedKey = KEY_DOWN;
                        break;
                    }
                    case Canvas.KEY_NUM9: {
                        mappedKey = KEY_9;
                        break;
                    }
                    case Canvas.KEY_NUM0: {
                        mappedKey = KEY_0;
                        break;
                    }
                    case Canvas.KEY_STAR: {
                        mappedKey = KEY_STAR;
                        break;
                    }
                    case Canvas.KEY_POUND: {
                        mappedKey = KEY_POUND;
                        break;
                    }
                }
                break;
            }
        }
        return mappedKey;
    }

    public void keyPressed(int keyCode) {
        keyCode = this.mapKeyCode(keyCode);
        // a direction cancels its opposite
        switch (keyCode) {
            case KEY_UP: {
                heldKeys &= ~KEY_DOWN;
                break;
            }
            case KEY_DOWN: {
                heldKeys &= ~KEY_UP;
                break;
            }
            case KEY_LEFT: {
                heldKeys &= ~KEY_RIGHT;
                break;
            }
            case KEY_RIGHT: {
                heldKeys &= ~KEY_LEFT;
                break;
            }
        }
        heldKeys |= keyCode;
        // pressedKeys is replaced, not ORed, so two presses within one frame leave only the later
        // one.
        pressedKeys = keyCode;
    }

    public void keyReleased(int keyCode) {
        keyCode = this.mapKeyCode(keyCode);
        heldKeys &= ~keyCode;
        releasedKeys = keyCode;
    }

    /**
     * Repeats only refresh the held mask and never set pressedKeys, so auto-repeat does not step
     * through menus.
     */
    public void keyRepeated(int keyCode) {
        keyCode = this.mapKeyCode(keyCode);
        heldKeys |= keyCode;
    }

    /**
     * data must be a Sprite. Mode 6 acts only for animId 700, and mode 9 turns the sprite into an
     * actor at its position.
     */
    private void handleSceneEvent(int msgType, Object data) {
        Sprite sprite = (Sprite)data;
        switch (sprite.mode) {
            case 6: {
                switch (sprite.animId) {
                    case 700: {
                        this.levelController.placeSprite(this.world, sprite.x, sprite.y);
                        this.levelController.removeSprite(sprite);
                        break;
                    }
                }
                break;
            }
            case 9: {
                // The new actor takes the sprite's animId and position, and the placeholder sprite
                // is then removed.
                this.levelController.addSprite(this.levelController.createActor(sprite.animId, sprite.x, sprite.y));
                this.levelController.removeSprite(sprite);
                break;
            }
        }
    }

    /**
     * Only HCENTER shifts x, by half the measured width; for "LOADING" the advances are
     * 6+6+6+6+3+7+6 = 40, so centering at 88 starts drawing at x 68.
     */
    public final void drawText(Graphics g, String text, int x, int y, int alignment) {
        // Entry 8 of layout 320 is the font sheet's image id.
        Image fontSheet = ResourceCache.getImage(ResourceCache.getLayout(320)[8]);
        int[] glyphs = textToGlyphs(text);

        switch (alignment) {
            case Graphics.HCENTER: {
                x -= measureGlyphs(glyphs) / 2;
                break;
            }
        }

        drawGlyphs(g, fontSheet, glyphs, x, y);
    }

    /**
     * Input is folded to uppercase; characters not in glyphCharset, such as a space, map to -1.
     */
    private int[] textToGlyphs(String text) {
        int[] glyphs = new int[text.length()];
        String upper = text.toUpperCase();
        for (int i = 0; i < upper.length(); ++i) {
            glyphs[i] = this.glyphCharset.indexOf(String.valueOf(upper.charAt(i)));
        }
        upper = null;
        return glyphs;
    }

    /**
     * Each glyph is clipped to its width and 8 rows, and the sheet is drawn shifted left by the
     * glyph's source x so only that glyph shows; the clip stays set after the call.
     */
    private void drawGlyphs(Graphics g, Image fontSheet, int[] glyphs, int x, int y) {
        for (int i = 0; i < glyphs.length; ++i) {
            if (glyphs[i] == -1) {
                // Unknown characters advance 4 pixels; measureGlyphs uses the same advances, so
                // centering matches what is drawn.
                x += 4;
            } else {
                short srcX = GameCanvas.glyphMetrics[glyphs[i] * 2];
                short glyphWidth = GameCanvas.glyphMetrics[glyphs[i] * 2 + 1];
                g.setClip(x, y, glyphWidth, 8);
                g.drawImage(fontSheet, x - srcX, y, 20);
                x += glyphWidth + 1;
            }
        }
    }

    private int measureGlyphs(int[] glyphs) {
        int totalWidth = 0;
        for (int i = 0; i < glyphs.length; ++i) {
            if (glyphs[i] == -1) {
                totalWidth += 4;
            } else {
                totalWidth += GameCanvas.glyphMetrics[glyphs[i] * 2 + 1] + 1;
            }
        }
        return totalWidth;
    }

    /**
     * Fields are cast to byte, so values outside -128..127 wrap. Without a world only the music
     * flag is written and the other fields keep the saved progress. Record 1 is overwritten when
     * the store already holds a record.
     */
    public final void saveGame() {
        // Bytes 0 to 5 come from the level index, lives, world frame count and the two weapons, in
        // the same order as the default array.
        if (this.world != null) {
            this.saveData = new byte[7];
            this.saveData[0] = (byte)this.levelIndex;
            this.saveData[1] = (byte)this.livesLeft;
            this.saveData[2] = (byte)this.world.frameCount;
            this.saveData[3] = (byte)this.world.primaryWeapon.weaponType;
            this.saveData[4] = (byte)this.world.primaryWeapon.shotsLeft;
            this.saveData[5] = (byte)this.world.secondaryWeapon.shotsLeft;
        }
        this.saveData[6] = (byte)(GameCanvas.musicEnabled ? 1 : 0);
        try {
            // The store is created if missing; any failure is swallowed, so the caller learns
            // nothing of a failed save.
            RecordStore store = RecordStore.openRecordStore("DND", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, this.saveData, 0, this.saveData.length);
            } else {
                store.addRecord(this.saveData, 0, this.saveData.length);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads record 1 into saveData; on any failure saveData keeps what it had, such as the
     * built-in defaults on first run.
     */
    public final void loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("DND", true);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            store = null;
            this.saveData = record;
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception closing) {
            }
        }
    }

    /**
     * Only one sound plays at a time, and field 3 of the sound's layout acts as its priority. A
     * new sound replaces the current one when the current value is greater or equal, except that a
     * priority-2 sound never replaces another priority-2 sound. Example: current 3 and new 1
     * plays; current 1 and new 3 is skipped.
     */
    public static final void playSound(int soundId, boolean loop, int volume) {
        if (!GameCanvas.soundUnsupported && GameCanvas.musicEnabled) {
            int[] layout = ResourceCache.getLayout(soundId);
            if (layout == null) {
                return;
            }
            Player player = (Player)ResourceCache.getPlayer(soundId);

            // A player that reached its end falls back to PREFETCHED, so it is stopped here, which
            // resets the priority to 99 and frees the slot.
            if (GameCanvas.currentSound != null && ((Player)GameCanvas.currentSound).getState() == Player.PREFETCHED) {
                controlPlayer(SOUND_STOP, -1);
            }

            if ((GameCanvas.currentSound == null || GameCanvas.currentSoundPriority >= layout[3])
                    && (GameCanvas.currentSoundPriority != 2 || layout[3] != 2)) {
                try {
                    if (player != null) {
                        controlPlayer(SOUND_STOP, -1);
                        GameCanvas.currentSound = player;
                        GameCanvas.currentSoundPriority = layout[3];
                        // A loop count of -1 repeats without end.
                        if (loop) {
                            ((Player)GameCanvas.currentSound).setLoopCount(-1);
                        }
                        // The player is prefetched if needed, then set to the given volume (0 to
                        // 100 for VolumeControl), rewound to the start and started.
                        if (((Player)GameCanvas.currentSound).getState() != Player.PREFETCHED) {
                            player.prefetch();
                        }
                        ((VolumeControl)((Player)GameCanvas.currentSound).getControl("VolumeControl")).setLevel(volume);
                        ((Player)GameCanvas.currentSound).setMediaTime(0L);
                        ((Player)GameCanvas.currentSound).start();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns true only when SOUND_CHECK finds the MMAPI Manager class; all other actions return
     * false, every exception is swallowed, and nothing happens while soundUnsupported is set.
     */
    public static final boolean controlPlayer(short action, int soundId) {
        if (GameCanvas.soundUnsupported) {
            return false;
        }
        boolean result = false;
        try {
            switch (action) {
                case SOUND_STOP: {
                    // Stopping clears the current sound and resets the priority to 99, so the next
                    // playSound is accepted at any priority.
                    if (GameCanvas.currentSound != null) {
                        ((Player)GameCanvas.currentSound).stop();
                        GameCanvas.currentSound = null;
                        GameCanvas.currentSoundPriority = 99;
                        break;
                    }
                    break;
                }
                // These actions look up the player through getPlayer, which goes through the
                // sound's layout entry.
                case SOUND_DEALLOCATE: {
                    ((Player)ResourceCache.getPlayer(soundId)).deallocate();
                    break;
                }
                case SOUND_CLOSE: {
                    Player player = (Player)ResourceCache.getPlayer(soundId);
                    player.deallocate();
                    player.close();
                    break;
                }
                case SOUND_PREFETCH: {
                    ((Player)ResourceCache.getPlayer(soundId)).prefetch();
                    break;
                }
                case SOUND_CHECK: {
                    Class.forName("javax.microedition.media.Manager");
                    result = true;
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

}

/*
 * Draws and drives the title menu and its text screens (help, credits, win, lose and mission) on a
 * 176 by 220 canvas. The constructor picks the starting screen state, loads three images through
 * ResourceCache and starts audio for some states. paint chooses what to draw from screenState.
 * flush runs the superclass flush and then hands GameCanvas.pressedKeys to handleKey, which moves
 * the highlight, switches states, or sends start and exit commands to GameCanvas.instance.
 * screenState, selectedRow and frameHeight are static, so every MenuScreen instance shares them
 * and they outlive any one instance; spriteFrames is also static and is rewritten in place for the
 * sound label.
 */
package game.map;

import app.game.GameCanvas;
import app.game.ResourceCache;
import app.game.SpriteWorld;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends SpriteWorld {

    /**
     * Set in the constructor. spriteSheet holds the menu labels side by side, and paint cuts each
     * label out through labelStrips and a clip box.
     */
    private Image spriteSheet,
                  titleImage,
                  panelImage;
    /**
     * Values of screenState. paint and handleKey have no case of their own for STATE_SCORE or
     * STATE_LOAD, so those values go through the same default branches as STATE_MENU.
     */
    private static final short
               
            STATE_MENU   = 0x00,
            STATE_HELP   = 0x01,
            STATE_CREDITS = 0x02,
            STATE_WIN    = 0x03,
            STATE_LOSE   = 0x04,
            STATE_MISSION = 0x05,
            STATE_SCORE  = 0x06,
            STATE_LOAD   = 0x07;
            
    /**
     * Triples of (labelStrips frame index, x, y), read three at a time in paint; seven triples
     * cover six rows. Entry 0x0C is the frame of the fifth triple, the label at x 95 and y 151. It
     * shares row y 151 with frame 7 at x 62 and is switched between frame 0x00 and 0x05 by the
     * music setting.
     */
    private final static short[] spriteFrames = {
        0x01, 61, 115,
        0x03, 61, 127,
        0x04, 73, 139,
        0x07, 62, 151,
        0x00, 95, 151,
        0x06, 65, 163,
        0x02, 74, 175,
    };

    /**
     * Top y of each selectable row, indexed by selectedRow. The order matches the OPTION_ values,
     * so row 0 is start and row 5 is exit.
     */
    private static final short[] rowYs = {115, 127, 139, 151, 163, 175};
    /**
     * Highlighted row, kept in 0..5 by the wrap-around in handleKey.
     */
    private static       int     selectedRow;
    /**
     * Height of spriteSheet. It is the clip height of every label and, plus 2, the height of the
     * highlight bar.
     */
    private static       int     frameHeight;
    private static       int     screenState;

    /**
     * Row numbers compared with selectedRow when SELECT is pressed on the menu.
     */
    public static final short
            OPTION_START   = 0x00,
            OPTION_CONTINUE = 0x01,
            OPTION_HELP    = 0x02,
            OPTION_SOUND   = 0x03,
            OPTION_CREDITS = 0x04,
            OPTION_EXIT    = 0x05;

    /**
     * Messages drawn centred at x 88 on the black WIN, LOSE and MISSION screens. pressFireText
     * sits at y 210 under each of them.
     */
    private static String pressFireText ;
    private static String missionText;
    private static String gameOverText;
    private static String endingText;

    /**
     * Lines for the credits and help screens. In paint, an empty string adds only a 4-pixel gap,
     * while any other line is drawn and moves the next line down 10 pixels.
     */
    private static String[] creditsLines;
    private static String[] controlsLines;

    static {

        pressFireText   = "Press fire";
        missionText     = "Mission begins";
        gameOverText    = "GAME OVER";
        endingText      = "To be continued...";

        creditsLines = new String[] {
                "- DND -",
                "Mobile game",
                "",
                "Version 1.4 MOTOROLA LITE",
                "Example Studio",
                "",
                "support",
                "www.studio.example",
                "",
                "Background artist",
                "Pat Grey",
                "",
                "Character artist",
                "Lee Ward",
                "",
                "Program",
                "Sam Fox",
                "",
                "Sales manager",
                "Jane Roe"
        };
        controlsLines = new String[] {
                "- DND -",
                "Game controls",
                "",
                "",
                "go left: 4",
                "",
                "go right: 6",
                "",
                "stand up / fire up: 2",
                "",
                "sit down: 8",
                "",
                "fire: 1",
                "",
                "jump: 5",
                "",
                "grenade: LSK 7",
                "",
                "pause: RSK"
        };

    }

    /**
     * stateId is stored as the shared screenState, so it also replaces the state of any earlier
     * MenuScreen. The images, frameHeight and the sound label must be set up here before the first
     * paint.
     */
    public MenuScreen(int stateId) {
        super(0, true, false);
        screenState = stateId;

        // Each image is element 8 of a layout array that ResourceCache looks up by id.
        titleImage  = ResourceCache.getImage(ResourceCache.getLayout(205)[8]);
        panelImage  = ResourceCache.getImage(ResourceCache.getLayout(801)[8]);
        spriteSheet = ResourceCache.getImage(ResourceCache.getLayout(734)[8]);
        frameHeight = spriteSheet.getHeight();

        // Brings the sound label into line with musicEnabled on entry. handleKey repeats the same
        // expression whenever sound is toggled.
        spriteFrames[0x0C] = GameCanvas.musicEnabled ? (short) 0x00 : (short) 0x05;

        // WIN and LOSE play their sound once; MENU loops the menu sound. Other states leave audio
        // unchanged.
        switch (screenState) {
            case STATE_WIN:
                GameCanvas.controlPlayer(GameCanvas.SOUND_PREFETCH, 1019);
                GameCanvas.playSound(1019, false, 50);
                break;

            case STATE_LOSE:
                GameCanvas.controlPlayer(GameCanvas.SOUND_PREFETCH, 1020);
                GameCanvas.playSound(1020, false, 50);
                break;

            case STATE_MENU:
                GameCanvas.controlPlayer(GameCanvas.SOUND_PREFETCH, 1000);
                GameCanvas.playSound(1000, true, 50);
                break;
        }

        // Restarts the canvas tick counter for this screen.
        GameCanvas.instance.tickCounter = 0;
        // A nonzero saveData[0] means a saved level exists, so row 1 (continue) is pre-selected;
        // otherwise row 0 (start) is. For example, saveData[0] = 3 gives selectedRow 1.
        selectedRow = GameCanvas.instance.saveData[0] == 0 ? 0 : 1;
    }

    /**
     * Only screenState decides what is drawn. In the menu branch the fade and startY locals are
     * reused as each label's x and y, so the caller's fade value is not used after that point.
     */
    public void paint(Graphics graphics, int animTime, int fade) {

        switch (screenState) {

            case  STATE_HELP:
            case  STATE_CREDITS:
                drawFrame( graphics);
                // Anchored bottom-left at x 52, with the bottom edge at 220 - (22 - h) / 2. For a
                // panel 16 high this is 220 - 3 = 217, so the panel is centred in the bottom
                // 22-pixel strip.
                graphics.drawImage(panelImage, 52, 220 - (22 - panelImage.getHeight()) / 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(0x4C4C4C);
                // Grey text box; the four black lines below frame it one pixel outside its top and
                // left edges.
                graphics.fillRect(4, 18, 168, 184);

                graphics.setColor(0x000000);

                graphics.drawLine(3, 17, 3, 203);
                graphics.drawLine(171, 17, 171, 203);
                graphics.drawLine(3, 17, 171, 17);
                graphics.drawLine(3, 203, 171, 203);

                String[] lines = creditsLines;
                int startY = 20;

                // Help text starts at y 35, 15 pixels lower than credits at y 20.
                if (screenState == STATE_HELP) {
                    lines = controlsLines;
                    startY = 35;
                }

                // Example with the credits list: "- DND -" is drawn at y 20 and "Mobile game" at y
                // 30. The blank line then moves startY from 40 to 44, where the next line is
                // drawn.
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].length() == 0) {
                        startY += 4;
                    } else {
                        GameCanvas.instance.drawText(graphics, lines[i], 88, startY, Graphics.HCENTER);
                        startY += 10;
                    }
                }                
                break;

            case STATE_WIN:
                       graphics.setColor(0);
                              graphics.fillRect(0, 0, 176, 220);
                       GameCanvas.instance.drawText(graphics, endingText, 88, 106, Graphics.HCENTER);
                       GameCanvas.instance.drawText(graphics, pressFireText, 88, 210, Graphics.HCENTER);
                       break;

            case  STATE_LOSE:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                GameCanvas.instance.drawText(graphics, gameOverText, 88, 106, Graphics.HCENTER);
                GameCanvas.instance.drawText(graphics, pressFireText, 88, 210, Graphics.HCENTER);
                break;

            case STATE_MISSION:
                // Resets the clip to the whole screen before clearing. drawFrame does the same for
                // the help, credits and menu branches.
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);                
                GameCanvas.instance.drawText(graphics, missionText, 88, 106, Graphics.HCENTER);
                GameCanvas.instance.drawText(graphics, pressFireText, 88, 210, Graphics.HCENTER);
            break;

            default:
                drawFrame(graphics);

                graphics.drawImage(panelImage, 52, 220 - (22 - panelImage.getHeight()) / 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(0x4C4C4C);
                // Grey box behind the six rows, from y 113 to 187. The black lines below outline
                // it.
                graphics.fillRect(42, 113, 88, 75);

                graphics.setColor(0x000000);
                graphics.drawLine(41, 113, 41, 187);
                graphics.drawLine(130, 113, 130, 187);
                graphics.drawLine(42, 112, 129, 112);
                graphics.drawLine(42, 188, 129, 188);

                // The highlight bar is filled over the grey box before the labels, so the labels
                // are drawn on top of it.
                graphics.setColor(GameCanvas.HIGHLIGHT_COLOR);

                // The bar reaches one pixel above and below the label. For example, selectedRow 2
                // puts it at y 138 with height frameHeight + 2.
                graphics.fillRect(42, rowYs[selectedRow] - 1, 88, frameHeight + 2);

                for (int i = 0; i < spriteFrames.length;) {

                    short spriteIdx = spriteFrames[i++];
                     // Here fade and startY hold the label's screen x and y for the clip and draw
                     // calls below.
                     fade = spriteFrames[i++];
                     startY = spriteFrames[i++];

                    // labelStrips holds (source x, width) pairs per frame. The clip is the
                    // label's on-screen box, and the sheet is shifted left by the source x so that
                    // only that frame shows through it.
                    graphics.setClip(fade, startY, GameCanvas.labelStrips[spriteIdx * 2 + 1], frameHeight);
                    graphics.drawImage(spriteSheet, fade - GameCanvas.labelStrips[spriteIdx * 2], startY, Graphics.TOP | Graphics.LEFT);

                }                

            break;
        }

    }

    /**
     * Clears the screen to black and draws the title image centred at the top. The colour is still
     * 0, so the three rectangles that follow cover those areas of the title in black.
     */
    private final void drawFrame(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);        
        graphics.drawImage(titleImage, 88, 3, Graphics.TOP | Graphics.HCENTER);
        graphics.fillRect(0, 105, 176, 40);
        graphics.fillRect(109, 89, 33, 16);
        graphics.fillRect(24, 95, 43, 17);
    }

    /**
     * Input is handled only after the superclass flush, once per flush call.
     */
    public void flush() {
        super.flush();
        handleKey(GameCanvas.pressedKeys);
    }

    /**
     * In most states the whole key value is compared for equality. Only the mission state masks
     * GameCanvas.pressedKeys with 0x30 instead.
     */
    private void handleKey(int key) {

        switch (screenState) {
            
            case  STATE_HELP:
            case  STATE_CREDITS:

                // Either soft key or SELECT goes back to the menu, and the audio is left as it is.
                if ((key == GameCanvas.SOFT_KEY_RIGHT) || (key == GameCanvas.SOFT_KEY_LEFT) || (key == GameCanvas.SELECT)) {
                    screenState = STATE_MENU;
                }
                break;

            case  STATE_MISSION:
                // Reads GameCanvas.pressedKeys directly and clears it, so this press is used up
                // here. The looping menu sound is then started just as in the constructor's
                // STATE_MENU case.
                if ((GameCanvas.pressedKeys & 0x30) != 0) {
                    GameCanvas.pressedKeys = 0;
                    
                    screenState = STATE_MENU;                    
                    GameCanvas.controlPlayer(GameCanvas.SOUND_PREFETCH, 1000);
                    GameCanvas.playSound(1000, true, 50);
                }
                break;

            case  STATE_WIN:
            case  STATE_LOSE:

                if ((key == GameCanvas.SOFT_KEY_RIGHT) || (key == GameCanvas.SOFT_KEY_LEFT) || (key == GameCanvas.SELECT)) {
                    screenState = STATE_MENU;
                    // Stops all sound (-1) and closes both result-screen players before
                    // prefetching and looping the menu sound.
                    GameCanvas.controlPlayer(GameCanvas.SOUND_STOP, -1);
                    GameCanvas.controlPlayer(GameCanvas.SOUND_CLOSE, 1020);
                    GameCanvas.controlPlayer(GameCanvas.SOUND_CLOSE, 1019);
                    GameCanvas.controlPlayer(GameCanvas.SOUND_PREFETCH, 1000);
                    GameCanvas.playSound(1000, true, 50);
                }

            break;

            default:
                switch (key) {
                    case GameCanvas.KEY_UP:
                        // Up from row 0 wraps to row 5, and down from row 5 wraps to row 0.
                        if (selectedRow > 0) {
                            selectedRow--;
                        } else {
                            selectedRow = rowYs.length - 1;
                        }
                        break;

                    case GameCanvas.KEY_DOWN:
                        if (selectedRow < rowYs.length - 1) {
                            selectedRow++;
                        } else {
                            selectedRow = 0;
                        }
                        break;

                    case GameCanvas.SELECT:
                        switch (selectedRow) {
                            case OPTION_START:
                            case OPTION_CONTINUE:                            
                                // The menu sound is stopped and closed before a level starts.
                                GameCanvas.controlPlayer(GameCanvas.SOUND_STOP, -1);
                                GameCanvas.controlPlayer(GameCanvas.SOUND_CLOSE, 1000);

                                // Clears GameCanvas.instance.world. Monster.reset checks this
                                // reference for null before calling updateState.
                                GameCanvas.instance.world = null;

                                // Row OPTION_CONTINUE resumes level and lives from saveData only when
                                // a save exists. Otherwise it starts fresh, like OPTION_START.
                                if ((selectedRow == OPTION_CONTINUE)  && (GameCanvas.instance.saveData[0] != 0)) {
                                    
                                    GameCanvas.instance.levelIndex = GameCanvas.instance.saveData[0];
                                    GameCanvas.instance.livesLeft  = GameCanvas.instance.saveData[1];

                                    GameCanvas.instance.continueSaved = true;

                                } else {
                                    // A fresh game starts at level 0 with 6 lives.
                                    GameCanvas.instance.levelIndex =  0;
                                    GameCanvas.instance.livesLeft = 6;
                                    GameCanvas.instance.continueSaved = false;
                                }
                                // Sent only after levelIndex, livesLeft and continueSaved are set,
                                // with this screen as the sender.
                                GameCanvas.instance.sendMessage(GameCanvas.CMD_START_LEVEL, this);
                            break;

                            case OPTION_HELP:
                                screenState = STATE_HELP;
                            break;

                            case OPTION_SOUND:
                                 // Flips the music flag and updates the label frame with the same
                                 // rule as the constructor. Music is restarted as a loop or
                                 // stopped to match.
                                 GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                                 spriteFrames[0x0C] = GameCanvas.musicEnabled ? (short) 0x00 : (short) 0x05;

                                if (GameCanvas.musicEnabled) {
                                    GameCanvas.playSound(1000, true, 50);
                                } else {
                                    GameCanvas.controlPlayer(GameCanvas.SOUND_STOP, -1);
                                }

                                // The new sound setting is written through saveGame straight away.
                                GameCanvas.instance.saveGame();

                            break;

                            case OPTION_CREDITS:
                                screenState = STATE_CREDITS;
                            break;

                            case OPTION_EXIT:
                                GameCanvas.controlPlayer(GameCanvas.SOUND_STOP, -1);
                                // Stops all sound before asking the canvas to exit.
                                GameCanvas.instance.sendMessage(GameCanvas.CMD_EXIT, this);
                            break;

                        }

                } // keys

            break;

        } // screen states

    }
}

/*
 * Draws and drives the game's front-end screens: a main menu with six selectable rows, a controls
 * page, a credits page, and three full-screen messages ("To be continued...", "GAME OVER",
 * "MISSION BEGINS"). The static screen code is set by the constructor and changed by flush, and
 * paint reads it to choose what to draw. A confirm-type key on any sub-screen returns to the main
 * menu, code 0. On the main menu the static lane index is the highlighted row, and fire acts on
 * it: it starts a new or saved game, opens a page, toggles sound, or sends an event to
 * GameState.game.handleEvent.
 */
package app.dungeon;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameState;
import unnamed.ResourceLoader;
import unnamed.Scene;

public final class MenuScreen extends Scene {
    private Image labelImage;
    private Image titleImage;
    private Image panelImage;
    /**
     * Seven labels sit on six rows: the triples starting at 9 and 12 share y 151, so lane 3
     * highlights both. Index 12 is the sound label's sprite, switched between 0 and 5.
     */
    private static final short[] menuItems = {1, 61, 115, 3, 61, 127, 4, 73, 139, 7, 62, 151, 0, 95, 151, 6, 65, 163, 2, 74, 175};
    /**
     * Indexed by lane and sorted top to bottom, so a higher lane is lower on screen.
     */
    private static final short[] lanePositions =
            {115, 127, 139, 151, 163, 175};
    /**
     * Kept in the range 0..5 with wraparound in flush; the constructor resets it.
     */
    private static int lane;
    /**
     * Serves both as the clip height for each label and as the base height of the highlight bar.
     */
    private static int labelHeight;
    /**
     * Static, so a change made in flush takes effect in the next paint without creating a new
     * instance.
     */
    private static int screen;
    private static String[] creditLines = {"- DND -", "Mobile game", "", "Version 1.4 LG LITE", "Handheld Studio", "", "support", "www.handheld-studio.example", "", "Background artist", "Brushwork", "", "Character artist", "Inkline", "", "Program", "Byteforge", "", "Sales manager", "Jane Roe"};
    private static String[] controlLines = {"- DND -", "Game controls", "", "", "go left: 4", "", "go right: 6", "", "stand up / fire up: 2", "", "sit down: 8", "", "fire: 1", "", "jump: 5", "", "grenade: LSK 7", "", "pause: RSK"};

    /**
     * Each image comes from element 8 of a ResourceLoader int record. Screens 3 and 4 play sounds
     * 1019 and 1020 once, and screen 0 loops 1000. Each playSound is preceded by controlSound(4,
     * id) on the same sound.
     */
    public MenuScreen(int screen) {
        super(0, true, false);
        MenuScreen.screen = screen;
        this.titleImage = ResourceLoader.getImage(ResourceLoader.getIntData(205)[8]);
        this.panelImage = ResourceLoader.getImage(ResourceLoader.getIntData(801)[8]);
        this.labelImage = ResourceLoader.getImage(ResourceLoader.getIntData(734)[8]);
        labelHeight = this.labelImage.getHeight();
        // the sound menu entry uses a different sprite while music is off
        menuItems[12] = GameState.soundOn ? (short) 0 : (short) 5;
        switch (screen) {
            case 3:
                GameState.controlSound((short) 4, 1019);
                GameState.playSound(1019, false, 50);
                break;
            case 4:
                GameState.controlSound((short) 4, 1020);
                GameState.playSound(1020, false, 50);
                break;
            case 0:
                GameState.controlSound((short) 4, 1000);
                GameState.playSound(1000, true, 50);
                break;
        }
        // Preselects row 1 when saveData[0] holds a saved level; fire on that row loads the save.
        lane = GameState.game.saveData[0] == 0 ? 0 : 1;
    }

    /**
     * The x and y arguments are unused. Screens 1 to 5 return early, so only the main menu reaches
     * the label loop below.
     */
    public final void paint(Graphics g, int x, int y) {
        int pos;
        switch (screen) {
            case 1:
            case 2:
                paintBackdrop(g);
                // Anchor 36 is BOTTOM|LEFT. With a panel 12 px high, y = 220 - (22 - 12) / 2 =
                // 215, so the panel is centred in the bottom 22 px band.
                g.drawImage(this.panelImage, 52, (220 - ((22 - this.panelImage.getHeight()) / 2)), 36);
                g.setColor(5000268);
                g.fillRect(4, 18, 168, 184);
                g.setColor(0);
                g.drawLine(3, 17, 3, 203);
                g.drawLine(171, 17, 171, 203);
                g.drawLine(3, 17, 171, 17);
                g.drawLine(3, 203, 171, 203);
                String[] lines = creditLines;
                int lineY = 20;
                // The control text starts lower than the credits, at 35 instead of 20.
                if (screen == 1) {
                    lines = controlLines;
                    lineY = 35;
                }
                for (int i = 0; i < lines.length; ++i) {
                    if (lines[i].length() == 0) {
                        lineY += 4;
                        continue;
                    }
                    GameState.game.drawText(g, lines[i], 88, lineY, 1);
                    lineY += 10;
                }
                return;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                GameState.game.drawText(g, "To be continued...", 88, 106, 1);
                GameState.game.drawText(g, "Press fire", 88, 210, 1);
                return;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                GameState.game.drawText(g, "GAME OVER", 88, 106, 1);
                GameState.game.drawText(g, "Press fire", 88, 210, 1);
                return;
            case 5:
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                GameState.game.drawText(g, "MISSION BEGINS", 88, 106, 1);
                GameState.game.drawText(g, "Press fire", 88, 210, 1);
                return;
            default:
                paintBackdrop(g);
                g.drawImage(this.panelImage, 52, (220 - (22 - this.panelImage.getHeight()) / 2), 36);
                g.setColor(5000268);
                g.fillRect(42, 113, 88, 75);
                g.setColor(0);
                g.drawLine(41, 113, 41, 187);
                g.drawLine(130, 113, 130, 187);
                g.drawLine(42, 112, 129, 112);
                g.drawLine(42, 188, 129, 188);
                g.setColor(16640629);
                // The bar spans one pixel above and below the label. For lane 2 it starts at y
                // 138.
                g.fillRect(42, lanePositions[lane] - 1, 88, labelHeight + 2);
                pos = 0;
                break;
        }
        // each menu entry: sprite index, x, y
        while (pos < menuItems.length) {
            short sprite = menuItems[pos++];
            short left = menuItems[pos++];
            short top = menuItems[pos++];
            // spriteRects stores an (offset, width) pair per sprite at 2*sprite and 2*sprite+1.
            // The clip opens a window of that width, and shifting labelImage left by the offset
            // shows only that label. Sprite 3, for example, uses spriteRects[6] and [7].
            g.setClip(left, top, GameState.spriteRects[(sprite << 1) + 1], labelHeight);
            g.drawImage(this.labelImage, left - GameState.spriteRects[sprite << 1], top, 20);
        }
    }

    private void paintBackdrop(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(this.titleImage, 88, 3, 17);
        // These black fills come after the title is drawn, so they paint over parts of it.
        g.fillRect(0, 105, 176, 40);
        g.fillRect(109, 89, 33, 16);
        g.fillRect(24, 95, 43, 17);
    }

    /**
     * keysPressed is read once after super.flush, and every branch below tests that snapshot.
     */
    public final void flush() {
        super.flush();
        int key = GameState.keysPressed;
        switch (screen) {
            case 1:
            case 2:
                // The test is exact equality with 64, 32 or 16, so a value combining two of those
                // bits is ignored.
                if ((key == 64) || (key == 32) || (key == 16)) {
                    screen = 0;
                }
                return;
            case 3:
            case 4:
                // Stops sound, applies controlSound code 3 to both message sounds, then restarts
                // the menu loop with the same call pair the constructor uses for screen 0.
                if ((key == 64) || (key == 32) || (key == 16)) {
                    screen = 0;

                    GameState.controlSound((short) 1, -1);
                    GameState.controlSound((short) 3, 1020);
                    GameState.controlSound((short) 3, 1019);

                    GameState.controlSound((short) 4, 1000);

                    GameState.playSound(1000, true, 50);
                }
                return;
            case 5:
                // Unlike the other screens this tests a bit mask (16 or 32). It also clears
                // keysPressed so the same press is not handled again.
                if ((GameState.keysPressed & 0x30) != 0) {
                    GameState.keysPressed = 0;
                    screen = 0;

                    GameState.controlSound((short) 4, 1000);

                    GameState.playSound(1000, true, 50);
                }
                return;
        }
        // Reached only on screen 0 or any code outside 1..5. Key 2 moves the highlight down and
        // key 1 moves it up.
        switch (key) {
            case 2:
                // Wraps at the ends: down from lane 5 goes to 0, and up from 0 goes to 5.
                if (lane < lanePositions.length - 1) {
                    ++lane;
                } else
                    lane = 0;
                break;
            case 1:
                if (lane > 0) {
                    --lane;
                } else
                    lane = lanePositions.length - 1;
                break;
            case 16:
                // player is cleared before event 6. Lane 1 with a save restores level and
                // turnsLeft from saveData[0] and [1] and sets resume. Lane 0, or lane 1 without a
                // save, starts at level 0 with 6 turns.
                switch (lane) {
                    case 0:
                    case 1:
                        GameState.controlSound((short) 1, -1);
                        GameState.controlSound((short) 3, 1000);

                        GameState.game.player = null;
                        if ((lane == 1) && (GameState.game.saveData[0] != 0)) {
                            GameState.game.level = GameState.game.saveData[0];
                            GameState.game.turnsLeft = GameState.game.saveData[1];
                            GameState.game.resume = true;
                        } else {
                            GameState.game.level = 0;
                            GameState.game.turnsLeft = 6;
                            GameState.game.resume = false;
                        }

                        GameState.game.handleEvent((short) 6, this);
                        return;
                    // Only the screen code changes here; the page appears on the next paint.
                    case 2:
                        screen = 1;
                        return;
                    case 4:
                        screen = 2;
                        return;
                    case 3:
                        // Flips the flag and swaps the label sprite to match. It then starts the
                        // menu loop or stops all sound, and writes the setting with saveGame.
                        GameState.soundOn = (!GameState.soundOn);
                        menuItems[12] = GameState.soundOn ? (short) 0 : (short) 5;
                        if (GameState.soundOn) {
                            GameState.playSound(1000, true, 50);
                        } else {
                            GameState.controlSound((short) 1, -1);
                        }

                        GameState.game.saveGame();
                        return;
                    case 5:
                        // Stops sound before sending event 1.
                        GameState.controlSound((short) 1, -1);

                        GameState.game.handleEvent((short) 1, this);
                        return;
                }
        }
    }
}

/*
 * Runs a three-phase splash, advanced by flush and drawn by paint. First it reveals the top image
 * in a white horizontal strip that grows outward from mid-screen. It then holds for a short pause
 * and reveals the bottom image behind black bars that grow in from the top and bottom edges.
 * Finally it shows the loading progress bar and sends event 9 to GameState. phase, max_ofs and
 * curr_ofs are shared between the two methods: flush only changes them, and paint only reads them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FadeScene extends Scene
{
    private short  phase;
    private short  phaseTimer;
    private int    max_ofs; // top of the revealed strip, also counts the phase down
    private int    curr_ofs; // height of the revealed strip
    protected Image topImage;
    protected Image bottomImage;
    
    public FadeScene (int top_frm, int bottom_frm)
    {
        super (0, true, false);
        curr_ofs = 0;
        phase = 0;

        // the frame ids are fixed, the arguments are not used
        topImage = ResourceLoader.getImage (ResourceLoader.getIntData (2)[8]);
        // Element 8 of a getIntData record is used as an image index, the same lookup that
        // GameState uses for its font and pause-menu images.
        bottomImage = ResourceLoader.getImage (ResourceLoader.getIntData (205)[8]);
        // 110 is half the 220-pixel screen height, so the first strip starts at the vertical
        // centre.
        max_ofs = 110;
    }

    public final void paint (Graphics g, int rx, int ry)
    {
        switch (phase)
        {
            case 0:
            // white
            g.setColor (0xFFFFFF);
            // After n frames the strip spans rows 110-n to 110+n. After 10 frames, for example, it
            // covers rows 100 to 120, so it always stays centred.
            g.fillRect (0, max_ofs, 176, curr_ofs);
            g.setClip (0, max_ofs, 176, curr_ofs);
            // The image is centred on the 176x220 screen, and the clip lets only the part inside
            // the strip show.
            g.drawImage (topImage, (176-topImage.getWidth())/2, (220-topImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
            break;

            // Phase 1, the pause, has no case, so the scene draws nothing while it waits.
            case 2:
            // black
            g.setColor (0x000000);
            g.fillRect (0, 0, 176, curr_ofs);
            if (bottomImage != null)
            {
                g.setClip (0, 0, 176, curr_ofs);            
                g.fillRect (0, 0, 176, curr_ofs);
                g.drawImage (bottomImage, (176-bottomImage.getWidth())/2, (220-bottomImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
            }
        
            // Each bar is curr_ofs tall. The two bars meet at row 110 after 55 frames and keep
            // growing until phase 2 ends at 110 frames.
            g.fillRect (0, 220-curr_ofs, 176, curr_ofs);
            if (bottomImage != null)
            {
                g.setClip (0, 220-curr_ofs, 176, curr_ofs);
                g.fillRect (0, 220-curr_ofs, 176, curr_ofs);
                g.drawImage (bottomImage, (176-bottomImage.getWidth())/2, (220-bottomImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
            }
            break;
            
            case 3:
            // GameState keeps progress updated while the loads started by event 9 run.
            GameState.drawProgressBar (g, GameState.game.progress);
            break;
        }
    }

    /**
     * Advances the phase once per game frame. Both reveal phases take exactly 110 frames, because
     * max_ofs counts down from 110 by one per frame.
     */
    public final void flush()
    {
        switch (phase)
        {
            // fade-in
            case 0:
            curr_ofs += 2;
            max_ofs--;
            if (max_ofs <= 0)
            {
                phase = 1;
                // phaseTimer is decremented before the test and the phase ends only when it goes
                // below zero, so the pause lasts 21 frames.
                phaseTimer = 20;
            }
            break;

            // pause
            case 1:
            --phaseTimer;
            if (phaseTimer < 0)
            {
                phase = 2;
                // Resets both counters so that the black bars start from zero height.
                max_ofs = 110;
                curr_ofs = 0;
            }
            break;

            // fade-out
            case 2:
            curr_ofs += 2;
            max_ofs--;
            if (max_ofs <= 0)
            {
                phase = 3;
                // Event 9 makes GameState load "trns.c". Setting phase 3 first means the progress
                // bar is painted while that load runs, and the scene stops advancing.
                GameState.game.handleEvent ((short)9, this);
                break;
            }
            break;
        }
    }
}

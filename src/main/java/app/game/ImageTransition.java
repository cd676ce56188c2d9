/*
 * Plays a full-screen two-image transition as a state machine: flush advances it one step per
 * call, and paint draws whatever the current state shows. The intro opens a white band from the
 * middle of a 176 by 220 screen to reveal a centred splash image. The hold then waits, and the
 * outro closes black bands in from the top and bottom edges over a centred banner image. On
 * reaching the end state it posts a load-transition message to the game canvas with itself, and
 * from then on paint draws only the progress bar.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageTransition extends SpriteWorld {
    protected Image splashImage;
    protected Image bannerImage;
    public  int bandHeight = 0;
    public int bandY;
    public short state = 0;
    public short holdTimer;
    public static final short STATE_INTRO = 0;
    public static final short STATE_HOLD = 1;
    public static final short STATE_OUTRO = 2;
    public static final short STATE_END = 3;

    public ImageTransition(int splashId, int bannerId)
    {
        super(0, true, false);

        // Entry 8 of each layout array is the image id handed to the cache.
        splashImage = ResourceCache.getImage(ResourceCache.getLayout(splashId)[8]);
        bannerImage = ResourceCache.getImage(ResourceCache.getLayout(bannerId)[8]);
        // 110 is half the 220-pixel screen height, so the intro band starts as a zero-height line
        // at the vertical centre.
        bandY = 110;
    }

    public void paint(Graphics g, int x, int y) {
        switch (state) {
            case STATE_INTRO:
                g.setColor(0xffffff);
                g.fillRect(0, bandY, 176, bandHeight);
                // The clip limits the splash to the band, so the image shows only as far as the
                // band has widened.
                g.setClip(0, bandY, 176, bandHeight);

                g.drawImage(splashImage,
                                (176 - splashImage.getWidth()) / 2,
                                (220 - splashImage.getHeight()) / 2,
                                Graphics.LEFT | Graphics.TOP);
                break;
            case STATE_OUTRO:
                g.setColor(0);

                g.fillRect(0, 0, 176, bandHeight);

                if (bannerImage != null)
                {
                    g.setClip(0, 0, 176, bandHeight);
                    g.fillRect(0, 0, 176, bandHeight);
                    g.drawImage(bannerImage,
                                (176 - bannerImage.getWidth()) / 2,
                                (220 - bannerImage.getHeight()) / 2,
                                Graphics.LEFT | Graphics.TOP);
                }

                g.fillRect(0, 220 - bandHeight, 176, bandHeight);

                if (bannerImage != null)
                {
                    g.setClip(0, 220 - bandHeight, 176, bandHeight);
                    g.fillRect(0, 220 - bandHeight, 176, bandHeight);
                    g.drawImage(bannerImage,
                                (176 - bannerImage.getWidth()) / 2,
                                (220 - bannerImage.getHeight()) / 2,
                                Graphics.LEFT | Graphics.TOP);
                }
                break;
            case STATE_END:
                GameCanvas.instance.drawProgressBar(g, GameCanvas.instance.progressWidth);
                break;
        }
    }

    public void flush()
    {
        switch (state)
        {
            case STATE_INTRO:
                // Growing by 2 while bandY drops by 1 keeps the band centred: after n steps it
                // spans 110-n to 110+n, so at n=110 it covers 0 to 220.
                bandHeight += 2;
                if (--bandY <= 0)
                {
                    state = STATE_HOLD;
                    holdTimer = 20;
                }
                break;
            case STATE_HOLD:
                // Starting at 20 and switching only below zero, the hold lasts 21 calls.
                if (--holdTimer < 0)
                {
                    state = STATE_OUTRO;
                    bandY = 110;
                    bandHeight = 0;
                }
                break;
            case STATE_OUTRO:
                bandHeight += 2;
                if (--bandY <= 0)
                {
                    state = STATE_END;
                    GameCanvas.instance.sendMessage(GameCanvas.CMD_LOAD_TRANSITION, this);
                }
                break;
        }
    }
}

/*
 * A sprite spawned by a Weapon whose behaviour is chosen by the weapon's type, copied into state.
 * The constructor picks the size, frame sequence and queued SpriteActions for that type. Paint
 * draws a white flash bar for type 5, nothing for type 2, and the current frame of the image strip
 * otherwise. Type 6 waits until matches is called with another Mover; beginMove then swaps in
 * layout 717's animation and a new action, and once triggered, onChain removes the sprite from the
 * world.
 */
package game.map;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.SpriteAction;

public class Mover extends Sprite
{
    /**
     * Starts at 7, peaks at 10 and falls to -4 across 22 entries; types 4 and 7 pass it with the
     * delay to their first action.
     */
    public static final int[] easing   = {7, 10, 10, 8, 8, 7, 5, 5, 4, 3, 3, 1, 0, 0, -2, -2, -2, -2, -4, -4, -4, -4};
    /**
     * Frame sequences: row 0 counts up through eight frames, row 2 counts down, rows 3 and 4
     * alternate two frames, and row 5 shows each of four frames twice.
     */
    private static final short[][] pathTables = {{0, 1, 2, 3, 4, 5, 6, 7},
                                                 {0, 1, 2, 3, 4, 5, 6, 7},
                                                 {7, 6, 5, 4, 3, 2, 1, 0},
                                                 {0, 1},
                                                 {0, 1},
                                                 {0, 0, 1, 1, 2, 2, 3, 3}
                                                };
    public  Vector items;
    public  Weapon parent;
    public  int damage;
    public  int state;
    private boolean triggered = false;
    public  boolean reversed;

    public Mover(int x, int y, int[] motion, int delay, int layoutId, MapScreen level, int layerIndex,
                    int targetLayer, Weapon weapon, int facing, int reverse)
    {
        super(x, y, level, layerIndex);

        int[] layout = GameCanvas.resources.getLayout(layoutId);
        
        this.parent = weapon;
        this.state  = parent.weaponType;

        // Type 5 is drawn as a filled rectangle and needs no image.
        if (state != 5)
            loadAnimation(layoutId, layout, GameCanvas.resources.getImage(layout[8]));

        if (state == 2)
        {
            switch (facing)
            {
                case 0:
                case 4:
                case 8:
                case 9:
                    // Facings 0, 4, 8 and 9 get a 32 by 2 bar shifted left by 16 to centre it on
                    // x; the other facings get 2 by 32, shifted down by 16.
                    frameWidth  = 32;
                    frameHeight = 2;
                    this.x -= frameWidth / 2;
                    break;

                default:
                    frameWidth  = 2;
                    frameHeight = 32;
                    this.y += frameHeight / 2;
                    break;
            }
        }

        reversed = (reverse == 1);

        this.items       = level.layers[targetLayer];
        
        switch (state)
        {
            case 4:
            case 7:
                this.facing = parent.owner.facing;
                // When the owner is the canvas's world object, the sequence steps forward or
                // backward through eight frames by facing; other owners use the two-frame row.
                if (parent.owner == GameCanvas.instance.world)
                    frameSeq = (this.facing == -1) ? pathTables[2] : pathTables[1];
                else
                    frameSeq = pathTables[3];

                world.addAction(new SpriteAction(this, 10, easing, delay));
                world.addAction(new SpriteAction(this, 3, 0));
                world.addAction(new SpriteAction(this, 19, new int[]{-1, -1}, 0));
                break;
            case 5:
            {
                this.facing = facing;
                world.addAction(new SpriteAction(this, 5, 2));
                
                // position and size of the flash bar for each facing
                int blinkOffsets[][] = {{this.x - 1, this.y, 3, 220}, {0,0,0,0},
                                                    {this.x, this.y - 1, 176, 3}, {0,0,0,0},
                                                    {this.x - 1, this.y + 220, 3, 220}, {0,0,0,0},
                                                    {this.x - 176, this.y - 1, 176, 3}, {0,0,0,0},
                                                    {this.x - 1, this.y, 3, 220},
                                                    {this.x - 1, this.y + 220, 3, 220}};
                
                // Rows are indexed by facing, and odd facings 1 to 7 give a zero-size bar. For
                // facing 0 the bar is 3 by 220 at x-1, and paint fills it from y-220 to y; facing
                // 4 starts at y+220, so it fills y to y+220.
                this.x = blinkOffsets[this.facing][0];
                this.y = blinkOffsets[this.facing][1];
                frameWidth = blinkOffsets[this.facing][2];
                frameHeight = blinkOffsets[this.facing][3];
                
                world.addAction(new SpriteAction(this, 13, new int[]{2}, 0));
                break;
            }
            case 6:
                frameSeq = pathTables[5];
                this.facing = 4;
                world.addAction(new SpriteAction(this, 3, 0));
                world.addAction(new SpriteAction(this, 14, 0));
                break;

            default:
                this.facing = facing;
                if (weapon.owner != GameCanvas.instance.world)
                    frameSeq = pathTables[4];
                
                world.addAction(new SpriteAction(this, 4, motion, delay));
                break;
        }
    }

    public void	onChain(int direction)
    {
        // Removal waits until beginMove has run.
        if (triggered)
            world.removeSprite(this);
    }

    public void paint(Graphics g, int cameraX, int cameraY) {
        if (state == 5) {
            g.setColor(0xffffff);
            switch (facing) {

                case 0:
                case 4:
                case 8:
                case 9:
                    g.setClip(x - cameraX, y - frameHeight - cameraY, frameWidth, frameHeight);
                    g.fillRect(x - cameraX, y - frameHeight - cameraY, frameWidth, frameHeight);
                break;

                default:
                    g.setClip(x - cameraX, y - cameraY, frameWidth, frameHeight);
                    g.fillRect(x - cameraX, y - cameraY, frameWidth, frameHeight);
                break;
            }
        } else if (state != 2) {
            if (image != null) {
                int h  = frameHeight,
                    w  = frameWidth,
                    x1 = x,
                    y1 = y;

                // y is the bottom edge, as the BOTTOM anchor shows, so the test checks y against
                // the camera top and y-h against the camera bottom.
                if (x1 < (cameraX + 176) && (x1 + w) > cameraX &&
                        y1 > cameraY && (y1 - h) < (cameraY + 220))
                {
                    g.setClip(x1 - cameraX, y1 - cameraY - h, w, h);
                    // The clip keeps one frame, and shifting the strip left by frame*w brings that
                    // frame under it; frame 3 of 16-pixel frames draws the image 48 pixels left.
                    g.drawImage(image, x1 - frame * w - cameraX, y1 - cameraY, Graphics.LEFT | Graphics.BOTTOM);
                }
            }

            if (frameDelay != 0)
                advanceFrame();
        }
    }

    public boolean matches(Object object)
    {
        if (object instanceof Mover)
        {
            // Only an untriggered type 6 reacts, and the method returns false in every case.
            if (!triggered && state == 6)
            {
                beginMove();
                return false;
            }
            return false;
        }

        return false;
    }

    final public void beginMove()
    {
        // Repeated calls do nothing once triggered is set.
        if (triggered)
            return;

        triggered = true;
        // Uses frameWidth as it stands before the new animation is loaded.
        x -= (frameWidth / 2);

        int[] bounds = GameCanvas.resources.getLayout(717);
        loadAnimation(717, bounds, GameCanvas.resources.getImage(bounds[8]));

        frameSeq     = pathTables[0];
        frame        = frameSeq[0];
        chained      = this;
        
        speed        = 0;
        frameIndex   = 0;
        
        removeActions();
        world.addAction(new SpriteAction(this, 13, new int[]{0}, 0));
    }
}

/*
 * Holds one drawable, animated object: its position, sheet geometry, a frame sequence and the
 * SpriteActions attached to it. loadAnimation turns an int spec into frame size and timing, and
 * may queue a timer action on the owning SpriteWorld, so world must be set before it runs. paint
 * draws the current frame with its bottom-left corner at (x, y) and then advances the animation,
 * while update steps the attached actions. Subclasses override the hook methods, which here either
 * do nothing or return true.
 */
package app.game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public static final int NO_FACING = -1;
    public static final int MODE_LOOP = 1;
    public static final int MODE_ONCE = 0;
    public static final int FACING_RIGHT = 1;
    public static final int FACING_LEFT = 0;
    public SpriteWorld world;
    /**
     * SpriteWorld.flush adds and removes entries here from its queues, so changes requested during
     * update take effect on the next flush.
     */
    protected Vector children = new Vector();
    public boolean visible = true;
    /**
     * When true, the next paint draws nothing; paint clears it again, so it suppresses a single
     * frame.
     */
    public boolean skipDraw = false;
    public boolean dead = false;
    public Image image;
    /**
     * Column index into the sheet for the frame drawn next, taken from frameSeq.
     */
    public int frame = 0;
    public int started = 0;
    public int animId;
    /**
     * Index into the owning world's layers array; flush uses it to add or remove the sprite.
     */
    public int layer;
    /**
     * Value -1 draws the image as it is; paint mirrors it for any other value.
     */
    public int facing = -1;
    /**
     * x is the left edge and y the bottom edge of the frame; paint and collidesWith both treat y
     * as the bottom.
     */
    public int x = 0;
    public int y = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int columns = 0;
    public int rows = 0;
    public int frameCount;
    public int speed = 0;
    public int extra = 0;
    public int startDelay;
    public int initialDelay = 0;
    public int frameDelay;
    public int frameTicks;
    public int mode;
    public int cycleLength;
    public boolean ended = false;
    /**
     * When chained is set, the end of each pass through frameSeq calls chained.onChain(chainArg)
     * and the frame stays on the last entry instead of wrapping.
     */
    public int chainArg = 0;
    public Sprite chained = null;
    /**
     * Per-instance table whose row 0 loadAnimation may replace; frameSeq points at the row being
     * played.
     */
    public short[][] frameTable = new short[][]{new short[]{0}};
    public short[] frameSeq = this.frameTable[0];
    public int frameIndex;

    public Sprite(int x, int y, SpriteWorld world, int layer) {
        this.x = x;
        this.y = y;
        this.layer = layer;
        this.world = world;
    }

    /**
     * Takes y as the top edge and stores the bottom: y 10 with a 16-pixel frame gives 26.
     */
    public Sprite(int animId, int[] spec, Image image, int x, int y, SpriteWorld world, int layer) {
        this(animId, spec, image, world, layer);
        this.x = x;
        this.y = y + this.frameHeight;
    }

    public Sprite(int animId, int[] spec, Image image, SpriteWorld world, int layer) {
        this.layer = layer;
        this.world = world;
        this.loadAnimation(animId, spec, image);
    }

    // spec: sheet width, sheet height, frame delay, frame count, initial delay, mode, columns, rows
    public final void loadAnimation(int animId, int[] spec, Image image) {
        // Rows and columns divide the sheet size into one frame, so both must be non-zero; a 64 by
        // 32 sheet with 4 columns and 2 rows gives 16 by 16 frames.
        this.image = image;
        this.rows = spec[7];
        this.columns = spec[6];
        this.mode = spec[5];
        this.initialDelay = spec[4];
        this.frameCount = spec[3];
        this.frameDelay = spec[2];
        this.frameHeight = spec[1] / this.rows;
        this.frameWidth = spec[0] / this.columns;
        this.animId = animId;
        this.startDelay = this.initialDelay;
        this.cycleLength = this.frameCount;
        this.started = 1;
        // Only mode 5 with a positive delay and more than one column builds a sequence; otherwise
        // frameSeq stays as it was, by default the single frame 0. With 4 columns the sequence
        // becomes 0, 1, 2, 3.
        if (this.frameDelay > 0 && this.columns > 1 && this.mode == 5) {
            // play every column of the sheet in order
            this.frameTable[0] = new short[this.columns];
            for (short s = 0; s < this.columns; ++s) {
                this.frameTable[0][s] = s;
            }
            this.frameSeq = this.frameTable[0];
        }
        this.frame = this.frameSeq[0];
        // A positive initial delay queues opcode 2, which sends CMD_SPRITE_TIMER to the world's
        // listener every initialDelay steps once a flush attaches it.
        if (this.initialDelay > 0) {
            this.world.addAction(new SpriteAction(this, 2, new int[]{this.initialDelay}, 0));
        }
    }

    /**
     * offsetX and offsetY are subtracted from the sprite position, and drawing happens only if the
     * frame's box overlaps the 176 by 220 rectangle starting at that offset.
     */
    public void paint(Graphics graphics, int offsetX, int offsetY) {
        if (!this.skipDraw && this.image != null) {
            int height = this.frameHeight;
            int width = this.frameWidth;
            int posX = this.x;
            int posY = this.y;
            if (posX < offsetX + 176 && posX + width > offsetX && posY > offsetY && posY - height < offsetY + 220) {
                graphics.setClip(posX - offsetX, posY - offsetY - height, width, height);
                // The source rectangle starts at x = frame * width, y = 0. In MIDP anchor 36 is
                // BOTTOM|LEFT and transform 2 is TRANS_MIRROR, so y marks the bottom edge.
                graphics.drawRegion(this.image, this.frame * width, 0, this.frameWidth, this.frameHeight, this.facing == -1 ? 0 : 2, posX - offsetX, posY - offsetY, 36);
            }
        }
        // The animation advances on every paint, whether or not anything was drawn.
        if (this.frameDelay != 0) {
            this.advanceFrame();
        }
        this.skipDraw = false;
    }

    /**
     * frameTicks counts calls; with frameDelay 3 the frame changes on every third call. Past the
     * last entry it sets ended, restarts at index 0, and either hands off to chained or shows the
     * first frame again; mode is not consulted.
     */
    public final void advanceFrame() {
        if (++this.frameTicks < this.frameDelay) {
            return;
        }
        this.frameTicks = 0;

        if (++this.frameIndex < this.frameSeq.length) {
            this.frame = this.frameSeq[this.frameIndex];
        } else {
            this.ended = true;
            this.frameIndex = 0;
            if (this.chained != null) {
                this.chained.onChain(this.chainArg);
            } else {
                this.frame = this.frameSeq[this.frameIndex];
            }
        }
    }

    /**
     * Only queues removals; the actions keep running until the world's next flush drops them.
     */
    public void removeActions() {
        Enumeration en = this.children.elements();
        while (en.hasMoreElements()) {
            this.world.removeAction((SpriteAction)en.nextElement());
        }
    }

    /**
     * Boxes run from x to x + frameWidth and from y - frameHeight to y. The comparisons are
     * strict, so sprites that only share an edge, such as x 0 width 10 against x 10, do not
     * collide.
     */
    public boolean collidesWith(Sprite other) {
        return other.x + other.frameWidth > this.x
                && other.x < this.x + this.frameWidth
                && other.y > this.y - this.frameHeight
                && other.y - other.frameHeight < this.y;
    }

    /**
     * Called when a sprite whose chained field points here ends its sequence; empty by default.
     */
    public void onChain(int arg) {
    }

    /**
     * Accepts any value by default; opcode 13 calls it with the mover's damage and ignores the
     * result.
     */
    public boolean canInteract(int value) {
        return true;
    }

    /**
     * Matches anything by default; opcode 4 uses it to decide whether an overlapping item stops a
     * moving sprite.
     */
    public boolean matches(Object object) {
        return true;
    }

    public void onEnd() {
    }

    /**
     * Steps actions from last to first. Finishing actions only queue their removal, so the list
     * does not change during the loop.
     */
    public void update() {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            SpriteAction sa = (SpriteAction)this.children.elementAt(i);
            sa.step();
        }
    }
}

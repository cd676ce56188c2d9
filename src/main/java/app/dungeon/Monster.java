/*
 * Base class for dungeon monsters. Each frame, update handles death, calls think, tracks stalled
 * movement in stuckTimer, moves the sprite, ticks both weapons and then runs Sprite.update. The
 * visible body is one of several part sprites chosen by partIndex, and setPart restarts a part's
 * sequence with an id that subclass onLoop methods switch on. inputFlags holds requested actions
 * as bits, and clearedFlags holds what a running animation has taken. Damage goes through accepts
 * and applyDamage, which clamp health and start a one-frame blink and a particle burst drawn by
 * drawShake.
 */
package app.dungeon;

import javax.microedition.lcdui.Graphics;

import unnamed.Scene;
import unnamed.Sprite;

public class Monster extends Sprite {
    public short state;
    public int phase = 0;
    public boolean defeated = false;
    public int inputFlags = 0;
    public int clearedFlags = 0;
    public boolean dying = false;
    public boolean moving = false;
    public boolean onGround = false;
    public boolean blocked = false;
    public boolean extraFlag = false;
    protected Sprite[] parts;
    public Weapon weaponA;
    public Weapon weaponB;
    public int throwDirection = 2;
    protected int clearedFlags2;
    private int lastX = -1;
    protected int stuckTimer = 5;
    protected boolean shaking = false;
    private int shakeStep = 0;
    protected int color;
    protected int frameSet;
    /**
     * Rows hold (dx, dy) pairs from the sprite's centre; drawShake uses three rows starting at
     * frameSet. Rows 0-2 have 11 pairs and rows 3-5 have 9.
     */
    private static short[][] frameOffsets = {new short[]{0, 0, 3, -3, 4, -5, 7, -6, 9, -5, 12, -4, 13, -2, 14, 1, 15, 3, 16, 5, 17, 8}, new short[]{-1, -1, 0, -2, 1, -4, 2, -5, 3, -6, 4, -7, 6, -7, 8, -8, 9, -7, 10, -7, 12, -7}, new short[]{0, -1, 3, -3, 4, -5, 7, -6, 9, -6, 12, -4, 13, -2, 14, 1, 15, 2, 16, 5, 17, 8}, new short[]{3, 0, -2, -4, -5, -6, -9, -11, -12, -16, -16, -20, -18, -23, -20, -25, -30, 8}, new short[]{2, 2, -5, 4, -10, 3, -12, 4, -16, 4, -20, 5, -23, 6, -27, 7, -30, 8}, new short[]{0, 0, 6, -2, 12, -4, 16, -6, 24, -9, 30, -10, 35, -11, -27, 7, -30, 8}};
    /**
     * Vertical steps for a jump Action, used by Dragon.
     */
    protected static final int[] jumpHeights = {12, 11, 10, 10, 9, 8, 8, 7, 6, 6, 5, 4, 4, 4, 4, 4, 3, 2, 2, 1, 0, 0, -1, -2, -2, -3};
    protected int partIndex = 0;
    protected int range;
    public short subState;
    /**
     * Rows are indexed by subState and list the possible next subStates.
     */
    protected short[][] transitions;

    public Monster(Sprite[] animParts, int x, int y, Scene _scene, int layer) {
        super(x, y, _scene, layer);
        this.parts = animParts;
    }

    /**
     * Restarts a part at the first entry of animation, so animation must not be empty. owner and
     * endEvent link the part back to this monster and to the id its onLoop switches on.
     */
    protected final void setPart(Sprite idle, short[] animation, int completionId) {
        idle.sequence = animation;
        idle.frameIndex = 0;
        idle.frameTick = 0;
        idle.endEvent = completionId;
        idle.owner = this;
        idle.frame = idle.sequence[0];
    }

    @Override
    public void paint(Graphics g, int viewX, int viewY) {
        // culled skips drawing for exactly one frame, and applyDamage sets it to make the monster
        // blink.
        if (!this.culled) {
            this.parts[this.partIndex].x = this.x;
            this.parts[this.partIndex].y = this.y;
            this.parts[this.partIndex].dir = this.dir;
            this.parts[this.partIndex].paint(g, viewX, viewY);
            // width and height follow the last drawn part, so collision boxes change with the
            // animation.
            this.width = this.parts[this.partIndex].width;
            this.height = this.parts[this.partIndex].height;
        }
        this.culled = false;
    }

    // draws three hit particles following the offset paths of the current frame set
    protected final void drawShake(Graphics g, int viewX, int viewY) {
        // Clips drawing to a 176 by 220 area.
        g.setClip(0, 0, 176, 220);
        g.setColor(this.color);
        for (int i2 = 0; i2 < 3; i2++) {
            g.fillRect(frameOffsets[this.frameSet + i2][this.shakeStep] + this.x + (this.width / 2) - viewX, frameOffsets[this.frameSet + i2][this.shakeStep + 1] + this.y - (this.height / 2) - viewY, 3, 2);
        }
        // Each call advances one (dx, dy) pair; frameSet 0 ends after 11 calls (22 entries).
        this.shakeStep += 2;
        if (this.shakeStep >= frameOffsets[this.frameSet].length) {
            this.shaking = false;
        }
    }

    @Override
    public void update() {
        // The death check runs first, so onRemove can set dying before think runs.
        if (this.health <= 0 && this.phase != 3) {
            onRemove();
        }
        if (!this.dying) {
            think();
        }
        // The count only falls while moving with x unchanged since the last move; from 5 it
        // reaches -1 after six such frames.
        if (!this.moving) {
            this.stuckTimer = 5;
        } else if (this.lastX == this.x) {
            this.stuckTimer--;
        }
        if (this.moving) {
            if (this.onGround) {
                this.blocked = DungeonScreen.hasFloorBelow(this, this.dir);
            }
            // lastX is taken before the move, so the next frame can tell whether the move changed
            // x.
            this.lastX = this.x;
            DungeonScreen.moveHorizontally(this, this.dir, this.scene.viewX);
        }
        if (this.weaponA != null) {
            this.weaponA.tick();
        }
        if (this.weaponB != null) {
            this.weaponB.tick();
        }
        super.update();
    }

    public void think() {
    }

    public final void setInput(int direction) {
        if (direction == 1) {
            // Flags 1 and 2 are exclusive, so setting one clears the other; setInput(0) changes
            // nothing.
            this.inputFlags &= -3;
        } else if (direction == 2) {
            this.inputFlags &= -2;
        }
        this.inputFlags |= direction;
    }

    public final void clearInput(int direction) {
        // direction ^ -1 is its bitwise complement, so these bits are removed from both sets.
        this.inputFlags &= direction ^ (-1);
        this.clearedFlags &= direction ^ (-1);
    }

    public boolean accepts(int damage) {
        if (this.health <= 0) {
            return false;
        }
        // A dead monster returns false and takes nothing; otherwise the damage is applied as a
        // negative delta.
        applyDamage(-damage);
        return true;
    }

    public boolean acceptsAction(Object action) {
        if (action instanceof Trap) {
            return accepts(((Trap) action).damage);
        }
        return true;
    }

    public void onRemove() {
    }

    public final void applyDamage(int delta) {
        if (delta < 0) {
            this.culled = true;
            this.shaking = true;
            this.shakeStep = 0;
        }
        // Health is clamped to 0..maxHealth; with health 3 and maxHealth 5, delta -5 gives 0 and
        // delta 4 gives 5.
        int di = this.health + delta;
        if (di > this.maxHealth) {
            this.health = this.maxHealth;
            return;
        }
        if (di <= 0) {
            this.health = 0;
        } else {
            this.health = di;
        }
    }

    public void onWeaponFired(Weapon wpn) {
    }

    public void reset() {
    }
}

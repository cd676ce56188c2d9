/*
 * Runs a key-driven character drawn from two stacked sprites on a map screen. init reads the
 * shared key bitmasks and looks up a command code in animFrames and a state code in stateKeyMap.
 * applyCommand and applyStateCode then swap the base and upper sprites and their frame rows. paint
 * stacks the upper sprite on the base from per-state offset triples and recomputes the combined
 * bounds that collidesWith, findTargetSprite and the secondary shot read. Firing states call
 * checkAttackHit, which aims a Weapon from offset tables, and onChain advances the state machine
 * when queued actions report back; handleCollision applies pickups by animId.
 */
package game.map;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.SpriteAction;

public class GameWorld extends Actor {

    /**
     * Upper sprite, taken from parts 0, 2, 5, 6, 7 or 10 by applyStateCode and attachSubSprite;
     * paint places it from the weaponOffsets triple of stateIndex, stacked above the base sprite.
     */
    private Sprite bodySprite;
    /**
     * Base sprite, taken from parts 1, 3, 4, 8 or 9; paint pins its bottom at y and shifts its x
     * from the shieldOffsets triple of animState. reset sets it, and paint and collidesWith need
     * it.
     */
    private Sprite weaponSprite;
    public int savedX;
    public int savedY;
    /**
     * Holds the previous paint's skipDraw, so a set skipDraw hides the character only when it was
     * not also set on the previous paint; setting it on every other paint makes the character
     * blink.
     */
    private boolean skippedLast;
    /**
     * Row into stateKeyMap (0 to 26) and triple into weaponOffsets; only applyStateCode and
     * onChain change it.
     */
    private short stateIndex;
    /**
     * Row into animFrames (0 to 11) and triple into shieldOffsets; set by applyCommand and onEnd.
     */
    private short animState;
    /**
     * Rows are animState and columns are the input init saw: 0 nothing held, 1 bit 4, 2 bit 8, 3
     * bit 1, 4 bit 2, 5 bit 0x10. Values are applyCommand codes, and 0 matches no case there, so
     * it changes nothing.
     */
    private static final short[][] animFrames = new short[][] {
        {0, 1, 2, 0, 8, 5}, {0, 7, 6, 0, 0, 0}, {0, 0, 11, 43, 0, 43}, {9, 12, 12, 12, 0, 12},
        {0, 10, 0, 43, 0, 43}, {9, 12, 12, 12, 0, 12}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 43, 0, 43},
        {0, 0, 0, 43, 0, 43}, {42, 3, 2, 0, 8, 5}, {42, 1, 4, 0, 8, 5}, {0, 0, 0, 0, 0, 0}
    };
    /**
     * Rows are stateIndex, with the same columns 0 to 5 as animFrames plus column 6 for held bit
     * 0x80 and column 7 for pressed bits 0x2020. Values are applyStateCode codes, and 0 does
     * nothing. Example: at stateIndex 0 with bit 4 held, code 1 sets stateIndex 9.
     */
    private static final short[][] stateKeyMap = new short[][] {
        {0, 1, 2, 45, 44, 5, 14, 15}, {0, 0, 0, 0, 0, 0, 0, 15}, {0, 0, 0, 0, 0, 0, 0, 15}, {0, 10, 11, 0, 44, 0, 18, 15},
        {0, 0, 0, 0, 0, 0, 0, 15}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0}, {42, 3, 2, 45, 44, 5, 14, 15}, {42, 1, 4, 45, 44, 5, 14, 15}, {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15}, {0, 29, 29, 28, 29, 0, 28, 15}, {0, 0, 0, 0, 0, 0, 0, 15}, {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15}, {0, 35, 35, 34, 34, 0, 34, 15}, {0, 0, 0, 0, 0, 0, 0, 15}, {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15}, {0, 41, 41, 41, 40, 41, 40, 15}, {0, 0, 0, 0, 0, 0, 0, 15}, {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 10, 11, 0, 44, 0, 18, 15}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 10, 11, 0, 0, 0, 40, 15}
    };
    /**
     * Rows are primary weapon type 0 to 5; each row holds ten x,y pairs picked by the direction
     * index from aimDirection, giving the firing point relative to x,y. Only indices 0, 2, 4,
     * 6, 8 and 9 are ever produced.
     */
    private static final short[][] attackOffsets = new short[][] {
        {0, 0, 0, 0, 0, -12, 0, 0, 0, 0, 0, 0, -8, -12, 0, 0, 0, 0, 0, 0}, {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8}, {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8}, {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {25, -59, 0, 0, 44, -30, 0, 0, 11, -5, 0, 0, -10, -30, 0, 0, 7, -59, 17, -5}
    };
    /**
     * Same layout as attackOffsets, used instead while state is 2.
     */
    private static final short[][] guardOffsets = new short[][] {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 43, -23, 0, 0, 0, 0, 0, 0, -11, -23, 0, 0, 0, 0, 0, 0}
    };
    /**
     * 27 triples, one per stateIndex: the upper sprite's x offset when facing -1, its x offset
     * when facing 1, and a y adjustment added to its stacked position.
     */
    private static final short[] weaponOffsets = new short[] {
        -2, 6, 0, -10, 8, -10, -10, 8, -10, -10, 8, -10, -10, 8, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 3, 0, -2, 4, 0, 13, -1, 5, 13, -1, 5, 13,
        -1, 5, 13, -1, 5, 5, 10, 20, 5, 10, 20, 5, 10, 20, 5, 10, 20, -11, 7, 0, -11, 7, 0, -11, 7, 0, -11, 7, 0, -8, 4, -4, -8, 4, -4, -7, 2, 7, -7, 2, 7
    };
    /**
     * 12 triples, one per animState: the base sprite's x offset when facing -1, its x offset when
     * facing 1, and a y shift applied to the upper sprite.
     */
    private static final short[] shieldOffsets = new short[] {
        0, 0, 12, 5, 12, 13, 0, 0, 10, 0, 0, 10, 0, 5, 10, 0, 5, 10, 0, 0, 0, 0, 0, 13, 0, 5, 13, 0, 0, 10, 0, 0, 10, 0, 0, 0
    };
    private static final int STAND_DOWN = 0;
    private static final int STAND_UP = 1;
    private static final int WALK_LEFT = 2;
    private static final int WALK_RIGHT = 3;
    private static final int ATTACK_LEFT = 4;
    private static final int ATTACK_RIGHT = 5;
    private static final int HURT_LEFT = 6;
    private static final int HURT_RIGHT = 7;
    private static final int GUARD_LEFT = 8;
    private static final int GUARD_RIGHT = 9;
    private static final int JUMP_LEFT = 10;
    private static final int JUMP_RIGHT = 11;
    private static final int DODGE_LEFT = 12;
    private static final int DODGE_RIGHT = 13;
    private static final int CAST_LEFT = 14;
    private static final int CAST_RIGHT = 15;
    private static final int DIE_LEFT = 16;
    private static final int DIE_RIGHT = 17;
    private static final int ITEM_LEFT = 18;
    private static final int ITEM_RIGHT = 19;
    private static final int SWING_LEFT = 20;
    private static final int SWING_RIGHT = 21;
    private static final int THRUST_LEFT = 22;
    private static final int THRUST_RIGHT = 23;
    private static final int BLOCK_LEFT = 24;
    private static final int BLOCK_RIGHT = 25;
    private static final int RECOVER_LEFT = 26;
    private static final int RECOVER_RIGHT = 27;
    private static final int RETREAT_LEFT = 28;
    /**
     * Frame sequences for setAnimation; every call passes a row together with that row's index.
     */
    private static final short[][] stateFrameTable = new short[][] {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 3, 4}, {0, 0, 0},
        {0, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1, 0}, {0, 1}, {1}, {1, 0}, {0, 0, 0, 0, 1, 1, 1, 1}, {0, 1}, {1, 2, 3, 1}, {1, 0}, {1, 1, 1, 1}, {0, 1},
        {1, 2, 3, 1}, {1, 0}, {1, 1, 1, 1}, {0}, {0, 1, 2}, {0}, {0, 0, 0, 0}, {2}, {0, 1, 2}, {2}, {0}, {0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 0},
        {0, 0, 0, 0}
    };

    public GameWorld(Sprite[] parts, int x, int y, MapScreen world, int layer) {
        super(parts, x, y, world, layer);
        skippedLast = false;
        // reset builds weapons for world and picks sprites from parts, so it must run after the
        // superclass constructor has received them.
        reset();
        fillColor = 16711680;
    }

    /**
     * Returns to idle facing 1. State code and command 42 pick parts 0 and 1 and zero stateIndex,
     * animState, state, extra and clearFlags. New weapons of type 1 and type 4 (4 shots) replace
     * any held. Frame size, speed and cycle counters are set before removeActions, and two
     * self-actions are queued after it.
     */
    public void reset() {
        this.facing = 1;
        this.initialized = false;
        this.applyStateCode((short)42);
        this.applyCommand((short)42);
        this.setPrimaryWeapon(1);
        this.secondaryWeapon = new Weapon((short)4, (short)4, (MapScreen)this.world, 716, this);
        this.frameWidth = 16;
        this.speed = 4;
        this.cycleLength = 73;
        this.frameCount = 73;
        this.removeActions();
        this.world.addAction(new SpriteAction(this, 3, 0));
        this.world.addAction(new SpriteAction(this, 7, 0));
    }

    /**
     * Both weapons must already exist, as reset makes them; they move to the new map with the
     * character so their level matches world.
     */
    public void setWorld(MapScreen newWorld) {
        this.world = newWorld;
        this.primaryWeapon.level = newWorld;
        this.secondaryWeapon.level = newWorld;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (!this.skipDraw || this.skippedLast) {
            // Triples are three entries wide, so index times 3 reaches the facing -1 x entry; +1
            // is the facing 1 x entry and +2 the y adjustment.
            int stateIdx = this.stateIndex * 3;
            int animIdx = this.animState * 3;
            this.weaponSprite.y = this.y;
            // Example for animState 0 and stateIndex 0: the upper sprite's bottom is y minus its
            // height plus 12 plus 0; facing 1 puts the base at x+0 and the upper at x+6, and
            // facing -1 puts the upper at x-2.
            this.bodySprite.y = this.y - this.bodySprite.frameHeight + shieldOffsets[animIdx + 2] + weaponOffsets[stateIdx + 2];
            // Combined height runs from the base bottom at y to the upper sprite's top, and width
            // is the wider sprite; the state 2 box in collidesWith and the secondary shot height
            // read these values.
            this.frameHeight = this.y - this.bodySprite.y + this.bodySprite.frameHeight;
            this.frameWidth = Math.max(this.weaponSprite.frameWidth, this.bodySprite.frameWidth);
            if (this.facing == -1) {
                this.weaponSprite.x = this.x + shieldOffsets[animIdx];
                this.bodySprite.x = this.x + weaponOffsets[stateIdx];
            } else {
                this.weaponSprite.x = this.x + shieldOffsets[animIdx + 1];
                this.bodySprite.x = this.x + weaponOffsets[stateIdx + 1];
            }
            this.weaponSprite.facing = this.facing;
            this.weaponSprite.paint(g, offsetX, offsetY);
            // In state 3, which onEnd sets, only the base sprite is drawn.
            if (this.bodySprite.visible && !(this.state == 3)) {
                this.bodySprite.facing = this.facing;
                this.bodySprite.paint(g, offsetX, offsetY);
            }
            if (this.knockedBack) drawSparks(g, offsetX, offsetY);
        }
        // Remembering before clearing lets the next paint know the flag was set now; skipDraw must
        // be set again before each paint that should count it.
        this.skippedLast = this.skipDraw;
        this.skipDraw = false;
    }

    /**
     * Picks the direction index into the offset tables: 2 for facing 1 and 6 for facing -1 by
     * default. In state 1, stateIndex 15 to 17 gives 9 or 4; in any other state, stateIndex 11 to
     * 13 gives 8 or 0. Example: facing 1, state 0, stateIndex 12 returns 8.
     */
    private int aimDirection() {
        int result = this.facing == -1 ? Weapon.DIR_LEFT : Weapon.DIR_RIGHT;
        switch (this.state) {
            case 1:
                switch (this.stateIndex) {
                    case 15:
                    case 16:
                    case 17: {
                        result = this.facing == 1 ? 9 : 4;
                        break;
                    }
                }
                break;
            default:
                switch (this.stateIndex) {
                    case 11:
                    case 12:
                    case 13: {
                        result = this.facing == 1 ? 8 : 0;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Reports the grab to the target through canInteract(20) and switches the upper sprite to
     * parts 10 with frame row 27; the caller has already set stateIndex 23 or 25.
     */
    private void attachSubSprite(Actor target) {
        target.canInteract(20);
        this.bodySprite = this.parts[10];
        this.setAnimation(this.bodySprite, stateFrameTable[27], 27);
    }

    /**
     * Sets the frame and a base offset from the direction index, then adds the same table entry
     * that aimed the shot, so the sprite lands at the weapon point. Example: weapon type 1,
     * direction 2, state not 2: frame 1, x + 10 + 32, y + 2 - 23. Direction 6 shifts the sprite
     * left by its width minus 1.
     */
    public void placeSpriteAt(Sprite sprite) {
        int direction = this.aimDirection();
        int yOff = 0;
        int xOff = 0;
        switch (direction) {
            case 0: 
            case 8: {
                sprite.frame = 0;
                yOff = -9;
                xOff = -3;
                break;
            }
            case 2: {
                yOff = 2;
                xOff = 10;
                sprite.frame = 1;
                break;
            }
            case 4: 
            case 9: {
                sprite.frame = 2;
                xOff = -1;
                yOff = 19;
                break;
            }
            case 6: {
                yOff = 2;
                xOff = -sprite.frameWidth + 1;
                sprite.frame = 3;
            }
        }
        short[][] offsetTable = this.state == 2 ? guardOffsets : attackOffsets;
        sprite.x = this.x + xOff + offsetTable[this.primaryWeapon.weaponType][direction * 2];
        sprite.y = this.y + yOff + offsetTable[this.primaryWeapon.weaponType][direction * 2 + 1];
    }

    /**
     * With primary true, fires the primary weapon from the offset point for the current direction;
     * only on success does it spawn, place, queue actions for and insert a sprite. applyStateCode
     * uses the result to choose between hit and miss rows. With primary false, fires the secondary
     * weapon from (x, y - frameHeight) and passes throwDirection.
     */
    private boolean checkAttackHit(boolean primary) {
        if (primary) {
            short[][] offsetTable = attackOffsets;
            if (this.state == 2) {
                offsetTable = guardOffsets;
            }
            int direction = this.aimDirection();
            boolean hit = this.primaryWeapon.fire(this.x + offsetTable[this.primaryWeapon.weaponType][direction * 2], this.y + offsetTable[this.primaryWeapon.weaponType][direction * 2 + 1], direction, 1);
            if (hit) {
                Sprite sprite = this.spawnSprite(this.primaryWeapon.weaponType, direction, offsetTable);
                if (sprite != null) {
                    this.placeSpriteAt(sprite);
                    this.world.addAction(new SpriteAction(sprite, 5, 3));
                    this.world.addAction(new SpriteAction(sprite, 21, 0));
                    this.world.addSpriteFront(sprite);
                }
            }
            return hit;
        }
        return this.secondaryWeapon.fire(this.x, this.y - this.frameHeight, this.throwDirection, 1);
    }

    /**
     * Weapon type 2 gets sprite 199, type 5 gets none (null, which checkAttackHit skips), and any
     * other type gets 738; the sprite is created at the firing point.
     */
    private Sprite spawnSprite(int weaponType, int direction, short[][] offsetTable) {
        Sprite sprite = null;
        switch (weaponType) {
            case 2: {
                sprite = ((MapScreen)this.world).createSprite(199, this.x + offsetTable[this.primaryWeapon.weaponType][direction * 2], this.y + offsetTable[this.primaryWeapon.weaponType][direction * 2 + 1], 1);
                break;
            }
            case 5: {
                break;
            }
            default: {
                sprite = ((MapScreen)this.world).createSprite(738, this.x + offsetTable[this.primaryWeapon.weaponType][direction * 2], this.y + offsetTable[this.primaryWeapon.weaponType][direction * 2 + 1], 1);
            }
        }
        return sprite;
    }

    // Topmost live object in layer 3 that overlaps this one and can be grabbed
    private Actor findTargetSprite() {
        int i = this.world.layers[3].size() - 1;
        while (i >= 0) {
            Object obj = this.world.layers[3].elementAt(i);
            // The first match stops the scan, and both callers then grab it instead of firing, so
            // this check decides whether state codes 18 and 40 grab or shoot.
            if (!(obj instanceof Mover) && !(obj instanceof ChaserEnemy) && this.collidesWith((Actor)obj) && ((Actor)obj).state != 3) {
                return (Actor)obj;
            }
            --i;
        }
        return null;
    }

    /**
     * Each code continues a sequence: most end a pose by returning to idle (42) or move to the
     * next state code or command, and unknown codes are ignored.
     */
    public final void onChain(int chainCode) {
        switch (chainCode) {
            case 1: 
            case 12: 
            case 16: 
            case 20: 
            case 24: {
                this.applyStateCode((short)42);
                break;
            }
            case 4: 
            case 8: {
                this.applyCommand((short)42);
                break;
            }
            case 5: {
                this.applyCommand((short)42);
                // If bit 2 is still held when the pose ends, clearFlags masks it in init, so it
                // must be released before it acts again; a later command 42 resets the mask.
                if ((GameCanvas.heldKeys & 2) == 0) break;
                this.clearFlags = 2;
                break;
            }
            case 6: {
                this.applyCommand((short)9);
                break;
            }
            case 9: {
                // Queues two self-actions and switches the base to parts 9 with frame row 26 in
                // the same step.
                this.world.addAction(new SpriteAction(this, 0, new int[]{2}, 20));
                this.world.addAction(new SpriteAction(this, 5, GameCanvas.CMD_LIFE_LOST, 80));
                this.weaponSprite = this.parts[9];
                this.setAnimation(this.weaponSprite, stateFrameTable[26], 26);
                break;
            }
            case 10: {
                this.applyStateCode((short)18);
                break;
            }
            case 11: {
                this.applyStateCode((short)16);
                break;
            }
            case 13: {
                this.applyStateCode((short)20);
                break;
            }
            case 14: 
            case 15: 
            case 17: {
                this.applyStateCode((short)39);
                break;
            }
            case 18: {
                this.applyStateCode((short)28);
                break;
            }
            case 19: {
                this.applyStateCode((short)27);
                break;
            }
            case 21: {
                this.applyStateCode((short)29);
                break;
            }
            case 22: {
                this.applyStateCode((short)34);
                break;
            }
            case 23: {
                this.applyStateCode((short)33);
                break;
            }
            case 25: {
                this.applyStateCode((short)35);
                break;
            }
            case 27: {
                // Rows 24 and 26 of stateKeyMap map held bit 0x80 back to state code 18 or 40, so
                // holding it repeats the grab-or-fire check.
                this.stateIndex = this.state == 2 ? (short)26 : (short)24;
                this.setAnimation(this.bodySprite, stateFrameTable[28], 28);
                break;
            }
            case 28: {
                // In state 2 it goes to stateIndex 21 through code 39; otherwise it returns the
                // upper sprite to idle.
                if (this.state == 2) {
                    this.bodySprite = this.parts[5];
                    this.applyStateCode((short)39);
                    break;
                }
                this.applyStateCode((short)42);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Used by commands 1 and 2; callers set facing before it and animState after it.
     */
    private void enterCharState() {
        this.weaponSprite = this.parts[1];
        this.setAnimation(this.weaponSprite, stateFrameTable[2], 2);
        this.attacking = true;
    }

    /**
     * The effect starts at the victim's top-left corner (x, y - frameHeight), gets one action
     * given the point 120 above that start and a second action given 75, and is then added to the
     * world.
     */
    private void spawnEffect(int effectId, Sprite victimSprite) {
        Sprite effSprite = ((MapScreen)this.world).createSprite(effectId, victimSprite.x, victimSprite.y - victimSprite.frameHeight, 4);
        this.world.addAction(new SpriteAction(effSprite, 34, new int[]{effSprite.x, effSprite.y - 120}, 0));
        this.world.addAction(new SpriteAction(effSprite, 5, 75));
        this.world.addSprite(effSprite);
    }

    /**
     * Ignored once state is 3. Matches on the other sprite's animId; ids with no case do nothing.
     */
    public final void handleCollision(Sprite other) {
        if (this.state == 3) {
            return;
        }
        switch (other.animId) {
            case 359:
            case 360:
            case 197:
            case 198: {
                // Drop a random item where the other sprite stood
                int[] dropIds = new int[]{749, 749, 749, 749, 749, 750, 751};
                MapScreen map = (MapScreen)this.world;
                // nextInt() % 7 lies in -6..6, so abs gives 0..6 with each index about equally
                // likely: 749 about 5 times in 7, and 750 and 751 about once in 7 each. The drop
                // is centred horizontally on the other sprite.
                Sprite sprite = map.createSprite(dropIds[Math.abs(GameCanvas.random.nextInt() % dropIds.length)], other.x + other.frameWidth / 2, other.y, 4);
                sprite.y -= sprite.frameHeight;
                this.world.addSprite(sprite);
                // The argument is 2 when this object's x is at most other.x and -2 otherwise, so
                // its sign points away from this object.
                this.world.addAction(new SpriteAction(sprite, 36, new int[]{this.x <= other.x ? 2 : -2}, 0));
                this.world.addAction(new SpriteAction(sprite, 12, 16));
                this.world.addAction(new SpriteAction(sprite, 3, 0));
                this.spawnEffect(369, other);
                break;
            }
            case 751: {
                // Picking up the weapon already held adds its ammo; otherwise setPrimaryWeapon
                // replaces the primary with a new weapon of that type and its starting shots.
                // Example: holding type 3 and touching 751 adds 30.
                if (this.primaryWeapon.weaponType == 3) {
                    this.primaryWeapon.shotsLeft += 30;
                } else {
                    this.setPrimaryWeapon(3);
                }
                this.spawnEffect(367, other);
                break;
            }
            case 343: {
                // Adds 4 to the secondary and tops up the primary by its type's starting amount.
                // Type 1, which starts at -1 shots, gets nothing, and no effect sprite is made.
                this.secondaryWeapon.shotsLeft += 4;
                switch (this.primaryWeapon.weaponType) {
                    case 5: {
                        this.primaryWeapon.shotsLeft += 20;
                        break;
                    }
                    case 3: {
                        this.primaryWeapon.shotsLeft += 30;
                        break;
                    }
                    case 2: {
                        this.primaryWeapon.shotsLeft += 10;
                    }
                }
                break;
            }
            case 753: {
                if (this.primaryWeapon.weaponType == 5) {
                    this.primaryWeapon.shotsLeft += 20;
                } else {
                    this.setPrimaryWeapon(5);
                }
                this.spawnEffect(370, other);
                break;
            }
            case 752: {
                if (this.primaryWeapon.weaponType == 2) {
                    this.primaryWeapon.shotsLeft += 10;
                } else {
                    this.setPrimaryWeapon(2);
                }
                this.spawnEffect(368, other);
                break;
            }
            case 749: {
                this.adjustHealth(50);
                this.spawnEffect(187, other);
                break;
            }
            case 701: {
                // Advances the level index and marks the map as removing; nothing else changes
                // here.
                GameCanvas.instance.levelIndex++;
                ((MapScreen)this.world).removing = true;
                break;
            }
            case 750: {
                this.secondaryWeapon.shotsLeft += 4;
                this.spawnEffect(366, other);
                break;
            }
        }
    }

    /**
     * Held keys are checked in priority order 0x10, 8, 4, 2, 1, then none; only the first match
     * applies, and bits in clearFlags are masked out. Held 0x80 and pressed 0x2020 then each apply
     * their own state code on top; the pressed check is not masked. Example: animState 0,
     * stateIndex 0, bit 4 held: command 1 sets facing -1 and animState 9, and state code 1 sets
     * stateIndex 9.
     */
    public void init() {
        int currentKeys = GameCanvas.heldKeys & ~this.clearFlags;
        if ((currentKeys & 0x10) != 0) {
            // The command runs first because command 8 checks the old stateIndex, while state
            // codes 44 and 45 read the state the command has just set.
            this.applyCommand(animFrames[this.animState][5]);
            this.applyStateCode(stateKeyMap[this.stateIndex][5]);
        } else if ((currentKeys & 8) != 0) {
            this.applyCommand(animFrames[this.animState][2]);
            this.applyStateCode(stateKeyMap[this.stateIndex][2]);
        } else if ((currentKeys & 4) != 0) {
            this.applyCommand(animFrames[this.animState][1]);
            this.applyStateCode(stateKeyMap[this.stateIndex][1]);
        } else if ((currentKeys & 2) != 0) {
            this.applyCommand(animFrames[this.animState][4]);
            this.applyStateCode(stateKeyMap[this.stateIndex][4]);
        } else if ((currentKeys & 1) != 0) {
            this.applyCommand(animFrames[this.animState][3]);
            this.applyStateCode(stateKeyMap[this.stateIndex][3]);
        } else {
            this.applyCommand(animFrames[this.animState][0]);
            this.applyStateCode(stateKeyMap[this.stateIndex][0]);
        }
        if ((GameCanvas.heldKeys & ~this.clearFlags & 0x80) != 0) {
            this.applyStateCode(stateKeyMap[this.stateIndex][6]);
        }
        if ((GameCanvas.pressedKeys & 0x2020) != 0) {
            this.applyStateCode(stateKeyMap[this.stateIndex][7]);
        }
    }

    /**
     * Runs once, because a second call finds state already 3. Switches the base to parts 8 with
     * row 9 and sets animState 6, whose animFrames row is all zeros, so input commands have no
     * effect afterwards.
     */
    public void onEnd() {
        if (this.state != 3) {
            ((MapScreen)this.world).selectedSprite = null;
            this.initialized = true;
            this.state = 3;
            this.weaponSprite = this.parts[8];
            this.animState = 6;
            this.setAnimation(this.weaponSprite, stateFrameTable[9], 9);
            this.world.addAction(new SpriteAction(this, 20, 0));
            this.attacking = false;
        }
    }

    private void applyCommand(short op) {
        switch (op) {
            case 1: {
                if (!this.dead) {
                    this.facing = -1;
                    this.enterCharState();
                    this.animState = 9;
                    break;
                }
                this.attacking = false;
                break;
            }
            case 2: {
                if (!this.dead) {
                    this.facing = 1;
                    this.enterCharState();
                    this.animState = 10;
                    break;
                }
                this.attacking = false;
                break;
            }
            case 5: {
                // A dead character keeps its pose; only the other branches here react.
                if (this.dead) break;
                this.weaponSprite = this.parts[3];
                this.setAnimation(this.weaponSprite, stateFrameTable[5], 5);
                // Action 1 gets Actor.arcOffsets; state 1 is what aimDirection and state
                // code 44 test.
                this.world.addAction(new SpriteAction(this, 1, Actor.arcOffsets, 0));
                this.animState = 1;
                this.state = 1;
                break;
            }
            case 6: {
                this.attacking = true;
                // Example: speed 4 and facing -1 give extra -6, and facing 1 gives 0; command 7
                // mirrors this. clearFlags 12 masks held bits 4 and 8 in init and also clears them
                // from the shared GameCanvas.heldKeys.
                this.extra = this.facing == -1 ? -(this.speed + 2) : 0;
                this.clearFlags = 12;
                GameCanvas.heldKeys &= ~this.clearFlags;
                break;
            }
            case 7: {
                this.attacking = true;
                this.extra = this.facing == 1 ? -(this.speed + 2) : 0;
                this.clearFlags = 12;
                GameCanvas.heldKeys &= ~this.clearFlags;
                break;
            }
            case 42: {
                this.weaponSprite = this.parts[1];
                this.setAnimation(this.weaponSprite, stateFrameTable[0], 0);
                this.attacking = false;
                this.animState = 0;
                this.state = 0;
                this.extra = 0;
                this.clearFlags = 0;
                // Bits 4 and 8 are dropped from the shared held mask as well, so they read as
                // released until GameCanvas sets them again.
                GameCanvas.heldKeys &= ~0xc;
                break;
            }
            case 8: {
                // Allowed only from stateIndex 0, 3, 9, 10 or 24, and only while not dead. State 2
                // switches collidesWith to the trimmed box and switches aiming to guardOffsets.
                if (this.dead || !(this.stateIndex == 0 || this.stateIndex == 10 || this.stateIndex == 9 || this.stateIndex == 3 || this.stateIndex == 24)) break;
                this.weaponSprite = this.parts[4];
                this.setAnimation(this.weaponSprite, stateFrameTable[6], 6);
                this.animState = (short)(this.facing == -1 ? 2 : 4);
                this.state = 2;
                this.clearFlags = 2;
                this.attacking = false;
                break;
            }
            case 10: {
                this.facing = -1;
                this.animState = 3;
                break;
            }
            case 11: {
                this.facing = 1;
                this.animState = 5;
                break;
            }
            case 9: {
                this.setAnimation(this.weaponSprite, stateFrameTable[7], 7);
                this.animState = (short)(this.facing == -1 ? 3 : 5);
                break;
            }
            case 12: {
                // Allowed only at stateIndex 21, which state code 39 or a missed code 40 sets.
                if (this.dead || this.stateIndex != 21) break;
                this.setAnimation(this.weaponSprite, stateFrameTable[8], 8);
                this.animState = (short)(this.facing == -1 ? 7 : 8);
                this.clearFlags = 1;
            }
        }
    }

    /**
     * The firing codes 18, 28, 34 and 40 choose between hit and miss rows from checkAttackHit, and
     * 18 and 40 first try findTargetSprite and grab instead. Code 0 and other unmatched codes do
     * nothing.
     */
    private void applyStateCode(short stateCode) {
        switch (stateCode) {
            case 42: {
                this.bodySprite = this.parts[0];
                this.setAnimation(this.bodySprite, stateFrameTable[1], 1);
                this.stateIndex = 0;
                break;
            }
            case 33: {
                this.stateIndex = 17;
                this.setAnimation(this.bodySprite, stateFrameTable[25], 25);
                break;
            }
            case 34: {
                // Keeps the current upper sprite: a hit gives stateIndex 16 and a miss 17.
                if (this.checkAttackHit(true)) {
                    this.stateIndex = 16;
                    this.setAnimation(this.bodySprite, stateFrameTable[23], 23);
                    break;
                }
                this.stateIndex = 17;
                this.setAnimation(this.bodySprite, stateFrameTable[25], 25);
                break;
            }
            case 35: {
                this.stateIndex = 18;
                this.setAnimation(this.bodySprite, stateFrameTable[24], 24);
                break;
            }
            case 27: {
                this.setAnimation(this.bodySprite, stateFrameTable[21], 21);
                this.stateIndex = 13;
                break;
            }
            case 28: {
                if (this.checkAttackHit(true)) {
                    this.setAnimation(this.bodySprite, stateFrameTable[19], 19);
                    this.stateIndex = 12;
                    break;
                }
                this.setAnimation(this.bodySprite, stateFrameTable[21], 21);
                this.stateIndex = 13;
                break;
            }
            case 29: {
                this.setAnimation(this.bodySprite, stateFrameTable[20], 20);
                this.stateIndex = 14;
                break;
            }
            case 39: {
                this.bodySprite = this.parts[5];
                this.setAnimation(this.bodySprite, stateFrameTable[17], 17);
                this.stateIndex = 21;
                break;
            }
            case 40: {
                // A grab takes precedence, so no shot is fired when an overlapping target exists.
                Actor target = this.findTargetSprite();
                if (target != null) {
                    this.stateIndex = 25;
                    this.attachSubSprite(target);
                    break;
                }
                this.bodySprite = this.parts[5];
                if (this.checkAttackHit(true)) {
                    this.setAnimation(this.bodySprite, stateFrameTable[15], 15);
                    this.stateIndex = 20;
                    break;
                }
                this.setAnimation(this.bodySprite, stateFrameTable[17], 17);
                this.stateIndex = 21;
                break;
            }
            case 41: {
                this.bodySprite = this.parts[5];
                this.setAnimation(this.bodySprite, stateFrameTable[16], 16);
                this.stateIndex = 22;
                break;
            }
            case 15: {
                // Fires the secondary weapon without changing pose; the result is not used.
                this.checkAttackHit(false);
                break;
            }
            case 16: {
                this.bodySprite = this.parts[2];
                this.setAnimation(this.bodySprite, stateFrameTable[13], 13);
                this.stateIndex = 3;
                break;
            }
            case 20: {
                this.bodySprite = this.parts[2];
                this.setAnimation(this.bodySprite, stateFrameTable[12], 12);
                this.stateIndex = 4;
                break;
            }
            case 1: 
            case 2: {
                this.bodySprite = this.parts[0];
                this.setAnimation(this.bodySprite, stateFrameTable[3], 3);
                // Code 1 gives stateIndex 9 and code 2 gives 10; both use parts 0 with row 3.
                this.stateIndex = stateCode == 1 ? (short)9 : (short)10;
                break;
            }
            case 14: {
                this.bodySprite = this.parts[2];
                this.setAnimation(this.bodySprite, stateFrameTable[10], 10);
                this.stateIndex = 1;
                break;
            }
            case 45: {
                // Acts only from state 0.
                if (this.state != 0) break;
                this.bodySprite = this.parts[6];
                this.setAnimation(this.bodySprite, stateFrameTable[18], 18);
                this.stateIndex = 11;
                this.clearFlags = 2;
                break;
            }
            case 44: {
                if (this.state == 1) {
                    this.bodySprite = this.parts[7];
                    this.setAnimation(this.bodySprite, stateFrameTable[22], 22);
                    this.stateIndex = 15;
                    break;
                }
                if (this.dead) break;
                this.bodySprite = this.parts[5];
                this.setAnimation(this.bodySprite, stateFrameTable[14], 14);
                this.stateIndex = 19;
                break;
            }
            case 18: {
                Actor target = this.findTargetSprite();
                if (target != null) {
                    this.stateIndex = 23;
                    this.attachSubSprite(target);
                    break;
                }
                this.bodySprite = this.parts[2];
                if (this.checkAttackHit(true)) {
                    this.setAnimation(this.bodySprite, stateFrameTable[11], 11);
                    this.stateIndex = 2;
                    break;
                }
                this.setAnimation(this.bodySprite, stateFrameTable[13], 13);
                this.stateIndex = 3;
                break;
            }
            case 10: {
                // throwDirection becomes the third fire argument of the secondary shot.
                this.throwDirection = Weapon.DIR_LEFT;
                break;
            }
            case 11: {
                this.throwDirection = Weapon.DIR_RIGHT;
            }
        }
    }

    /**
     * Boxes are bottom-anchored, spanning x to x+frameWidth and y-frameHeight to y; comparisons
     * are strict, so touching edges do not count. In state 2 the test uses the combined box with
     * 14 pixels trimmed off the top; otherwise overlap with either the base or the upper sprite
     * counts.
     */
    public boolean collidesWith(Sprite other) {
        if (this.state == 2) {
            return other.x + other.frameWidth > this.x && other.x < this.x + this.frameWidth && other.y > this.y - this.frameHeight + 14 && other.y - other.frameHeight < this.y;
        }
        return other.x + other.frameWidth > this.weaponSprite.x && other.x < this.weaponSprite.x + this.weaponSprite.frameWidth && other.y > this.weaponSprite.y - this.weaponSprite.frameHeight && other.y - other.frameHeight < this.weaponSprite.y || other.x + other.frameWidth > this.bodySprite.x && other.x < this.bodySprite.x + this.bodySprite.frameWidth && other.y > this.bodySprite.y - this.bodySprite.frameHeight && other.y - other.frameHeight < this.bodySprite.y;
    }

    /**
     * Types 2, 3 and 5 start with 10, 30 and 20 shots; any other type gives type 1 with -1 shots.
     * The previous weapon is dropped without any call on it.
     */
    public final void setPrimaryWeapon(int type) {
        Weapon wpn;
        switch (type) {
            case 5: {
                wpn = new Weapon((short)5, (short)20, (MapScreen)this.world, 710, this);
                break;
            }
            case 3: {
                wpn = new Weapon((short)3, (short)30, (MapScreen)this.world, 710, this);
                break;
            }
            case 2: {
                wpn = new Weapon((short)2, (short)10, (MapScreen)this.world, 710, this);
                break;
            }
            default: {
                wpn = new Weapon((short)1, (short)-1, (MapScreen)this.world, 710, this);
            }
        }
        this.primaryWeapon = null;
        this.primaryWeapon = wpn;
    }

    /**
     * Only a notice about the current primary replaces it with a type 1 weapon; a notice about the
     * secondary or an older weapon is ignored.
     */
    public void onAttach(Weapon weapon) {
        if (weapon == this.primaryWeapon) {
            this.primaryWeapon = null;
            this.primaryWeapon = new Weapon((short)1, (short)-1, (MapScreen)this.world, 710, this);
        }
    }
}

/*
 * Runs one scripted behaviour for a target sprite, chosen by an integer opcode. Once queued with
 * SpriteWorld.addAction and attached by a flush, the action sits in the target's children, and
 * Sprite.update calls step once per flush. step waits out the initial delay, then runs the
 * opcode's case, and most cases keep their state in index and args. A finishing case calls
 * advance, which sends the optional message through the world and queues the action's removal.
 * Some opcodes never finish and run until removed from outside or until their sprite leaves its
 * layer.
 */
package app.game;

import game.map.AiSprite;
import game.map.Actor;
import game.map.GameWorld;
import game.map.Mover;
import game.map.Npc;
import game.map.Station;
import game.map.MapScreen;

import java.util.Enumeration;
import java.util.Vector;

public class SpriteAction {
    /**
     * Sprite that this action moves or changes; several opcodes cast it to a subclass, so the
     * opcode must suit the target's type.
     */
    protected Sprite target;
    /**
     * Read only by opcode 32; the caller sets it directly after construction, and while it is null
     * that opcode does nothing.
     */
    public Sprite anchor;
    /**
     * Opcode parameters. The constructors without args leave this null, so opcodes that read args
     * need one of the other constructors. Opcode 19 overwrites its entries.
     */
    private int[] args;
    /**
     * Steps left before the action first acts; it keeps decreasing afterwards, so every later step
     * acts.
     */
    private int delay;
    private int opcode;
    /**
     * Per-opcode step counter, starting at 0.
     */
    private int index = 0;
    /**
     * Sent by advance when it is not -1; the constructors without a message use -1.
     */
    private short message;
    /**
     * Opcode values matched by step; 6 and 9 have no case and do nothing.
     */
    public static final int OP_BLINK = 0;
    public static final int OP_MOVE_UP = 1;
    public static final int OP_NOTIFY = 2;
    public static final int OP_WORLD_UPDATE = 3;
    public static final int OP_CHASE = 4;
    public static final int OP_DIE = 5;
    public static final int OP_IDLE = 6;
    public static final int OP_RECORD_POS = 7;
    public static final int OP_ACTIVATE = 8;
    public static final int OP_WAIT = 9;
    public static final int OP_DRIFT = 10;
    public static final int OP_FIRE = 11;
    public static final int OP_SEEK_TARGET = 12;
    public static final int OP_NOTIFY_ALL = 13;
    public static final int OP_REMOVE_IF_DEAD = 14;
    public static final int OP_STEP_AND_CHECK = 15;
    public static final int OP_LEASH = 16;
    public static final int OP_SCAN_NEARBY = 17;
    public static final int OP_BOB = 18;
    public static final int OP_STOP_IF_STILL = 19;
    public static final int OP_JUMP = 20;
    public static final int OP_HIT = 21;
    public static final int OP_ALIGN_X = 22;
    public static final int OP_RANDOM_JITTER = 23;
    public static final int OP_DROP_IN = 24;
    public static final int OP_RISE = 25;
    public static final int OP_DESCEND = 26;
    public static final int OP_MOVE_TO_CELL = 27;
    public static final int OP_ALIGN_CELL = 28;
    public static final int OP_SETTLE = 29;
    public static final int OP_FINISH_SETUP = 30;
    public static final int OP_SLIDE_DOWN = 31;
    public static final int OP_FOLLOW_ANCHOR = 32;
    public static final int OP_DIAGONAL = 33;
    public static final int OP_APPROACH = 34;
    public static final int OP_TOGGLE_SLOW = 35;
    public static final int OP_FALL = 36;
    /**
     * Sixteen vertical offsets for opcode 18 that sum to 0, so each full cycle returns the sprite
     * to its starting height.
     */
    private static final short[] BOB_OFFSETS = new short[]{0, 0, 1, 0, 1, 0, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0};
    /**
     * Opcode 20 subtracts these from y over 12 steps, 70 pixels in all, while moving x by the
     * matching entry, 21 pixels in all.
     */
    protected static final short[] JUMP_Y_STEPS = new short[]{5, 5, 6, 6, 7, 8, 7, 6, 6, 5, 5, 4};
    protected static final short[] JUMP_X_STEPS = new short[]{1, 1, 1, 2, 2, 3, 3, 2, 2, 2, 1, 1};
    /**
     * Opcode 36 subtracts these from y over 8 steps, 32 pixels in all.
     */
    private static final short[] FALL_STEPS = new short[]{8, 6, 4, 4, 4, 4, 2, 0};

    public SpriteAction(Sprite target, int opcode, int delay) {
        this(target, opcode, null, (short)-1, delay);
    }

    public SpriteAction(Sprite target, int opcode, short message, int delay) {
        this(target, opcode, null, message, delay);
    }

    public SpriteAction(Sprite target, int opcode, int[] args, int delay) {
        this(target, opcode, args, (short)-1, delay);
    }

    /**
     * All constructors end here. Nothing is queued, so the caller must still pass the action to
     * SpriteWorld.addAction.
     */
    public SpriteAction(Sprite target, int opcode, int[] args, short message, int delay) {
        this.target = target;
        this.opcode = opcode;
        this.args = args;
        this.message = message;
        this.delay = delay;
    }

    /**
     * With delay 20 the first 19 calls return at once and the 20th acts; delay 0 or 1 acts on the
     * first call.
     */
    public final void step() {
        if (--this.delay > 0) {
            return;
        }
        switch (this.opcode) {
            case 0: {
                // Toggles visibility every args[0] steps and never finishes; with args[0] 5 it
                // flips on steps 5, 10, 15 and so on.
                if (++this.index < this.args[0]) break;
                this.index = 0;
                this.target.visible = !this.target.visible;
                break;
            }
            case 1: {
                // Raises the sprite by args[index] each step and finishes after one step per
                // entry.
                this.target.y -= this.args[this.index];
                if (++this.index < this.args.length) break;
                this.advance();
                break;
            }
            case 3: {
                // Runs every step and never finishes.
                MapScreen.settleSprite(this.target);
                break;
            }
            case 2: {
                // Repeats forever: every args[0] steps it sends CMD_SPRITE_TIMER with the target
                // straight to world.listener rather than through SpriteWorld.sendMessage.
                if (++this.index < this.args[0]) break;
                this.index = 0;
                this.target.world.listener.sendMessage(GameCanvas.CMD_SPRITE_TIMER, this.target);
                break;
            }
            case 4: {
                // An invisible target neither moves nor counts toward the step limit.
                if (!this.target.visible) {
                    return;
                }
                // With args[2] 3 the sprite moves on steps 1 and 2 and is removed on step 3.
                // Removal does not call advance; the action stops with the sprite because flush
                // only updates sprites held in layers.
                if (++this.index >= this.args[2]) {
                    this.target.world.removeSprite(this.target);
                    return;
                }
                this.target.x += this.args[0];
                this.target.y += this.args[1];
                if (!((MapScreen)this.target.world).canStandAt(this.target)) {
                    this.target.world.removeSprite(this.target);
                    return;
                }
                Enumeration items = ((Mover)this.target).items.elements();
                while (items.hasMoreElements()) {
                    Sprite sprite = (Sprite)items.nextElement();
                    // The sprite is removed at the first item that overlaps it, matches it and is
                    // not its parent's owner, unless the mover is reversed.
                    if (sprite == ((Mover)this.target).parent.owner || !sprite.collidesWith(this.target) || !sprite.matches(this.target) || ((Mover)this.target).reversed) continue;
                    this.target.world.removeSprite(this.target);
                    return;
                }
                break;
            }
            case 5: {
                // advance runs first, so any message goes out before the removal is queued.
                this.advance();
                this.target.world.removeSprite(this.target);
                break;
            }
            case 7: {
                // Skipped steps do not count: index only grows while the sprite is drawn, alive
                // and not in state 3, and the position is recorded on every 32nd such step.
                if (this.target.skipDraw || this.target.dead || ((GameWorld)this.target).state == 3 || (++this.index & 31) != 0) break;
                ((GameWorld)this.target).savedX = this.target.x;
                ((GameWorld)this.target).savedY = this.target.y;
                break;
            }
            case 8: {
                this.target.visible = true;
                this.advance();
                break;
            }
            case 10: {
                // While the target is hidden nothing happens, not even the stand check.
                if (!this.target.visible) {
                    return;
                }
                // index grows before use, so the first move uses args[1] and args[0] never
                // applies. After the last entry the sprite stops moving but the check below
                // continues.
                if (++this.index < this.args.length) {
                    this.target.y -= this.args[this.index];
                    this.target.x += ((Mover)this.target).facing * this.target.speed;
                }
                // Finishes as soon as the target can no longer stand at its position, then starts
                // its move.
                if (((MapScreen)this.target.world).canStandAt(this.target)) break;
                this.advance();
                ((Mover)this.target).beginMove();
                break;
            }
            case 11: {
                ((Actor)this.target).setFlag(this.args[0]);
                this.advance();
                break;
            }
            case 12: {
                // Uses the global current world rather than target.world. On overlap it lets that
                // world handle the hit and removes the target without calling advance.
                GameWorld world = GameCanvas.instance.world;
                if (world == null || !this.target.collidesWith(world)) break;
                world.handleCollision(this.target);
                this.target.world.removeSprite(this.target);
                break;
            }
            case 13: {
                Vector items = ((Mover)this.target).items;
                for (int i = items.size() - 1; i >= 0; --i) {
                    Sprite sprite = (Sprite)items.elementAt(i);
                    // On every step each overlapping item other than the parent's owner gets
                    // canInteract with the mover's damage, and the return value is ignored.
                    // Finishes after args[0] steps.
                    if (sprite == ((Mover)this.target).parent.owner || !sprite.collidesWith(this.target)) continue;
                    sprite.canInteract(((Mover)this.target).damage);
                }
                if (++this.index < this.args[0]) break;
                this.advance();
                break;
            }
            case 14: {
                // Finishes on the first step where the target is not dead; a dead target keeps the
                // action waiting.
                if (this.target.dead) break;
                this.advance();
                ((Mover)this.target).beginMove();
                break;
            }
            case 15: {
                // Moves down one pixel and settles on each step; the first step that finds the
                // target alive finishes and calls onDefeated.
                ++this.target.y;
                MapScreen.settleSprite(this.target);
                if (this.target.dead) break;
                this.advance();
                ((Actor)this.target).onDefeated();
                break;
            }
            case 16: {
                // Removes the sprite once the viewX/viewY point is more than 176 pixels away
                // horizontally or 220 vertically. The action never finishes itself.
                if (this.target.world.viewX > this.target.x + 176 || this.target.world.viewX < this.target.x - 176 || this.target.world.viewY > this.target.y + 220 || this.target.world.viewY < this.target.y - 220) {
                    this.target.world.removeSprite(this.target);
                }
                break;
            }
            case 17: {
                Vector layer = ((MapScreen)this.target.world).layers[1];
                // Only movers whose parent owner is the current world count. The first match from
                // the end decides, and ducking is cleared only when nothing matches.
                for (int i = layer.size() - 1; i >= 0; --i) {
                    Sprite sprite = (Sprite)layer.elementAt(i);
                    if (!(sprite instanceof Mover) || ((Mover)sprite).parent.owner != GameCanvas.instance.world) continue;
                    int dx = Math.abs(sprite.x - this.target.x);
                    // dy is positive when the mover's bottom is above the target's. For a
                    // 30-pixel-tall target, dx 50 and dy 20 sets ducking, while dx 50 and dy 5
                    // sets actionFlags instead.
                    int dy = this.target.y - sprite.y;
                    // This branch leaves ducking unchanged.
                    if (dy < 10 && dx < 80) {
                        ((AiSprite)this.target).actionFlags = 4;
                        return;
                    }
                    if (dy < this.target.frameHeight && dx < 60) {
                        ((AiSprite)this.target).ducking = true;
                        return;
                    }
                }
                ((AiSprite)this.target).ducking = false;
                break;
            }
            case 18: {
                // Loops through the table forever, one offset per step.
                if (this.index >= SpriteAction.BOB_OFFSETS.length) {
                    this.index = 0;
                }
                this.target.y += SpriteAction.BOB_OFFSETS[this.index++];
                break;
            }
            case 19: {
                // args hold the last seen position. The action finishes on the first step where
                // the position is unchanged, then starts the move. args needs two entries and is
                // overwritten in place.
                if (this.args[0] == this.target.x && this.args[1] == this.target.y) {
                    this.advance();
                    ((Mover)this.target).beginMove();
                    break;
                }
                this.args[0] = this.target.x;
                this.args[1] = this.target.y;
                break;
            }
            case 20: {
                // A dead target stays put, but the 12-step count still runs. Facing -1 moves right
                // and any other facing moves left.
                if (!this.target.dead) {
                    this.target.y -= SpriteAction.JUMP_Y_STEPS[this.index];
                    this.target.x += this.target.facing == -1 ? SpriteAction.JUMP_X_STEPS[this.index] : -SpriteAction.JUMP_X_STEPS[this.index];
                }
                if (++this.index < SpriteAction.JUMP_Y_STEPS.length) break;
                this.advance();
                break;
            }
            case 21: {
                // Runs every step and never finishes.
                GameCanvas.instance.world.placeSpriteAt(this.target);
                break;
            }
            case 22: {
                // Moves a quarter of the remaining distance per step, rounding toward negative
                // infinity: from 0 toward 40, x goes 10, 17, 22 and so on until it is within 4.
                int dx = this.args[0] - this.target.x;
                if (Math.abs(dx) < 4) {
                    ((Npc)this.target).lunged = false;
                    this.advance();
                    break;
                }
                this.target.x += dx >> 2;
                break;
            }
            case 23: {
                // Each step places the sprite 0 to 7 pixels right of and below args. Masking with
                // 7 keeps the offset non-negative even for negative random ints. Never finishes.
                this.target.x = this.args[0] + (GameCanvas.random.nextInt() & 7);
                this.target.y = this.args[1] + (GameCanvas.random.nextInt() & 7);
                break;
            }
            case 24: {
                // Moves right 4 pixels per step until x reaches args[0].
                this.target.x += 4;
                if (this.target.x < this.args[0]) break;
                Station station = (Station)this.target;
                // Centres the station over the npc: npc x 100 width 30 and station width 20 give x
                // 105. The station starts fully above y 0 and drops through opcode 25 after a
                // 10-step delay.
                station.x = station.npc.x + station.npc.frameWidth / 2 - station.frameWidth / 2;
                station.y = -station.frameHeight;
                station.world.addAction(new SpriteAction(station, 25, 10));
                this.advance();
                break;
            }
            case 25: {
                ++this.target.y;
                // Descends one pixel per step until y reaches viewY minus three quarters of the
                // station's height, dividing first: height 30 gives 30/4*3 = 21.
                if (this.target.y < this.target.world.viewY - this.target.frameHeight / 4 * 3) break;
                this.advance();
                ((Station)this.target).npc.removeActions();
                ((Station)this.target).npc.station = (Station)this.target;
                this.target.world.addAction(new SpriteAction(((Station)this.target).npc, 26, new int[]{this.target.world.viewY}, 20));
                break;
            }
            case 26: {
                --this.target.y;
                if (this.target.y >= this.args[0]) break;
                this.advance();
                ((Npc)this.target).station.initialized = false;
                ((MapScreen)this.target.world).moveToLayer(((Npc)this.target).station, 3);
                this.target.world.removeSprite(this.target);
                break;
            }
            case 27: {
                // Each axis moves an eighth of its remaining distance, and arrived survives only
                // if both axes are within 8 on the same step. Then opcode 28 starts for the other
                // part: index 0 becomes 1 and any other index becomes 0.
                int dx = Station.partOffsets[this.args[0]][0] - this.target.x;
                int dy = Station.partOffsets[this.args[0]][1] - this.target.y;
                // arrives when both distances are under 8
                int arrived = 0;
                if (Math.abs(dx) < 8) {
                    arrived = 1;
                } else {
                    this.target.x += dx >> 3;
                }
                if (Math.abs(dy) < 8) {
                    arrived &= 1;
                } else {
                    arrived = 0;
                    this.target.y += dy >> 3;
                }
                if (arrived == 0) break;
                this.advance();
                this.target.world.addAction(new SpriteAction(this.target, 28, new int[]{this.args[0] == 0 ? 1 : 0}, 0));
                break;
            }
            case 28: {
                int dx = Station.partOffsets[this.args[0]][0] - this.target.x;
                // Steps 3 pixels only while 3 or more away, so it never overshoots. showPanel
                // stays true while moving, and the flags reset on arrival.
                if (Math.abs(dx) < 3) {
                    ((Station)this.target).summoning = false;
                    ((Station)this.target).showPanel = false;
                    ((Station)this.target).animIndex = 3;
                    this.advance();
                    break;
                }
                ((Station)this.target).showPanel = true;
                this.target.x += dx > 0 ? 3 : -3;
                break;
            }
            case 29: {
                // Same approach as opcode 28, without touching the station's flags.
                int dx = Station.partOffsets[this.args[0]][0] - this.target.x;
                if (Math.abs(dx) < 3) {
                    this.advance();
                    break;
                }
                this.target.x += dx > 0 ? 3 : -3;
                break;
            }
            case 30: {
                ((Station)this.target).animIndex = 3;
                this.advance();
                break;
            }
            case 31: {
                // Shows the target and lowers it one pixel per step until y reaches args[0].
                this.target.visible = true;
                if (this.target.y < this.args[0]) {
                    ++this.target.y;
                    break;
                }
                this.advance();
                ((Actor)this.target).initialized = false;
                break;
            }
            case 32: {
                // Keeps the target at a fixed args offset from anchor on every step and never
                // finishes.
                if (this.anchor != null) {
                    this.target.x = this.args[0] + this.anchor.x;
                    this.target.y = this.args[1] + this.anchor.y;
                }
                break;
            }
            case 33: {
                // Moves right 2 and down 1 per step, and both coordinates must pass their limits
                // before it finishes. Message 14 carries this action, not the sprite, and follows
                // any advance message.
                this.target.x += 2;
                ++this.target.y;
                if (this.target.x <= this.args[0] || this.target.y <= this.args[1]) break;
                this.advance();
                this.target.world.removeSprite(this.target);
                this.target.world.sendMessage((short)14, this);
                break;
            }
            case 34: {
                // Moves one pixel per axis per step, so each coordinate lands exactly on its goal;
                // it finishes when both match.
                if (this.target.y != this.args[1]) {
                    this.target.y += this.target.y > this.args[1] ? -1 : 1;
                }
                if (this.target.x != this.args[0]) {
                    this.target.x += this.target.x > this.args[0] ? -1 : 1;
                }
                // arrives when both x and y are reached
                int arrived = 0;
                if (this.target.y == this.args[1]) {
                    arrived = 1;
                }
                if (this.target.x != this.args[0]) {
                    arrived = 0;
                }
                if (arrived == 0) break;
                this.advance();
                break;
            }
            case 35: {
                // Flips visibility every fourth step: with args[0] 12 it flips on steps 4, 8 and
                // 12, then hides the target and finishes.
                if ((++this.index & 3) == 0) {
                    this.target.visible = !this.target.visible;
                }
                if (this.index < this.args[0]) break;
                this.target.visible = false;
                this.advance();
                break;
            }
            case 36: {
                // Adds args[0] to x each step while y shrinks by the table amounts, finishing
                // after 8 steps.
                this.target.y -= SpriteAction.FALL_STEPS[this.index];
                this.target.x += this.args[0];
                if (++this.index < SpriteAction.FALL_STEPS.length) break;
                this.advance();
                break;
            }
            // Opcodes without a case, including 6 and 9, do nothing and never finish.
            default: {
                break;
            }
        }
    }

    /**
     * The message goes out at once, but removal is only queued, so the action stays in children
     * until the next flush.
     */
    private void advance() {
        if (this.message != -1) {
            this.target.world.sendMessage(this.message, this.target);
        }
        this.target.world.removeAction(this);
    }
}

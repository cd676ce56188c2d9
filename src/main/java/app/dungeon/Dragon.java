/*
 * A dragon monster driven by a subState machine whose transition table, attack range and empty
 * weapon depend on the state passed to setState. updateAi runs after most animations end and turns
 * the player's distance into input flags: 1 or 2 to walk, 4 to jump, 128 for a contact attack or
 * weaponA shot, 256 for a weaponB shot. think runs each frame from Monster.update and turns those
 * flags into animations while clearedFlags is 0. It also shows the stun pose and forces a jump or
 * a flee when movement stalls. acceptsAction records the side a Trap hit from, and onRemove and
 * later onLoop cases use that side to pick the fall, hit and death animations.
 */
package app.dungeon;

import javax.microedition.lcdui.Graphics;

import unnamed.Action;
import unnamed.GameState;
import unnamed.Sprite;

public final class Dragon extends Monster {
    /**
     * Indexed by the id given to setPart, which onLoop receives back: 0 idle, 1 walk, 2 jump, 6
     * weaponA, 7 weaponB, 13 contact attack, 14-16 stun, 19 falling, and 8-12, 17 and 18 the death
     * chain.
     */
    private static final short[][] animFrames = {new short[]{2}, new short[]{0, 1, 2, 3, 4, 5, 6, 7}, new short[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, new short[]{4, 1, 2, 3}, new short[]{3}, new short[]{3, 2, 1, 4}, new short[]{0, 1, 2}, new short[]{0, 1, 2, 3, 4, 5, 6}, new short[]{0, 0, 1, 1}, new short[]{2, 2, 3, 3}, new short[]{0}, new short[]{1}, new short[]{2}, new short[]{0, 1, 2, 1, 2, 1, 2}, new short[]{1, 2, 3}, new short[]{3, 3}, new short[]{2, 1}, new short[]{1}, new short[]{3}, new short[]{0}};
    /**
     * Indexed by attackSide (0 or 1), as is hitAnims.
     */
    private static final int jumpAnims[] = {8, 9};
    private static final int hitAnims[] = {17, 18};
    /**
     * Indexed by randomSide (0..2).
     */
    private static final int deathAnims[] = {10, 11, 12};
    /**
     * Holds 0 or 1 as set in acceptsAction from the side of the last Trap hit; it picks the fall
     * and hit animations and the particle frame set.
     */
    private int attackSide;
    /**
     * Holds 0 or 1 at random when attackSide is 0 and 2 otherwise; it indexes deathAnims.
     */
    private int randomSide;
    /**
     * Distance below which subState 1 stops approaching and moves to the choice step; setState
     * randomises it and each subState 4 step raises it by 0..3.
     */
    private int attackRange = 100;
    /**
     * While set, subState 1 never walks toward the player and waits until the player is within
     * attackRange.
     */
    private boolean dashing = false;
    /**
     * Set on the first flee, so the range widening and Action 16 happen only once.
     */
    private boolean enraged = false;
    /**
     * Read by think and by onLoop case 15; it is public, so it can be set from outside.
     */
    public boolean stunned = false;
    /**
     * Rows are indexed by subState and list the possible next subStates. Row 0 is {0} in every
     * table, and row 3 is the choice step: in this table it gives 7 with chance 3/6, 3 with 2/6
     * and 5 with 1/6.
     */
    private static final short[][] transitionsA = {new short[]{0}, new short[]{1}, new short[]{8}, new short[]{7, 7, 3, 5, 3, 7}, new short[]{5, 1, 1, 3}, new short[]{5}, new short[]{6}, new short[]{6}, new short[]{6}, new short[]{9}};
    private static final short[][] transitionsB = {new short[]{0}, new short[]{1}, new short[]{8}, new short[]{7, 7, 3, 5, 5, 7}, new short[]{5, 5, 3, 3}, new short[]{5}, new short[]{6}, new short[]{6}, new short[]{6}, new short[]{9}};
    private static final short[][] transitionsC = {new short[]{0}, new short[]{1}, new short[]{8}, new short[]{7, 3, 3, 5, 5, 5}, new short[]{5, 5, 3, 5}, new short[]{5}, new short[]{6}, new short[]{6}, new short[]{6}, new short[]{9}};
    /**
     * Every row except 0 leads to 9, so a state-8 dragon flees from any choice step.
     */
    private static final short[][] transitionsD = {new short[]{0}, new short[]{9}, new short[]{9}, new short[]{9}, new short[]{9}, new short[]{9}, new short[]{9}, new short[]{9}, new short[]{9}, new short[]{9}};
    private static final short[][] transitionsE = {new short[]{0}, new short[]{1}, new short[]{8}, new short[]{7, 7, 3, 7, 3, 7}, new short[]{5, 3}, new short[]{5}, new short[]{6}, new short[]{6}, new short[]{6}, new short[]{9}};
    /**
     * Row 3 is {2}, so a state-5 dragon always jumps from the choice step.
     */
    private static final short[][] transitionsF = {new short[]{0}, new short[]{1}, new short[]{8}, new short[]{2}, new short[]{5, 1, 1, 3}, new short[]{5}, new short[]{6}, new short[]{6}, new short[]{6}, new short[]{9}};

    public Dragon(Sprite[] parts, int x, int y, DungeonScreen dungeonScreen, int layer, short state) {
        super(parts, x, y, dungeonScreen, 3);
        this.speed = 2;
        this.maxHealth = 5;
        this.health = 5;
        // Colour of the hit particles drawn by drawShake.
        this.color = 2021890;
        this.scene.addAction(new Action(this, 3, 0));
        this.range = 176;
        this.weaponA = new Weapon((short) 8, (short) -1, dungeonScreen, 739, this);
        this.weaponB = new Weapon((short) 7, (short) 5, dungeonScreen, 735, this);
        // Fixes the transitions table before updateAi first reads it.
        setState(state);
        this.owner = this;
        updateAi();
    }

    @Override
    public final void paint(Graphics g, int viewX, int viewY) {
        super.paint(g, viewX, viewY);
        // applyDamage and onRemove set shaking, and drawShake clears it once its particle path
        // ends.
        if (this.shaking) {
            drawShake(g, viewX, viewY);
        }
    }

    /**
     * Sets up one behaviour: the transition table, attackRange, dashing, and which weapon starts
     * with zero ammo.
     */
    private void setState(short state) {
        this.state = state;
        this.onGround = true;
        switch (this.state) {
            case 2:
                this.transitions = transitionsB;
                this.weaponB.ammo = 0;
                this.dashing = true;
                // nextInt() & 15 is 0..15 even for negative draws, so this gives 150..165; the 90
                // and 75 bases below give 90..105 and 75..90.
                this.attackRange = (GameState.random.nextInt() & 15) + 150;
                break;
            case 3:
                this.transitions = transitionsE;
                this.attackRange = (GameState.random.nextInt() & 15) + 90;
                this.weaponA.ammo = 0;
                break;
            case 5:
                this.transitions = transitionsF;
                break;
            case 6:
                this.transitions = transitionsE;
                this.attackRange = (GameState.random.nextInt() & 15) + 150;
                this.weaponB.ammo = 0;
                break;
            case 7:
                this.transitions = transitionsC;
                this.dashing = true;
                this.attackRange = (GameState.random.nextInt() & 15) + 90;
                break;
            case 8:
                this.transitions = transitionsD;
                this.dashing = true;
                // Sight range drops to 100 and attackRange becomes 200, so any player the dragon
                // sees is already within attack range.
                this.range = 100;
                this.attackRange = 200;
                break;
            case 9:
                this.transitions = transitionsA;
                this.attackRange = (GameState.random.nextInt() & 15) + 75;
                this.scene.addAction(new Action(this, 17, 0));
                break;
            default:
                this.transitions = transitionsA;
                this.attackRange = (GameState.random.nextInt() & 15) + 75;
                break;
        }
        // Row 0 of every table is {0}, so a state change always restarts at subState 0.
        this.subState = this.transitions[0][0];
    }

    private void updateAi() {
        int distX;
        int distY;
        // The idle pose ends with event 0, and onLoop's default case then calls updateAi again.
        this.partIndex = 1;
        setPart(this.parts[this.partIndex], animFrames[0], 0);
        this.clearedFlags = 0;
        this.moving = false;
        if (GameState.game.player != null) {
            this.inputFlags = 0;
            distX = Math.abs(this.x - GameState.game.player.x);
            distY = Math.abs(this.y - GameState.game.player.y);
            // dir points toward the player here; the retreat and flee cases turn it the other way.
            this.dir = this.x > GameState.game.player.x ? -1 : 1;
            if (distX <= this.range && distY <= 110) {
                // A state-9 dragon jumps whenever the player is within 44 px, whatever its
                // subState.
                if (distX < 44 && this.state == 9) {
                    this.subState = 2;
                }
                switch (this.subState) {
                    case 0:
                        if (distX < this.range) {
                            this.subState = 1;
                            return;
                        }
                        break;
                    case 1:
                        if (distX < this.attackRange) {
                            setInput(0);
                            this.subState = 3;
                            return;
                        }
                        // Dashing dragons wait in subState 1 with no input. Others that are on the
                        // ground and blocked give up the approach and go to the choice step.
                        if (!this.dashing) {
                            if (this.onGround && this.blocked) {
                                setInput(0);
                                this.subState = 3;
                                return;
                            } else {
                                // Flag 1 goes with dir -1 and flag 2 with dir 1, and setInput
                                // keeps the two exclusive.
                                setInput(this.dir == -1 ? 1 : 2);
                                return;
                            }
                        }
                        break;
                    case 2:
                        setInput(4);
                        return;
                    case 3:
                        this.subState = pickNextState(this.subState);
                        return;
                    case 4:
                        // Each pass adds 0..3 px, so attackRange creeps upward over a fight.
                        this.attackRange += GameState.random.nextInt() & 3;
                        this.subState = pickNextState(this.subState);
                        return;
                    case 5:
                        // Retreat ends 20 px past attackRange or when blocked; for example, with
                        // attackRange 80, at distX 100 the dragon returns to approaching.
                        if (distX >= this.attackRange + 20 || (this.onGround && this.blocked)) {
                            setInput(0);
                            this.subState = 1;
                            return;
                        } else if (this.x - GameState.game.player.x > 0) {
                            this.dir = 1;
                            setInput(2);
                            return;
                        } else {
                            this.dir = -1;
                            setInput(1);
                            return;
                        }
                    case 7:
                        // The phase check stops attacks once the player's phase is 3.
                        if (GameState.game.player != null && GameState.game.player.phase != 3) {
                            switch (this.state) {
                                case 2:
                                    setInput(128);
                                    return;
                                case 3:
                                    if (this.weaponB.ammo > 0) {
                                        setInput(256);
                                        return;
                                    } else {
                                        this.subState = 9;
                                        // With no weaponB ammo left, a state-3 dragon switches to
                                        // state 8, whose table sends every choice step to subState
                                        // 9.
                                        setState((short) 8);
                                        return;
                                    }
                                case 5:
                                case 6:
                                    setInput(128);
                                    return;
                                default:
                                    if (this.weaponB.ammo > 0) {
                                        // The masked value is 0..7, so 128 is chosen for 6 and 7
                                        // (2 in 8) and 256 for the rest.
                                        setInput(Math.abs(GameState.random.nextInt() & 7) > 5 ? 128 : 256);
                                        return;
                                    } else {
                                        setInput(128);
                                        return;
                                    }
                            }
                        }
                        break;
                    case 9:
                        // Only states 3, 6 and 8 flee from subState 9; the others give flag 128.
                        if (this.state != 8 && this.state != 3 && this.state != 6) {
                            setInput(128);
                            break;
                        }
                        // turn away from the player and run off
                        this.dir = this.x > GameState.game.player.x ? 1 : -1;
                        setInput(this.dir == -1 ? 1 : 2);
                        if (!this.enraged) {
                            // A range of 352 keeps the dragon active while it runs far from the
                            // player.
                            this.range = 352;
                            this.scene.addAction(new Action(this, 16, 0));
                            this.enraged = true;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            } else {
                this.subState = 0;
                return;
            }
        }
        // With no player, input is cleared so think starts nothing new.
        this.inputFlags = 0;
    }

    /**
     * Receives the id of the sequence that just ended. Most cases advance the AI, while the
     * death-chain cases only change the animation.
     */
    @Override
    public final void onLoop(int endEvent) {
        switch (endEvent) {
            case 1:
                updateAi();
                return;
            case 2:
                updateAi();
                // States 5 and 9 follow a jump with a 128 attack while subState is still 2.
                if (this.subState == 2 && (this.state == 5 || this.state == 9)) {
                    setInput(128);
                    return;
                }
                return;
            case 6:
                this.subState = 4;
                updateAi();
                return;
            case 7:
                this.subState = 4;
                // weaponB fires only when its wind-up sequence 7 ends, 18 px right of x and height
                // px above y.
                this.weaponB.fire(this.x + 18, this.y - this.height, this.dir == -1 ? 6 : 2, 1);
                updateAi();
                return;
            case 8:
            case 9:
                this.partIndex = 4;
                // Ends the fall started in onRemove with the hit sequence for the same side.
                setPart(this.parts[this.partIndex], animFrames[hitAnims[this.attackSide]], hitAnims[this.attackSide]);
                return;
            case 10:
            case 11:
            // The final death poses hold with no further AI.
            case 12:
                return;
            case 13:
                // The contact attack lands only when its sequence ends, by passing 10 to the
                // player's accepts.
                GameState.game.player.accepts(10);
                this.subState = 4;
                updateAi();
                return;
            case 14:
                this.partIndex = 2;
                setPart(this.parts[this.partIndex], animFrames[15], 15);
                // clearedFlags 8 keeps think from starting actions and shrinks the overlap box
                // while stunned.
                this.clearedFlags = 8;
                return;
            case 15:
                // While still stunned the flag is kept and no sequence is started; otherwise
                // recovery sequence 16 plays, and its end returns to the choice step.
                if (this.stunned) {
                    this.clearedFlags = 8;
                    return;
                }
                setPart(this.parts[this.partIndex], animFrames[16], 16);
                return;
            case 16:
                updateAi();
                // subState is set after updateAi, so the next step chooses from row 3 whatever
                // updateAi set.
                this.subState = 3;
                return;
            case 17:
            case 18:
                // The death sequence and its Actions wait until the dragon is no longer airborne.
                if (!this.airborne) {
                    this.partIndex = 5;
                    setPart(this.parts[this.partIndex], animFrames[deathAnims[this.randomSide]], deathAnims[this.randomSide]);
                    this.scene.addAction(new Action(this, 0, new int[]{2}, 20));
                    this.scene.addAction(new Action(this, 5, 80));
                    return;
                }
                return;
            default:
                updateAi();
                return;
        }
    }

    /**
     * Runs from Monster.update once health reaches 0, and the phase check limits it to one run. It
     * plays the fall for the hit side and picks particle rows 0-2 or 3-5 through frameSet. When
     * dir is -1, x moves left by the difference between the last painted width and part 0's width.
     */
    @Override
    public final void onRemove() {
        if (this.phase != 3) {
            this.moving = false;
            this.partIndex = 4;
            setPart(this.parts[this.partIndex], animFrames[jumpAnims[this.attackSide]], jumpAnims[this.attackSide]);
            if (this.dir == -1) {
                this.x -= this.width - this.parts[0].width;
            }
            this.dying = true;
            this.phase = 3;
            this.frameSet = this.attackSide == 0 ? 0 : 3;
            this.shaking = true;
        }
    }

    /**
     * A dead dragon rejects hits. For weapon types 7 and 4, the side comes from whether the trap
     * lies to the right of x. For other types it comes from the trap's dir, where 1-3 count as one
     * side, mirrored by the dragon's facing. Example: attackSide 0 gives randomSide 0 or 1 (death
     * sequence 10 or 11), and attackSide 1 always gives 2 (sequence 12).
     */
    @Override
    public final boolean acceptsAction(Object action) {
        if (this.phase == 3) {
            return false;
        }
        if (action instanceof Trap) {
            Trap trap = (Trap) action;
            if (trap.weaponType == 7 || trap.weaponType == 4) {
                if (trap.x > this.x) {
                    this.attackSide = this.dir == -1 ? 1 : 0;
                } else {
                    this.attackSide = this.dir == -1 ? 0 : 1;
                }
            } else if (this.dir == -1) {
                switch (((Trap) action).dir) {
                    case 1:
                    case 2:
                    case 3:
                        this.attackSide = 0;
                        break;
                    default:
                        this.attackSide = 1;
                        break;
                }
            } else {
                switch (((Trap) action).dir) {
                    case 1:
                    case 2:
                    case 3:
                        this.attackSide = 1;
                        break;
                    default:
                        this.attackSide = 0;
                        break;
                }
            }
            this.randomSide = this.attackSide == 0 ? Math.abs(GameState.random.nextInt() & 1) : 2;
            return accepts(trap.damage);
        }
        return true;
    }

    /**
     * Runs every frame that the dragon is not dying, and starts the animation for the
     * highest-priority input.
     */
    @Override
    public final void think() {
        // stuckTimer goes negative after six frames of moving without x changing; the dragon then
        // flees from a map edge or tries to jump the obstacle.
        if (this.stuckTimer < 0) {
            this.stuckTimer = 5;
            // Within 10 px of the left edge, or within width + 5 px of the map's right edge, the
            // dragon faces the player and flees.
            if (this.x <= 10 || this.x >= (DungeonScreen.tileMap[0].length * DungeonScreen.tileWidth) - this.width - 5) {
                this.dir = this.x > GameState.game.player.x ? -1 : 1;
                this.subState = 9;
            } else {
                // Takes the tile row of y and the tile column of the leading edge (x + width when
                // dir is 1). A tile value of 1 in the row above, or being in the top row, sends
                // the dragon fleeing; otherwise flag 4 makes it jump.
                int ty = this.y / DungeonScreen.tileHeight;
                int ly = this.dir == 1 ? this.width : 0;
                int tx = (this.x + ly) / DungeonScreen.tileWidth;
                // ty <= 0 is tested first, so row ty - 1 is read only when it exists.
                if (ty <= 0 || DungeonScreen.tileMap[ty - 1][tx] == 1) {
                    this.subState = 9;
                } else {
                    this.inputFlags = 4;
                }
            }
        }
        // The stun pose starts once, and clearedFlags 8 marks it as shown.
        if (this.stunned && this.clearedFlags != 8) {
            this.partIndex = 2;
            setPart(this.parts[this.partIndex], animFrames[14], 14);
            this.clearedFlags = 8;
            this.moving = false;
            return;
        }
        int inputFlags = this.inputFlags;
        // Input is acted on only while no action animation is running; the branches are in
        // priority order.
        if (this.clearedFlags == 0) {
            if ((inputFlags & 128) != 0) {
                // In contact the dragon plays the close attack; otherwise it tries weaponA, and if
                // fire returns false nothing starts and the flag is retried next frame.
                if (overlaps(GameState.game.player)) {
                    this.partIndex = 6;
                    setPart(this.parts[this.partIndex], animFrames[13], 13);
                    this.clearedFlags = 128;
                    return;
                } else if (this.weaponA.fire(this.x, this.y - 25, this.dir == -1 ? 6 : 2, 1)) {
                    this.partIndex = 1;
                    setPart(this.parts[this.partIndex], animFrames[6], 6);
                    this.clearedFlags = 128;
                    return;
                }
            } else if ((inputFlags & 256) != 0) {
                // The wind-up starts only once cooldown has run out; the shot itself fires in
                // onLoop case 7.
                if (this.weaponB.cooldown <= 0) {
                    this.partIndex = 3;
                    setPart(this.parts[this.partIndex], animFrames[7], 7);
                    this.clearedFlags = 256;
                    return;
                }
            } else if (this.airborne) {
                this.partIndex = 2;
                this.moving = true;
                this.clearedFlags = 0;
                setPart(this.parts[this.partIndex], animFrames[19], 19);
                return;
            } else if ((inputFlags & 3) != 0) {
                this.partIndex = 0;
                setPart(this.parts[this.partIndex], animFrames[1], 1);
                this.moving = true;
                // Storing the flags keeps later frames out of this block until updateAi resets
                // clearedFlags to 0.
                this.clearedFlags = inputFlags;
                return;
            } else if ((inputFlags & 4) != 0 && !this.airborne) {
                this.partIndex = 2;
                setPart(this.parts[this.partIndex], animFrames[2], 2);
                // The jump follows jumpHeights through a scene Action.
                this.scene.addAction(new Action(this, 1, jumpHeights, 2));
                this.clearedFlags = inputFlags;
                this.moving = true;
            }
        }
    }

    /**
     * Returns the only entry or a random one, and abs of the remainder keeps the index valid.
     * Example with transitionsE[4] = {5, 3}: even draws give 5 and odd draws give 3.
     */
    private short pickNextState(short state) {
        return this.transitions[state].length > 1 ? this.transitions[state][Math.abs(GameState.random.nextInt() % this.transitions[state].length)] : this.transitions[state][0];
    }

    /**
     * Boxes span x to x + width and y - height to y. While stunned (clearedFlags 8) only the
     * bottom 12 px of the dragon count, and the strict comparisons mean touching edges do not
     * overlap.
     */
    public final boolean overlaps(Sprite s2) {
        if (this.clearedFlags == 8) {
            if (s2.x + s2.width > this.x && s2.x < this.x + this.width && s2.y > this.y - 12 && s2.y - s2.height < this.y) {
                return true;
            }
            return false;
        } else if (s2.x + s2.width > this.x && s2.x < this.x + this.width && s2.y > this.y - this.height && s2.y - s2.height < this.y) {
            return true;
        } else {
            return false;
        }
    }
}

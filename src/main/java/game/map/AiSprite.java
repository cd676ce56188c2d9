/*
 * Drives a scripted enemy that plans its next move from the distance to the sprite held in
 * GameCanvas.instance.world, then carries it out through animations, two weapons and queued
 * SpriteActions. chooseAttack runs a small step machine kept in animIndex, using the script that
 * setType picks from the enemy type, and records the chosen action with setFlag. init later
 * turns actionFlags into an animation and pendingFlags, but only while pendingFlags is 0. onChain
 * reacts to event codes, mostly by calling resetState, which plans again. matches records in
 * lookSide and attackVariant which side a projectile came from, and onEnd and onChain use these to
 * pick reaction animations; state 3 marks the end state.
 */
package game.map;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.SpriteAction;
import javax.microedition.lcdui.Graphics;

public class AiSprite extends Actor {
    /**
     * When true, step 1 of chooseAttack sets no walk flag if the target is beyond aggroRange.
     */
    public boolean aggressive = false;
    /**
     * Horizontal distance under which step 1 moves on to step 3. setType rerolls it per type,
     * e.g. (nextInt() & 15) + 75 gives 75 to 90, and step 4 adds 0 to 3 on each pass.
     */
    private int aggroRange = 100;
    /**
     * Index into ATTACK_ANIMS, set by matches: 0 or 1 at random when lookSide is 0, otherwise 2.
     */
    private int attackVariant;
    /**
     * Set by enrage so that step 9 raises attackRange only the first time.
     */
    public boolean enraged = false;
    /**
     * 0 or 1, chosen in matches from where the projectile came from; it indexes SPIT_ANIMS and
     * DODGE_ANIMS.
     */
    private int lookSide;
    public static final short STATE_CHASE = 1;
    public static final short STATE_RETREAT = 2;
    public static final short STATE_STRIKE = 3;
    public static final short STATE_GUARD = 4;
    public static final short STATE_LEAP = 5;
    public static final short STATE_ROAR = 6;
    public static final short STATE_SPIN = 7;
    public static final short STATE_CRUSH = 8;
    public static final short STATE_BURST = 9;
    /**
     * Each script row is indexed by a chooseAttack step and lists the steps that may follow;
     * pickRandomAnim reads rows 3 and 4, and setType reads row 0. Duplicates weight the draw:
     * SCRIPT_BASIC row 3, {7, 7, 3, 5, 3, 7}, leads to step 7 with chance 3/6, step 3 with 2/6 and
     * step 5 with 1/6.
     */
    private static final short[][] SCRIPT_BASIC = {{0}, {1}, {8}, {7, 7, 3, 5, 3, 7}, {5, 1, 1, 3}, {5}, {6}, {6}, {6}, {9}};
    private static final short[][] SCRIPT_SWIFT = {{0}, {1}, {8}, {7, 7, 3, 5, 5, 7}, {5, 5, 3, 3}, {5}, {6}, {6}, {6}, {9}};
    private static final short[][] SCRIPT_HEAVY = {{0}, {1}, {8}, {7, 3, 3, 5, 5, 5}, {5, 5, 3, 5}, {5}, {6}, {6}, {6}, {9}};
    /**
     * Every step after 0 leads to 9 here, and step 9 for type 8 sets a walk flag and enrages.
     */
    private static final short[][] SCRIPT_STUNNED = {{0}, {9}, {9}, {9}, {9}, {9}, {9}, {9}, {9}, {9}};
    private static final short[][] SCRIPT_RANGED = {{0}, {1}, {8}, {7, 7, 3, 7, 3, 7}, {5, 3}, {5}, {6}, {6}, {6}, {9}};
    private static final short[][] SCRIPT_DEFENSIVE = {{0}, {1}, {8}, {2}, {5, 1, 1, 3}, {5}, {6}, {6}, {6}, {9}};
    /**
     * While true, init replaces any other action with the ANIM_SLAM animation and holds
     * pendingFlags at 8, and onChain event 15 skips the recover animation.
     */
    public boolean ducking = false;
    /**
     * The ANIM_ values serve both as row indexes into ANIMATION_TABLE and as the step numbers that
     * chooseAttack switches on in animIndex.
     */
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_WALK = 1;
    private static final int ANIM_HIT = 2;
    private static final int ANIM_JUMP = 3;
    private static final int ANIM_FALL = 4;
    private static final int ANIM_DEATH = 5;
    private static final int ANIM_SPIN = 6;
    private static final int ANIM_CHARGE = 7;
    private static final int ANIM_GUARD = 8;
    private static final int ANIM_STUN = 9;
    private static final int ANIM_ROAR = 10;
    private static final int ANIM_SHOOT = 11;
    private static final int ANIM_BITE = 12;
    private static final int ANIM_SWIPE = 13;
    private static final int ANIM_SLAM = 14;
    private static final int ANIM_DASH = 15;
    private static final int ANIM_RECOVER = 16;
    private static final int ANIM_TAUNT = 17;
    private static final int ANIM_FLEE = 18;
    private static final int ANIM_SUMMON = 19;

    /**
     * Each row is passed to setAnimation along with the constant that selected it, so a row's
     * position must match that constant.
     */
    private static final short[][] ANIMATION_TABLE = {
        {ANIM_HIT}, 
        {ANIM_IDLE, ANIM_WALK, ANIM_HIT, ANIM_JUMP, ANIM_FALL, ANIM_DEATH, ANIM_SPIN, ANIM_CHARGE}, 
        {ANIM_WALK, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE,
            ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_IDLE, ANIM_WALK}, 
        {ANIM_FALL, ANIM_WALK, ANIM_HIT, ANIM_JUMP}, 
        {ANIM_JUMP}, 
        {ANIM_JUMP, ANIM_HIT, ANIM_WALK, ANIM_FALL}, 
        {ANIM_IDLE, ANIM_WALK, ANIM_HIT}, 
        {ANIM_IDLE, ANIM_WALK, ANIM_HIT, ANIM_JUMP, ANIM_FALL, ANIM_DEATH, ANIM_SPIN}, 
        {ANIM_IDLE, ANIM_IDLE, ANIM_WALK, ANIM_WALK}, 
        {ANIM_HIT, ANIM_HIT, ANIM_JUMP, ANIM_JUMP}, 
        {ANIM_IDLE}, 
        {ANIM_WALK}, 
        {ANIM_HIT}, 
        {ANIM_IDLE, ANIM_WALK, ANIM_HIT, ANIM_WALK, ANIM_HIT, ANIM_WALK, ANIM_HIT}, 
        {ANIM_WALK, ANIM_HIT, ANIM_JUMP}, 
        {ANIM_JUMP, ANIM_JUMP}, 
        {ANIM_HIT, ANIM_WALK}, 
        {ANIM_WALK}, 
        {ANIM_JUMP}, 
        {ANIM_IDLE}
    };

    /**
     * These map lookSide (0 or 1) or attackVariant (0 to 2) to the ANIMATION_TABLE row used for
     * the end, dodge and attack reactions.
     */
    private static final int[] SPIT_ANIMS = {ANIM_GUARD, ANIM_STUN};
    private static final int[] DODGE_ANIMS = {ANIM_TAUNT, ANIM_FLEE};
    private static final int[] ATTACK_ANIMS = {ANIM_ROAR, ANIM_SHOOT, ANIM_BITE};

    public void paint(Graphics g, int x, int y) {
        // Sparks are drawn after the base paint so they sit on top, and only once onEnd has set
        // knockedBack.
        super.paint(g, x, y);
        if (this.knockedBack) {
            drawSparks(g, x, y);
        }
    }

    public AiSprite(Sprite[] parts, int x, int y, MapScreen level, int layer, short type) {
        // Order matters: both weapons must exist before setType, which sets their shotsLeft, and
        // setType must pick animTable before resetState, whose chooseAttack may read it.
        super(parts, x, y, level, layer);
        this.speed = 2;
        this.cycleLength = 5;
        this.frameCount = 5;
        this.fillColor = 2021890;
        this.world.addAction(new SpriteAction(this, 3, 0));
        // Default horizontal reach for chooseAttack; type 8 lowers it to 100 and enrage raises it
        // to 352.
        this.attackRange = 176;
        this.primaryWeapon = new Weapon((short)8, (short)-1, level, 739, this);
        this.secondaryWeapon = new Weapon((short)7, (short)5, level, 735, this);
        setType(type);
        this.chained = this;
        resetState();
    }

    /**
     * Stores the enemy type and applies that type's script, aggroRange and weapon
     * limits; unlisted types get the basic script. chooseAttack calls it again to turn type 3 into
     * type 8 once the secondary weapon is out of shots.
     */
    public void setType(short type) {
        this.type = type;
        this.canCollide = true;

        switch (type) {
            case 2: // swift
                this.animTable = SCRIPT_SWIFT;
                this.secondaryWeapon.shotsLeft = 0;
                this.aggressive = true;
                // The mask limits the random part to 0..15 whatever its sign, so the range here is
                // 150 to 165.
                this.aggroRange = (GameCanvas.random.nextInt() & 15) + 150;
                break;
            case 3: // ranged
                this.animTable = SCRIPT_RANGED;
                this.aggroRange = (GameCanvas.random.nextInt() & 15) + 90;
                // Type 3 keeps only its secondary weapon, and step 7 sends it to step 9 once
                // secondaryWeapon.shotsLeft reaches 0.
                this.primaryWeapon.shotsLeft = 0;
                break;
            case 5: // defensive
                this.animTable = SCRIPT_DEFENSIVE;
                break;
            case 6: // long aggro
                this.animTable = SCRIPT_RANGED;
                this.aggroRange = (GameCanvas.random.nextInt() & 15) + 150;
                this.secondaryWeapon.shotsLeft = 0;
                break;
            case 7: // heavy
                this.animTable = SCRIPT_HEAVY;
                this.aggressive = true;
                this.aggroRange = (GameCanvas.random.nextInt() & 15) + 90;
                break;
            case 8: // stunned
                this.animTable = SCRIPT_STUNNED;
                this.aggressive = true;
                this.attackRange = 100;
                this.aggroRange = 200;
                break;
            case 9:
                this.animTable = SCRIPT_BASIC;
                this.aggroRange = (GameCanvas.random.nextInt() & 15) + 75;
                // Only type 9 queues an extra action with code 17 here; it also uses the 44-pixel
                // close-range rule in chooseAttack and the melee flag in onChain event 2.
                this.world.addAction(new SpriteAction(this, 17, 0));
                break;
            default:
                this.animTable = SCRIPT_BASIC;
                this.aggroRange = (GameCanvas.random.nextInt() & 15) + 75;
                break;
        }
        // Every script's row 0 is {0}, so a type change always restarts the step machine at 0 and
        // overwrites any step set just before the call.
        this.animIndex = this.animTable[0][0];
    }

    /**
     * Goes back to part 1 idle with no pending action, then plans the next move. With no sprite in
     * GameCanvas.instance.world, chooseAttack would have no coordinates to measure, so actionFlags
     * is just cleared.
     */
    protected final void resetState() {
        this.currentPart = 1;
        setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_IDLE], ANIM_IDLE);
        this.pendingFlags = 0;
        this.attacking = false;
        if (GameCanvas.instance.world != null) {
            chooseAttack();
        } else {
            this.actionFlags = 0;
        }
    }

    /**
     * Most codes end in resetState, which clears pendingFlags and runs chooseAttack again; 8, 9,
     * 14, 15, 17 and 18 only start an animation, and 10 to 12 are ignored.
     */
    public final void onChain(int eventCode) {
        switch (eventCode) {
            case 1:
                resetState();
                break;
            case 2:
                resetState();
                // This sees the step chosen by the chooseAttack inside resetState. For type 9
                // within 44 px that step is 2, so a melee flag is added to the jump flag.
                if (this.animIndex == ANIM_HIT && (this.type == 5 || this.type == 9)) {
                    setFlag(128);
                }
                break;
            case 6:
                // Set before resetState so that chooseAttack starts from step 4, the aggroRange
                // jitter and script draw.
                this.animIndex = ANIM_FALL;
                resetState();
                break;
            case 7:
                this.animIndex = ANIM_FALL;
                // Fires from 18 px right of x at the top of the frame, with direction 6 when
                // facing left and 2 otherwise, the same pairing init uses for the primary weapon.
                this.secondaryWeapon.fire(this.x + 18, this.y - this.frameHeight, this.facing == -1 ? Weapon.DIR_LEFT : Weapon.DIR_RIGHT, 1);
                resetState();
                break;
            case 8:
            case 9:
                this.currentPart = 4;
                setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[DODGE_ANIMS[this.lookSide]], DODGE_ANIMS[this.lookSide]);
                break;
            case 10:
            case 11:
            case 12:
                break;
            case 13:
                GameCanvas.instance.world.canInteract(10);
                this.animIndex = ANIM_FALL;
                resetState();
                break;
            case 14:
                this.currentPart = 2;
                setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_DASH], ANIM_DASH);
                // pendingFlags 8 stops init from starting a new action and shrinks the
                // collidesWith box to 12 px tall.
                this.pendingFlags = 8;
                break;
            case 15:
                if (this.ducking) {
                    this.pendingFlags = 8;
                    break;
                }
                setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_RECOVER], ANIM_RECOVER);
                break;
            case 16:
                resetState();
                // Set after resetState, so it overrides whatever step chooseAttack picked, and the
                // next plan draws from script row 3.
                this.animIndex = ANIM_JUMP;
                break;
            case 17:
            case 18:
                if (this.dead && !this.frozen) {
                    break;
                }
                this.currentPart = 5;
                setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ATTACK_ANIMS[this.attackVariant]], ATTACK_ANIMS[this.attackVariant]);
                this.world.addAction(new SpriteAction(this, 0, new int[]{2}, 20));
                this.world.addAction(new SpriteAction(this, 5, 80));
                break;
            default:
                resetState();
                break;
        }
    }

    /**
     * Enters end state 3 only once; later calls do nothing, and matches then refuses projectiles.
     * When facing left, x shifts by the current frameWidth minus part 0's frame width, read after
     * setAnimation. patternIndex starts at 0 or 3 according to lookSide, and knockedBack turns on
     * the sparks in paint.
     */
    public void onEnd() {
        if (this.state != 3) {
            this.attacking = false;
            this.currentPart = 4;
            setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[SPIT_ANIMS[this.lookSide]], SPIT_ANIMS[this.lookSide]);
            if (this.facing == -1) {
                this.x -= this.frameWidth - this.parts[0].frameWidth;
            }
            this.initialized = true;
            this.state = 3;
            this.patternIndex = this.lookSide == 0 ? 0 : 3;
            this.knockedBack = true;
        }
    }

    public boolean matches(Object obj) { // hit by a projectile: pick the reaction side and take damage
        if (this.state == 3) {
            return false;
        }
        // Mover states 7 and 4 set lookSide from whether the projectile is right of x; other
        // kinds use its direction, 1 to 3 versus the rest. Both are flipped by facing. Example:
        // facing -1 and a kind 7 projectile to the right gives lookSide 1 and attackVariant 2.
        // Non-projectiles return true with no damage.
        if (obj instanceof Mover) {
            Mover shot = (Mover)obj;
            if (shot.state == 7 || shot.state == 4) {
                if (shot.x > this.x) {
                    this.lookSide = this.facing == -1 ? 1 : 0;
                } else {
                    this.lookSide = this.facing == -1 ? 0 : 1;
                }
            } else if (this.facing == -1) {
                switch (((Mover)obj).facing) {
                    case 1:
                    case 2:
                    case 3:
                        this.lookSide = 0;
                        break;
                    default:
                        this.lookSide = 1;
                        break;
                }
            } else {
                switch (((Mover)obj).facing) {
                    case 1:
                    case 2:
                    case 3:
                        this.lookSide = 1;
                        break;
                    default:
                        this.lookSide = 0;
                        break;
                }
            }
            // nextInt() & 1 is already 0 or 1, so Math.abs leaves it unchanged.
            this.attackVariant = this.lookSide == 0 ? Math.abs(GameCanvas.random.nextInt() & 1) : 2;
            return canInteract(shot.damage);
        }
        return true;
    }

    /**
     * Sets a 5-tick cooldown. Inside the map's margins (x above 10, right edge more than 5 px
     * short of the map's pixel width), it tests the tile one row above y at the leading edge, the
     * right edge when facing 1. If that tile is not 1 it requests a jump (actionFlags 4);
     * otherwise it goes to step 9. Near a margin it turns toward the target and goes to step 9.
     * Example: y 100 with tile height 16 gives row 6, so row 5 is tested.
     */
    private void updateFacing() { // patrol turn check
        this.cooldown = 5;
        if (this.x > 10 && this.x < ((MapScreen)this.world).tileMap[0].length * MapScreen.tileWidth - this.frameWidth - 5) {
            int row = this.y / MapScreen.tileHeight;
            int addX = this.x + (this.facing == 1 ? this.frameWidth : 0);
            int col = addX / MapScreen.tileWidth;
            // row > 0 keeps the lookup off tileMap[-1]; at row 0 the enemy goes to step 9.
            if (row > 0 && ((MapScreen)this.world).tileMap[row - 1][col] != 1) {
                this.actionFlags = 4;
                return;
            }
            this.animIndex = ANIM_STUN;
            return;
        }
        this.facing = this.x > GameCanvas.instance.world.x ? -1 : 1;
        this.animIndex = ANIM_STUN;
    }

    /**
     * Runs the action that chooseAttack picked, and only while pendingFlags is 0, so one action
     * plays until something clears it. The tests run in order: melee (128), then ranged (256),
     * then the dead case, then walking (1 or 2), then jumping (4).
     */
    public void init() {
        if (this.cooldown < 0) {
            updateFacing();
        }
        if (this.ducking && this.pendingFlags != 8) {
            this.currentPart = 2;
            setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_SLAM], ANIM_SLAM);
            this.pendingFlags = 8;
            this.attacking = false;
            return;
        }
        int actions = this.actionFlags;
        if (this.pendingFlags == 0) {
            if ((actions & 128) != 0) { // melee
                // Melee swipe when overlapping the target; otherwise the primary weapon fires from
                // 25 px above y. If fire returns false, nothing starts and the flag waits for the
                // next call.
                if (collidesWith(GameCanvas.instance.world)) {
                    this.currentPart = 6;
                    setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_SWIPE], ANIM_SWIPE);
                    this.pendingFlags = 128;
                } else if (this.primaryWeapon.fire(this.x, this.y - 25, this.facing == -1 ? Weapon.DIR_LEFT : Weapon.DIR_RIGHT, 1)) {
                    this.currentPart = 1;
                    setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_SPIN], ANIM_SPIN);
                    this.pendingFlags = 128;
                }
            } else if ((actions & 256) != 0) { // ranged
                // Ranged starts only once the secondary weapon's cooldown has run out; until then
                // the flag waits.
                if (this.secondaryWeapon.cooldown <= 0) {
                    this.currentPart = 3;
                    setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_CHARGE], ANIM_CHARGE);
                    this.pendingFlags = 256;
                }
            } else if (this.dead) {
                this.currentPart = 2;
                this.attacking = true;
                this.pendingFlags = 0;
                setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_SUMMON], ANIM_SUMMON);
            } else if ((actions & 3) != 0) { // walk playback
                this.currentPart = 0;
                setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_WALK], ANIM_WALK);
                this.attacking = true;
                // Copying actions into pendingFlags makes it non-zero, which blocks new actions
                // until resetState clears it.
                this.pendingFlags = actions;
            } else if ((actions & 4) != 0 && !this.dead) { // jump begin
                this.currentPart = 2;
                setAnimation(this.parts[this.currentPart], ANIMATION_TABLE[ANIM_HIT], ANIM_HIT);
                this.world.addAction(new SpriteAction(this, 1, Actor.arcOffsets, 2));
                this.pendingFlags = actions;
                this.attacking = true;
            }
        }
    }

    /**
     * Picks a uniform entry of the script row. Math.abs of the remainder keeps the index within 0
     * to length-1 even for a negative random value, e.g. -7 % 6 = -1 gives 1.
     */
    private short pickRandomAnim(short index) { // script choose anim
        if (this.animTable[index].length > 1) {
            return this.animTable[index][Math.abs(GameCanvas.random.nextInt() % this.animTable[index].length)];
        }
        return this.animTable[index][0];
    }

    /**
     * Plans one move per call from the step in animIndex and the x and y distance to the target,
     * turning to face it first. Step 0 waits for range, 1 walks closer or goes to 3, 2 jumps, 3
     * and 4 draw from the script, 5 walks away or returns to 1, 7 picks a weapon, and 9 walks away
     * or melees. No case here handles steps 6 and 8.
     */
    public final void chooseAttack() { // distance attack picker
        this.actionFlags = 0;
        int dx = Math.abs(this.x - GameCanvas.instance.world.x);
        int dy = Math.abs(this.y - GameCanvas.instance.world.y);
        this.facing = this.x > GameCanvas.instance.world.x ? -1 : 1;

        // Example with attackRange 176: a target 200 px away in x, or 120 px away in y, resets the
        // step to 0 with no flag.
        if (dx > this.attackRange || dy > 110) {
            this.animIndex = ANIM_IDLE;
            return;
        }

        if (dx < 44 && this.type == 9) {
            this.animIndex = ANIM_HIT;
        }

        switch (this.animIndex) {
            case ANIM_IDLE:
                // A dx exactly equal to attackRange passes the check above but stays at step 0
                // here.
                if (dx < this.attackRange) {
                    this.animIndex = ANIM_WALK;
                }
                break;
            case ANIM_WALK:
                if (dx < this.aggroRange) {
                    setFlag(0);
                    this.animIndex = ANIM_JUMP;
                    break;
                }
                if (!this.aggressive) {
                    // A non-aggressive enemy with canCollide and hitResult both set goes straight
                    // to step 3; otherwise it sets a walk flag toward the target, 1 when facing
                    // left and 2 when facing right.
                    if (this.canCollide && this.hitResult) {
                        setFlag(0);
                        this.animIndex = ANIM_JUMP;
                        break;
                    }
                    setFlag(this.facing == -1 ? 1 : 2);
                }
                break;
            case ANIM_HIT:
                setFlag(4);
                break;
            case ANIM_JUMP:
                this.animIndex = pickRandomAnim(this.animIndex);
                break;
            case ANIM_FALL:
                this.aggroRange += GameCanvas.random.nextInt() & 3;
                this.animIndex = pickRandomAnim(this.animIndex);
                break;
            case ANIM_DEATH:
                // Within aggroRange + 20, unless canCollide and hitResult are both set, facing
                // points away from the target with the matching walk flag (2 with facing 1, 1 with
                // facing -1); farther off it returns to step 1.
                if (dx < this.aggroRange + 20 && (!this.canCollide || !this.hitResult)) {
                    if (this.x - GameCanvas.instance.world.x > 0) {
                        this.facing = 1;
                        setFlag(2);
                    } else {
                        this.facing = -1;
                        setFlag(1);
                    }
                } else {
                    setFlag(0);
                    this.animIndex = ANIM_WALK;
                }
                break;
            case ANIM_CHARGE:
                // Step 7 does nothing while the target is in state 3. For default types, nextInt()
                // & 7 gives 0 to 7 and only 6 or 7 picks melee, a 2/8 chance; otherwise ranged is
                // used while shots remain.
                if (GameCanvas.instance.world != null && GameCanvas.instance.world.state != 3) {
                    switch (this.type) {
                        case 2:
                            setFlag(128);
                            break;
                        case 3:
                            if (this.secondaryWeapon.shotsLeft > 0) {
                                setFlag(256);
                            } else {
                                // setType((short)8) resets animIndex to 0 straight after this,
                                // so the type 8 script takes over from step 0.
                                this.animIndex = ANIM_STUN;
                                setType((short)8);
                            }
                            break;
                        case 5:
                        case 6:
                            setFlag(128);
                            break;
                        default:
                            if (this.secondaryWeapon.shotsLeft > 0) {
                                setFlag(Math.abs(GameCanvas.random.nextInt() & 7) > 5 ? 128 : 256);
                            } else {
                                setFlag(128);
                            }
                            break;
                    }
                }
                break;
            case ANIM_STUN:
                // Facing is set away from the target here, the reverse of the turn at the top of
                // this method, and the walk flag follows it.
                if (this.type == 8 || this.type == 3 || this.type == 6) {
                    this.facing = this.x > GameCanvas.instance.world.x ? 1 : -1;
                    setFlag(this.facing == -1 ? 1 : 2);
                    if (!this.enraged) {
                        enrage();
                    }
                } else {
                    setFlag(128);
                }
                break;
        }
    }

    /**
     * The enraged check in step 9 makes this run once per enemy; it doubles the default reach of
     * 176 and queues an action with code 16.
     */
    private void enrage() {
        this.attackRange = 352;
        this.world.addAction(new SpriteAction(this, 16, 0));
        this.enraged = true;
    }

    /**
     * Tests overlap with y as the bottom edge and y - frameHeight as the top, and needs strict
     * overlap on both axes. While pendingFlags is 8 only the 12 px above y count: with y 100 the
     * other sprite needs sprite.y > 88 and sprite.y - sprite.frameHeight < 100.
     */
    public boolean collidesWith(Sprite sprite) {
        if (this.pendingFlags == 8) {
            return sprite.x + sprite.frameWidth > this.x && sprite.x < this.x + this.frameWidth && sprite.y > this.y - 12 && sprite.y - sprite.frameHeight < this.y;
        }
        return sprite.x + sprite.frameWidth > this.x && sprite.x < this.x + this.frameWidth && sprite.y > this.y - this.frameHeight && sprite.y - sprite.frameHeight < this.y;
    }
}

/*
 * Runs one enemy on a MapScreen: where it moves, when it fires, and the effects when it is
 * defeated. setType picks the weapon, ranges and route table, and reset then calls updateState
 * when a world exists. updateState steps animIndex through the route tables and turns its choices
 * into setFlag move requests. init turns those requests into a facing and a walking animation, but
 * only while pendingFlags is clear, and calls turnAround when cooldown is negative. onEnd switches
 * to the hit part and blocks further moves; onDefeated spawns three delayed effect sprites and
 * removes the monster.
 */
package game.map;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.SpriteAction;
import javax.microedition.lcdui.Graphics;

/**
 * An enemy driven by animIndex. 0 waits, 1 approaches or patrols, 3 picks the next state, and 7
 * fires a burst.
 */
public class Monster extends Actor {

    /**
     * Values of animIndex. updateState also handles 7, a burst state that has no named constant.
     */
    private static final int
            STATE_IDLE   = 0x00,
            STATE_PATROL = 0x01,
            STATE_CHASE  = 0x02,
            STATE_ATTACK = 0x03;

    public static final short
            ROUTE_A = 1,
            ROUTE_B = 2,
            ROUTE_C = 3,
            ROUTE_D = 4,
            ROUTE_E = 5,
            ROUTE_F = 6;            

    // animation sequences: standing, moving left, moving right, hit
    private final static short[][] animFrames = {

        {
            1, 1,
        },
        {
            0, 0,
        },
        {
            2, 2,
        },
        {
            0,
        },

    };

    /**
     * Route table for types 2 and 5 and every type other than 3, 4 or 6. Entries 0 and 1 each lead
     * back to themselves, and updateState never moves these types to STATE_ATTACK.
     */
    private final static short[][] idleRoutes = {

        {0},

        {1},

        {},

        {},

        {},

        {},

        {},

        {},

    };

    /**
     * These are indexed by animIndex. From 3, pickNextState draws 7 with a 1 in 5 chance and
     * otherwise stays at 3; after a burst, entry 7 returns to 1. Types that use idleRoutes never
     * reach 3 or 7, where their entries are empty.
     */
    private final static short[][] attackRoutes = {

        {0},

        {1},

        {},

        {3, 3, 3, 3, 7},

        {},

        {},

        {},

        {1},

    };

    /**
     * The initializers run before setType, so shotsLeft starts at 3. Types 2, 4, 5 and 6 set it
     * again there; for the others, turnAround later refills it to burstCount.
     */
    private int attackRange, sightRange = 200, burstCount = 3, shotsLeft = burstCount;

    /**
     * Speed, cycle length and frame count are set before setType so that the first updateState run
     * inside reset sees them.
     */
    public Monster(Sprite[] sprites, int x, int y, MapScreen world, int layer, short type) {
        super(sprites, x, y, world, layer);
        
        speed       = 5;
        cycleLength = 30;
        frameCount  = 30;

        // The inherited attackRange (300) is the wake-up distance checked in STATE_IDLE. It is
        // separate from this class's own attackRange field, which setType sets per type.
        super.attackRange = 300;

        // setType must run before reset, because reset may call updateState, which reads
        // animIndex, type and primaryWeapon.
        setType(type);
        reset();

        // The frame size is read from the current part after reset has set its animation.
        frameWidth  = this.parts[currentPart].frameWidth;
        frameHeight = this.parts[currentPart].frameHeight;
    }

    /**
     * sightRange goes back to 300 on every call, and only the default types lower it to 250. Each
     * branch builds a new primaryWeapon with -1 ammo, which Weapon treats as unlimited, and queues
     * a SpriteAction with code 18 on the world.
     */
    public void setType(short type) {
        this.type = type;
        sightRange = 300;

        switch (type) {

            case 2:
                burstCount = 5;
                shotsLeft = burstCount;
                attackRange = 140;
                animTable = idleRoutes;
                primaryWeapon = new Weapon(Weapon.WEAPON_BOMB, (short) -1, (MapScreen) world, 736, this);
                world.addAction(new SpriteAction(this, 18, 0));
                break;

            case 3:
                attackRange = 10;
                animTable = attackRoutes;
                primaryWeapon = new Weapon(Weapon.WEAPON_BOMB, (short) -1, (MapScreen) world, 736, this);
                world.addAction(new SpriteAction(this, 18, 0));
                break;

            case 4:
            case 6:
                attackRange = 10;
                burstCount = 1;
                shotsLeft  = burstCount;
                animTable = attackRoutes;
                primaryWeapon = new Weapon(Weapon.WEAPON_ROCKET, (short) -1, (MapScreen) world, 739, this);
                world.addAction(new SpriteAction(this, 18, 0));
                break;

            case 5:
                burstCount = 5;
                shotsLeft = burstCount;
                attackRange = 140;
                animTable = idleRoutes;
                primaryWeapon = new Weapon(Weapon.WEAPON_PLASMA, (short) -1, (MapScreen) world, 736, this);
                world.addAction(new SpriteAction(this, 18, 0));
                break;

            default:
                animTable = idleRoutes;
                attackRange = 40;
                sightRange = 250;
                primaryWeapon = new Weapon(Weapon.WEAPON_BOMB, (short) -1, (MapScreen) world, 736, this);
                world.addAction(new SpriteAction(this, 18, 0));
                break;
        }

        // Both tables hold 0 at [0][0], so every type starts in STATE_IDLE.
        animIndex = animTable[0][0];
    }

    /**
     * Shows the standing sequence and clears any pending move and the attacking flag.
     */
    protected final void reset() {
        setAnimation(parts[currentPart], animFrames[0], 0);

        pendingFlags = 0;
        attacking = false;

        if (GameCanvas.instance.world != null) {
            updateState();
        } else {
            // updateState reads GameCanvas.instance.world.x, so without a world only the action
            // flags are cleared.
            actionFlags = 0;
        }
    }    

    /**
     * The monster's position is copied into the current part before painting. skipDraw hides a
     * single paint only, because it is set back to false afterwards.
     */
    public void paint(Graphics graphics, int scrollX, int scrollY) {

        parts[currentPart].x = x;
        parts[currentPart].y = y;

        if (! skipDraw) {            
            parts[currentPart].paint(graphics, scrollX, scrollY);
        }

        // The size is cached after painting for turnAround, firing and onDefeated.
        frameWidth  = parts[currentPart].frameWidth;
        frameHeight = parts[currentPart].frameHeight;
        skipDraw    = false;
    }   

    /**
     * Refills the burst and sets cooldown to 5. Near the map edges (x of 10 or less, or within
     * frameWidth + 5 of the right edge) it always turns. Elsewhere it turns only when the tile at
     * its leading edge is 1. Example: tileWidth 16, x 100, frameWidth 20 and facing 1 give column
     * (100 + 20) / 16 = 7.
     */
    private void turnAround() {
        cooldown = 5;
        shotsLeft = burstCount;

        if ((x > 10) && (x < (MapScreen.tileMap[0].length * MapScreen.tileWidth - frameWidth - 5))) {
            int tY = y / MapScreen.tileHeight;
            // tile column at the leading edge
            int tX = (x + (facing == 1 ? frameWidth : 0)) / MapScreen.tileWidth;

            if (MapScreen.tileMap[tY][tX] == 1) {
                this.facing = facing == -1 ? 1 : -1;
            }

        } else {
            this.facing = facing == -1 ? 1 : -1;
        }
    }    
        
    public void init() {

        int command = this.actionFlags;

        // turnAround runs only while cooldown is negative and sets it back to 5.
        if (cooldown < 0) {
            turnAround();
        }

        // A move starts only from a clean pendingFlags and when bit 0x80 is clear. Bit 1 means left
        // and bit 2 means right, matching setFlag(1 or 2). onEnd sets pendingFlags to
        // 512, which blocks this for good.
        if ((pendingFlags == 0) && ((command & 0x80) == 0) && ((command & 3) != 0)) {

            if ((command & 1) != 0) {
                facing = -1;
                setAnimation(parts[currentPart], animFrames[1], 1);
            } else {
                facing = 1;
                setAnimation(parts[currentPart], animFrames[2], 2);
            }

            // attacking marks a move in progress. Weapon.fire adds this monster's speed to a shot
            // while attacking is true and cooldown is above 0.
            attacking = true;
            pendingFlags = command;
        }

    }

    /**
     * Clears last update's move request and then measures only horizontal distance to
     * GameCanvas.instance.world.
     */
    public final void updateState() {

        actionFlags = 0;
        int absDist = Math.abs(x - GameCanvas.instance.world.x);

        switch (animIndex) {
            case STATE_IDLE:
                // Example: with the inherited range of 300, a monster 250 pixels away moves to
                // STATE_PATROL, while one 300 or more away keeps waiting.
                if (absDist < super.attackRange) {
                    animIndex = STATE_PATROL;
                } else {
                    animIndex = STATE_IDLE;
                }
                break;

            case STATE_PATROL:

                switch (type) {
                    case 3:
                    case 4:
                    case 6:
                        // Types 3, 4 and 6 walk toward the target until they are within 10 pixels,
                        // then switch to STATE_ATTACK.
                        if (absDist > attackRange) {
                            facing = x > GameCanvas.instance.world.x ? -1 : 1;
                            setFlag(facing == -1 ? 1 : 2);
                        } else {
                            animIndex = STATE_ATTACK;
                        }
                        return;
                        
                    case 2:
                    case 5:
                        // Types 2 and 5 are removed once they have fired at least once and are
                        // more than 100 pixels left of viewX. Until then they fire downward from
                        // their centre while x is left of viewX + 176, and type 5 also spawns
                        // actor 52 on each true result. They keep walking in their facing either
                        // way.
                        if ((x < world.viewX - 100) && (shotsLeft != burstCount)) {

                            world.removeSprite(this);

                        } else if ((x < world.viewX + 176) && primaryWeapon.fire(x + frameWidth / 2, y, Weapon.DIR_DOWN, 3)) {
                            
                            shotsLeft--;

                            if (type == 5) {

                                world.addSprite(((MapScreen)world).createActor(52, x, y));
                            }
                        }

                        setFlag(facing == -1 ? 1 : 2);
                        return;


                    default:
                        // Beyond sightRange the monster turns toward the target and refills its
                        // burst. Within attackRange it fires until shotsLeft reaches 0. Between
                        // the two ranges it only walks.
                        if (absDist > sightRange) {
                            facing = x > GameCanvas.instance.world.x ? -1 : 1;
                            shotsLeft = burstCount;
                        } else if ((absDist < attackRange) && ((shotsLeft > 0) && primaryWeapon.fire(x, y, Weapon.DIR_DOWN, 3))) {                    
                            shotsLeft--;
                        }

                        setFlag(facing == -1 ? 1 : 2);
                        return;
                }

            case STATE_ATTACK:
                animIndex = pickNextState(animIndex);
                break;

            case 7:

                // Shots leave 7 pixels left of centre. Example: types 4 and 6 have burstCount 1,
                // so one shot refills shotsLeft and pickNextState(7) returns 1.
                if (primaryWeapon.fire(x + frameWidth / 2 - 7, y, Weapon.DIR_DOWN, 3)) {

                    shotsLeft--;

                    if (shotsLeft <= 0) {
                        shotsLeft = burstCount;
                        animIndex = pickNextState(animIndex);
                    }

                }
                break;

            default:
                break;
            
        }

    }

    /**
     * Math.abs of nextInt() % length always falls in 0..length-1, because the remainder's
     * magnitude is below length.
     */
    private short pickNextState(short idx) {

        if (animTable[idx].length > 1) {
            return animTable[idx][Math.abs(GameCanvas.random.nextInt() % animTable[idx].length)];
        }

        return animTable[idx][0];
    }

    /**
     * Any chain index just resets the monster.
     */
    public final void onChain(int index) {
        reset();
    }

    public final void onDefeated() {

        // Spawn points relative to the monster, going upward from y. Example: a 40 by 40 frame
        // gives (10, -10), (30, -30) and (20, -20).
        int[] offset = {frameWidth / 4, -frameHeight / 4,
                        frameWidth / 4 * 3, -frameHeight / 4 * 3,
                        frameWidth / 2, -frameHeight / 2};

        short[] seq = {0, 1, 2, 3, 4, 5, 6, 7};


        for (int i = 0; i < 3; i++) {

                // Created at y 0; the real y is set on the next lines.
                Sprite s = ((MapScreen)world).createSprite(717, x + offset[i * 2], 0, 0);
                s.frameSeq = seq;
                s.y = y + offset[i * 2 + 1];
                s.frame = s.frameSeq[0];
                s.frameIndex = 0;
                s.visible = false;

                // Action 8 fires at i * 3 frame delays and action 5 at (8 + i * 3). Each effect
                // therefore starts 3 frames after the one before, and its two actions are 8 frames
                // apart, the length of seq. The sprite starts hidden.
                world.addAction(new SpriteAction(s, 5, (seq.length + i * 3) * s.frameDelay));
                world.addAction(new SpriteAction(s, 8, i * 3 * s.frameDelay));
                world.addSprite(s);

        }

        // The monster is removed at once; the effect sprites stay as separate sprites in the
        // world.
        world.removeSprite(this);
    }

    public void onEnd() {
        
        // The state guard makes this run only once.
        if (state != 3) {
            // Part 1 carries the hit sequence, and speed drops to 3. Action 15 is queued on the
            // world.
            currentPart = 1;                

                attacking = false;
                speed  = 3;
                setAnimation(parts[currentPart], animFrames[3], 3);
                world.addAction(new SpriteAction(this, 15, 0));
                initialized = true;
                pendingFlags = 512;
              state = 3;
        }
    }

   

}

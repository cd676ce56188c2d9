/*
 * Builds projectiles from a stats row for each weapon type and tracks ammo and cooldown. fire
 * checks the cooldown, builds a Mover with damage, speed and a step vector, adds it to the level,
 * spends a shot and restarts the cooldown. tickCooldown lowers the cooldown by one per call down
 * to 0. When a limited weapon has no shots left, fire calls the owner's onAttach.
 */
package game.map;

import app.game.GameCanvas;
import app.game.MessageListener;

public class Weapon {

    public static final short
            WEAPON_PISTOL  = 0x00,
            WEAPON_RIFLE   = 0x01,
            WEAPON_SHOTGUN = 0x02,
            WEAPON_MISSILE = 0x03,
            WEAPON_LASER   = 0x04,
            WEAPON_MINE    = 0x05,
            WEAPON_BOMB    = 0x06,
            WEAPON_FLAME   = 0x07,
            WEAPON_ROCKET  = 0x08,
            WEAPON_PLASMA  = 0x09;
    
    public static final short
            NO_DIRECTION   = -1;

    public static final short
        DIR_UP         = 0x00,
        DIR_UP_RIGHT   = 0x01,
        DIR_RIGHT      = 0x02,
        DIR_DOWN_RIGHT = 0x03,
        DIR_DOWN       = 0x04,
        DIR_DOWN_LEFT  = 0x05,
        DIR_LEFT       = 0x06,
        DIR_UP_LEFT    = 0x07,
        DIR_CENTER     = 0x08,
        DIR_ALT        = 0x09;            

    /**
     * One row per weapon type, indexed by weaponType. Column 1 divided by column 2 gives the step
     * count; for example, the rifle's range of 176 at speed 9 gives 19 steps.
     */
    private static final short[][] weaponStats = {
            //   0   1   2   3   4   5
            {  20,   6,  3,  0,  0,  0},
            {   5, 176,  9,  0, 20,  0},
            {  20,  81,  9,  0, 30,  1},
            {   5, 176,  9,  0,  1,  0},
            {  20, 176,  5,  0,  0,  0},
            {  10, 176,176,  0,  1,  0},
            {  20, 176,  1,  0, 10,  0},
            {  20, 176,  4,  0, 40,  0},
            {  10, 220,  5,  0, 40,  0},
            {   5, 176,  6,  0,  3,  0}
    //    dmg, range, speed, (projectile arg), cooldown, (projectile arg)
    };

    public short weaponType;
    public short shotsLeft;
    public boolean unlimited;

    public Actor owner;

    public MessageListener stage;
    public MapScreen level;

    public int projectileId;
    public short cooldown;

    public Weapon(short type, short shotsLeft, MapScreen level, int projectileId, Actor owner) {
        this.level = level;
        this.owner = owner;

        this.stage = level;
        this.projectileId = projectileId;
        this.weaponType = type;
        this.shotsLeft  = shotsLeft;

        // -1 ammo means unlimited. The count still drops on each shot, but only unlimited is
        // checked.
        unlimited = (this.shotsLeft == -1);
        // A new weapon starts cooling down, so its first shot needs column-4 calls to tickCooldown
        // first; a bomb needs 10.
        cooldown  = weaponStats[weaponType][4];
    }

    /**
     * Returns {dx, dy, steps} with the weapon's speed along a single axis. DIR_CENTER moves like
     * up and DIR_ALT like down.
     */
    private int[] directionVector(int direction) {

        int[] offset = null;
        int steps = weaponStats[weaponType][1] / weaponStats[weaponType][2];

        switch (direction) {
            case DIR_UP:
            case DIR_CENTER:
                offset = new int[]{0, -weaponStats[weaponType][2], steps};
                break;

            case DIR_ALT:
            case DIR_DOWN:
                offset = new int[]{0, weaponStats[weaponType][2], steps};
                break;

            case DIR_RIGHT:
                offset = new int[]{weaponStats[weaponType][2], 0, steps};
                break;

            case DIR_LEFT:
                offset = new int[]{-weaponStats[weaponType][2], 0, steps};
                break;

        }
        return offset;
    }

    public void tickCooldown() {
        // Stops at 0, never going negative.
        cooldown -= (cooldown > 0) ? 1 : 0;
    }

    public final boolean fire(int x, int y, int direction, int layer) {

        if (cooldown > 0) {
            return false;
        }

        // Plasma only restarts its cooldown and returns true, with no projectile and no ammo
        // spent. Monster type 5 spawns its own actor on that result.
        if (weaponType == WEAPON_PLASMA) {
            cooldown = weaponStats[weaponType][4];
            return true;
        }

        if ((shotsLeft > 0) || unlimited) {

            if (weaponType == WEAPON_MISSILE) {
                switch (direction) {
                    case DIR_CENTER:
                    case DIR_ALT:
                    case DIR_UP:
                    case DIR_DOWN:
                        // nextInt() % 4 gives -3 to 3, a small random shift across the flight
                        // axis.
                        x += GameCanvas.random.nextInt() % 4;
                        break;

                    case DIR_LEFT:
                    case DIR_RIGHT:
                        y += GameCanvas.random.nextInt() % 4;
                        break;
                }
            }

            // The layer group is 3 when the owner is GameCanvas.instance.world and 2 otherwise.
            Mover p = new Mover(x, y, directionVector(direction),
                    weaponStats[weaponType][3], projectileId, level, layer,
                    owner == GameCanvas.instance.world ? 3 : 2, this, direction, weaponStats[weaponType][5]);

            p.damage = weaponStats[weaponType][0];
            p.state = weaponType;
            // A moving owner with cooldown above 0 adds its own speed to the shot.
            p.speed = weaponStats[weaponType][2] + (owner.attacking && owner.cooldown > 0 ? owner.speed : 0);            
            level.addSprite(p);
            
            shotsLeft--;
            cooldown = weaponStats[weaponType][4];
        }

        // This runs after any attempt, including one that fired nothing, so onAttach can be
        // called repeatedly.
        if ((shotsLeft <= 0) && !unlimited) {
            owner.onAttach(this);
        }

        // Returns true whenever the cooldown was 0, whether or not a projectile was made.
        return true;
    }

}

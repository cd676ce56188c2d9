/*
 * Fires projectiles for a Monster holder from a fixed table of per-type stats. tick lowers the
 * cooldown by one per call, and fire refuses to shoot while it is above zero. Otherwise fire
 * builds a Trap moving in one of four directions, adds it to the world, spends ammo and restarts
 * the cooldown. An ammo value of -1 marks the weapon as unlimited, and a finite weapon reports
 * running dry to its holder through onWeaponFired.
 */
package app.dungeon;

import unnamed.GameState;

public final class Weapon {
    /**
     * Rows are indexed by type. Columns 3 and 5 go straight into the Trap constructor.
     */
    private static final short[][] weaponTable = {
            //    0: damage
            //    1: range
            //    2: speed
            //    4: cooldown time between shots
            {20, 6, 3, 0, 0, 0}, // 0
            {5, 176, 9, 0, 20, 0}, // 1
            {20, 81, 9, 0, 30, 1}, // 2
            {5, 176, 9, 0, 1, 0}, // 3
            {20, 176, 5, 0, 0, 0}, // 4
            {10, 176, 176, 0, 1, 0}, // 5
            {20, 176, 1, 0, 10, 0}, // 6
            {20, 176, 4, 0, 40, 0}, // 7
            {10, 220, 5, 0, 40, 0}, // 8
            {5, 176, 6, 0, 3, 0} // 9
    };
    public short type;
    public short ammo;
    /**
     * When true, the ammo count is ignored by both checks in fire.
     */
    private boolean unlimited;
    private int projectileId;
    public DungeonScreen world;
    public Monster holder;
    public short cooldown;

    public Weapon(short weaponType, short ammo, DungeonScreen world, int projectileId, Monster holder) {
        this.world = world;
        this.holder = holder;
        this.projectileId = projectileId;
        this.type = weaponType;
        this.ammo = ammo;
        this.unlimited = (ammo == -1);
        // A new weapon starts cooling down, so type 7 must wait 40 ticks before its first shot.
        this.cooldown = weaponTable[this.type][4];
    }

    public final void tick() {
        this.cooldown -= (this.cooldown > 0 ? 1 : 0);
    }

    /**
     * Returns false only while cooling down. It returns true even when no projectile was made
     * because ammo was empty.
     */
    public final boolean fire(int x, int y, int direction, int layer) {
        if (this.cooldown > 0) {
            return false;
        }
        // Type 9 creates no projectile; it only restarts its cooldown of 3.
        if (this.type == 9) {
            this.cooldown = weaponTable[this.type][4];
            return true;
        }
        if ((this.ammo > 0) || (this.unlimited)) {
            if (this.type == 3) {
                switch (direction) {
                    case 0:
                    case 9:
                    case 8:
                    case 4:
                        // nextInt() % 4 is in -3..3, so type 3 shots scatter across their line of
                        // travel: x for vertical shots, y for horizontal ones.
                        x += GameState.random.nextInt() % 4;
                        break;
                    case 2:
                    case 6:
                        y += GameState.random.nextInt() % 4;
                        break;
                }
            }
            int[] motion;
            motion = null;
            int lifetime;
            // steps needed to cover the range at this speed
            lifetime = weaponTable[this.type][1] / weaponTable[this.type][2];
            // Directions 0 and 8 move up, 2 moves right, 4 and 9 move down and 6 moves left. Any
            // other value leaves motion null.
            switch (direction) {
                case 0:
                case 8:
                    motion = new int[]{0, -weaponTable[this.type][2], lifetime};
                    break;
                case 2:
                    motion = new int[]{weaponTable[this.type][2], 0, lifetime};
                    break;
                case 4:
                case 9:
                    motion = new int[]{0, weaponTable[this.type][2], lifetime};
                    break;
                case 6:
                    motion = new int[]{-weaponTable[this.type][2], 0, lifetime};
                    break;
            }
            Trap trap;
            (trap = new Trap(x, y, motion, weaponTable[this.type][3], this.projectileId, this.world, layer, this.holder == GameState.game.player ? 3 : 2, this, direction, weaponTable[this.type][5])).damage = weaponTable[this.type][0];
            trap.weaponType = this.type;
            // The holder's speed is added only when it is moving and its stuckTimer is above zero.
            trap.speed = (weaponTable[this.type][2] + (((this.holder.moving) && (this.holder.stuckTimer > 0)) ? this.holder.speed : 0));
            this.world.addSprite(trap);
            --this.ammo;
            this.cooldown = weaponTable[this.type][4];
        }
        // This also runs when the shot failed on empty ammo, so the holder is notified on every
        // such attempt.
        if ((this.ammo <= 0) && (!this.unlimited)) {
            this.holder.onWeaponFired(this);
        }
        return true;
    }
}

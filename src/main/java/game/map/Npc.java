/*
 * Runs an enemy that steps through ANIM_TABLE_MINION on each reset and takes projectile damage,
 * dashing toward its spawn x on a hit outside a dash. When frameCount runs out it switches to state
 * 3 and launches a panel sprite. resetState plays the rest animation and calls pickNextAnim
 * outside state 3, and onChain event 2 forces step 7, which sends message 13 to the world.
 */
package game.map;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.SpriteAction;
import app.game.SpriteWorld;

public class Npc extends Actor {
    /**
     * Set while a lunge dashes, so that hits during it start no new dash.
     */
    public boolean lunged = false;
    private static final int ANIM_REST = 0;
    private static final int ANIM_HURT_MINION = 1;
    private static final int ANIM_LUNGE_PREP = 2;
    private static final short[][] ANIMS_SIMPLE = {
        {ANIM_REST, ANIM_REST, ANIM_REST, ANIM_REST, ANIM_REST, ANIM_REST}, 
        {ANIM_HURT_MINION, ANIM_HURT_MINION, ANIM_HURT_MINION, ANIM_HURT_MINION, ANIM_HURT_MINION, ANIM_HURT_MINION}, 
        {ANIM_LUNGE_PREP, ANIM_LUNGE_PREP, ANIM_LUNGE_PREP, ANIM_LUNGE_PREP}
    };
    /**
     * The x at construction; lunge always heads toward it.
     */
    private int homeX;
    public Station station;
    /**
     * Row i lists the steps that may follow step i; row 6 has ten 6s and one 7, so step 7 follows
     * with chance 1/11.
     */
    private static final short[][] ANIM_TABLE_MINION = {{3}, {3}, new short[0], {7, 3, 6, 6}, {6}, {6}, {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7}, {6}};

    public Npc(Sprite[] parts, int x, int y, SpriteWorld level, int layer) {
        super(parts, x, y, level, layer);
        // frameCount acts as health here: canInteract refuses hits, and update starts the end
        // sequence once it reaches 0.
        this.cycleLength = 100;
        this.frameCount = 100;
        this.animTable = ANIM_TABLE_MINION;
        this.world.addAction(new SpriteAction(this, 18, 0));
        this.homeX = this.x;
        resetState();
    }

    protected void resetState() {
        setAnimation(this.parts[this.currentPart], ANIMS_SIMPLE[ANIM_REST], ANIM_REST);
        this.pendingFlags = 0;
        this.attacking = false;
        if (this.state != 3) {
            pickNextAnim();
        }
    }

    public void lunge() { // dash back toward the home position, one dash at a time
        if (this.lunged) {
            return;
        }
        this.lunged = true;
        int tileWidth = ((MapScreen)this.world).tileWidth;
        // Gives a distance from tileWidth up to just under 3 tileWidth, e.g. 16 to 47 px for
        // tileWidth 16; it is subtracted when right of homeX and added otherwise.
        int dist = Math.abs(GameCanvas.random.nextInt()) % (tileWidth * 2) + tileWidth;
        int targetX = this.x > this.homeX ? this.x - dist : this.x + dist;
        this.world.addAction(new SpriteAction(this, 22, new int[]{targetX}, 0));
        setAnimation(this.parts[this.currentPart], ANIMS_SIMPLE[ANIM_LUNGE_PREP], ANIM_LUNGE_PREP);
    }

    public boolean canInteract(int damage) {
        if (this.frameCount <= 0) {
            return false;
        }
        // Once update has set flipped, hits still return true but cause no lunge or damage.
        if (!this.flipped) {
            lunge();
            adjustHealth(-damage);
        }
        return true;
    }

    public boolean matches(Object other) {
        if (other instanceof Mover) {
            return canInteract(((Mover)other).damage);
        }
        return true;
    }

    public final void pickNextAnim() {
        this.actionFlags = 0;
        switch (this.animIndex) {
            // Step 7 sends message 13 to the world, plays the hurt animation and continues at step
            // 4, whose row always leads to 6.
            case 7:
                this.world.sendMessage((short) 13, this);
                setAnimation(this.parts[this.currentPart], ANIMS_SIMPLE[ANIM_HURT_MINION], ANIM_HURT_MINION);
                this.animIndex = 4;
                break;
            default:
                if (this.animTable[this.animIndex].length > 1) {
                    this.animIndex = this.animTable[this.animIndex][Math.abs(GameCanvas.random.nextInt() % this.animTable[this.animIndex].length)];
                    break;
                }
                this.animIndex = this.animTable[this.animIndex][0];
                break;
        }
    }

    public final void onChain(int eventCode) {
        switch (eventCode) {
            case 2:
                this.animIndex = 7;
                resetState();
                break;
            default:
                resetState();
                break;
        }
    }

    public void update() {
        // The state check makes the end sequence run only once. The panel is created at x -280 at
        // the world's viewY and given an action whose target is the map's pixel width.
        if (this.frameCount <= 0 && this.state != 3) {
            this.state = 3;
            this.flipped = true;
            this.initialized = true;
            removeActions();
            this.world.addAction(new SpriteAction(this, 23, new int[]{this.x, this.y}, 0));
            Station panelSprite = ((MapScreen)this.world).createStation(this, -280, this.world.viewY);
            this.world.addAction(new SpriteAction(panelSprite, 24, new int[]{((MapScreen)this.world).tileMap[0].length * ((MapScreen)this.world).tileWidth}, 100));
            this.world.addSprite(panelSprite);
        }
        super.update();
    }
}

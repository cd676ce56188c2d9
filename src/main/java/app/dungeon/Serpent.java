/*
 * A serpent monster that moves randomly through transitionTable each time its idle loop ends. At
 * subState 7 it raises scene event 13 and plays sequence 1. The first hit launches it through an
 * Action toward a random spot one to three tiles away and plays sequence 2, whose end leads to
 * subState 7. When health runs out, update hands over to a Boss from createBossRoom and does not
 * use onRemove.
 */
package app.dungeon;

import unnamed.Action;
import unnamed.GameState;
import unnamed.Scene;
import unnamed.Sprite;

public final class Serpent extends Monster {
    private static final short[][] idleFrames = {new short[]{0, 0, 0, 0, 0, 0}, new short[]{1, 1, 1, 1, 1, 1}, new short[]{2, 2, 2, 2}};
    /**
     * From 3 it picks 7 with chance 1/4, 3 with 1/4 and 6 with 2/4; from 6 it picks 7 with chance
     * 1/11.
     */
    private static final short[][] transitionTable = {new short[]{3}, new short[]{3}, new short[0], new short[]{7, 3, 6, 6}, new short[]{6}, new short[]{6}, new short[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7}, new short[]{6}};
    public boolean launched = false;
    private int homeX;
    public Boss spawned;

    public Serpent(Sprite[] parts, int x, int y, Scene scene, int layer) {
        super(parts, x, y, scene, 3);
        this.maxHealth = 100;
        this.health = 100;
        this.transitions = transitionTable;
        this.scene.addAction(new Action(this, 18, 0));
        this.homeX = this.x;
        updateAi();
    }

    private void updateAi() {
        // The idle sequence ends with event 0, and onLoop then calls this again.
        setPart(this.parts[this.partIndex], idleFrames[0], 0);
        this.clearedFlags = 0;
        this.moving = false;
        if (this.phase != 3) {
            this.inputFlags = 0;
            switch (this.subState) {
                case 7:
                    this.scene.handleEvent((short) 13, this);
                    setPart(this.parts[this.partIndex], idleFrames[1], 1);
                    this.subState = 4;
                    return;
                default:
                    if (this.transitions[this.subState].length > 1) {
                        this.subState = this.transitions[this.subState][Math.abs(GameState.random.nextInt() % this.transitions[this.subState].length)];
                        return;
                    } else {
                        this.subState = this.transitions[this.subState][0];
                        return;
                    }
            }
        }
    }

    @Override
    public final boolean accepts(int amount) {
        if (this.health <= 0) {
            return false;
        }
        if (!this.defeated) {
            if (!this.launched) {
                this.launched = true;
                // The offset lies in tileWidth..3*tileWidth-1 px, for example 16..47 when
                // tileWidth is 16. The target goes left when the serpent is right of homeX and
                // right otherwise.
                int dropped = DungeonScreen.tileWidth + (Math.abs(GameState.random.nextInt()) % (DungeonScreen.tileWidth << 1));
                int randX = this.x > this.homeX ? this.x - dropped : this.x + dropped;
                this.scene.addAction(new Action(this, 22, new int[]{randX}, 0));
                setPart(this.parts[this.partIndex], idleFrames[2], 2);
            }
            // Damage applies only until defeated, yet true is still returned.
            applyDamage(-amount);
        }
        return true;
    }

    @Override
    public final boolean acceptsAction(Object action) {
        if (action instanceof Trap) {
            return accepts(((Trap) action).damage);
        }
        return true;
    }

    @Override
    public final void onLoop(int endEvent) {
        switch (endEvent) {
            case 2:
                this.subState = 7;
                break;
        }
        updateAi();
    }

    @Override
    public final void update() {
        // Death is handled here, so Monster.update, which runs next with phase 3 and dying set,
        // calls neither onRemove nor think.
        if (this.health <= 0 && this.phase != 3) {
            this.phase = 3;
            this.defeated = true;
            this.dying = true;
            removeActions();
            this.scene.addAction(new Action(this, 23, new int[]{this.x, this.y}, 0));
            Boss boss = ((DungeonScreen) this.scene).createBossRoom(this, -280, this.scene.viewY);
            this.scene.addAction(new Action(boss, 24, new int[]{DungeonScreen.tileMap[0].length * DungeonScreen.tileWidth}, 100));
            this.scene.addSprite(boss);
        }
        super.update();
    }
}

/*
 * A bat monster whose AI advances one step each time one of its animations ends. onLoop receives
 * the id of the finished sequence and either chains the next swoop or death animation or calls
 * updateAi. updateAi turns the player's distance and the transitions table into the next subState.
 * A player who comes close triggers a swoop along arcOffsets that flips the facing, and subState 7
 * fires weaponA from the front edge. onRemove is reached through Monster.update once health hits
 * zero and switches to part 2 for the death sequences.
 */
package app.dungeon;

import unnamed.Action;
import unnamed.GameState;
import unnamed.Sprite;

public final class Bat extends Monster {
    /**
     * Per-step offsets handed to the swoop Action in updateAi case 2; they fall from 18 to -10
     * over 24 steps.
     */
    private static int[] arcOffsets = {18, 16, 16, 14, 14, 12, 10, 8, 8, 6, 6, 4, 4, 2, 2, 0, 0, -2, -4, -6, -6, -8, -8, -10};
    /**
     * Indexed by the same number that setPart stores as the completion id, so onLoop case n
     * continues from sequence n: 0 and 1 are the idle loops for each facing, 2-6 and 7-11 the two
     * swoop chains, 12-13 the death.
     */
    private static final short[][] animSeqsA = {new short[]{0, 0, 0, 0, 0, 0}, new short[]{4, 4, 4, 4, 4, 4}, new short[]{0, 1, 0}, new short[]{0, 0, 0, 0, 0}, new short[]{2, 2, 2, 2, 2, 2, 2, 2}, new short[]{1, 1, 1}, new short[]{4}, new short[]{4, 3, 4}, new short[]{1, 1, 1, 1, 1}, new short[]{2, 2, 2, 2, 2, 2, 2, 2}, new short[]{0, 0, 0}, new short[]{0}, new short[]{0, 0, 0}, new short[]{0, 0, 0}};
    /**
     * Only row 3 is read here: from subState 3 the bat picks 7 (fire) with chance 3/7 and stays in
     * 3 with chance 4/7.
     */
    private static final short[][] transitions2 = {new short[]{3}, new short[]{3}, new short[0], new short[]{7, 7, 7, 3, 3, 3, 3}, new short[]{6}, new short[]{6}, new short[]{6}, new short[]{6}};
    private boolean facingRight = true;

    public Bat(Sprite[] parts, int x, int y, DungeonScreen scene, int layer) {
        super(parts, x, y, scene, 3);
        this.maxHealth = 100;
        this.health = 100;
        this.transitions = transitions2;
        this.range = 176;
        this.weaponA = new Weapon((short) 8, (short) -1, scene, 739, this);
        this.scene.addAction(new Action(this, 3, 0));
        updateAi();
    }

    private void updateAi() {
        int distX;
        int distY;
        // The idle loop is restarted before any early return, so another AI step runs when it
        // ends.
        this.partIndex = 0;
        if (this.facingRight) {
            setPart(this.parts[this.partIndex], animSeqsA[0], 0);
        } else {
            setPart(this.parts[this.partIndex], animSeqsA[1], 1);
        }
        this.clearedFlags = 0;
        this.moving = false;
        // Phase 3 is set by onRemove; from then on the bat only loops its idle pose and takes no
        // action.
        if (this.phase == 3 || GameState.game.player == null) {
            return;
        }
        this.inputFlags = 0;
        distX = Math.abs(this.x - GameState.game.player.x);
        distY = Math.abs(this.y - GameState.game.player.y);
        // Beyond 176 px horizontally or 110 px vertically the bat drops back to subState 0 and
        // must be approached again.
        if (distX <= this.range && distY <= 110) {
            switch (this.subState) {
                case 0:
                    // The test is strict, so at exactly range px the bat stays in subState 0.
                    if (distX < this.range) {
                        this.subState = 1;
                        return;
                    }
                    return;
                case 1:
                    // setInput(0) adds no bits, so with inputFlags just cleared the bat holds
                    // still and moves on to the choice step.
                    setInput(0);
                    this.subState = 3;
                    return;
                case 2:
                    setInput(4);
                    // The Action moves the bat along arcOffsets while speed ±3 carries it sideways
                    // toward its facing; facing is flipped afterwards, so the next idle pose,
                    // swoop and shot use the other side.
                    this.scene.addAction(new Action(this, 1, arcOffsets, 2));
                    this.partIndex = 0;
                    if (this.facingRight) {
                        setPart(this.parts[this.partIndex], animSeqsA[2], 2);
                        this.speed = 3;
                    } else {
                        setPart(this.parts[this.partIndex], animSeqsA[7], 7);
                        this.speed = -3;
                    }
                    this.moving = true;
                    this.facingRight = !this.facingRight;
                    // updateAi has no case for 6, so AI steps do nothing until onLoop ends the
                    // swoop chain (event 6 or 11) and sets subState 3.
                    this.subState = 6;
                    return;
                case 3:
                    // Within 48 px the bat swoops; otherwise row 3 of the table decides.
                    if (distX < 48) {
                        this.subState = 2;
                        return;
                    } else if (this.transitions[this.subState].length > 1) {
                        // The remainder can be negative, and abs keeps the index within
                        // 0..length-1; for example a draw of -10 gives -10 % 7 = -3, so index 3,
                        // which is subState 3.
                        this.subState = this.transitions[this.subState][Math.abs(GameState.random.nextInt() % this.transitions[this.subState].length)];
                        return;
                    } else {
                        this.subState = this.transitions[this.subState][0];
                        return;
                    }
                case 7:
                    this.subState = 3;
                    // The bat goes straight back to choosing; the shot starts 5 px inside the
                    // facing edge and 20 px above y.
                    this.weaponA.fire(this.x + (this.facingRight ? 5 : this.width - 5), this.y - 20, this.facingRight ? 6 : 2, 1);
                    return;
                default:
                    return;
            }
        } else {
            this.subState = 0;
        }
    }

    @Override
    public final void onLoop(int endEvent) {
        // Cases that return only change animation and skip the AI step, so updateAi runs only
        // after the idle loops (0, 1) or at the end of a swoop.
        switch (endEvent) {
            case 2:
                this.partIndex = 1;
                setPart(this.parts[this.partIndex], animSeqsA[3], 3);
                return;
            case 3:
                this.partIndex = 0;
                setPart(this.parts[this.partIndex], animSeqsA[4], 4);
                return;
            case 4:
                this.partIndex = 1;
                setPart(this.parts[this.partIndex], animSeqsA[5], 5);
                this.moving = false;
                return;
            case 5:
                this.partIndex = 0;
                setPart(this.parts[this.partIndex], animSeqsA[6], 6);
                this.moving = false;
                return;
            // Last step of either swoop chain: it restores the choice state and then falls through
            // to updateAi.
            case 6:
            case 11:
                this.subState = 3;
                break;
            case 7:
                this.partIndex = 1;
                setPart(this.parts[this.partIndex], animSeqsA[8], 8);
                return;
            case 8:
                this.partIndex = 0;
                setPart(this.parts[this.partIndex], animSeqsA[9], 9);
                return;
            case 9:
                this.partIndex = 1;
                setPart(this.parts[this.partIndex], animSeqsA[10], 10);
                this.moving = false;
                return;
            case 10:
                this.partIndex = 0;
                setPart(this.parts[this.partIndex], animSeqsA[11], 11);
                this.moving = false;
                return;
            case 12:
                this.partIndex = 2;
                setPart(this.parts[this.partIndex], animSeqsA[13], 13);
                return;
            case 13:
                // the death frames go on until the bat is removed
                return;
        }
        updateAi();
    }

    @Override
    public final void onRemove() {
        // Phase 3 stops updateAi from acting and keeps Monster.update from calling this a second
        // time.
        this.phase = 3;
        this.dying = true;
        this.partIndex = 2;
        this.moving = false;
        setPart(this.parts[this.partIndex], animSeqsA[12], 12);
        this.scene.addAction(new Action(this, 0, new int[]{2}, 20));
        this.scene.addAction(new Action(this, 5, 80));
    }
}

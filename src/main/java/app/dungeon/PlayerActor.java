/*
 * Drives the player character as two stacked sprites: a lower mainSprite chosen by changeState,
 * which tracks poseIndex and phase, and an upper subSprite chosen by setAction, which tracks
 * stateIndex. Each think call turns the held keys, minus clearedFlags, into a table column,
 * feeding poseFrames[poseIndex] to changeState and then stateFrames[stateIndex] to setAction.
 * onLoop moves these states on according to the event number it receives. paint lays both sprites
 * out from per-index offset tables, attacks derive their firing point from selectFrame and the
 * weapon offset tables, and onHit applies pickups by the touched sprite's kind. Phase 3, entered
 * once through onRemove, blocks pickups and hides the upper sprite.
 */
package app.dungeon;

import javax.microedition.lcdui.Graphics;

import unnamed.Action;
import unnamed.GameState;
import unnamed.Sprite;

/**
 * 玩家角色精灵
 * - 追踪状态转换（姿势+动作）
 * - 处理道具拾取
 */
public final class PlayerActor extends Monster {
    /**
     * poseIndex selects the poseFrames row and the subOffsets triple used for mainSprite;
     * stateIndex selects the stateFrames row and the bodyOffsets triple used for subSprite. The
     * values assigned below keep poseIndex within 0..10 and stateIndex within 0..26, inside the 12
     * pose rows and 27 state rows.
     */
    private short poseIndex, stateIndex;
    /**
     * Culled flag from the previous paint; paint skips drawing only when culled is set now but was
     * not set last time.
     */
    private boolean wasCulled = false;
    /**
     * mainSprite is the lower body drawn at this.y and subSprite is stacked above it; both are
     * taken from parts and swapped by changeState and setAction.
     */
    private Sprite mainSprite, subSprite;
    public int pivotX, pivotY;
    
    // 姿势转换表：[姿势][按键] -> changeState 参数
    private static final short[][] poseFrames = {
        {0, 1, 2, 0, 8, 5},         // 待机
        {0, 7, 6, 0, 0, 0},         // 跳跃
        {0, 0, 11, 43, 0, 43},
        {9, 12, 12, 12, 0, 12},
        {0, 10, 0, 43, 0, 43},
        {9, 12, 12, 12, 0, 12},
        {0, 0, 0, 0, 0, 0},         // 死亡
        {0, 0, 0, 43, 0, 43},
        {0, 0, 0, 43, 0, 43},
        {42, 3, 2, 0, 8, 5},        // 向左行走
        {42, 1, 4, 0, 8, 5},        // 向右行走
        {0, 0, 0, 0, 0, 0}
    };

    // 动作转换表：[动作][按键] -> setAction 参数
    private static final short[][] stateFrames = {
        {0, 1, 2, 45, 44, 5, 14, 15},    // 默认
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 10, 11, 0, 44, 0, 18, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {42, 3, 2, 45, 44, 5, 14, 15},
        {42, 1, 4, 45, 44, 5, 14, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 29, 29, 28, 29, 0, 28, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 35, 35, 34, 34, 0, 34, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 41, 41, 41, 40, 41, 40, 15},
        {0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 10, 11, 0, 44, 0, 18, 15},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 10, 11, 0, 0, 0, 40, 15}
    };

    // 武器射击偏移：[武器类型][方向帧 * 2] -> (x, y)
    private static final short[][] offsetsNormal = {
        {0, 0, 0, 0, 0, -12, 0, 0, 0, 0, 0, 0, -8, -12, 0, 0, 0, 0, 0, 0},
        {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8},
        {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8},
        {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {25, -59, 0, 0, 44, -30, 0, 0, 11, -5, 0, 0, -10, -30, 0, 0, 7, -59, 17, -5}
    };

    // phase 为 2 时的武器射击偏移
    private static final short[][] offsetsAlt = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 43, -23, 0, 0, 0, 0, 0, 0, -11, -23, 0, 0, 0, 0, 0, 0}
    };

    // 上身按 stateIndex 的偏移：(朝左 x, 朝右 x, y)
    private static final short[] bodyOffsets = {
        -2, 6, 0, -10, 8, -10,
        -10, 8, -10, -10, 8, -10,
        -10, 8, -10, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0,
        -2, 3, 0, -2, 4, 0,
        13, -1, 5, 13, -1, 5,
        13, -1, 5, 13, -1, 5,
        5, 10, 20, 5, 10, 20,
        5, 10, 20, 5, 10, 20,
        -11, 7, 0, -11, 7, 0,
        -11, 7, 0, -11, 7, 0,
        -8, 4, -4, -8, 4, -4,
        -7, 2, 7, -7, 2, 7
    };

    // 下身按 poseIndex 的偏移：(朝左 x, 朝右 x, 上身 y)
    private static final short[] subOffsets = {
        0, 0, 12, 5, 12, 13,
        0, 0, 10, 0, 0, 10,
        0, 5, 10, 0, 5, 10,
        0, 0, 0, 0, 0, 13,
        0, 5, 13, 0, 0, 10,
        0, 0, 10, 0, 0, 0
    };

    // 帧列表
    private static final short[][] animSequences = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 2, 3, 4, 5, 6, 7, 8},              // 行走
        {0, 1, 2, 3, 4},
        {0, 0, 0},
        {0, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1, 0}, // 跳跃
        {0, 1},
        {1},
        {1, 0},
        {0, 0, 0, 0, 1, 1, 1, 1},              // 死亡
        {0, 1},
        {1, 2, 3, 1},
        {1, 0},
        {1, 1, 1, 1},
        {0, 1},
        {1, 2, 3, 1},
        {1, 0},
        {1, 1, 1, 1},
        {0},
        {0, 1, 2},
        {0},
        {0, 0, 0, 0},
        {2},
        {0, 1, 2},
        {2},
        {0},
        {0, 0, 0, 0, 0, 0, 0},
        {1, 1, 1, 0},
        {0, 0, 0, 0}
    };

    public PlayerActor (Sprite[] frames, int x, int y, DungeonScreen world, int layer) {
        super(frames, x, y, world, 2);
        init();
        color = 0xff0000;
    }

    
    public final void init () {
        dir = 1;
        dying = false;
        // Both halves go through their 42 case, which puts poseIndex, stateIndex, phase and
        // clearedFlags back to 0.
        setAction ((short) 42);
        changeState ((short) 42);
        setWeapon (1);
        weaponB = new Weapon ((short)4, (short)4, (DungeonScreen)scene, 716, this);
        width = 0x10;
        speed = 4;
        maxHealth = health = 73;
        removeActions ();
        scene.addAction (new Action (this, 3, 0));
        scene.addAction (new Action (this, 7, 0));
    }

    
    /**
     * Moves the actor and both existing weapons to another scene, so weaponA and weaponB must
     * already exist; weapons created later by setWeapon or onWeaponFired take scene when they are
     * built.
     */
    public final void setScene (DungeonScreen s) {
        scene = s;
        weaponA.world = s;
        weaponB.world = s;
    }

    
    public final void paint (Graphics g, int x, int y) {
        if (!this.culled || this.wasCulled)
        {
            // Each offset table holds three shorts per index: left-facing x, right-facing x, y.
            // Example: stateIndex 0 and poseIndex 0 read bodyOffsets (-2, 6, 0) and subOffsets (0,
            // 0, 12).
            int offset_sprite1 = this.stateIndex * 3;
            int offset_sprite2 = this.poseIndex * 3;
            
            mainSprite.y = this.y;
            // A sprite's y is its bottom edge, so subSprite sits on top of the lower body, pushed
            // down by both y offsets; in the example subSprite.y = y - h + 12 for a subSprite of
            // height h.
            subSprite.y = (this.y - subSprite.height + subOffsets[offset_sprite2 + 2]) + bodyOffsets[offset_sprite1 + 2];
            // height spans from this.y up to the top of subSprite, 2h - 12 in the example;
            // overlaps and the weaponB throw point both read it.
            this.height = this.y - subSprite.y + subSprite.height;
            // width becomes the wider of the two sprites, replacing the 0x10 set in init.
            this.width = Math.max(mainSprite.width, subSprite.width);
            
            // dir -1 takes the left-facing column and any other value the right-facing one; with
            // dir 1 the example puts mainSprite at x and subSprite at x + 6.
            if (dir == -1) {
                mainSprite.x = this.x + subOffsets[offset_sprite2 + 0];
                subSprite.x = this.x + bodyOffsets[offset_sprite1 + 0];
            } else {
                mainSprite.x = this.x + subOffsets[offset_sprite2 + 1];
                subSprite.x = this.x + bodyOffsets[offset_sprite1 + 1];
            }

            mainSprite.dir = dir;
            mainSprite.paint(g, x, y);
            
            if (subSprite.visible) {
                // In phase 3 the upper sprite is not drawn, leaving only the lower sprite that
                // onRemove switched to parts[8].
                if (this.phase != 3) {
                    subSprite.dir = dir;
                    subSprite.paint(g, x, y);
                }
            }
            if (shaking) {
                drawShake(g, x, y);
            }
        }
        
        // culled is cleared after every paint, so a cull lasting two consecutive paints is skipped
        // on the first and drawn on the second.
        this.wasCulled = this.culled;
        this.culled = false;
    }

    
    /**
     * Picks the direction slot used both as an index pair into the weapon offset tables and by
     * positionEffect's switch: 2 when facing right, 6 otherwise, replaced by 9 or 4 in phase 1 for
     * stateIndex 15 to 17 and by 8 or 0 in other phases for stateIndex 11 to 13. Example: dir 1,
     * phase 1, stateIndex 15 gives 9, so entries 18 and 19 are read, the last pair of each
     * 20-entry row.
     */
    private int selectFrame() {
        int frame_sel = -1;
        
        if (dir == -1) {
            frame_sel = 6;
        } else {
            frame_sel = 2;
        }
        
        switch (phase)
        {
            case 1: 
                switch (stateIndex) {
                    case 15:
                    case 16:
                    case 17:
                        if (dir == 1) {
                            frame_sel = 9;
                        } else {
                            frame_sel = 4;
                        }
                        break;
                }
                break;
            default:
                switch (stateIndex)
                {
                    case 11:
                    case 12:
                    case 13:
                        if (dir == 1) {
                            frame_sel = 8;
                        } else {
                            frame_sel = 0;
                        }
                        break;
                    }
                break;
        }
        
        return frame_sel;
    }

    
    /**
     * Melee hit used when findTarget finds an overlapping monster: passes 20 to its accepts, then
     * switches the upper sprite to parts[10] with sequence 27, which onLoop case 27 follows with
     * sequence 28.
     */
    private void strike(Monster monster) {
        monster.accepts(20);
        subSprite = parts[10];
        setPart(subSprite, animSequences[27], 27);
    }

    
    /**
     * Places an effect sprite at the weapon's firing point: a per-slot nudge and effect frame from
     * the switch, plus the same weapon offset tryAttack uses, read from offsetsAlt in phase 2.
     * Example: slot 2, phase 0, weapon type 1 gives x + 10 + 32 and y + 2 - 23 with frame 1.
     */
    public final void positionEffect(Sprite effect) {
        int offsetX = 0;
        int offsetY = 0;

        int offset_sel = selectFrame();
        switch (offset_sel) {
            case 6:
                // For the left-facing slot the effect is shifted left by its own width, so its
                // right edge lands one pixel right of the firing point.
                offsetX = -effect.width + 1;
                offsetY = 2;
                effect.frame = 3;
                break;
            case 2:
                offsetY = 2;
                offsetX += 0xa;
                effect.frame = 1;
                break;
            case 4:
            case 9:
                effect.frame = 2;
                offsetY = 0x13;
                offsetX -= 1;
                break;
            case 0:
            case 8:
                effect.frame = 0;
                offsetY = -0x9;
                offsetX -= 0x3;
                break;
        }

        short[][] offset_table = phase == 2 ? offsetsAlt : offsetsNormal;
        int effect_x_idx = offset_sel << 1;
        int effect_y_idx = (offset_sel << 1) + 1;
        // weaponA.type picks the table row; the types setWeapon creates (1, 2, 3 and 5) all fall
        // inside the six rows.
        effect.x = this.x + offsetX + offset_table[this.weaponA.type][effect_x_idx];
        effect.y = this.y + offsetY + offset_table[this.weaponA.type][effect_y_idx];
    }

    
    /**
     * With primary set, fires weaponA from the table-derived point, passing the selectFrame slot
     * as direction, and adds an effect sprite only when fire returns true; otherwise fires weaponB
     * from the actor's top (x, y - height) in throwDirection. Returns fire's result, which
     * setAction uses to choose between two upper-body sequences.
     */
    private boolean tryAttack(boolean primary) {
        Sprite fireEffect;
        boolean attackHit;

        if (primary) {
            short[][] offset_table = offsetsNormal;
            if (this.phase == 2) {
                offset_table = offsetsAlt;
            }

            int offset_sel = selectFrame();
            int effect_x_idx = offset_sel << 1;
            int effect_y_idx = (offset_sel << 1) + 1;
            int effect_x = this.x + offset_table[this.weaponA.type][effect_x_idx];
            int effect_y = this.y + offset_table[this.weaponA.type][effect_y_idx];
            attackHit = this.weaponA.fire(effect_x, effect_y, offset_sel, 1);

            if (attackHit) {
                switch (this.weaponA.type) {
                    // Type 5 gets no effect sprite; type 2 and all other types use two different
                    // sprite kinds.
                    case 5:
                        fireEffect = null;
                        break;
                    case 2:
                        fireEffect = ((DungeonScreen)this.scene).createSprite(0xc7, this.x + offset_table[this.weaponA.type][effect_x_idx], this.y + offset_table[this.weaponA.type][effect_y_idx], 1);
                        break;
                    default:
                        fireEffect = ((DungeonScreen)this.scene).createSprite(0x2e2, this.x + offset_table[this.weaponA.type][effect_x_idx], this.y + offset_table[this.weaponA.type][effect_y_idx], 1);
                        break;
                }

                if (fireEffect != null) {
                    // positionEffect overwrites the creation coordinates with the nudged firing
                    // point and sets the effect frame.
                    this.positionEffect(fireEffect);
                    this.scene.addAction(new Action(fireEffect, 5, 3));
                    this.scene.addAction(new Action(fireEffect, 21, 0));
                    this.scene.addSprite(fireEffect);
                }
            }
        } else {
            // throwDirection is set only by setAction 10 and 11, to 6 or 2; until one of them runs
            // it keeps whatever value it already had.
            attackHit = this.weaponB.fire(this.x, this.y - this.height, this.throwDirection, 1);
        }
        return attackHit;
    }

    
    /**
     * Scans layer 3 from the last element to the first and returns the first object, other than a
     * Trap or Bat, that overlaps this actor (so phase 2 uses the trimmed box) and is not in phase
     * 3; null if none. Each other object in that layer is cast to Monster, so the layer must hold
     * only Monsters apart from those two types.
     */
    private Monster findTarget() {
        for (int i = scene.layers[3].size() - 1; i >= 0; i--) {
            Object obj = scene.layers[3].elementAt(i);
            if (!(obj instanceof Trap) && !(obj instanceof Bat)) {
                Monster m = (Monster)obj;
                if (this.overlaps(m) && m.phase != 3) {
                    return m;
                }
            }
        }
        return null;
    }

    
    /**
     * The case numbers match the sequence ids passed to setPart, so each event starts the next
     * sequence or returns a half to idle. Numbers with no case, such as 0, 2, 3 and 26, change
     * nothing.
     */
    public final void onLoop(int endEvent) {
        switch (endEvent) {
            case 1:
            case 12:
            case 16:
            case 20:
            case 24:
                setAction((short)42);
                break;
            case 4:
            case 8:
                changeState((short)42);
                break;
            case 5:
                changeState((short)42);
                // If bit 2 is still held as the jump sequence ends, clearedFlags masks it right
                // after the reset, so think ignores it until clearedFlags is next rewritten.
                if ((GameState.keysHeld & 2) != 0) {
                    clearedFlags = 2;
                }
                break;
            case 6:
                changeState((short)9);
                break;
            case 7:
                break;
            case 9:
                // Follows death sequence 9 from onRemove: queues two Actions and puts the lower
                // sprite on parts[9] with sequence 26, which has no case here, so nothing follows
                // it.
                scene.addAction(new Action(this, 0, new int[]{2}, 20));
                scene.addAction(new Action(this, 5, (short)10, 80));
                mainSprite = parts[9];
                setPart(mainSprite, animSequences[26], 26);
                break;

            case 10:
                setAction((short)18);
                break;
            case 11:
                setAction((short)16);
                break;
            case 13:
                setAction((short)20);
                break;
            case 14:
            case 15:
            case 17:
                setAction((short)39);
                break;
            case 18:
                setAction((short)28);
                break;
            case 19:
                setAction((short)27);
                break;
            case 21:
                setAction((short)29);
                break;
            case 22:
                setAction((short)34);
                break;
            case 23:
                setAction((short)33);
                break;
            case 25:
                setAction((short)35);
                break;
            case 27:
                // After the strike's sequence 27, stateIndex becomes 26 in phase 2 and 24
                // otherwise; both stateFrames rows allow further attacks through columns 1, 2 and
                // 6.
                stateIndex = phase == 2 ? (short)26 : (short)24;
                setPart(subSprite, animSequences[28], 28);
                break;
            case 28:
                if (phase == 2) {
                    subSprite = parts[5];
                    setAction((short)39);
                } else {
                    setAction((short)42);
                }
                break;
        }
    }

    
    /**
     * Shared by changeState 1 and 2: lower sprite parts[1] with sequence 2 and moving set; the
     * caller chooses dir and poseIndex.
     */
    private void setIdleSprite() {
        mainSprite = parts[1];
        setPart(mainSprite, animSequences[2], 2);
        moving = true;
    }

    
    /**
     * Creates a sprite of the given kind at the top of spr, queues an Action carrying the point
     * (effect.x, effect.y - 0x78) and one with value 75, and adds it at the front of the scene.
     */
    private void spawnEffect (int type, Sprite spr) {
        Sprite effect = ((DungeonScreen)scene).createSprite(type, spr.x, spr.y - spr.height, 4);
        scene.addAction(new Action(effect, 0x22, new int[]{
            effect.x, effect.y - 0x78
        }, 0));
        scene.addAction(new Action(effect, 5, 75));
        scene.addSpriteToFront(effect);
    }

    
    /**
     * Applies a pickup by src.kind; nothing happens in phase 3 or for kinds without a case. Weapon
     * pickups add ammo when that weapon type is already equipped and otherwise equip it; setWeapon
     * passes the new Weapon the same number (10, 30 or 20) that a repeat pickup adds.
     */
    public final void onHit(Sprite src) {
        if (phase == 3) return;

        Sprite spr;
        switch (src.kind) {
            case 343:
                // Kind 343 tops up both weapons: weaponB gains 4, weaponA gains an amount by its
                // type, and type 1 gains nothing.
                weaponB.ammo += 4;
                switch (weaponA.type) {
                    case 2:
                        weaponA.ammo += 10;
                        break;
                    case 3:
                        weaponA.ammo += 30;
                        break;
                    case 5:
                        weaponA.ammo += 20;
                        break;
                }
                break;
            case 197:
            case 198:
            case 359:
            case 360:
                // Five of the seven entries are 0x2ed, making it the likeliest drop; nextInt() % 7
                // lies in -6..6, so Math.abs keeps the index within 0..6.
                int[] item_list = {0x2ed, 0x2ed, 0x2ed, 0x2ed, 0x2ed, 0x2ee, 0x2ef};
                spr = ((DungeonScreen)scene).createSprite(item_list[Math.abs(GameState.random.nextInt() % item_list.length)], src.x + src.width / 2, src.y, 4);
                spr.y -= spr.height;

                scene.addSpriteToFront(spr);
                // The single argument is 2 when the player stands at or left of src.x and -2
                // otherwise.
                scene.addAction(new Action(spr, 0x24, new int[]{
                    this.x <= src.x ? 2 : -2
                }, 0));
                scene.addAction(new Action(spr, 0xc, 16));
                scene.addAction(new Action(spr, 3, 0));

                spawnEffect(0x171, src);
                break;

            case 0x2ef:  // 751
                if (weaponA.type == 3) {
                    weaponA.ammo += 30;
                } else {
                    setWeapon(3);
                }
                spawnEffect(0x16f, src);
                break;
            case 753:
                if (weaponA.type == 5) {
                    weaponA.ammo += 20;
                } else {
                    setWeapon(5);
                }
                spawnEffect(0x172, src);
                break;
            case 0x2ed:  // 749
                applyDamage(50);
                spawnEffect(0xbb, src);
                break;
            case 0x2ee:  // 750
                weaponB.ammo += 4;
                spawnEffect(0x16e, src);
                break;
            case 0x2bd:  // 701
                // Kind 701 advances the shared level counter and marks the scene as exiting, with
                // no effect sprite.
                GameState.game.level++;
                ((DungeonScreen)this.scene).exiting = true;
                break;
            case 752: // 752
                if (weaponA.type == 2) {
                    weaponA.ammo += 10;
                } else {
                    this.setWeapon(2);
                }
                spawnEffect(0x170, src);
                break;
        }
    }

    /**
     * Maps held keys to one table column by fixed priority, bits 16, 8, 4, 2, 1 and none giving
     * columns 5, 2, 1, 4, 3 and 0, so only the highest set bit acts. changeState never touches
     * stateIndex, and 0 or any value without a case leaves a half unchanged. Example: idle with
     * bit 4 held reads poseFrames[0][1] = 1 and stateFrames[0][1] = 1, so the actor turns left
     * with moving set, poseIndex 9 and stateIndex 9.
     */
    public final void think() {
        // clearedFlags masks bits a state wants ignored while it lasts, such as bit 2 in phase 2
        // or bits 4 and 8 after changeState 6 and 7.
        int input = GameState.keysHeld & ~clearedFlags;

        if ((input & 16) != 0) {
            changeState(poseFrames[poseIndex][5]);
            setAction(stateFrames[stateIndex][5]);
        } else if ((input & 8) != 0) {
            changeState(poseFrames[poseIndex][2]);
            setAction(stateFrames[stateIndex][2]);
        } else if ((input & 4) != 0) {
            changeState(poseFrames[poseIndex][1]);
            setAction(stateFrames[stateIndex][1]);
        } else if ((input & 2) != 0) {
            changeState(poseFrames[poseIndex][4]);
            setAction(stateFrames[stateIndex][4]);
        } else if ((input & 1) != 0) {
            changeState(poseFrames[poseIndex][3]);
            setAction(stateFrames[stateIndex][3]);
        } else {
            changeState(poseFrames[poseIndex][0]);
            setAction(stateFrames[stateIndex][0]);
        }

        // 状态切换可能改变了输入和屏蔽位，这里重新读取
        if ((GameState.keysHeld & ~clearedFlags & 128) != 0) {
            // Bit 128 is checked separately from the priority chain, so it can act through column
            // 6 together with a direction key.
            setAction(stateFrames[stateIndex][6]);
        }

        // Column 7 reads keysPressed instead of keysHeld and ignores clearedFlags; in 21 of the 27
        // stateFrames rows it holds 15, the weaponB throw.
        if ((GameState.keysPressed & 8224) != 0) {
            setAction(stateFrames[stateIndex][7]);
        }
    }

    
    /**
     * The phase 3 check means the body runs once, so a second call cannot restart the death. It
     * clears the scene's hero field, starts death sequence 9 on parts[8], which onLoop case 9
     * continues, and queues Action 20.
     */
    public final void onRemove() {
        if (phase != 3) {
            ((DungeonScreen)scene).hero = null;
            dying = true;
            phase = 3;

            mainSprite = parts[8];
            poseIndex = 6;
            setPart(mainSprite, animSequences[9], 9);

            scene.addAction(new Action(this, 20, 0));

            this.moving = false;
        }
    }

    
    /**
     * Cases guarded by airborne or stateIndex do nothing when the guard fails, and 0, 43 and other
     * unlisted values, all found in poseFrames, leave everything unchanged.
     */
    private void changeState(short newState) {
        switch (newState) {
            case 42:
                mainSprite = parts[1];
                setPart(mainSprite, animSequences[0], 0);
                moving = false;
                poseIndex = 0;
                phase = 0;
                this.extra = 0;
                clearedFlags = 0;
                // Also clears bits 4 and 8 in the shared GameState.keysHeld, so think sees those
                // keys only after GameState sets them again.
                GameState.keysHeld &= ~12;
                break;
            case 12:
                // Acts only from stateIndex 21 on the ground, starting sequence 8 on the current
                // lower sprite and masking bit 1; onLoop case 8 then resets to 42.
                if (!airborne && stateIndex == 21) {
                    setPart(mainSprite, animSequences[8], 8);
                    poseIndex = dir == -1 ? (short)7 : (short)8;
                    clearedFlags = 1;
                    return;
                }
                break;
            case 11:
                // 10 and 11 only turn the actor and set poseIndex; the lower sprite and its
                // sequence stay as they are.
                dir = 1;
                poseIndex = 5;
                return;
            case 10:
                dir = -1;
                poseIndex = 3;
                return;
            case 8:
                // Allowed only on the ground from the listed upper states; enters phase 2 with
                // sequence 6, which onLoop case 6 follows with changeState 9.
                if (!airborne && (stateIndex == 0 || stateIndex == 10 || stateIndex == 9 || stateIndex == 3 || stateIndex == 24)) {
                    mainSprite = parts[4];
                    setPart(mainSprite, animSequences[6], 6);
                    poseIndex = dir == -1 ? (short)2 : (short)4;
                    phase = 2;
                    clearedFlags = 2;
                    moving = false;
                    return;
                }
                break;
            case 9:
                setPart(mainSprite, animSequences[7], 7);
                poseIndex = dir == -1 ? (short)3 : (short)5;
                break;
            case 7:
                moving = true;
                // extra becomes -(speed + 2) only when facing right for 7 (facing left for 6) and
                // 0 otherwise; with speed 4 that is -6. Bits 4 and 8 are then masked and removed
                // from keysHeld.
                this.extra = dir == 1 ? -(speed + 2) : 0;
                clearedFlags = 12;
                GameState.keysHeld &= ~clearedFlags;
                return;
            case 6:
                moving = true;
                this.extra = dir == -1 ? -(speed + 2) : 0;
                clearedFlags = 12;
                GameState.keysHeld &= ~clearedFlags;
                return;
            case 5:
                // Jumps only from the ground, starting sequence 5 with an Action built from
                // jumpHeights; onLoop case 5 resets to 42 when it ends.
                if (!airborne) {
                    mainSprite = parts[3];
                    setPart(mainSprite, animSequences[5], 5);
                    scene.addAction(new Action(this, 1, jumpHeights, 0));
                    poseIndex = 1;
                    phase = 1;
                    return;
                }
                break;
            case 2:
                if (!airborne) {
                    dir = 1;
                    setIdleSprite();
                    poseIndex = 10;
                    return;
                }
                // In the air, 1 and 2 clear moving without turning the actor.
                moving = false;
                return;
            case 1:
                if (!airborne) {
                    dir = -1;
                    setIdleSprite();
                    poseIndex = 9;
                    return;
                }
                moving = false;
                return;
        }
    }

    
    /**
     * Attack actions 18, 28, 34 and 40 call tryAttack and pick the next sequence from its result,
     * and 18 and 40 first try a melee strike through findTarget. Values with no case, such as 0
     * and 5, change nothing.
     */
    private void setAction(short newAction) {
        switch (newAction) {
            case 45:
                // 45 works only in phase 0 and masks bit 2 through clearedFlags.
                if (phase == 0) {
                    subSprite = parts[6];
                    setPart(subSprite, animSequences[18], 18);
                    stateIndex = 11;
                    clearedFlags = 2;
                    return;
                }
                break;
            case 44:
                // 44 takes the phase 1 variant first, then the grounded one; in the air outside
                // phase 1 it does nothing.
                if (phase == 1) {
                    subSprite = parts[7];
                    setPart(subSprite, animSequences[22], 22);
                    stateIndex = 15;
                    return;
                }
                if (!airborne) {
                    subSprite = parts[5];
                    setPart(subSprite, animSequences[14], 14);
                    stateIndex = 19;
                    return;
                }
                break;
            case 42:
                subSprite = parts[0];
                setPart(subSprite, animSequences[1], 1);
                stateIndex = 0;
                break;
            case 41:
                subSprite = parts[5];
                setPart(subSprite, animSequences[16], 16);
                stateIndex = 22;
                break;
            case 40:
                Monster target = findTarget();
                if (target != null) {
                    stateIndex = 25;
                    strike(target);
                    return;
                }
                subSprite = parts[5];
                if (tryAttack(true)) {
                    setPart(subSprite, animSequences[15], 15);
                    stateIndex = 20;
                } else {
                    // A false result leads to the same sequence 17 and stateIndex 21 as action 39.
                    setPart(subSprite, animSequences[17], 17);
                    stateIndex = 21;
                }
                break;
            case 39:
                subSprite = parts[5];
                setPart(subSprite, animSequences[17], 17);
                stateIndex = 21;
                return;
            case 35:
                stateIndex = 18;
                setPart(subSprite, animSequences[24], 24);
                break;
            case 34:
                if (tryAttack(true)) {
                    stateIndex = 16;
                    setPart(subSprite, animSequences[23], 23);
                } else {
                    stateIndex = 17;
                    setPart(subSprite, animSequences[25], 25);
                }
                break;
            case 33:
                stateIndex = 17;
                setPart(subSprite, animSequences[25], 25);
                break;
            case 29:
                setPart(subSprite, animSequences[20], 20);
                stateIndex = 14;
                break;
            case 28:
                if (tryAttack(true)) {
                    setPart(subSprite, animSequences[19], 19);
                    stateIndex = 12;
                } else {
                    setPart(subSprite, animSequences[21], 21);
                    stateIndex = 13;
                }
                break;
            case 27:
                setPart(subSprite, animSequences[21], 21);
                stateIndex = 13;
                break;
            case 20:
                subSprite = parts[2];
                setPart(subSprite, animSequences[12], 12);
                stateIndex = 4;
                break;
            case 18:
                target = findTarget();
                if (target != null) {
                    stateIndex = 23;
                    strike(target);
                    return;
                }
                subSprite = parts[2];
                if (tryAttack(true)) {
                    setPart(subSprite, animSequences[11], 11);
                    stateIndex = 2;
                } else {
                    setPart(subSprite, animSequences[13], 13);
                    stateIndex = 3;
                }
                break;
            case 16:
                subSprite = parts[2];
                setPart(subSprite, animSequences[13], 13);
                stateIndex = 3;
                break;
            case 15:
                // 15 only fires weaponB; stateIndex and subSprite stay unchanged.
                tryAttack(false);
                break;
            case 14:
                subSprite = parts[2];
                setPart(subSprite, animSequences[10], 10);
                stateIndex = 1;
                break;
            case 11:
                // 10 and 11 only set the throw direction, to the slots selectFrame gives by
                // default for facing left (6) and right (2).
                this.throwDirection = 2;
                break;
            case 10:
                this.throwDirection = 6;
                break;
            case 2:
            case 1:
                subSprite = parts[0];
                setPart(subSprite, animSequences[3], 3);
                // Action 1 gives stateIndex 9 and action 2 gives 10, matching the poseIndex that
                // changeState 1 and 2 set in the same think call.
                stateIndex = newAction == 1 ? (short)9 : (short)10;
                break;
        }
    }

    
    /**
     * Boxes run from x to x + width and from y - height up to y, with strict comparisons so
     * touching edges do not count. Phase 2 uses the actor's own box with its top lowered by 14;
     * otherwise overlapping either sprite counts. Example: height 40 in phase 2 limits the
     * vertical band to y - 26 .. y.
     */
    public final boolean overlaps(Sprite s) {
        if (phase == 2) {
            return s.x + s.width > this.x && s.x < this.x + this.width &&
                   s.y > this.y - this.height + 14 && s.y - s.height < this.y;
        }
        return (s.x + s.width > mainSprite.x && s.x < mainSprite.x + mainSprite.width &&
                s.y > mainSprite.y - mainSprite.height && s.y - s.height < mainSprite.y) ||
               (s.x + s.width > subSprite.x && s.x < subSprite.x + subSprite.width &&
                s.y > subSprite.y - subSprite.height && s.y - s.height < subSprite.y);
    }

    
    /**
     * Builds a new weaponA for types 2, 3 and 5; any other type, 1 included, gets a type 1 weapon
     * with -1 as its second argument, and the previous weapon object is dropped.
     */
    public final void setWeapon(int type) {
        Weapon newWeapon;
        switch (type) {
            case 2:
                newWeapon = new Weapon((short)2, (short)10, (DungeonScreen)scene, 710, this);
                break;
            case 3:
                newWeapon = new Weapon((short)3, (short)30, (DungeonScreen)scene, 710, this);
                break;
            case 5:
                newWeapon = new Weapon((short)5, (short)20, (DungeonScreen)scene, 710, this);
                break;
            default:
                newWeapon = new Weapon((short)1, (short)-1, (DungeonScreen)scene, 710, this);
                break;
        }
        weaponA = null;
        weaponA = newWeapon;
    }

    
    /**
     * When the current weaponA reports back, it is replaced by a new type 1 weapon; a report from
     * weaponB changes nothing.
     */
    public final void onWeaponFired(Weapon w) {
        if (w == weaponA) {
            weaponA = null;
            weaponA = new Weapon((short)1, (short)-1, (DungeonScreen)scene, 710, this);
        }
    }

}

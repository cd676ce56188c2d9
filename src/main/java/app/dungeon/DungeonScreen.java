/*
 * Runs one dungeon level as a scene. loadLevel reads the level's byte data into a collision grid
 * (tileMap), a coarser grid of background image ids (tileImages) and sprites. paint draws that
 * background under the scene's sprites and a HUD. A camera follows the hero and is pulled back
 * inside per-level regions. The static helpers settle, move and test sprites against the grid.
 * tileMap, tileWidth, tileHeight, mode and barrier are static and shared by all instances. The
 * constructor and loadLevel must run before the helpers are used, and release nulls the grids
 * again.
 */
package app.dungeon;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Action;
import unnamed.GameState;
import unnamed.Listener;
import unnamed.ResourceLoader;
import unnamed.Scene;
import unnamed.Sprite;

// Environment -- dungeon

public final class DungeonScreen extends Scene {

    /**
     * Static. Used both as the resource id of the level's byte data and as the row of
     * regionBounds, so followTarget needs it in 0..3.
     */
    private static int level;

    /**
     * Pixel width of one collision tile, read from the level data. Every pixel-to-column
     * conversion in the static helpers divides by it.
     */
    protected static int tileWidth;

    protected static int tileHeight;

    private static int mode;

    /**
     * Collision type per [row][column]. 0 is free. 1 is solid. 2 has its floor at half height. 3
     * and 4 are slopes running opposite ways. 5 removes a sprite that sinks near the tile's
     * bottom.
     */
    protected static int[][] tileMap;

    /**
     * Background image id per 88x44-pixel cell, indexed [cellRow][cellColumn]. A cell is drawn
     * only where getImage returns an image.
     */
    private static int[][] tileImages;

    private Image digitImage;

    private Image minusImage;

    /**
     * Left edge the mode-6 camera has ratcheted to. followTarget keeps the view from scrolling
     * back left of it.
     */
    private int cameraX;

    private Sprite hudFrame;

    private Sprite hudPanelA;

    private Sprite hudBar;

    private Sprite hudPanelB;

    private Sprite hudPanelC;

    private Sprite hudPanelD;

    private Sprite cursor;

    /**
     * The sprite the camera follows. placeHero sets it to the player.
     */
    public Monster hero;

    /**
     * Once set, the next flush saves the game and hands control to the listener with event 6.
     */
    public boolean exiting = false;

    private boolean paused = false;

    /**
     * Trigger set by event 16 and cleared by event 17 and by the constructor. While set, both the
     * camera's right edge and the player's leading edge are held at its right edge.
     */
    private static Trigger barrier = null;

    /**
     * One row per level, in groups of four: left column, right column, top row and bottom row. The
     * right column and bottom row are exclusive, and all four are scaled by tile size in
     * followTarget. Level 0 has two regions, the others one. For level 1 the view is confined to
     * columns 0-56 and rows 0-4.
     */
    private static final short[][] regionBounds = new short[][]{
            new short[]{31, 50, 2, 6, 0, 36, 0, 4},
            new short[]{0, 56, 0, 4},
            new short[]{0, 90, 0, 4},
            new short[]{0, 8, 0, 4}
    };

    /**
     * The static fields are assigned through the instance. The barrier is reset so a trigger from
     * an earlier screen does not carry over.
     */
    public DungeonScreen(int level, Listener listener, short mode) {
        super(5, false, false);
        this.level = level;
        this.listener = listener;
        this.mode = mode;
        cameraX = 0;
        barrier = null;
    }

    /**
     * Builds the HUD sprites, then parses the level. The format is one skipped byte, int columns,
     * int rows, one byte each for tileWidth and tileHeight, then collision records, then object
     * records up to the end of the stream.
     */
    public final void loadLevel() {
        hudFrame = createSprite(754, 0, 3, 4);
        hudPanelA = createSprite(757, 115, 3, 4);
        hudBar = createSprite(755, 147, 3, 4);
        hudPanelB = createSprite(756, 115, 3, 4);
        hudPanelC = createSprite(758, 115, 3, 4);
        hudPanelD = createSprite(759, 115, 3, 4);
        cursor = createSprite(354, 0, 21, 0);
        cursor.visible = false;
        // Pins the cursor 2 pixels from the right edge of the 176-pixel-wide screen.
        cursor.x = 176 - cursor.width - 2;
        // Element 8 of a resource's int data is the id of its image, as everywhere else in this
        // class.
        digitImage = ResourceLoader.getImage(ResourceLoader.getIntData(320)[8]);
        minusImage = ResourceLoader.getImage(ResourceLoader.getIntData(760)[8]);
        byte[] data = ResourceLoader.getByteData(level);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            stream.read();
            int columns = ResourceLoader.readInt(stream);
            int rows = ResourceLoader.readInt(stream);
            tileWidth = stream.read();
            tileHeight = stream.read();
            tileMap = new int[rows][columns];
            // Background cells are 88x44 pixels. For example, 40 columns of 22-pixel tiles give
            // 880/88 = 10 cells across.
            tileImages = new int[rows * tileHeight / 44][columns * tileWidth / 88];
            int type;
            // collision tiles, terminated by the value 6
            while ((type = stream.read()) != 6) {
                int column = ResourceLoader.readShort(stream);
                int row = ResourceLoader.readShort(stream);
                // Tiles with no record keep the array default 0 and count as free.
                tileMap[row][column] = type;
            }
            // Each object record is type byte, id, x, y, and read returns -1 at the end of the
            // data. Type 0 sets a background cell. Type 1 adds a layer-0 sprite, or a Trigger when
            // property 5 is 16. Type 2 adds a layer-4 sprite. Other types are read and dropped.
            while ((type = stream.read()) != -1) {
                int identifier = ResourceLoader.readShort(stream);
                int positionX = ResourceLoader.readShort(stream);
                int positionY = ResourceLoader.readShort(stream);
                int[] properties = ResourceLoader.getIntData(identifier);
                Sprite sprite = null;
                switch (type) {

                    case 0:
                        // The cell is the one containing the record's position. For example, x 200
                        // and y 50 fill cell [1][2].
                        tileImages[positionY / 44][positionX / 88] = properties[8];
                        break;
                    case 1:
                        if (properties[5] == 16) {
                            Trigger element = new Trigger(identifier, properties, positionX, positionY, this, 0);
                            sprite = element;
                            addSprite(element);
                        } else {
                            Sprite element2 = new Sprite(identifier, properties, ResourceLoader.getImage(properties[8]), positionX, positionY, this, 0);
                            sprite = element2;
                            addSprite(element2);
                        }
                        break;
                    case 2:
                        Sprite element3 = new Sprite(identifier, properties, ResourceLoader.getImage(properties[8]), positionX, positionY, this, 4);
                        sprite = element3;
                        addSprite(element3);
                        break;
                    default:
                        break;
                }
                // Sprites with animType 11 or kind 701 get an action with code 12 when the level
                // loads.
                if (sprite != null && (sprite.animType == 11 || sprite.kind == 701)) {
                    addAction(new Action(sprite, 12, 0));
                }
            }
            stream.close();
        } catch (Exception exception) {
        }
        ready = true;
        sorted = true;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        if (!sorted) {
            return;
        }
        // The 176x220 screen has black 22-pixel strips at top and bottom around a 176-pixel-square
        // playfield.
        graphics.setClip(0, 0, 176, 220);
        // Eases the view toward the hero each frame before anything is drawn, so the background
        // and sprites use the same view.
        followTarget(hero, true);
        int tileX = viewX / 88;
        int tileY = viewY / 44;
        int residualX = viewX % 88;
        int residualY = viewY % 44;
        // The playfield is two cells wide and four high. One more column or row is needed when the
        // view is not cell-aligned. For viewX 100: tileX 1 and residual 12, so three columns are
        // drawn at x -12, 76 and 164.
        int tilesHigh = residualY == 0 ? 4 : 5;
        int tilesWide = residualX == 0 ? 2 : 3;
        int drawX = 0;
        for (int col = 0; col < tilesWide; col++) {
            // Background rows start below the 22-pixel top strip.
            int drawY = 22;
            for (int row = 0; row < tilesHigh; row++) {
                Image tile;
                if ((tile = ResourceLoader.getImage(tileImages[tileY + row][tileX + col])) != null) {
                    graphics.drawImage(tile, -residualX + drawX, -residualY + drawY, Graphics.LEFT | Graphics.TOP);
                }
                drawY += 44;
            }
            drawX += 88;
        }
        super.paint(graphics, 0, -22);
        // Restores the full-screen clip before the strips and HUD are drawn over the playfield
        // edges.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 22);
        graphics.fillRect(0, 198, 176, 22);
        hudFrame.paint(graphics, 0, 0);
        if (GameState.game.player != null) {
            Sprite panel;
            // The HUD panel depends on the first weapon's type: 2 uses C, 3 uses B, 5 uses D, and
            // any other type uses A.
            switch (GameState.game.player.weaponA.type) {
                case 2:
                    panel = hudPanelC;
                    break;
                case 3:
                    panel = hudPanelB;
                    break;
                case 5:
                    panel = hudPanelD;
                    break;
                default:
                    panel = hudPanelA;
            }
            panel.paint(graphics, 0, 0);
            hudBar.paint(graphics, 0, 0);
            graphics.setColor(255, 146, 58);
            // The health bar is one pixel wide per health point, starting at x 37.
            graphics.setClip(37, 9, GameState.game.player.health, 4);
            graphics.fillRect(37, 9, GameState.game.player.health, 4);
            // Each count is right-aligned at its anchor x.
            drawNumber(graphics, GameState.game.turnsLeft, 32, 15);
            drawNumber(graphics, GameState.game.player.weaponA.ammo, 146, 15);
            drawNumber(graphics, GameState.game.player.weaponB.ammo, 175, 15);
        }
        if (cursor.visible) {
            cursor.paint(graphics, 0, 0);
        }
    }

    public final void flush() {
        super.flush();
        cursor.update();
        // Only an exact match of the released-key mask counts, so either key released together
        // with another key does not raise event 2.
        if (GameState.keysReleased == 262144 || GameState.keysReleased == 64) {
            GameState.game.handleEvent((short) 2, this);
        }
        if (GameState.game.player != null) {
            GameState.game.player.clearInput(GameState.keysReleased);
        }
        // Removes the player from this scene's layer after saving, before the listener is told to
        // leave with event 6.
        if (exiting) {
            GameState.game.saveGame();
            layers[GameState.game.player.layer].removeElement(GameState.game.player);
            listener.handleEvent((short) 6, this);
        }
    }

    /**
     * With a null hero a new PlayerActor is built from 11 layer-2 sprites. When resuming, it is
     * loaded from saveData: 1 turns, 2 health, 3 weapon, 4 and 5 ammo. Otherwise the existing
     * GameState player is moved here and rebound to this scene. The camera then snaps to it,
     * because followTarget is called with false.
     */
    public final void placeHero(PlayerActor hero, int positionX, int positionY) {
        if (hero == null) {
            GameState.game.player = new PlayerActor(new Sprite[]{createSprite(704, 0, 0, 2), createSprite(702, 0, 0, 2), createSprite(703, 0, 0, 2), createSprite(705, 0, 0, 2), createSprite(709, 0, 0, 2), createSprite(708, 0, 0, 2), createSprite(706, 0, 0, 2), createSprite(707, 0, 0, 2), createSprite(733, 0, 0, 2), createSprite(744, 0, 0, 2), createSprite(741, 0, 0, 2)}, positionX, positionY, this, 2);
            if (GameState.game.resume) {
                GameState.game.turnsLeft = GameState.game.saveData[1];
                GameState.game.player.health = GameState.game.saveData[2];
                GameState.game.player.setWeapon(GameState.game.saveData[3]);
                GameState.game.player.weaponA.ammo = GameState.game.saveData[4];
                GameState.game.player.weaponB.ammo = GameState.game.saveData[5];
            }
        } else {
            GameState.game.player.x = positionX;
            GameState.game.player.y = positionY;
            GameState.game.player.setScene(this);
        }
        addSprite(GameState.game.player);
        this.hero = GameState.game.player;
        followTarget(GameState.game.player, false);
    }

    /**
     * Called as easeToward(new, current). It returns the new value when within 3 pixels, else
     * moves a quarter of the way. For example, current 0 and new 100 gives 25. The arithmetic
     * shift rounds toward minus infinity, so a gap of -10 moves by -3.
     */
    private static int easeToward(int origin, int goal) {
        if (Math.abs(origin - goal) < 4) {
            return origin;
        }
        return (origin - goal >> 2) + goal;
    }

    /**
     * Computes a target view for the hero and corrects it so the view stays in the level's
     * regions. With immediate true the view eases toward it; with false it snaps. Nothing happens
     * for a null hero or one in phase 3.
     */
    private void followTarget(Monster hero, boolean immediate) {
        if (hero == null || hero.phase == 3) {
            return;
        }
        int xOffset = hero.width / 2;
        // Facing dir -1, the hero's centre lands at screen x 145; otherwise its x lands at 29.
        // This leaves more room ahead of the hero.
        int targetX = hero.dir == -1 ? hero.x + xOffset - 145 : hero.x - 29;
        // Airborne, the point half the hero's height above its y is centred vertically. Grounded,
        // its y sits one tile height above the view bottom.
        int targetY = hero.airborne ? hero.y - (hero.height + 176) / 2 : hero.y + tileHeight - 176;
        // In mode 6 cameraX trails the target by at most 176. The target is never left of cameraX,
        // so the view only scrolls right. For example, cameraX 0 and targetX 300 raise cameraX to
        // 124. A later targetX of 100 is then lifted to 124.
        if (hero instanceof PlayerActor && mode == 6) {
            if (cameraX < targetX - 176) {
                cameraX = targetX - 176;
            } else if (cameraX >= targetX) {
                targetX = cameraX;
            }
            if (barrier != null && targetX + 176 >= barrier.x + barrier.width) {
                targetX = barrier.x + barrier.width - 176;
            }
        }
        // last corner found inside a region, and last corner found outside
        int inside = -1;
        int outside = -1;
        // view corners: top-left, top-right, bottom-right, bottom-left
        int[][] corners = new int[][]{
                new int[]{targetX, targetY},
                new int[]{targetX + 176, targetY},
                new int[]{targetX + 176, targetY + 176},
                new int[]{targetX, targetY + 176}
        };
        int insideCount = 0;
        int[][] regions = new int[4][];
        // Each corner records the first region of the level that contains it, or null.
        for (int k = 0; k < corners.length; k++) {
            int x = corners[k][0];
            int y = corners[k][1];
            int bounds = regionBounds[level].length / 4;
            int[] region = null;
            int index = 0;
            while (index < bounds) {
                int base = index << 2;
                if (x >= regionBounds[level][base] * tileWidth && x < regionBounds[level][base + 1] * tileWidth && y >= regionBounds[level][base + 2] * tileHeight && y < regionBounds[level][base + 3] * tileHeight) {
                    region = new int[]{
                            regionBounds[level][base] * tileWidth,
                            regionBounds[level][base + 1] * tileWidth,
                            regionBounds[level][base + 2] * tileHeight,
                            regionBounds[level][base + 3] * tileHeight
                    };
                    break;
                }
                ++index;
            }
            regions[k] = region;
            if (regions[k] != null) {
                ++insideCount;
                inside = k;
                continue;
            }
            outside = k;
        }
        int dx = 0;
        int dy = 0;
        // edgeOpposite gives each corner's horizontal neighbour (0-1, 2-3). edgeAdjacent gives its
        // vertical neighbour (0-3, 1-2).
        int[] edgeOpposite = new int[]{1, 0, 3, 2};
        int[] edgeAdjacent = new int[]{3, 2, 1, 0};
        switch (insideCount) {
            default:
                break;
            // One corner inside: shift horizontally so its horizontal neighbour lands on the
            // region's side edge, and vertically so its vertical neighbour lands on the top or
            // bottom edge.
            case 1:
                dx = getEdge(edgeOpposite[inside], corners[edgeOpposite[inside]][0], regions[inside][0], regions[inside][1]);
                dy = getEdgeVertical(edgeAdjacent[inside], corners[edgeAdjacent[inside]][1], regions[inside][2], regions[inside][3]);
                break;
            // With two corners inside, inside and outside hold the last of each. Top pair inside
            // (1, 3) lifts the bottom onto the region bottom, and bottom pair inside (3, 1) aligns
            // the top. Left pair (3, 2) or right pair (2, 3) aligns the outside side. Diagonal
            // pairs get no correction.
            case 2:
                if (inside == 3 && outside == 1 || inside == 1 && outside == 3) {
                    dy = getEdgeVertical(edgeAdjacent[inside], corners[edgeAdjacent[inside]][1], regions[inside][2], regions[inside][3]);
                    break;
                }
                if (inside == 2 && outside == 3 || inside == 3 && outside == 2) {
                    dx = getEdge(outside, corners[outside][0], regions[inside][0], regions[inside][1]);
                }
                break;
            // One corner outside: both shifts are computed from its neighbours' regions. Only one
            // is kept. The vertical shift is dropped if it would push the hero's top or its y out
            // of the view; otherwise the horizontal one is dropped.
            case 3:
                dx = getEdge(outside, corners[outside][0], regions[edgeOpposite[outside]][0], regions[edgeOpposite[outside]][1]);
                dy = getEdgeVertical(outside, corners[outside][1], regions[edgeAdjacent[outside]][2], regions[edgeAdjacent[outside]][3]);
                if (targetY + dy > hero.y - hero.height || targetY + dy + 176 < hero.y) {
                    dy = 0;
                    break;
                }
                dx = 0;
        }
        int newX = targetX + dx;
        int newY = targetY + dy;
        if (immediate) {
            viewY = easeToward(newY, viewY);
            viewX = easeToward(newX, viewX);
        } else {
            viewY = newY;
            viewX = newX;
        }
    }

    /**
     * Left corners (0, 3) move onto the region's left edge, right corners onto its right edge. For
     * a right corner at x 906 and a right edge of 896, the result is -10.
     */
    private static int getEdge(int edge, int sourceX, int edgeX, int finalX) {
        if (edge == 0 || edge == 3) {
            return edgeX - sourceX;
        }
        return finalX - sourceX;
    }

    /**
     * Top corners (0, 1) move onto the region's top edge, bottom corners onto its bottom edge.
     */
    private static int getEdgeVertical(int edge, int sourceY, int edgeY, int finalY) {
        if (edge == 0 || edge == 1) {
            return edgeY - sourceY;
        }
        return finalY - sourceY;
    }

    /**
     * Looks at the column the leading edge reaches after one step: the right edge when moving
     * right, the left edge otherwise. The column is clamped to the grid. The result is true if the
     * row containing y-1, or any of up to three rows under it, is type 0 or 5.
     */
    public static boolean hasFloorBelow(Sprite sprite, int direction) {
        int stride = (sprite.speed + sprite.extra) * direction;
        int xPosition = sprite.x + stride + (stride > 0 ? sprite.width : 0);
        int correctionX = xPosition / tileWidth;
        int correctionY = (sprite.y - 1) / tileHeight;
        if (correctionX <= 0) {
            correctionX = 0;
        } else if (correctionX >= tileMap[0].length) {
            correctionX = tileMap[0].length - 1;
        }
        boolean value = false;
        // Case fall-through checks min(3, rows left below) extra rows. For 10 rows and row 8, rows
        // 9 and 8 are checked.
        switch (tileMap.length - correctionY - 1 > 3 ? 3 : tileMap.length - correctionY - 1) {
            case 3:
                value |= tileMap[correctionY + 3][correctionX] == 5 || tileMap[correctionY + 3][correctionX] == 0;
            case 2:
                value |= tileMap[correctionY + 2][correctionX] == 5 || tileMap[correctionY + 2][correctionX] == 0;
            case 1:
                value |= tileMap[correctionY + 1][correctionX] == 5 || tileMap[correctionY + 1][correctionX] == 0;
            case 0:
                value |= tileMap[correctionY][correctionX] == 5 || tileMap[correctionY][correctionX] == 0;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Moves by (speed + extra) times direction, tested at the leading edge in the row just above
     * the sprite's feet. For the player, a leading edge at or before minX in mode 6 cancels the
     * move, and so does one past the barrier's right edge.
     */
    public static void moveHorizontally(Sprite sprite, int direction, int minX) {
        int stride = (sprite.speed + sprite.extra) * direction;
        int xPosition = sprite.x + stride + (stride > 0 ? sprite.width : 0);
        int column = xPosition / tileWidth;
        if (sprite instanceof PlayerActor) {
            switch (mode) {
                case 6:
                    if (xPosition <= minX) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            if (barrier != null && xPosition > barrier.x + barrier.width) {
                return;
            }
        }
        // The map edges clamp instead of testing tiles.
        if (xPosition <= 0) {
            sprite.x = 0;
            return;
        }
        if (xPosition >= tileMap[0].length * tileWidth) {
            sprite.x = tileMap[0].length * tileWidth - sprite.width - 1;
            return;
        }
        int row = (sprite.y - 1) / tileHeight;
        switch (tileMap[row][column]) {
            case 1:
                // A solid tile stops the sprite 1 pixel short of it. For 16-pixel tiles, column 5
                // and width 10 moving right, x becomes 80-10-1 = 69.
                sprite.x = stride >= 0 ? column * tileWidth - sprite.width - 1 : (column + 1) * tileWidth + 1;
                return;
            case 2:
                // Stepping onto a half tile lifts the sprite to the half-tile floor if it is
                // lower, then moves it.
                int upperLevel = row * tileHeight + tileHeight / 2;
                if (sprite.y > upperLevel) {
                    sprite.y = upperLevel;
                }
                sprite.x = xPosition - (stride > 0 ? sprite.width : 0);
                return;
            case 5:
                // The sink tile removes a sprite whose feet are within 4 pixels of its bottom.
                // Only the player falls through to the move below.
                if (sprite.y >= (row + 1) * tileHeight - 4) {
                    sprite.onRemove();
                }
                if (sprite != GameState.game.player) return;
            default:
                sprite.x = xPosition - (stride > 0 ? sprite.width : 0);
        }
    }

    /**
     * Applies up to 4 pixels of fall at the sprite's centre column and lands it on whatever floor
     * the tile type defines. The loop repeats when the fall crosses into the next row, so the tile
     * below is also tested.
     */
    public static void settleVertically(Sprite sprite) {
        int position = sprite.y;
        int halfWidth = sprite.width / 2;
        int column = (sprite.x + halfWidth) / tileWidth;
        if (column >= tileMap[0].length) {
            column = tileMap[0].length - 1;
        }
        int mapHeight = tileMap.length * tileHeight;
        int fall = 4;
        boolean settled = false;
        while (!settled) {
            int nextY;
            if ((nextY = sprite.y + fall) >= mapHeight) {
                sprite.y = mapHeight - 1;
            }
            int row = sprite.y / tileHeight;
            switch (tileMap[row][column]) {
                case 0:
                    break;
                case 1:
                    // Solid tile: stand 1 pixel above its top.
                    sprite.y = row * tileHeight - 1;
                    settled = true;
                    sprite.airborne = false;
                    continue;
                case 2:
                    int upperLevel = row * tileHeight + tileHeight / 2;
                    sprite.y = nextY > upperLevel ? upperLevel : nextY;
                    sprite.airborne = nextY < upperLevel;
                    settled = true;
                    continue;
                case 3:
                    // Floor of type 3 lies at the tile bottom at the left side and rises one pixel
                    // per pixel rightward. Type 4 falls the same way.
                    int diagonalY = tileHeight - (sprite.x + halfWidth) % tileWidth + row * tileHeight;
                    sprite.y = nextY > diagonalY ? diagonalY : nextY;
                    sprite.airborne = nextY < diagonalY;
                    settled = true;
                    continue;
                case 4:
                    diagonalY = (sprite.x + halfWidth) % tileWidth + row * tileHeight;
                    sprite.y = nextY > diagonalY ? diagonalY : nextY;
                    sprite.airborne = nextY < diagonalY;
                    settled = true;
                    continue;
                case 5:
                    // Sink tile: removal near its bottom, then it is handled like free space.
                    if (sprite.y > (row + 1) * tileHeight - 4) {
                        sprite.onRemove();
                    }
                    break;
                default:
                    continue;
            }
            if (nextY >= mapHeight) {
                sprite.y = mapHeight - 1;
                settled = true;
                sprite.airborne = false;
                continue;
            }
            // Crossing into the next row moves to the boundary and keeps the rest of the fall. For
            // 16-pixel tiles and y 14, nextY 18 passes 16, so y becomes 16. Then 2 pixels remain
            // and row 1 is tested next.
            int lowerLevel = (row + 1) * tileHeight;
            if (nextY > lowerLevel) {
                fall -= lowerLevel - position;
                sprite.y = lowerLevel;
                continue;
            }
            sprite.y = nextY;
            settled = true;
            sprite.airborne = true;
        }
    }

    public final Boss createBossRoom(Serpent segment, int positionX, int positionY) {
        // The boss is always placed at x -280, at the given y, with 12 layer-3 sprites and the
        // given segment.
        return new Boss(-280, positionY, 0, this, new Sprite[]{createSprite(298, 0, 0, 3), createSprite(299, 0, 0, 3), createSprite(300, 0, 0, 3), createSprite(301, 0, 0, 3), createSprite(302, 0, 0, 3), createSprite(303, 0, 0, 3), createSprite(304, 0, 0, 3), createSprite(305, 0, 0, 3), createSprite(306, 0, 0, 3), createSprite(307, 0, 0, 3), createSprite(308, 0, 0, 3), createSprite(309, 0, 0, 3)}, segment);
    }

    /**
     * Maps a resource kind to an enemy. Unknown kinds give null. Kind 54 picks dragon 7 or 8 at
     * random. Kind 321 picks one of 1, 3, 5 and 9, and abs of the remainder keeps the index in
     * 0..3.
     */
    public final Monster createEntity(int type, int positionX, int positionY) {
        Monster enemy = null;
        switch (type) {
            case 47:
                enemy = (Monster) createDragon(positionX, positionY, (short) 2);
                break;
            case 50:
                enemy = (Monster) createDragon(positionX, positionY, (short) 3);
                break;
            case 52:
                enemy = (Monster) createDragon(positionX, positionY, (short) 5);
                break;
            case 53:
                enemy = (Monster) createDragon(positionX, positionY, (short) 6);
                break;
            case 54:
                enemy = (Monster) createDragon(positionX, positionY, (GameState.random.nextInt() & 0x1) == 0 ? (short) 8 : (short) 7);
                break;
            case 55:
                enemy = (Monster) createDragon(positionX, positionY, (short) 9);
                break;
            case 273:
                enemy = (Monster) createEnemy(positionX, positionY, (short) 2);
                break;
            case 315:
                enemy = new Serpent(new Sprite[]{createSprite(317, positionX, positionY, 3)}, positionX, positionY, this, 3);
                break;
            case 316:
                enemy = (Monster) createEnemy(positionX, positionY, (short) 3);
                break;
            case 321:
                short[] options = new short[]{1, 3, 5, 9};
                enemy = (Monster) createDragon(positionX, positionY, options[Math.abs(GameState.random.nextInt() % options.length)]);
                break;
            case 347:
                enemy = (Monster) createEnemy(positionX, positionY, (short) 4);
                break;
            case 348:
                enemy = (Monster) createEnemy(positionX, positionY, (short) 5);
                break;
            case 349:
                enemy = (Monster) createEnemy(positionX, positionY, (short) 6);
                break;
            case 353:
                enemy = new Bat(new Sprite[]{createSprite(726, 0, 0, 3), createSprite(745, 0, 0, 3), createSprite(727, 0, 0, 3)}, positionX, positionY, this, 3);
                break;
            case 718:
                enemy = (Monster) createDragon(positionX, positionY, (short) 1);
                break;
            case 742:
                enemy = (Monster) createEnemy(positionX, positionY, (short) 4);
                break;
            default:
                break;
        }
        return enemy;
    }

    private Sprite createDragon(int positionX, int positionY, short kind) {
        // Every dragon gets the same seven layer-3 sprites and differs only by kind.
        return new Dragon(new Sprite[]{createSprite(712, 0, 0, 3), createSprite(711, 0, 0, 3), createSprite(713, 0, 0, 3), createSprite(715, 0, 0, 3), createSprite(714, 0, 0, 3), createSprite(28, 0, 0, 3), createSprite(740, 0, 0, 3)}, positionX, positionY, this, 3, kind);
    }

    private Sprite createEnemy(int positionX, int positionY, short kind) {
        Sprite cArrayPos1;
        Sprite cArrayPos2;
        // Kinds 5 and 6 use their own sprite pair; all other kinds share one pair.
        if (kind == 5 || kind == 6) {
            cArrayPos1 = createSprite(319, 0, 0, 3);
            cArrayPos2 = createSprite(318, 0, 0, 3);
        } else {
            cArrayPos1 = createSprite(725, 0, 0, 3);
            cArrayPos2 = createSprite(746, 0, 0, 3);
        }
        return new Enemy(new Sprite[]{cArrayPos1, cArrayPos2}, positionX, positionY, this, 3, kind);
    }

    /**
     * Builds a sprite from the resource's int data, with its image taken from element 8.
     */
    public final Sprite createSprite(int resourceId, int absoluteX, int absoluteY, int layer) {
        return new Sprite(resourceId, ResourceLoader.getIntData(resourceId), ResourceLoader.getImage(ResourceLoader.getIntData(resourceId)[8]), absoluteX, absoluteY, this, layer);
    }

    /**
     * Positions outside the map are never passable, including x 0. Types 1, 3 and 4 block. Type 2
     * blocks only its lower half. All other types pass.
     */
    public static boolean isPassable(Sprite sprite) {
        boolean triangle = true;
        if (sprite.x <= 0 || sprite.x >= tileMap[0].length * tileWidth) {
            return false;
        }
        if (sprite.y < 0 || sprite.y >= tileMap.length * tileHeight) {
            return false;
        }
        int row = sprite.y / tileHeight;
        switch (tileMap[row][sprite.x / tileWidth]) {
            case 1:
            case 3:
            case 4:
                triangle = false;
                break;
            case 2:
                triangle = sprite.y % tileHeight < tileHeight / 2;
                break;
            default:
                break;
        }
        return triangle;
    }

    /**
     * Draws the value right-aligned so its last digit ends at anchorX, with the bottom at y 15. A
     * negative value shows only the minus sign.
     */
    private void drawNumber(Graphics graphics, int value, int anchorX, int anchorY) {
        int digitWidth;
        if (value < 0) {
            digitWidth = minusImage.getWidth();
            int digitHeight = minusImage.getHeight();
            graphics.setClip(anchorX - digitWidth, 15 - digitHeight, digitWidth, digitHeight);
            graphics.drawImage(minusImage, anchorX - digitWidth, 15, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        // offset and width of each digit in the digit strip
        short[] digitMetrics = new short[]{0, 5, 5, 3, 8, 5, 13, 5, 18, 5, 23, 5, 28, 5, 33, 5, 38, 5, 43, 5};
        StringBuffer digits;
        (digits = new StringBuffer()).append(value);
        int digitHeight = digitImage.getHeight();
        // Digits go from last to first. Each is clipped to its slot, and the strip is shifted left
        // by the digit's offset. For 20 at x 32: 0 fills 27-32, then 2 (offset 8) fills 21-26 with
        // the strip drawn at 13.
        for (int i = digits.length() - 1; i >= 0; --i) {
            int digit = Character.digit(digits.charAt(i), 10);
            digitWidth = digitMetrics[(digit << 1) + 1];
            graphics.setClip(anchorX - digitWidth, 15 - digitHeight, digitWidth, digitHeight);
            graphics.drawImage(digitImage, anchorX - digitWidth - digitMetrics[digit << 1], 15, Graphics.BOTTOM | Graphics.LEFT);
            anchorX -= digitWidth + 1;
        }
    }

    /**
     * Also nulls the static grids, so the static helpers need loadLevel to run again before use.
     */
    public final void release() {
        super.release();
        tileMap = null;
        tileImages = null;
        digitImage = null;
        minusImage = null;
        hudFrame = null;
        hudPanelA = null;
        hudBar = null;
        hudPanelB = null;
        hudPanelC = null;
        hudPanelD = null;
    }

    public final void handleEvent(short eventType, Object source) {
        switch (eventType) {

            case 13:
                // Event 13 adds a random dragon at each layer-0 sprite of kind 321.
                for (int i = layers[0].size() - 1; i >= 0; i--) {
                    Sprite element = (Sprite) layers[0].elementAt(i);
                    if (element.kind == 321) {
                        addSprite(createEntity(321, element.x, element.y));
                    }
                }
                return;
            case 14:
                // Event 14 drops four layer-4 sprites from y -16 at two to five tiles across. Each
                // gets action 34 with its target, and the last argument grows by 30 per sprite.
                int[] spriteIds = new int[]{
                        311,
                        314,
                        313,
                        312
                };
                int[] offsetsX = new int[]{
                        tileWidth * 2,
                        tileWidth * 3,
                        tileWidth * 4,
                        tileWidth * 5
                };
                int[] offsetsY = new int[]{
                        tileHeight,
                        tileHeight * 2 / 3,
                        tileHeight,
                        tileHeight * 2 / 3
                };

                for (int i = 0; i < spriteIds.length; ++i) {
                    Sprite sprite = createSprite(spriteIds[i], offsetsX[i], -16, 4);
                    Action action = new Action(sprite, 34, new int[]{
                            offsetsX[i],
                            offsetsY[i]
                    }, i * 30);
                    addAction(action);
                    addSprite(sprite);
                }
                // timed on the cursor, which a respawn of the hero leaves alone
                Action action = new Action(cursor, 8, (short) 12, 350);
                addAction(action);
                return;
            case 16:
                // Event 16 stores the sending Trigger as the barrier.
                this.barrier = (Trigger) source;
                return;
            case 17:
                this.barrier = null;
                Action action2 = new Action(cursor, 35, new int[]{
                        100
                }, 0);
                addAction(action2);
                return;
            default:
                super.handleEvent(eventType, source);
                return;
        }
    }

    /**
     * The sprite is always moved to layer 3, whatever layer is passed.
     */
    public final void moveToFront(Sprite sprite, int layer) {
        layers[sprite.layer].removeElement(sprite);
        layers[3].addElement(sprite);
    }
}

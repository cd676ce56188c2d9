/*
 * Runs one playable level: it reads a level's byte data into a grid of collision kinds and a grid
 * of background images, spawns the level's sprites and actors, and each frame draws a scrolling
 * background, the sprite layers and a HUD. The camera follows selectedSprite, limited by per-level
 * camera regions and, in mode 6, by a one-way scroll floor and an optional barrier zone. Static
 * helpers (isBlocked, moveSprite, settleSprite) let any sprite test and resolve movement against
 * the tile grid. They read static fields that the constructor and loadLevel fill in. The expected
 * order is the constructor, then initScreen, then placeSprite for the player, and after that paint
 * and flush every frame.
 */
package game.map;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.game.MessageListener;
import app.game.ResourceCache;
import app.game.Sprite;
import app.game.SpriteAction;
import app.game.SpriteWorld;

/**
 * The static fields below belong to the class, not to one screen, so only one level's data is live
 * at a time. Building a new screen resets levelIndex, gameMode and barrier, and initScreen then
 * replaces tileWidth, tileHeight, tileMap and tileImageGrid.
 */
public class MapScreen extends SpriteWorld {

	public static final int LAYER_0 = 0;
	public static final int LAYER_1 = 1;
	public static final int LAYER_2 = 2;
	public static final int LAYER_3 = 3;
	public static final int LAYER_4 = 4;	
	public static final int LAYER_5 = 5;	
	public static final int LAYER_6 = 6;
	
	public static final int PART_0 = 0;
	public static final int PART_1 = 1;
	public static final int PART_2 = 2;
	public static final int PART_3 = 3;
	public static final int PART_4 = 4;	
	
	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_6 = 6;
	public static final int KIND_9 = 9;
	public static final int KIND_11 = 11;
	public static final int KIND_16 = 16;
	
	public boolean enabled = true;
	
	//Sprite IDs
	public static final int SPRITE_700 = 700;
	public static final int SPRITE_701 = 701;
	public static final int SPRITE_702 = 702;
	public static final int SPRITE_703 = 703;
	public static final int SPRITE_704 = 704;
	public static final int SPRITE_705 = 705;
	public static final int SPRITE_706 = 706;
	public static final int SPRITE_707 = 707;
	public static final int SPRITE_708 = 708;
	public static final int SPRITE_709 = 709;
	public static final int SPRITE_710 = 710;
	public static final int SPRITE_711 = 711;
	public static final int SPRITE_712 = 712;
	public static final int SPRITE_713 = 713;
	public static final int SPRITE_714 = 714;
	public static final int SPRITE_715 = 715;
	public static final int SPRITE_716 = 716;
	public static final int SPRITE_717 = 717;
	public static final int SPRITE_718 = 718;
	public static final int SPRITE_719 = 719;
	public static final int SPRITE_723 = 723;
	public static final int SPRITE_724 = 724;
	public static final int SPRITE_725 = 725;
	public static final int SPRITE_726 = 726;
	public static final int SPRITE_727 = 727;
	public static final int SPRITE_733 = 733;
	public static final int SPRITE_734 = 734;
	public static final int SPRITE_735 = 735;
	public static final int SPRITE_736 = 736;
	public static final int SPRITE_738 = 738;
	public static final int SPRITE_739 = 739;
	public static final int SPRITE_740 = 740;
	public static final int SPRITE_741 = 741;
	public static final int SPRITE_742 = 742;
	public static final int SPRITE_744 = 744;
	public static final int SPRITE_745 = 745;
	public static final int SPRITE_746 = 746;
	public static final int SPRITE_749 = 749;
	public static final int SPRITE_750 = 750;
	public static final int SPRITE_751 = 751;
	public static final int SPRITE_752 = 752;
	public static final int SPRITE_753 = 753;
	public static final int SPRITE_754 = 754;
	public static final int SPRITE_755 = 755;
	public static final int SPRITE_756 = 756;
	public static final int SPRITE_757 = 757;
	public static final int SPRITE_758 = 758;
	public static final int SPRITE_759 = 759;
	public static final int SPRITE_760 = 760;
	public static final int SPRITE_801 = 801;
	
	//Item IDs
	public static final int ITEM_28 = 28;
	public static final int ITEM_47 = 47;
	public static final int ITEM_50 = 50;
	public static final int ITEM_52 = 52;
	public static final int ITEM_53 = 53;
	public static final int ITEM_54 = 54;
	public static final int ITEM_55 = 55;
	public static final int ITEM_1000 = 1000;
	public static final int ITEM_1019 = 1019;
	public static final int ITEM_1020 = 1020;
	
	public static final int ITEM_2 = 2;
	public static final int ITEM_199 = 199;
	public static final int ITEM_205 = 205;
	
	public static final int ITEM_298 = 298;
	public static final int ITEM_299 = 299;
	public static final int ITEM_300 = 300;
	public static final int ITEM_301 = 301;
	public static final int ITEM_302 = 302;
	public static final int ITEM_303 = 303;
	public static final int ITEM_304 = 304;
	public static final int ITEM_305 = 305;
	public static final int ITEM_306 = 306;
	public static final int ITEM_307 = 307;
	public static final int ITEM_308 = 308;
	public static final int ITEM_309 = 309;
	public static final int ITEM_310 = 310;
	public static final int ITEM_311 = 311;
	public static final int ITEM_312 = 312;
	public static final int ITEM_313 = 313;
	public static final int ITEM_314 = 314;
	public static final int ITEM_315 = 315;
	
	public static final int ITEM_317 = 317;
	public static final int ITEM_318 = 318;
	public static final int ITEM_319 = 319;
	public static final int ITEM_320 = 320;
	public static final int ITEM_321 = 321;
	
	public static final int ITEM_225 = 225;
	public static final int ITEM_273 = 273;
	public static final int ITEM_316 = 316;
	public static final int ITEM_347 = 347;
	public static final int ITEM_348 = 348;
	public static final int ITEM_349 = 349;
	public static final int ITEM_353 = 353;
	public static final int ITEM_354 = 354;
	
	public static final int ITEM_197 = 197;
	public static final int ITEM_198 = 198;
	public static final int ITEM_359 = 359;
	public static final int ITEM_360 = 360;
	
	public static final int ITEM_343 = 343;
	
	public static final int ITEM_187 = 187;
	
	public static final int ITEM_366 = 366;
	public static final int ITEM_367 = 367;
	public static final int ITEM_368 = 368;
	public static final int ITEM_369 = 369;
	public static final int ITEM_370 = 370;
	public static final int ITEM_371 = 371;
	
	protected Object slotA;
	protected Object slotB;
	protected Object slotC;
	protected Object slotD;
	protected Object slotE;
	protected Object slotF;
	
	/**
	 * Static so that the static collision helpers can reach the level's tile size and mode without
	 * an instance. levelIndex and gameMode come from the constructor, and tileWidth and tileHeight
	 * come from loadLevel.
	 */
	protected static int levelIndex, tileWidth, tileHeight, mapOffsetX, mapOffsetY, gameMode;
	
	/**
	 * One collision kind per tile, indexed [row][column]; cells the level data never names stay 0.
	 * In the helpers below, 1 is solid, 2 is solid in its lower half, 3 and 4 have a surface whose
	 * height changes across the tile, and 0 and 5 let a sprite fall, with 5 also calling onEnd
	 * near its bottom.
	 */
	protected static int[][] tileMap;		
	/**
	 * Image ids indexed [row][column], one per 88x44 background cell, filled from kind-0 entries
	 * of the level data and passed to getImage by drawTiles.
	 */
	protected static int[][] tileImageGrid;
	private Image digitsImage;
	private Image negativeImage;
	
	public static final int CELL_WIDTH = 88;
	public static final int CELL_HEIGHT = 44;
	
	/**
	 * Stride of one camera region inside a cameraRegions row: left, right, top, bottom.
	 */
	public static final short BLOCK_4 = 4;
	
	/**
	 * Used only in mode 6, as the lowest view x the camera may show; it only ever grows.
	 */
	public int scrollPosition;
	private Sprite hudLeft;
	private Sprite hudNormal;
	private Sprite hudRight;
	private Sprite hudAlt1;
	private Sprite hudAlt2;
	private Sprite hudAlt3;
	private Sprite hudButton;	
	/**
	 * The actor the camera follows in paint; placeSprite sets it to the player.
	 */
	public Actor selectedSprite;
	/**
	 * flush reads these two flags each frame; removing is tested first, so it wins when both are
	 * set.
	 */
	public boolean removing = false;
	public boolean failed = false;
	/**
	 * Set by message 16 and cleared by message 17 or a new screen; while set, it limits both the
	 * camera and the player's moves.
	 */
	private static TriggerZone barrier = null;
	
	// Camera regions per level, in tiles: { left, right, top, bottom } repeated
	private static final short[][] cameraRegions = {

		{ 31, 50, 2, 6, 0, 36, 0, 4},
  	 	{ 0, 56, 0, 4}, 
		{ 0, 90, 0, 4}, 
		{ 0, 8, 0, 4}	
	
	}; 	

	/**
	 * Constructor Instantiates an instance of this class
	 */
	public MapScreen(final int level, final MessageListener listener, final short mode) {
		
		super(5, false, false);
		// levelIndex picks both the level bytes in initScreen and the row of cameraRegions in
		// findRegion, so it must be 0 to 3.
		levelIndex = level;
		this.listener = listener;
		gameMode = mode;
		
		scrollPosition = 0;
		// barrier is static too, so it is cleared here. Otherwise a new screen would keep the
		// previous level's scroll and movement limit.
		barrier = null;
		
	}

	/**
	 * Must run once before placeSprite, paint and flush. It builds the HUD sprites that flush and
	 * drawHud use, and the digit images that drawNumber uses. Through loadLevel it allocates
	 * tileMap and tileImageGrid, which the helpers and drawTiles index. It also sets sorted, and
	 * paint returns at once while that is false.
	 */
	public final void initScreen() {
		
		hudLeft = createSprite(SPRITE_754, 0, 6, 4);		
		hudNormal = createSprite(SPRITE_757, 115, 6, 4);
		hudRight = createSprite(SPRITE_755, 147, 6, 4);
		hudAlt1 = createSprite(SPRITE_756, 115, 6, 4);
		hudAlt2 = createSprite(SPRITE_758, 115, 6, 4);
		hudAlt3 = createSprite(SPRITE_759, 115, 6, 4);
		hudButton = createSprite(ITEM_354, 0, 21, 0);
		hudButton.visible = false;
		// Right-aligns the button on the 176-pixel-wide screen with a 2-pixel margin; a 20-pixel
		// frame gives x 154.
		hudButton.x = 176 - hudButton.frameWidth - 2;
		
		// Element 8 of a layout is the image id throughout this class; these two images are the
		// strips that drawNumber clips its glyphs from.
		digitsImage = GameCanvas.resources.getImage(ResourceCache.getLayout(ITEM_320)[8]);	
		negativeImage = GameCanvas.resources.getImage(ResourceCache.getLayout(SPRITE_760)[8]);
		
		// The level's bytes are fetched by levelIndex, so the index doubles as the resource index
		// of the map data.
		loadLevel(ResourceCache.getRawBytes(levelIndex));
		active = true;
		sorted = true;
		
	}
	
	/**
	 * offsetX and offsetY are not used: the screen always draws from its own view position.
	 */
	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		
		if (!sorted) {
			return;
		}
				
		graphics.setClip(0, 0, 176, 220);
		// Scrolling happens first so that drawTiles and the sprite pass both use this frame's
		// viewX and viewY. drawHud runs last so its black bars cover anything drawn outside the
		// tile area.
		scrollToSprite(selectedSprite, true);
		drawTiles(graphics, viewX, viewY);
		super.paint(graphics, 0, -22);
		drawHud(graphics);
				
	}
	
	/**
	 * Method for painting the scrolling background from the view position that scrollToSprite sets
	 */
	private void drawTiles(final Graphics g, final int left, final int top) {
		
		// Cells are 88x44 and the tile area is 176x176, so two columns and four rows fit exactly,
		// and a non-zero offset needs one more of each. For left = 100: column 1, offset 12, three
		// columns drawn at -12, 76 and 164.
		final int tileCol = left / CELL_WIDTH;
		final int tileRow = top / CELL_HEIGHT;
		final int offX = left % CELL_WIDTH;
		final int offY = top % CELL_HEIGHT;
		final int rowSpan = offY == 0 ? 4 : 5;
		final int colSpan = offX == 0 ? 2 : 3;
		
		int extraX = 0;
		int extraY = 0;
		// Columns advance by drawX; every column restarts drawY at 22, just below the top HUD bar.
		int drawX = 0;
		
		for (int c = 0; c < colSpan; c++) {
			
			int drawY = 22;
			
			for (int r = 0; r < rowSpan; r++) {
				
				// A null image leaves that cell undrawn, so whatever was painted there earlier
				// shows through.
				final Image image = GameCanvas.resources.getImage(tileImageGrid[tileRow + r][tileCol + c]);
				
				if (image != null) {
					g.drawImage(image, drawX - offX, drawY - offY, Graphics.TOP | Graphics.LEFT);
				}
				
				drawY += CELL_HEIGHT;
				
			}
			
			drawX += CELL_WIDTH;
			
		}	
		
	}

	/**
	 * Method for displaying the HUD
	 */
	private void drawHud(final Graphics g) {
		
		// The clip is reset because drawTiles and the sprite pass may have left a different one.
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		// The bars cover the rows drawTiles draws past the 176-pixel tile area. With offY 10, the
		// first row starts at y 12 and the fifth ends at y 232.
		g.fillRect( 0, 0, 176, 22);
		g.fillRect( 0, 198, 176, 22);
		
		hudLeft.paint(g, 0, 0);
	
		// There is no player before placeSprite, so until then only the left piece and the button
		// are drawn.
		if (GameCanvas.instance.world != null) {
			
			Sprite hud;
			
			// The middle HUD piece depends on the primary weapon type: 3, 2 and 5 each have their
			// own sprite, and any other value uses hudNormal.
			switch(GameCanvas.instance.world.primaryWeapon.weaponType) {
				
				case 3:
					hud = hudAlt1;
					break;
				case 2:
					hud = hudAlt2;
					break;
				case 5:
					hud = hudAlt3;
					break;
				default:
					hud = hudNormal;
					break;
					
			}
			
			hud.paint(g, 0, 0);			
			hudRight.paint(g, 0, 0);
			g.setColor(255, 146, 58);
			// The bar is frameCount pixels wide from x 37, and the clip matches it; a frameCount
			// of 50 fills x 37 to 86. drawNumber sets its own clip for each glyph afterwards.
			g.setClip(37, 12, GameCanvas.instance.world.frameCount, 4);
			g.fillRect(37, 12, GameCanvas.instance.world.frameCount, 4);
			
			// x is the right edge of the number and y its bottom line, since drawNumber lays
			// digits out leftward from x.
			drawNumber(g, GameCanvas.instance.livesLeft, 32, 18);
			drawNumber(g, GameCanvas.instance.world.primaryWeapon.shotsLeft, 146, 18);
			drawNumber(g, GameCanvas.instance.world.secondaryWeapon.shotsLeft, 175, 18);
			
		}
		
		if (hudButton.visible) {
			hudButton.paint(g, 0, 0);
		}
	}
	
	/**
	 * Loads the tile map, the background tiles and the sprites of a level from its map data.
	 */
	private void loadLevel(final byte[] data) {
		
		final ByteArrayInputStream s = new ByteArrayInputStream(data);

		try {
			
			Sprite sprite = null;
			int cmd;			
			// Layout of the data: one skipped byte, then map width and height in tiles as 32-bit
			// values, then tile width and tile height as one byte each.
			s.read();
			
			final int width = ResourceCache.readInt32(s);
			final int height = ResourceCache.readInt32(s);
			
			tileWidth = s.read();
			tileHeight = s.read();
			tileMap = new int[height][width];
			
			// The background grid covers the map's pixel size in whole cells, truncated. A map 40
			// tiles wide with 16-pixel tiles is 640 pixels, giving 7 columns (616 pixels).
			final int tileImageCols = (width * tileWidth) / CELL_WIDTH;
			final int tileImageRows = (height * tileHeight) / CELL_HEIGHT;			
			tileImageGrid = new int[tileImageRows][tileImageCols];
			
			// Collision entries are a kind byte and two 16-bit tile coordinates, repeated until a
			// kind byte of 6, which ends the section and so can never be stored as a tile.
			while ((cmd = s.read()) != 6) {
				
				final int x = ResourceCache.readInt16(s);
				final int y = ResourceCache.readInt16(s);
				tileMap[y][x] = cmd;
				
			}
			
			// Object entries run to the end of the stream: a kind byte, then a 16-bit layout id
			// and 16-bit pixel x and y. Kind 1 adds a sprite on layer 0, or a TriggerZone when
			// layout[5] is 16. Kind 2 adds a sprite on layer 4. Kind 0 sets one background cell.
			// Any other kind is read and skipped.
			while ((cmd = s.read()) != -1) {
				
				final int id = ResourceCache.readInt16(s);
				final int x = ResourceCache.readInt16(s);
				final int y = ResourceCache.readInt16(s);
				
				final int[] layout = ResourceCache.getLayout(id);			
				// Reset per entry so that kind 0 and unknown kinds never reach the action check
				// with the previous entry's sprite.
				sprite = null;
				
				switch (cmd) {
					
					case 1:
						if (layout[5] == KIND_16) {
							addSprite(sprite = new TriggerZone(id, layout, x, y, this, 0));
						} else {
							addSprite(sprite = new Sprite(id, layout, GameCanvas.resources.getImage(layout[8]), x, y, this, 0));
						}						
						break;
					case 2:
						addSprite(sprite = new Sprite(id, layout, GameCanvas.resources.getImage(layout[8]), x, y, this, 4));
						break;
					case 0:
						// Pixel coordinates become cell indices; x 200 and y 50 set cell [1][2].
						tileImageGrid[y / CELL_HEIGHT][x / CELL_WIDTH] = layout[8];						
						break;
				
				}
				
				// Sprites with mode 11 or anim id 701 are each given a type-12 SpriteAction as
				// soon as they are added.
				if (sprite != null && (sprite.mode == KIND_11 || sprite.animId == SPRITE_701)) {
					addAction(new SpriteAction(sprite, 12, 0));
				}
				
			}
			
			s.close();
			sprite = null;
			
		} catch (Exception e) {
		}
	
	}

	/**
	 * Per-frame update: passes the key state to the player and handles the end of the level
	 */
	public void flush() {
			
		super.flush();
		// hudButton is never passed to addSprite in this class, so it is updated here by hand.
		hudButton.update();
		
		// The comparison is exact, so it matches only when one of these keys alone was released
		// this frame.
		if (GameCanvas.releasedKeys == GameCanvas.KEY_POUND || GameCanvas.releasedKeys == GameCanvas.SOFT_KEY_RIGHT) {
			GameCanvas.instance.sendMessage(GameCanvas.CMD_PAUSE, this);
		}

		if (GameCanvas.instance.world != null) {
			
			// The player's flags are overwritten with the held keys, and then the released keys
			// are cleared. Clearing first would be undone by the assignment.
			GameCanvas.instance.world.actionFlags = GameCanvas.heldKeys;
			GameCanvas.instance.world.clearFlag(GameCanvas.releasedKeys);
			
		}
		
		// removing saves the game, then takes the player out of its layer but leaves it in
		// GameCanvas.instance.world, where placeSprite can reuse it. failed does the same without
		// saving. Neither flag is reset here.
		if (removing) {
			
			GameCanvas.instance.saveGame();
			layers[GameCanvas.instance.world.layer].removeElement(GameCanvas.instance.world);
			listener.sendMessage(GameCanvas.CMD_START_LEVEL, this);
			
		} else if (failed) {
			
			layers[GameCanvas.instance.world.layer].removeElement(GameCanvas.instance.world);
			listener.sendMessage(GameCanvas.CMD_RESTART, this);
			
		}
				
	}
		
	/**
	 * Creates the player character, or places the existing one, at the given position
	 */
	public final void placeSprite(final GameWorld p, final int x, final int y) {
		
		if (p == null) {
			GameCanvas.instance.world = new GameWorld( new Sprite[] { 
				createSprite(SPRITE_704, 0, 0, 2),
				createSprite(SPRITE_702, 0, 0, 2),
				createSprite(SPRITE_703, 0, 0, 2),
				createSprite(SPRITE_705, 0, 0, 2),
				createSprite(SPRITE_709, 0, 0, 2),
	    		createSprite(SPRITE_708, 0, 0, 2),
				createSprite(SPRITE_706, 0, 0, 2),
				createSprite(SPRITE_707, 0, 0, 2),
				createSprite(SPRITE_733, 0, 0, 2),
				createSprite(SPRITE_744, 0, 0, 2),
				createSprite(SPRITE_741, 0, 0, 2)
			}, x, y, this, 2);
			
			// When continuing a saved game, lives and stats come from saveData slots 1 to 5.
			if (GameCanvas.instance.continueSaved) {
				GameCanvas.instance.livesLeft = GameCanvas.instance.saveData[1];
				GameCanvas.instance.world.frameCount = GameCanvas.instance.saveData[2];
				// The weapon is set before the shot counts, so the saved counts are the last
				// values written.
				GameCanvas.instance.world.setPrimaryWeapon(GameCanvas.instance.saveData[3]);
				GameCanvas.instance.world.primaryWeapon.shotsLeft = (short) GameCanvas.instance.saveData[4];
				GameCanvas.instance.world.secondaryWeapon.shotsLeft = (short) GameCanvas.instance.saveData[5];				
			}		
			
		} else {
			GameCanvas.instance.world.x = x;
			GameCanvas.instance.world.y = y;
			GameCanvas.instance.world.setWorld(this);
		}

		addSprite(GameCanvas.instance.world);
		selectedSprite = GameCanvas.instance.world;
		// Without smoothing, the view jumps straight to the player instead of gliding from where
		// the previous level left it.
		scrollToSprite(GameCanvas.instance.world, false);

	}

	/**
	 * Moves current a quarter of the way towards target, or returns target when they are close
	 */
	private static int smoothStep(final int target, final int current) {
		// The snap is needed for small positive gaps: a difference of 1 to 3 shifts to 0, so
		// current would never reach target.
		if (Math.abs(target - current) < 4) {
			return target;
		}
		// >> binds looser than -, so this is (target - current) >> 2. target = 100 and current =
		// 20 give 40, and differences below 4 snap to target.
		return (target - current >> 2) + current;
	}

	/**
	 * Scrolls the view to follow the given actor, keeping the view inside the camera regions of the level
	 */
	private void scrollToSprite(final Actor s, final boolean smooth) {
		
		 // With no actor, or one in state 3, the view stays where it is.
		 if (s == null || s.state == 3) {
			return;
		}
		
		int worldX;
		int worldY;
		final int worldWidth = 176;
		final int worldHeight = 176;
		final int frameWidth = s.frameWidth / 2;
		final int frameHeight = s.frameHeight;
		final int centerX = worldWidth / 6;

		// Both view sizes are 176, so worldHeight / 6 * 5 is 145 and centerX is 29. Facing right
		// at x 300, the view starts at 271, leaving room ahead. Facing left with a 20-pixel frame,
		// it starts at 300 + 10 - 145 = 165.
		worldX = s.facing == -1 ? (s.x + frameWidth) - worldHeight / 6 * 5 : s.x - centerX;		
		// When dead is set, the sprite is centred vertically. Otherwise its bottom sits one tile
		// above the view's lower edge: y 200 with 16-pixel tiles gives 40, which puts the sprite's
		// bottom at 160 of 176.
		worldY = s.dead ? s.y - (frameHeight + worldWidth) / 2 : s.y + tileHeight - worldWidth;
		
		if (s instanceof GameWorld) {
			
			switch (gameMode) {
			
				// In mode 6 the view never scrolls back left. scrollPosition trails at most 176
				// pixels behind worldX and acts as a floor. A barrier also caps the view's
				// right edge at its own right edge.
				case 6: 
					
					// With scrollPosition 300 and worldX 500, the floor rises to 324. If the
					// player then walks back so worldX is 310, worldX is raised to 324.
					if (scrollPosition < worldX - 176) {
						
						scrollPosition = worldX - 176;
						
					} else if (scrollPosition >= worldX) {		
					
						worldX = scrollPosition;
						
					} 
					
					if (barrier != null && worldX + 176 >= barrier.x + barrier.frameWidth) {
						
						worldX = barrier.x + barrier.frameWidth - 176;
					
					}
					
					break;					
				
			}
			
		} 

		int k = -1;
		int freeX = -1;
		// Corners in clockwise order from top-left: 0 top-left, 1 top-right, 2 bottom-right, 3
		// bottom-left. k ends as the last corner inside a region, and freeX as the last one
		// outside.
		final int corners[][] = { { worldX, worldY }, {
				worldX + worldHeight, worldY }, {
				worldX + worldHeight, worldY + worldWidth },
				{ worldX, worldY + worldWidth } };

		int count = 0;
		final int[][] found = new int[corners.length][];
		
		for (int i = 0; i < corners.length; i++) { 
			found[i] = findRegion(corners[i][0], corners[i][1]);
			
			if (found[i] != null) {
				count++;
				k = i;
			} else {
				freeX = i;
			}
		}

		int deltaX = 0;
		int deltaY = 0;
		
		// xLookup gives the corner with the same x and the other y (0 and 3, 1 and 2); yLookup
		// gives the corner with the same y and the other x (0 and 1, 2 and 3).
		final int[] xLookup = { 3, 2, 1, 0 };
		final int[] yLookup = { 1, 0, 3, 2 };
		
		switch (count) {
			case 0: 
				break;
			case 1: 
				// With one corner inside, its horizontal and vertical neighbours are pulled onto
				// that region's edges. If only the top-left is inside a region ending at x 640 and
				// worldX is 500, the top-right at 676 gives deltaX -36.
				deltaX = horizontalOffset(yLookup[k], corners[yLookup[k]][0], found[k][0], found[k][1]);
				deltaY = verticalOffset(xLookup[k], corners[xLookup[k]][1], found[k][2], found[k][3]);
				break;
			case 2: 
				// Two corners inside: top outside, shift down to the region top; bottom outside,
				// shift up; left outside, shift right; right outside, shift left. Any other pair,
				// such as opposite corners, leaves the view unmoved.
				if (k == 3 && freeX == 1) { 
					deltaY = verticalOffset(xLookup[k], corners[xLookup[k]][1], found[k][2], found[k][3]); 
				} else if (k == 1 && freeX == 3) { 
					deltaY = verticalOffset(xLookup[k], corners[xLookup[k]][1], found[k][2], found[k][3]); 
				} else if (k == 2 && freeX == 3) {
					deltaX = horizontalOffset(freeX, corners[freeX][0], found[k][0], found[k][1]);
				} else if (k == 3 && freeX == 2) {
					deltaX = horizontalOffset(freeX, corners[freeX][0], found[k][0], found[k][1]);
				}
				break;
			case 3: 
				// The one corner outside gets both shifts. The vertical shift is kept, and the
				// horizontal one dropped, only if the sprite's full height (s.y - frameHeight to
				// s.y) would still fit in the shifted view. Otherwise only the horizontal shift is
				// kept.
				deltaX = horizontalOffset(freeX, corners[freeX][0], found[yLookup[freeX]][0], found[yLookup[freeX]][1]);
				deltaY = verticalOffset(freeX, corners[freeX][1], found[xLookup[freeX]][2], found[xLookup[freeX]][3]);
				if (!(worldY + deltaY <= s.y - s.frameHeight && worldY + deltaY + worldWidth >= s.y)) {
					deltaY = 0;
				} else {
					deltaX = 0;
				}
				break;
		}
		
		worldX += deltaX;
		worldY += deltaY;
		
		// viewX receives the horizontal position and viewY the vertical one, the order in which
		// paint passes them to drawTiles. With smooth set, each call covers a quarter of the
		// remaining distance.
		viewY = smooth ? smoothStep(worldY, viewY) : worldY;
		viewX = smooth ? smoothStep(worldX, viewX) : worldX;
	
	}

	/**
	 * Moves a left corner (0 or 3) onto low, or a right corner onto high. Corner 1 at x 676 with
	 * high 640 gives -36.
	 */
	private int horizontalOffset(final int corner, final int edge, final int low, final int high) {
		return corner == 0 || corner == 3 ? low - edge : high - edge;
	}

	/**
	 * Moves a top corner (0 or 1) onto low, or a bottom corner onto high.
	 */
	private int verticalOffset(final int corner, final int edge, final int low, final int high) {
		return corner == 0 || corner == 1 ? low - edge : high - edge;
	}

	/**
	 * Returns the pixel bounds of the camera region that contains the given point, or null
	 */
	private int[] findRegion(final int x, final int y) {
		
		// Each row of cameraRegions holds groups of four, so level 0 has two regions and the others
		// one. levelIndex must be 0 to 3.
		final int regionCount = cameraRegions[levelIndex].length / 4;

		for (int i = 0; i < regionCount; i++) {
			// Region bounds are stored in tiles and scaled to pixels; left and top are inclusive,
			// right and bottom exclusive. Level 1's { 0, 56, 0, 4 } with 16-pixel tiles covers x 0
			// to 895 and y 0 to 63.
			if (x < cameraRegions[levelIndex][i * BLOCK_4] * tileWidth || x >= cameraRegions[levelIndex][i * BLOCK_4 + 1] * tileWidth || y < cameraRegions[levelIndex][i * BLOCK_4 + 2]
					* tileHeight || y >= cameraRegions[levelIndex][i * BLOCK_4 + 3] * tileHeight) {
				continue;
			}
			// The first region containing the point wins, and a new array is returned on each
			// call.
			return new int[] { cameraRegions[levelIndex][i * BLOCK_4] * tileWidth, 
							   cameraRegions[levelIndex][i * BLOCK_4 + 1] * tileWidth, 
							   cameraRegions[levelIndex][i * BLOCK_4 + 2] * tileHeight, 
							   cameraRegions[levelIndex][i * BLOCK_4 + 3] * tileHeight };
		}

		return null;

	}

	/**
	 * Checks the column ahead of a sprite for tiles of kind 0 or 5, from its row down to three rows below
	 */
	public static final boolean isBlocked(final Sprite s, final int dir) {
		
		int col;
		int row;
		boolean flag = false;
		final int movement = (s.speed + s.extra) * dir;
		// The column tested is one step ahead at the leading edge: the right edge when moving
		// right, the left edge otherwise. It is then clamped to the map.
		col = (s.x + movement + (movement > 0 ? s.frameWidth : 0)) / tileWidth;
		row = (s.y - 1) / tileHeight;		
		col = col <= 0 ? 0 : col >= tileMap[0].length ? tileMap[0].length - 1	: col;
		
		final int gridHeight = tileMap.length - row - 1;
	
		// The cases fall through, so up to four rows are tested, from three rows below down to the
		// sprite's own row. Near the bottom fewer are tested: with row at height - 2, only row + 1
		// and row are checked.
		switch (gridHeight > 3 ? 3 : gridHeight) {
		
			case 3:
				flag |= tileMap[row + 3][col] == 5 || tileMap[row + 3][col] == 0;
			case 2:
				flag |= tileMap[row + 2][col] == 5 || tileMap[row + 2][col] == 0;
			case 1:
				flag |= tileMap[row + 1][col] == 5 || tileMap[row + 1][col] == 0;
			case 0:
				flag |= tileMap[row][col] == 5 || tileMap[row][col] == 0;
		
		}

		return flag;
		
	}
	
	/**
	 * General movement function for detecting when Player & Monsters moving along level boundaries.  Determines 
	 * movement based on specific criteria, such as presence of obstacles.
	 */
	public static final void moveSprite(final Sprite s, final int dir, final int viewX, final int viewY) {
		
		int newCol;
		int newRow;
		final int movement = (s.speed + s.extra) * dir;
		// newX is the leading edge after the step, so a rightward move tests the sprite's right
		// side.
		final int newX = s.x + movement + (movement > 0 ? s.frameWidth : 0);
		newCol = newX / tileWidth;
		
		if (s instanceof GameWorld) {
			switch (gameMode) {
				case 6: 
					// In mode 6 the player cannot move to or left of viewX. With a barrier
					// present, it also cannot pass that barrier's right edge.
					if (newX <= viewX) {
						return;
					}
					break;				
			}
			// This test sits outside the switch, so the barrier limits the player in every mode. A
			// blocked move returns with x unchanged.
			if (barrier != null && newX > barrier.x + barrier.frameWidth) {
				return;
			}
		}

		// Moves past either map edge are clamped: to 0 on the left, and on the right to frameWidth
		// + 1 pixels before the map's end.
		if (newX <= 0) {
			s.x = 0;
			return;
		} else if (newX >= tileMap[0].length * tileWidth) {
			s.x = tileMap[0].length * tileWidth - s.frameWidth - 1;
			return;
		}
		
		newRow = (s.y - 1) / tileHeight;
		
		// Kind 1 stops the sprite one pixel short of the tile. Moving right into column 10 with
		// 16-pixel tiles and a 12-pixel frame gives x 147. Kind 2 lifts the sprite to the
		// half-tile floor and lets it pass. Kind 5 calls onEnd within 4 pixels of the row's
		// bottom, and only the player moves on.
		switch (tileMap[newRow][newCol]) {
			case 1:
				s.x = movement < 0 ? ((newCol + 1) * tileWidth) + 1	: newCol * tileWidth - s.frameWidth - 1;
				break;
			case 2:
				newRow = newRow * tileHeight + tileHeight / 2;
				if (s.y > newRow) {
					s.y = newRow;
				}
				// frameWidth is taken back off, so x is again the left edge.
				s.x = newX - (movement > 0 ? s.frameWidth : 0);
				break;
			case 5:
				if(s.y >= (newRow + 1) * tileHeight - 4) {
					s.onEnd();
				}
				if (s == GameCanvas.instance.world) {
					s.x = newX - (movement > 0 ? s.frameWidth : 0);
				}
				break;
			default:
				s.x = newX - (movement > 0 ? s.frameWidth : 0);
				break;			
		}

	}

	/**
	 * Lets a sprite fall until it rests on a floor or slope tile, or the bottom of the map
	 */
	public static final void settleSprite(final Sprite s) {
		
		final int oldY = s.y;
		final int frameWidth = s.frameWidth / 2;
		// The tile column under the sprite's centre, clamped only at the right edge.
		int i = (s.x + frameWidth) / tileWidth;
		i = i >= tileMap[0].length ? tileMap[0].length - 1 : i;

		int height = tileMap.length * tileHeight;
		// The sprite falls at most 4 pixels per call.
		int j = 4;
		boolean flag = false;
		
		while (!flag) {
			
			final int k = s.y + j;
			
			// Past the map bottom, y is pinned to the last pixel row, so the row index read below
			// stays inside tileMap.
			if (k >= height) {
				s.y = height - 1;
			}
			
			final int l = s.y / tileHeight;
			
			switch (tileMap[l][i]) {
				case 2: 
					// Kinds 2, 3 and 4 stop at a surface: y becomes the nearer of the target and
					// the surface, and dead is set while the target is still above it. For kind 3
					// with 16-pixel tiles, row 5 and a centre offset of 4, the surface is 80 + 16
					// - 4 = 92. For kind 4 it is 80 + 4 = 84.
					final int i1 = l * tileHeight + tileHeight / 2;
					s.y = k > i1 ? i1 : k;
					s.dead = k < i1;					
					flag = true;
					break;	
				case 3: 
					final int j1 = tileHeight - (s.x + frameWidth) % tileWidth + l * tileHeight;
					s.y = k > j1 ? j1 : k;
					s.dead = k < j1;
					flag = true;
					break;
				case 4: 
					final int k1 = (s.x + frameWidth) % tileWidth + l * tileHeight;
					s.y = k > k1 ? k1 : k;
					s.dead = k < k1;
					flag = true;
					break;
				case 1: 
					// A solid tile puts the sprite one pixel above the tile's top.
					s.y = l * tileHeight - 1;
					flag = true;
					s.dead = false;					
					break;
				case 5: 
					if (s.y > (l + 1) * tileHeight - 4) {
						s.onEnd();
					}
				case 0: 
					if (k >= height) {
						s.y = height - 1;
						flag = true;
						s.dead = false;
					} else {
						// In an open tile, a target past the row's bottom moves the sprite to the
						// next row's top and loops to test that row. With oldY 78 and 16-pixel
						// tiles, the target 82 passes 80, so y becomes 80 and j becomes 2.
						// Otherwise the sprite stops mid-air at the target, with dead set.
						final int l1 = (l + 1) * tileHeight;
						if (k > l1) {
							j -= l1 - oldY;
							s.y = l1;
						} else {
							s.y = k;
							flag = true;
							s.dead = true;
						}
					}
					break;
			}
			
		}
		
	}

	/**
	 * Creates the station that the given npc launches  
	 */
	public final Station createStation(final Npc npc, final int x, final int y) {
		
		// Twelve frame sprites, ids 298 to 309 on layer 3, are handed to the station along with
		// npc. The station is returned without being added to any layer.
		return new Station(x, y, 0, this, new Sprite[] { 
			createSprite(ITEM_298, 0, 0, 3),
			createSprite(ITEM_299, 0, 0, 3),
			createSprite(ITEM_300, 0, 0, 3),
			createSprite(ITEM_301, 0, 0, 3),
			createSprite(ITEM_302, 0, 0, 3),
			createSprite(ITEM_303, 0, 0, 3),
			createSprite(ITEM_304, 0, 0, 3),
			createSprite(ITEM_305, 0, 0, 3),
			createSprite(ITEM_306, 0, 0, 3),
			createSprite(ITEM_307, 0, 0, 3),
			createSprite(ITEM_308, 0, 0, 3),
			createSprite(ITEM_309, 0, 0, 3)
		}, npc);
		
	}

	/**
	 * Creates the actor for the given item id, or null for an unknown id
	 */
	public final Actor createActor(final int itemID, final int x, final int y) {
		
		Actor actor = null;
		
		// Each case maps an item id to an actor kind; ITEM_347 and SPRITE_742 both give monster
		// kind 4. An unlisted id returns null, and no case adds the actor to a layer.
		switch (itemID) {
			case ITEM_53: 
				actor = (Actor)createAiSprite(x, y, (short)6);
				break;
			case ITEM_47: 
				actor = (Actor)createAiSprite(x, y, (short)2);
				break;
			case ITEM_50: 
				actor = (Actor)createAiSprite(x, y, (short)3);				
				break;
			case ITEM_52: 
				actor = (Actor)createAiSprite(x, y, (short)5);				
				break;
			case ITEM_55: 
				actor = (Actor)createAiSprite(x, y, (short)9);				
				break;
			case ITEM_273: 
				actor = (Actor)createMonster(x, y, (short)2);				
				break;
			case ITEM_316: 
				actor = (Actor)createMonster(x, y, (short)3);				
				break;
			case ITEM_347: 
				actor = (Actor)createMonster(x, y, (short)4);				
				break;
			case ITEM_54:  
				// The low bit of a random int picks kind 8 or 7.
				final boolean flip = (GameCanvas.random.nextInt() & 1) == 0;
				final short type = flip ? (short)8 : (short)7;
				actor = (Actor)createAiSprite(x, y, type);
				break;
			case ITEM_321: 
				final short[] properties = { 1, 3, 5, 9 };
				// The remainder can be negative, so abs keeps the index in 0 to 3: nextInt -7
				// gives -3, then 3, then kind 9.
				final short randomProperties = properties[Math.abs(GameCanvas.instance.random.nextInt() % properties.length)];
				actor = (Actor)createAiSprite(x, y, randomProperties);
				break;
			case SPRITE_718: 
				actor = (Actor)createAiSprite(x, y, (short)1);
				break;
			case ITEM_315: 
				// Unlike the other frames, the Npc's single sprite is created at x, y, not at 0,
				// 0.
				actor = new Npc(new Sprite[] { 
					createSprite(ITEM_317, x, y, 3) 
					}, x, y, this, 3);				
				break;
			case ITEM_353: 
				actor = new ChaserEnemy(new Sprite[] {
					createSprite(SPRITE_726, 0, 0, 3),
					createSprite(SPRITE_745, 0, 0, 3),
					createSprite(SPRITE_727, 0, 0, 3) 
					}, x, y, this, 3);					
				break;
			case ITEM_348: 
				actor = (Actor)createMonster(x, y, (short)5);				
				break;
			case ITEM_349: 
				actor = (Actor)createMonster(x, y, (short)6);				
				break;
			case SPRITE_742: 
				actor = (Actor)createMonster(x, y, (short)4);				
				break;
			
		}
		
		return actor;
		
	}
	
	/**
	 * Creates an AI-controlled actor of the given kind
	 */
	private Sprite createAiSprite(final int x, final int y, final short type) { 
		
		// Seven frame sprites on layer 3, identical for every kind; only type tells the actors
		// apart.
		final Sprite actor = new AiSprite(new Sprite[] {				
			createSprite(SPRITE_712, 0, 0, 3), 
			createSprite(SPRITE_711, 0, 0, 3), 
			createSprite(SPRITE_713, 0, 0, 3), 
			createSprite(SPRITE_715, 0, 0, 3), 
			createSprite(SPRITE_714, 0, 0, 3), 
			createSprite(ITEM_28, 0, 0, 3), 
			createSprite(SPRITE_740, 0, 0, 3) 			
		}, x, y, this, 3, type);
		
		return actor;
		
	}
	
	/**
	 * Creates a two-part monster; kinds 5 and 6 use their own graphics
	 */
	private Sprite createMonster(final int x, final int y, final short type) {
			
		Sprite up;
		Sprite down;
		
		// Kinds 5 and 6 use ITEM_319 and ITEM_318 for their two parts; every other kind uses
		// SPRITE_725 and SPRITE_746.
		if (type == 5 || type == 6) {			
			up = createSprite(ITEM_319, 0, 0, 3);
			down = createSprite(ITEM_318, 0, 0, 3);			
		} else {
			up = createSprite(SPRITE_725, 0, 0, 3);
			down = createSprite(SPRITE_746, 0, 0, 3);
		}
		
		final Sprite actor = new Monster(new Sprite[] { up, down }, x, y, this, 3, type);
		
		return actor;
		
	}
	
	/**
	 * Places a new sprite instance somewhere in the level.  Can also assign certain properties here.
	 */
	public final Sprite createSprite(final int id, final int x, final int y, final int layer) {
		
		final int[] layout = ResourceCache.getLayout(id);
		// The image is the one named by element 8 of the layout for id.
		return new Sprite(id, layout, GameCanvas.resources.getImage(ResourceCache.getLayout(id)[8]),
				x, y, this, layer);
		
	}
	
	/**
	 * A method which checks against the scrolling layer to ensure an actor is colliding/moving only within its 
	 * peramaters
	 */
	public final boolean canStandAt(final Sprite s) {
		
		boolean flag = true;
		
		// x 0 is rejected while y 0 is allowed, and points beyond the map also give false.
		if (s.x <= 0 || s.x >= tileMap[0].length * tileWidth) {
			return false;
		}
		
		if (s.y < 0 || s.y >= tileMap.length * tileHeight) {
			return false;
		}
		
		// Kind 2 is free only in its upper half: with 16-pixel tiles, y % 16 of 5 passes and 12
		// fails. Kinds 1, 3 and 4 are never free, and all other kinds are.
		switch (tileMap[s.y / tileHeight] [s.x / tileWidth]) {
			case 2: 
				flag = s.y % tileHeight < tileHeight / 2;
				break;
			case 3: 
			case 4: 
			case 1: 
				flag = false;
				break;
		}
		
		return flag;
		
	}
	
	/**
	 * Draws a number to the screen using the provided graphics object and x,y coordinates
	 */
	private void drawNumber(final Graphics g, final int value, final int x, final int y) {
		 
		// Any negative value draws only the minus image, right-aligned at x, with no digits.
		if (value < 0) {
			
			final int negWidth = negativeImage.getWidth();
			final int negHeight = negativeImage.getHeight();
			g.setClip(x - negWidth, y - negHeight, negWidth, negHeight);
			g.drawImage(negativeImage, x - negWidth, y, Graphics.BOTTOM | Graphics.LEFT);
			
		} else {
			
			// Pairs of x offset in the strip and glyph width, indexed by digit * 2. For 12 at x
			// 32, the digit 2 uses offset 8 and width 5, so it is clipped to x 27 to 31 and drawn
			// at 19. Then 1 uses offset 5 and width 3, clipped to x 23 to 25 and drawn at 18.
			final short[] digits = { 0, 5, 5, 3, 8, 5, 13, 5, 18, 5, 23, 5, 28, 5, 33, 5, 38, 5, 43, 5 };
			final StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(value);
			
			int xx = x;
			int yy = digitsImage.getHeight();
	
			// Digits are laid out from the last character leftward, with a 1-pixel gap, so x is
			// the right edge.
			for (int j = stringbuffer.length() - 1; j >= 0; j--) {
				
				final int k = Character.digit(stringbuffer.charAt(j), 10) * 2;
				final short width = digits[k + 1];
				g.setClip(xx - width, y - yy, width, yy);
				g.drawImage(digitsImage, xx - width - digits[k], y, Graphics.BOTTOM | Graphics.LEFT);
				xx -= width + 1;
				
			}
			
		}
		
	}
	
	/**
	 * Releases the level data, images and HUD sprites
	 */
	public void dispose() {
		
		super.dispose();
		
		// These are static, so the collision helpers and drawTiles must not run after dispose
		// until another screen loads a level.
		tileMap = null;
		tileImageGrid = null;
		digitsImage = null;
		negativeImage = null;
		hudLeft = null;
		hudNormal = null;
		hudRight = null;
		hudAlt1 = null;
		hudAlt2 = null;
		hudAlt3 = null;
		
	}

	/**
	 * Handles the level's messages and passes the others on
	 */
	public void sendMessage(final short message, final Object obj) {
		
		switch (message) {
		
			case 13:
				
				// Each layer-0 sprite whose anim id is ITEM_321 gets a new actor at its position,
				// and each actor's kind is picked at random by createActor.
				for (int i = layers[0].size()-1; i >= 0; i--) {
					
					final Sprite s = (Sprite)layers[0].elementAt(i);
					
					if (s.animId == ITEM_321) {
						addSprite(createActor(ITEM_321, s.x, s.y));					
					}
					
				}
				
				break;
			
			case 14: 
				
				// Four sprites start at y -16 in tile columns 2 to 5 on layer 4. Each gets a
				// type-34 action towards its target, with a fourth argument of 0, 30, 60 and 90.
				// With 16-pixel tiles, gravity is 16 * 2 / 3 = 10.
				final int[] id = { ITEM_311, ITEM_314, ITEM_313, ITEM_312 };
				final int[] xValues = { tileWidth * 2, tileWidth * 3, tileWidth * 4, tileWidth * 5 };
				final int gravity = tileHeight * 2 / 3;
				final int[] yValues = { tileHeight, gravity, tileHeight, gravity };
				
				for (int i = 0; i < id.length; i++) {
					
					final Sprite s = createSprite(id[i], xValues[i], -16, 4);
					addAction(new SpriteAction(s, 34, new int[] { xValues[i], yValues[i]} , i * 30));
					addSprite(s);
					
				}
				
				// timed on the cursor, which a respawn of the hero leaves alone
				addAction(new SpriteAction(hudButton, 8, GameCanvas.CMD_RESTART, 350));
				break;
				
			case 16: 			
				
				// obj must be a TriggerZone.
				barrier = (TriggerZone)obj;
				break;			
			
			case 17: 
				barrier = null;
				// Clearing the barrier lifts both the camera cap and the player's limit at the
				// same time.
				addAction(new SpriteAction(hudButton, 35, new int [] { 100 }, 0));
				break;		
			
			default:
				super.sendMessage(message, obj);
				break;
			
		}
		
	}

	/**
	 * Removes s from the layer vector for s.layer and appends it to the one for layer; the s.layer
	 * field itself is left as it was.
	 */
	public final void moveToLayer(final Sprite s, final int layer) {
		layers[s.layer].removeElement(s);
		layers[layer].addElement(s);
	}
	
}

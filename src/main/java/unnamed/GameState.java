/*
 * Acts as the game's single Canvas and controller: it runs the frame loop thread, keeps a state
 * machine and dispatches numbered events that load resource packs and swap scenes. startLoop starts
 * run, which in each frame swaps in any scene queued by setNextScreen, repaints, and then either
 * drives the pause menu (state 4) or calls the current scene's flush. paint draws fixed screens
 * for the loading, title, pause and startup states and hands state 6 to the scene. Key callbacks
 * on the UI thread write static bit masks that run clears after each frame. The class also draws
 * bitmap text, saves a seven-byte record, and plays sounds by priority through the media API.
 */
package unnamed;

import app.dungeon.DND;
import app.dungeon.DungeonScreen;
import app.dungeon.MenuScreen;
import app.dungeon.PlayerActor;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

////////////////////////////////////////////////////////////////////////////////
public final class GameState extends Canvas implements Runnable, Listener
{
    // subcontexts
	public static GameState     game;
    /**
     * Shared loader. handleEvent sets its totalBytes, progress and bytesRead fields before each
     * group of loads so that progress is reported for that group.
     */
    public static ResourceLoader  gameData;
    /**
     * Pairs of source x and width within the pause-menu image. Even indexes are x offsets and odd
     * indexes are widths, so pair 3 ([6], [7]) is x 72 and width 49.
     */
    public static final short[] spriteRects = {0,14,6,50,49,23,72,49,121,25,146,19,165,41,206,32};
    /**
     * Pause-menu row index, kept in the range 0 to 2 by run.
     */
    private static short menuCursor = 0;
    
    // game state
    private Thread        gameThread;
    private long          frameTime;
    public static Random  random;
    private Scene         currentScreen;
    private Scene         pendingScreen;
    /**
     * Record layout as written by saveGame: level, turnsLeft, hp, weapon type, weapon ammo,
     * grenades and sound flag. The static soundOn is initialised before any instance, so
     * byte 6 starts as 1.
     */
    public byte[]        saveData = {0,6,73,1,0,4,(byte)(soundOn?1:0)};
    public boolean       resume = false;
    public PlayerActor           player;
    private boolean       screenPending = false;
    public int           turnsLeft;
    
    private MIDlet          midlet;
    /**
     * Values used here: 7 is startup, 6 means the scene draws, 4 is pause, 0 is loading, 1 is
     * level title and 5 is error.
     */
    private short           state;
    /**
     * Keeps only one step of history, because every setState call overwrites it.
     */
    private short           previousState;
    /**
     * Bits from mapKey. keysHeld tracks keys currently down. keysPressed and keysReleased keep
     * only the last key of the frame and are cleared by run.
     */
    public static int    keysHeld = 0;
    public static int    keysPressed = 0;
    public static int    keysReleased= 0;
    
    /**
     * Held as Object and cast to Player at each use. A priority of 99 marks that nothing is
     * playing, so any sound can take over.
     */
    private static Object         currentPlayer = null;
    private static int      currentPriority = 99;    
    public static boolean   soundOn = true;
    public static boolean   soundDisabled = false;
    
    //loading bar
    protected int           progress;    
    private static String         message;
    
    // level
    private MenuScreen currentMenu;
    private DungeonScreen currentLevel;
    private FadeScene introScreen;
    public int level = 0;
    /**
     * Starts at -1 so that the first level start always loads its pack.
     */
    private int loadedLevel = -1;
    
    private static String[] levelNames = {
        "MISSION BEGINS",
        "BERSVILLE LAKE",
        "BERSVILLE", 
        "ALIEN BASE", 
        "INVASION BEGINS"
    };
    
    /**
     * One (x, width) pair per character of the tokenMap in drawText, in the same order. 'A', token
     * 10, uses pair 20 and 21, which is x 48 and width 5.
     */
    private static final short[] glyphMetrics =
    {
        0,5, 5,3, 8,5, 13,5, 18,5, 23,5, 28,5, 33,5, 38,5, 43,5, 48,5, 53,5, 58,5, 63,5, 68,5, 73,5, 78,5, 83,5, 86,2, 88,5, 93,5, 98,5, 103,7, 108,6, 114,5, 119,5, 124,5, 129,5, 134,5, 139,6, 145,5, 150,5, 155,7, 162,5, 167,5, 172,5, 101,2, 177,2, 179,2, 181,6, 187,5, 192,6, 196,5, 201,2,
    };
    
    ////////////////////////////////////////////////////////////////////////////
    public GameState (MIDlet owner)
    {
        // Set first, because scenes reach the controller through GameState.game.
        GameState.game = this;
    	this.setFullScreenMode (true);
        midlet = owner;
        // State 7 paints nothing until event 4 shows the intro.
        state = 7;
        previousState = 7;
        gameData = new ResourceLoader();
    }

    ////////////////////////////////////////////////////////////////////////////
    public final void handleEvent (short id, Object obj)
    {   
        // Called by scenes, by run for pause-menu choices, and by hideNotify. obj is read only by
        // the sprite events.
        switch (id)
        {
            // game resume
            case 3:
            // Returns to whatever state was active before the last setState.
            setState (previousState);
            break;
            
            // game pause
            case 2:
            // A second pause would make previousState equal 4, and resuming would then stay in the
            // pause menu.
            if (state == 4) break;
            menuCursor = 0;
            setState ((short)4);
            controlSound ((short) 1, -1);
            break;
            
            // game exit            
            case 1:
            // The loop in run checks gameThread at the top of each frame, so it stops after the
            // current frame.
            this.gameThread = null;
            DND.shutdown();
        break;      
        
            // game init            
            case 4:
            message = "LOADING";
            // The expected byte count for the three packs loaded below, used to report loading
            // progress.
            gameData.totalBytes = 67846;
            setState ((short)7);
            soundDisabled = !controlSound ((short) 5, -1); // true when the media API is missing
            
            // prepare in-memory resources and randomize
            random = new Random (System.currentTimeMillis());   
            gameData.loadShared (this, "pack1.c");         
            gameData.loadShared (this, "prototypes.c");
            gameData.loadShared (this, "menu.c");

            // load initial screen
            introScreen = new FadeScene (2, 205);
            // The intro is queued first and state 6 is set afterwards, so the next frame both
            // swaps it in and lets it draw. The save record is read only after that.
            setNextScreen (introScreen);
            setState ((short)6);
            
            // load save data
            RecordStore rs = null;
            try
            {
                // Reads record 1. A missing store or record, or any other failure, leaves the
                // default saveData in place.
                byte[] data = (rs = RecordStore.openRecordStore ("DND", true)).getRecord(1);
                rs.closeRecordStore();
                this.saveData = data;
            }
            catch (Exception ex)
            {
                try { rs.closeRecordStore(); } catch (Exception closing) {}
            }
            
            // modify game settings
            soundOn = saveData[6] == 0 ? false : true;
            break;
            
            case 5:
            // Loads the packs that the menu needs, then drops the intro images, which are no
            // longer shown.
            gameData.loadShared (this, "shared.c");
            gameData.loadShared (this, "levels.c");
            currentMenu = new MenuScreen(5);
            setNextScreen (currentMenu);
            setState ((short)6);
            
            // release the intro images
            if (introScreen != null)
            {
                introScreen.bottomImage = null;
                introScreen.topImage = null;
                introScreen = null;
            }
            break;
            
            // start level
            case 6:
            controlSound ((short) 1, -1);       
            // Index level+1, so level 0 shows "BERSVILLE LAKE".
            message = levelNames[level+1];       
            // State 1 paints the title and progress bar while the loads below block this call.
            setState ((short)1);
            if (currentMenu != null) { currentMenu.release(); currentMenu = null; }
            if (currentLevel != null) { currentLevel.release(); currentLevel = null; }
            
            // Level 3 passes -1 and every other level passes 6 to the DungeonScreen constructor.
            int forcedFocus = level == 3 ? -1 : 6;
            
            // Restarting the same level reuses the packs already loaded and skips the reload.
            if (level != loadedLevel)
            {
                // Frees the previous level's temporary resources and zeroes the counters so that
                // the bar restarts at the left.
                GameState.gameData.releaseTemp();
                GameState.gameData.progress = 0;
                GameState.gameData.bytesRead = 0;
                switch (level)
                {
                    case 0:
                    GameState.gameData.totalBytes = 42612;
                    gameData.loadShared (this, "pack2.c");
                    gameData.loadShared (this, "shared.c");
                    break;
                    
                    case 1:
                    GameState.gameData.totalBytes = 38870;
                    gameData.loadShared (this, "pack3.c");
                    gameData.loadShared (this, "shared.c");
                    break;
                    
                    // Level 2 loads only its own pack. A level outside 0 to 3 loads nothing.
                    case 2:
                    GameState.gameData.totalBytes = 29211;
                    gameData.loadShared (this, "pack4.c");
                    break;
                    
                    case 3:
                    GameState.gameData.totalBytes = 33297;
                    gameData.loadShared (this, "pack5.c");
                    gameData.loadShared (this, "shared.c");
                    break;
                }
            }
            
            // create level
            currentLevel = new DungeonScreen (level, this, (short)forcedFocus);
            currentLevel.loadLevel();
            
            // give fresh input to level
            keysHeld = 0;
            keysPressed = 0;
            keysReleased = 0;
            
            // swap level
            setNextScreen (currentLevel);
            loadedLevel = level;
            setState ((short)6);  
            break;
            
            // sprite events
            case 13:
            // fall through, same logic
            case 7:
            // A sprite with animType 9 is replaced by an entity of the same kind at the same
            // position. animType 6 with kind 700 marks where the hero is placed. All other values
            // are ignored.
            Sprite sprite = (Sprite) obj;            
            switch (sprite.animType)
            {
                case 9:
                currentLevel.addSprite (currentLevel.createEntity (sprite.kind, sprite.x, sprite.y));
                currentLevel.removeSprite (sprite);
                break;
                
                case 6:
                switch (sprite.kind)
                {
                    // place the hero at the sprite
                    case 700:
                    currentLevel.placeHero (player, sprite.x, sprite.y);
                    currentLevel.removeSprite (sprite);
                    break;
                }
                break;
            }
            break;
            
            case 9:
            // Sent by FadeScene when its fade-out ends.
            gameData.load (this, "trns.c");
            break;
            
            // loss of life
            case 10:
            // Lives run from turnsLeft down to zero. With turnsLeft 1, the first loss leaves 0 and
            // respawns the hero, and the next loss gives -1 and ends the game.
            --turnsLeft;
            if (turnsLeft >= 0)
            {
                player.init();
                // The hero respawns at its stored pivot point after init.
                currentLevel.placeHero (player, player.pivotX, player.pivotY);
                break;
            }
            controlSound ((short) 1, -1);
            // Shows the loading screen while the menu pack loads, then switches to the scene state
            // with menu 4.
            setState ((short)0);
            gameData.loadShared (null, "menu.c");
            currentMenu = new MenuScreen (4);
            setNextScreen (currentMenu);
            player = null;
            setState ((short)6);
            break;
            
            // quitting to titles
            case 11:
            controlSound ((short) 1, -1);
            // The level is released here, before the menu pack loads and menu 0 is queued.
            setState ((short)0);
            if (currentLevel != null) { currentLevel.release(); currentLevel = null; }
            gameData.loadShared (null, "menu.c");
            currentMenu = new MenuScreen (0);
            setNextScreen (currentMenu);
            setState ((short)6);
            break;
            
            // restarting a new campaign
            case 12:
            controlSound ((short) 1, -1);
            // Resets the campaign to level 0 before showing menu 3.
            level = 0;
            setState ((short)0);
            gameData.loadShared (null, "menu.c");
            currentMenu = new MenuScreen (3);
            setNextScreen (currentMenu);
            setState ((short)6);
            break;
            
            // loading progress
            case 0:
            // Repaints only when the loader's value has changed. serviceRepaints forces the paint
            // at once, because loading blocks the frame loop that would otherwise draw.
            if (progress != gameData.progress)
            {
                progress = gameData.progress;
                this.repaint();
                this.serviceRepaints();
            }
            break;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    private void setState (short newState)
    {
        // Every state except 6 is drawn by paint alone, so it is reset and flushed at once. State
        // 6 is left to the next frame in run.
        previousState = state;
        state = newState;
        if (state != 6)
        {
            progress = 0;
            this.repaint();
            this.serviceRepaints();
        }
    }
      
    ////////////////////////////////////////////////////////////////////////////
    public static void drawProgressBar (Graphics g, int y)
    {
        // The clip is reset first because scenes and drawText leave narrow clips in place.
        g.setClip (0,0,176,220);
        g.setColor (16777113);
        // y is the filled width in pixels. The frame is 103 pixels wide at x 33, and the fill
        // starts 2 pixels inside it at x 35.
        g.drawRect (33, 208, 103, 6);
        g.fillRect (35, 210, y, 3);
    }
 
    ////////////////////////////////////////////////////////////////////////////
    public final void paint (Graphics g)
    {
        switch (state)
        {
            // startup
            case 7:
            break;
            
            // error state
            case 5:
            break;
            
            // pause menu
            case 4:
            // Draws a filled box with a one-pixel black border made of four lines.
            g.setColor(5000268);
            g.fillRect (45, 76, 88, 41);
            g.setColor(0);
            g.drawLine (44, 77, 44, 115);
            g.drawLine (133, 77, 133, 115);
            g.drawLine (45, 76, 132, 76);
            g.drawLine (45, 116, 132, 116);
            
            Image bar;
            int[] imageIntData = ResourceLoader.getIntData (734);
            if ((bar = ResourceLoader.getImage (imageIntData[8])) != null)
            {
                // The row height comes from the image. The highlight fills row menuCursor at y 78
                // + cursor*(height+2), which lines up with the items drawn at y 79, 91 and 103.
                int rowHeight = bar.getHeight();
                g.setColor (0xFDEA75);
                g.fillRect (45, menuCursor * (rowHeight+2) + 78, 88, rowHeight + 2);

                // Each item is drawn by clipping a rectangle the width of its slice and offsetting
                // the whole image by the slice's x. The first row slice is 49 wide, so it starts
                // at (176-49)/2 = 63.
                int halfScreen = (176 - spriteRects[7]) / 2;
                g.setClip (halfScreen, 79, spriteRects[7], rowHeight);
                g.drawImage (bar, halfScreen - spriteRects[6], 79, Graphics.TOP | Graphics.LEFT);

                // A value of 0 selects pair 0 ([0], [1]) when sound is on, and 10 selects pair 5
                // ([10], [11]) when it is off.
                int soundSpriteId = (soundOn ? 0 : 5) << 1;
                int soundWidth = spriteRects[15] + spriteRects[soundSpriteId + 1];
                // With sound on, the width is 19 + 14 = 33 and the label starts at (176-33+2)/2 =
                // 72. The on/off slice then starts 2 pixels after the label, at 93.
                halfScreen = (176 - soundWidth + 2) / 2;
                g.setClip (halfScreen, 91, spriteRects[15], rowHeight);
                g.drawImage (bar, halfScreen - spriteRects[14], 91, Graphics.TOP | Graphics.LEFT);
                halfScreen += spriteRects[15] + 2;
                g.setClip (halfScreen, 91, spriteRects[soundSpriteId + 1], rowHeight);
                g.drawImage (bar, halfScreen - spriteRects[soundSpriteId], 91, Graphics.TOP | Graphics.LEFT);

                halfScreen = (176 - spriteRects[5]) / 2;
                g.setClip (halfScreen, 103, spriteRects[5], rowHeight);
                g.drawImage (bar, halfScreen - spriteRects[4], 103, Graphics.TOP | Graphics.LEFT);
            }                
            break;
            
            // loading
            case 0:
            g.setColor (0);
            g.fillRect (0, 0, 176, 220);
            if (message != null) drawText (g, message, 88, 110, Graphics.HCENTER);
            drawProgressBar (g, progress);
            break;
            
            // level title
            case 1:
            g.setColor (0);
            g.fillRect (0, 0, 176, 220);
            drawText (g, message, 88, 110, Graphics.HCENTER);
            drawProgressBar (g, progress);
            break;
                
            default:
            // The scene is painted only after its sorted flag is set.
            if (currentScreen != null && currentScreen.sorted) currentScreen.paint (g, 0,0);
            break;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////    
    private synchronized void setNextScreen (Scene next)
    {
        // The swap itself happens at the start of the next frame in run, so a scene is never
        // replaced partway through a paint or flush.
        pendingScreen = next;
        screenPending = true;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    public final void run()
    {
	    try
	    {
    	    long sleepTime;
            
    		while (gameThread != null)
    		{
    			// determine loop start time
    			long startTime = System.currentTimeMillis();

   			    synchronized (this)
   			    {
   			        if (screenPending)
   			        {
                        // swap scene
                        currentScreen = pendingScreen;
                        screenPending = false;
   			        }
   			    }
   			    
   				// render screen
    			this.repaint();
    			this.serviceRepaints();  
                
    			switch (state)
    			{
    			    // handle pause menu
    			    case 4:
    			    // check for menu selection
    			    if ((keysPressed & 1) != 0)
    			    {
                        if (menuCursor > 0) menuCursor--;
                        break;
    			    }
    			    else if ((keysPressed & 2) != 0)
    			    {
                        if (menuCursor < 2) menuCursor++;
                        break;
    			    }
    			    else if ((keysPressed & 0x10) != 0)
                    {
                        switch (menuCursor)
                        {
                            case 2:
                            // return to title
                            handleEvent ((short)11, this);
                            break;
                            
                            case 1:
                            // Toggling only flips the flag. It is stored in the save record the
                            // next time saveGame runs.
                            if (!soundDisabled) soundOn = !soundOn;                            
                            break;
                            
                            default:
                            handleEvent ((short)3, this); // unfreeze
                            // Clears the fire press so that the resumed scene does not act on it
                            // in this frame.
                            keysHeld = 0;
                            keysPressed = 0;
                            break;                            
                        }
                    }
    			    break;
    			    
    			    default:
    			    if (currentScreen != null) currentScreen.flush();
    			}
    			
    			// Clearing these after every frame means each press or release is seen for one
    			// frame only.
    			keysReleased = 0;
    			keysPressed = 0;
    			
    			// wait until next execution cycle
    			long endTime = System.currentTimeMillis();
    			this.frameTime = endTime-startTime;
    			// A frame that runs longer than Scene.FRAME_MS gets no sleep, so the next frame
    			// starts at once.
    			sleepTime = Scene.FRAME_MS - frameTime;
                if (sleepTime > 0) Thread.sleep (sleepTime);
    		}
	    }
	    catch (Exception ex)
	    {
	        // Any exception ends the loop and leaves state 5, which paints nothing.
	        state = 5;
            this.repaint();
            this.serviceRepaints();
	        gameThread = null;
	    }
    }
        
    ////////////////////////////////////////////////////////////////////////////
    public final void startLoop()
    {
    	// run keeps going while gameThread is not null. Event 1 stops it by clearing gameThread.
    	gameThread = new Thread (this);
        gameThread.start();
    }
	
    ////////////////////////////////////////////////////////////////////////////
    // Pause when the canvas is hidden
    public final void hideNotify()
    {
    	handleEvent ((short) 2, this);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    private int mapKey (int code)
    {
    	// Returns one bit for each key: 1 up, 2 down, 4 left, 8 right and 16 fire. Keys that are
    	// not mapped give 0.
    	int game = 0;
    	
    	switch (this.getGameAction (code))
    	{
            case Canvas.UP:
    		game = 1;
    		break;
    		
    		case Canvas.LEFT:
    		game = 4;
    		break;
    		
    		case Canvas.RIGHT:
    		game = 8;
    		break;
    		
    		case Canvas.DOWN:
    		game = 2;
    		break;
    		
    		case Canvas.FIRE:
    		game = 16;
    		break;
            
    		// Keypad digits are checked only when the device reports no game action, so '2' gives
    		// up either way. The raw codes -21 and -22 map to 32 and 64.
    		default:
    		switch (code)
    		{
    			case '1':
    			game = 128;
    			break;
    			
    			case '2':
    			game = 1;
    			break;
    			
    			case '4':
    			game = 4;
    			break;
    			
				case '5':
    			game = 16;
    			break;
    			
				case '6':
    			game = 8;
    			break;
    			
                case '7':
    			game = 8192;
    			break;
    			
				case '8':
    			game = 2;
    			break;
    			
				case '9':
    			game = 32768;
    			break;
    			
				case '0':
    			game = 65536;
    			break;
    			
                case '*':
    			game = 131072;
    			break;    	
                
				case '#':                
    			game = 262144;
    			break;
    			
    			case -22:
    			game = 64;
    			break;
                
    			case -21:
    			game = 32;
    			break;
                
            }
    		break;
    	}
        
    	return game;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    public final void keyPressed (int code)
    {
    	int game = mapKey (code);
    	
    	// a direction cancels the held opposite direction
    	switch (game)
    	{
    		// Pressing a direction clears the opposite one, so up and down, or left and right, are
    		// never held together.
    		case 1:
    		keysHeld &= ~2;
    		break;
    		
    		case 2:
    		keysHeld &= ~1;
    		break;
    		
    		case 4:
    		keysHeld &= ~8;
    		break;
    		
    		case 8:
    		keysHeld &= ~4;
    		break;
    	}
        
    	keysHeld |= game;
    	// The value is overwritten rather than combined, so only the last press of a frame is
    	// kept. A key that is not mapped sets it to 0.
    	keysPressed = game;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    public final void keyReleased (int code)
    {
    	int game = mapKey (code);
    	keysHeld &= ~game;
    	keysReleased = game;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    public final void keyRepeated (int code)
    {
    	int game = mapKey (code);
    	// Repeats refresh keysHeld but never keysPressed, so menu cursors do not auto-repeat.
    	keysHeld |= game;
    }  
     
    ////////////////////////////////////////////////////////////////////////////
    public final void drawText (Graphics g, String str, int dx, int dy, int pos)
    {
        short[] widthData = glyphMetrics;
        int[] fontData = ResourceLoader.getIntData (320);
        Image image = ResourceLoader.getImage (fontData[8]);
        String tokenMap = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.:!?/+-`";
        int totalWidth, offset;
        
        // precompute positions and widths
        int len = str.length();
        int tokens[] = new int[len];
        str = str.toUpperCase();
        len = str.length();
        for (int i = 0; i <len; i++)
        {
            // Characters outside tokenMap, such as a space, get -1.
            tokens[i] = tokenMap.indexOf (String.valueOf(str.charAt(i)));
        }
        
        totalWidth = 0;
        for (int i = 0; i < tokens.length; i++)
        {
            if (tokens[i] == -1)
            {
                // An unknown character advances 3 pixels plus a 1-pixel gap. Each glyph adds its
                // width plus 1.
                totalWidth += 3+1;
            }
            else
            {
                totalWidth += widthData[(tokens[i] << 1)+1]+1;
            }
        }

        // the text is always centred on the screen, dx and pos are not used
        offset = 88 - totalWidth / 2;
        for (int i = 0; i < tokens.length; i++)
        {
            if (tokens[i] == -1)
            {
                offset += 3+1;
            }
            else
            {
                int offx = widthData[tokens[i]<<1];
                int offw = widthData[(tokens[i]<<1)+1];
                // Each glyph is an 8-pixel-tall clip window on the font image, shifted left by the
                // glyph's x.
                g.setClip (offset, dy, offw, 8);
                g.drawImage (image, offset-offx, dy, Graphics.LEFT | Graphics.TOP);
                offset += offw+1;
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////                
    public final void saveGame()
    {
        // When there is no hero, bytes 0 to 5 keep the saved progress and only the sound flag is
        // written.
        if (player != null)
        {
            saveData = new byte[7];
            saveData[0] = (byte) level;
            saveData[1] = (byte) turnsLeft;
            saveData[2] = (byte) player.health;
            saveData[3] = (byte) player.weaponA.type;
            saveData[4] = (byte) player.weaponA.ammo;
            saveData[5] = (byte) player.weaponB.ammo;
        }
 
        saveData[6] = (byte) (soundOn ? 1 : 0);
        
        try
        {
            RecordStore rs;
            // Overwrites record 1 when the store already has records, and otherwise adds the first
            // record. Failures are ignored.
            if ((rs = RecordStore.openRecordStore ("DND", true)).getNumRecords() > 0)
            {
                rs.setRecord (1, saveData, 0, saveData.length);
            }
            else
            {
                rs.addRecord (saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////                
	public static void playSound (int soundID, boolean loop, int volume)
    {
        if (soundDisabled || !soundOn) return;
        
        int[] soundData;
        
        // Element 3 of the sound's int data is its priority, where a lower value wins. A sound
        // with no data is skipped.
        if ((soundData = ResourceLoader.getIntData (soundID)) == null) return;
        
        Player sound = (Player) ResourceLoader.getPlayer (soundID);
                        
        // stop the current player if it is only prefetched
        if (currentPlayer != null)
        {
            // A player that is prefetched but not started is stopped and cleared, which resets the
            // priority to 99 so that it never blocks the new sound.
            if (((Player) currentPlayer).getState() == Player.PREFETCHED)
            {
                controlSound ((short) 1, -1);
            }
        }
                
        // only start when idle or when the current priority value is not below the new one
        if (currentPlayer != null && currentPriority < soundData[3]) return;
        
        // Two sounds that both have priority 2 never interrupt each other.
        if (currentPriority == 2 && soundData[3] == 2) return;
        
        try
        {            
            if (sound != null)
            {
                controlSound ((short) 1, -1);
                
                currentPlayer = sound;
                currentPriority = soundData[3];

                // A loop count of -1 repeats the sound until it is stopped.
                if (loop) ((Player) currentPlayer).setLoopCount (-1);

                // PREFETCHED = 300.
                if (((Player) currentPlayer).getState() != Player.PREFETCHED)
                {
                    sound.prefetch();
                }
                
                VolumeControl volumeControl = (VolumeControl) ((Player) currentPlayer).getControl ("VolumeControl");
                // The volume argument is not read here, so every sound starts at level 50.
                volumeControl.setLevel (50); // level range is 0..100
                ((Player) currentPlayer).setMediaTime (0);
                ((Player) currentPlayer).start();
            }
        }
        catch (Exception ex)
        {
            
        }
    }  
    
    ////////////////////////////////////////////////////////////////////////////                
	public static boolean controlSound (short action, int id)
    {
        // Every action returns false while sound is disabled. Only action 5 can return true.
        if (soundDisabled) return false;
        boolean flag = false;
        
        try
        {
            switch (action)
            {
                // stop current
                case 1:
                if (currentPlayer != null)
                {
                    ((Player) currentPlayer).stop();
                    currentPlayer = null;
                    // Resetting the priority to 99 lets the next playSound start any sound.
                    currentPriority = 99;
                }
                break;
                
                // deallocate player
                case 2:
                ((Player) ResourceLoader.getPlayer (id)).deallocate();
                break;
                
                // destroy player
                case 3:
                Player instance = (Player) ResourceLoader.getPlayer (id);
                instance.deallocate();
                instance.close();                    
                break;
                
                case 4:
                ((Player) ResourceLoader.getPlayer (id)).prefetch();
                break;
                
                // check that the media API is present
                case 5:
                // Succeeds only when the media API class exists. Otherwise the exception is caught
                // and false is returned.
                Class.forName ("javax.microedition.media.Manager");
                flag = true;
                break;
            }
        }
        catch (Exception ex)
        {
            
        }
        
        return flag;
    }
}

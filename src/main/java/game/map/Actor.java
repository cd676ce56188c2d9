/*
 * Base class for sprites built from an array of part sprites, of which paint draws one at a time.
 * frameCount serves as health and adjustHealth clamps it to cycleLength. update calls onEnd when
 * health reaches zero, runs init until initialized is set, moves the sprite while attacking and
 * ticks both weapons before Sprite.update. Subclasses supply resetState, init and onEnd, choose
 * states from animTable through animIndex, and use setAnimation so that a finished part animation
 * calls back into them.
 */
package game.map;

import javax.microedition.lcdui.Graphics;

import app.game.Sprite;
import app.game.SpriteWorld;

// ////////////////////////////////////////////
// Actor: sprite built from several parts
// ////////////////////////////////////////////
public class Actor extends Sprite
{
	
	// ///////////////Definitions:
	
	public int						actionFlags 			=0;
	public int						pendingFlags			=0;
	/**
	 * While this is false, update calls init() on every tick.
	 */
	public boolean					initialized 			=false;
	public boolean					attacking				= false,
									canCollide				=false,
									hitResult				=false, 
									frozen					=false;
	/**
	 * The caller's array is kept, not copied, and currentPart selects which entry paint draws.
	 */
	protected Sprite 				parts[] 				=null;
	public Weapon					primaryWeapon			=null,
									secondaryWeapon			=null;
	public int						throwDirection				=2,frameCounter			=0;
	
	protected static final int		MAX_STRIKES				=5;
	protected int					clearFlags;
	/**
	 * cooldown drops on each attacking tick in which x has not changed since the previous tick,
	 * and returns to 5 whenever the sprite is not attacking.
	 */
	protected int 					lastX= -1,cooldown		=5;
	protected boolean				knockedBack				=false;
	protected int					shakeStep				=0, fillColor,patternIndex;

	/**
	 * Rows of x,y pairs for drawSparks, which reads three consecutive rows starting at
	 * patternIndex. patternIndex 0 runs rows 0-2 for 11 steps, and patternIndex 3 runs rows 3-5
	 * for 9 steps.
	 */
	protected static final short sparkOffsets[][] = new short[][]{
			{0,0,3,-3,4, -5,7, -6,9, -5,12,-4,13,-2,14,1,15, 3,16, 5,17, 8 },
			{-1,-1,0,-2,1, -4,2, -5,3, -6,4, -7,6, -7,8, -8,9, -7,10, -7,12, -7 },
			{0,-1,3,-3,4, -5,7, -6,9, -6,12, -4,13, -2,14, 1,15,2,16,5,17, 8 },
			{3,0,-2,-4,-5, -6,-9, -11,-12, -16,-16,-20,-18, -23,-20, -25, -30,8},
			{2,2,-5,4,-10, 3,-12,4,-16,4, -20,5, -23,6,-27,7,-30,8},
			{0,0,6,-2,  12,-4,16,-6,24,-9,30,-10,35,-11,    -27,7,-30,8 }};
				
	// state machine
	public static final int
			STATE_IDLE= 0,
			STATE_MOVE= 1,
			STATE_ATTACK= 2,
			STATE_DEAD =3;
	public int								state					=STATE_IDLE;
	public	boolean								flipped					=false;
	protected static final int[]			arcOffsets				=new int[] { 12,11,10,10,9,8,8,7,6,6,5,4,4,4,4,4,3,2,2,1,0,0,-1,-2,-2,-3 };
	protected static final short ANIM_0				=0;
	protected static final short ANIM_1				=1	;
	protected static final short ANIM_2				=2;
	protected static final short ANIM_3				=3;
	protected static final short ANIM_4				=4;
	protected static final short ANIM_5				=5	;
	protected static final short ANIM_6				=6	;
	protected static final short ANIM_7				=7	;


	public static final short KIND_0		=0;
	public static final short KIND_1		=1;
	public static final short KIND_2		=2	;
	public static final short KIND_3		=3	;
	public static final short KIND_4		=4	;
	public static final short KIND_5		=5	;
	public static final short KIND_6		=6	;
	public static final short KIND_7		=7	;
	public static final short KIND_8		=8	;
	public static final short KIND_9		=9	;
	public static final short KIND_10		=10	;
	public static final short KIND_11		=11;
	public static final short SUB_1		=1;
	public static final short SUB_2		=2	;
	public static final short SUB_3		=3	;
	public static final short SUB_4		=4	;
	public static final short SUB_5		=5	;
	public static final short SUB_6		=6	;
	public static final short SUB_7		=7	;
	public static final short SUB_8		=8	;
	public static final short SUB_11		=11;
	public static final short SUB_12		=12;
	public static final short SUB_13		=13;
	public static final short SUB_14		=14;
	public static final short SUB_15		=15;
	public static final short SUB_16		=16;
	public static final short SUB_17		=17;
	public static final short SUB_18		=18;
	public static final short SUB_19		=19;
	public static final short SUB_20		=20;
	public static final short SUB_21		=21;
	public static final short SUB_22		=22;
	public static final short SUB_23		=23;
	public static final short SUB_24		=24;
	public static final short SUB_25		=25;
	public static final short SUB_26		=26;
	public static final short ITEM_0		=0;
	public static final short ITEM_1		=1;
	public static final short ITEM_2		=2	;
	public static final short ITEM_3		=3	;
	public static final short ITEM_4		=4	;
	public static final short ITEM_5		=5	;
	public static final short ITEM_6		=6	;
	public static final short ITEM_7		=7;
	public static final short ITEM_8		=8;
	public static final short ITEM_9		=9;
	public static final short ITEM_10=10;
	public static final short ITEM_11=11;
	public static final short ITEM_12=12;
	public static final short ITEM_13=13;
	public static final short ITEM_14=14	;
	public static final short ITEM_15=15	;
	public static final short ITEM_16=16	;
	public static final short ITEM_17=17	;
	public static final short ITEM_18=18	;
	public static final short ITEM_19=19	;
	public static final short ITEM_20=20	;
	public static final short ITEM_21=21	;
	public static final short ITEM_22=22	;
	public static final short ITEM_23=23	;
	public static final short ITEM_24=24	;
	public static final short ITEM_25=25;
	public static final short ITEM_26=26	;
	public static final short ITEM_27=27	;
	public static final short ITEM_28=28	;
	public static final short ITEM_29=29	;
	public static final short ITEM_30=30	;
	public static final short ITEM_31=31	;
	public static final short ITEM_32=32	;
	public static final short ITEM_33=33	;
	public static final short ITEM_34=34	;
	public static final short ITEM_35=35	;
	public static final short ITEM_36=36;
	public static final short ITEM_37=37;
	public static final short ITEM_38=38;
	public static final short ITEM_39=39;
	public static final short ITEM_40=40	;
	public static final short ITEM_41=41;
	public static final short ITEM_42=42;
	public static final short ITEM_43=43;
	public static final short ITEM_44=44;
	public static final short ITEM_45=45;
	public static final int FLAG_0			=0;
	public static final int FLAG_1			=1;
	public static final int	FLAG_2			=2;
	public static final int	FLAG_4			=4;
	public static final int	FLAG_8			=8;
	public static final int	FLAG_16			=16;
	public static final int	FLAG_32			=32;
	public static final int FLAG_64			=64;
	public static final int FLAG_128			=128;
	public static final int FLAG_256			=256;
	public static final int FLAG_512			=512;
	public static final int FLAG_1024 		=1024;
	public static final short FLAG_NONE 			=0;
	protected int currentPart=0;					// index of the part that is drawn
	protected int attackRange;
	
	public short type=0;
//	-----------Animation control
	public short animIndex;

	public static final short SLOT_0=0;
	public static final short SLOT_1=1;
	public static final short SLOT_2=2;
	public static final short SLOT_3=3;
	public static final short SLOT_4=4;
	public static final short SLOT_5=5;

	
	public static final short SLOT_6=6;
	public static final short SLOT_7=7;
	public static final short SLOT_8=8;
	public static final short SLOT_9=9;

	/**
	 * Has one row per animIndex listing the indices that may follow, and each subclass points it
	 * at its own table.
	 */
	protected short[][] animTable;
	
	public Actor(Sprite[] parts,int spriteX,int spriteY,SpriteWorld worldMap,int layer)
	{
		
		super(spriteX,spriteY,worldMap, layer);
		this.parts=parts;
	}
	protected void resetState()
	{

	}
	/**
	 * Starts a frame sequence on a part; when it ends this sprite is chained with the given argument
	 */
	protected final  void setAnimation(Sprite spr,short[]seq1,int chain)
	{
		// Resets the part to its first frame and records this sprite and the chain number, which
		// ChaserEnemy receives in onChain. seq1 must not be empty, because frame reads its first
		// entry.
		spr.frameSeq = seq1;
		spr.frameIndex = 0;
		spr.frameTicks = 0;
		spr.ended =false;
		spr.chainArg = chain;
		spr.chained = this;
		spr.frame = spr.frameSeq[0];
	}
	public void paint(Graphics g,int xscreen ,int yscreen)
	{
		if(skipDraw){skipDraw=false;return;}

		// Copies position and facing onto the chosen part before drawing, then takes its size, so
		// frameWidth and frameHeight follow the most recently drawn part.
		parts[currentPart].x = x;
		parts[currentPart].y = y;
		parts[currentPart].facing= facing;
		parts[currentPart].paint(g, xscreen,yscreen);
		
		frameWidth=parts[currentPart].frameWidth;
		frameHeight=parts[currentPart].frameHeight;
	}
	protected void drawSparks(Graphics g,int xViewpoint,int yViewpoint)
	{
		g.setClip(0,0,176,220);
		g.setColor(fillColor);
		// Each call draws one 3x2 spark per row, offset from the frame's horizontal centre and
		// half its height above y, then steps two entries. knockedBack clears once the first row
		// is used up.
		for(int i=0;i<3;i++)
			g.fillRect(sparkOffsets[patternIndex+i][shakeStep]+x+frameWidth/2-xViewpoint,sparkOffsets[patternIndex+i][shakeStep+1]+y-frameHeight/2-yViewpoint,3,2);

		//update
		shakeStep+=2;
		if(shakeStep>=sparkOffsets[patternIndex].length)
			knockedBack=false;
		
	}
	
	public void update()
	{

		// This check is not exclusive: after onEnd, the rest of update still runs on the same
		// tick. onEnd sets STATE_DEAD, so it runs only once.
		if(frameCount<=0 &&  state!=STATE_DEAD)
		{onEnd();}
		if(  !initialized)
		{
			init();
		}
		if(attacking)
		// check for walls when moving around
		{
			if(lastX== x)cooldown--;
		// hitResult is sampled before moveSprite, so it reflects the position before this tick's
		// move.
		if(canCollide)
			hitResult= MapScreen.isBlocked(this,facing);
			lastX=x;

			MapScreen.moveSprite(this,facing,world.viewX,world.viewY);
		}
		else cooldown=5;
		
		if(primaryWeapon!=null)
		primaryWeapon.tickCooldown();
		if(secondaryWeapon!=null)
		secondaryWeapon.tickCooldown();

		super.update();
	}
	public void init(){}
	public final void setFlag(int flag)
	{
		// FLAG_1 and FLAG_2 exclude each other: with actionFlags at 2, setFlag(1) leaves 1. Any
		// other flag just adds its bit.
		if( flag==FLAG_1)
			actionFlags&=~FLAG_2;
		else if( flag==FLAG_2)
			actionFlags&=~FLAG_1;
		actionFlags|=flag;
	}
	public final void clearFlag(int flag)
	{	

		// Clears the same bit in clearFlags as well.
		actionFlags&=~flag;
		clearFlags&=~flag;
	}
	public void setType(short type)
	{
		this.type=type;
	}
	/**
	 * Takes the given damage; returns false when there is no health left
	 */
	public boolean canInteract(int damage)
	{
		// A sprite with no health left refuses the hit and returns false. Otherwise damage is
		// subtracted, so a negative value heals up to cycleLength.
		if(frameCount<=0)return false;
		adjustHealth( -damage);
		return true;
	}
	/**
	 * applies the damage of a Mover; any other object is accepted as it is
	 */
	public boolean matches(Object other)
	{return other instanceof Mover? canInteract(((Mover) other).damage): true;
	}
	public void onDefeated()
	{
		
	}
	protected final void adjustHealth(int healthDiff)
	{
		// Damage restarts the spark animation and hides the next frame; healing triggers neither.
		if(healthDiff<0)
			{
			skipDraw=true;knockedBack=true;
			shakeStep=0;
			}
		// The result is clamped to 0..cycleLength: with cycleLength 100 and frameCount 10, a diff
		// of -25 gives 0 and +200 gives 100.
		int h=frameCount+healthDiff;
		if(h>cycleLength)frameCount=cycleLength;
		else if(h<=0)frameCount=0;
		else frameCount=h;
	}
	public void onAttach(Weapon weapon)
	{
	
		
	}
}

/*
 * Runs a multi-part boss sprite that eases toward the top centre of the map, cycles through attack
 * patterns, summons three Monster sprites and dies in a chain of explosions. update drives
 * updateAttackState, which calls spawnMinions, while paint places each part from partRects and
 * centres the health bar. frameCount is its health, capped at 150; when it reaches zero, update
 * calls onEnd only once, because onEnd sets STATE_DEAD first.
 */
package game.map;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.SpriteAction;
import app.game.SpriteWorld;

// //////////////////////////////////////////////
// class Station
// //////////////////////////////////////////////

public class Station extends Actor
{
	/**
	 * Indexed by animIndex: each row lists the patterns that may come next, and updateAttackState
	 * picks at random from a row with two entries.
	 */
	private static final short[][] attackPatterns = {
			new short[]
			{ ANIM_3 },
			new short[]
			{ ANIM_3 },
			new short[0],
			new short[]
			{ ANIM_3 },
			new short[]
			{ ANIM_4 },
			new short[0],
			new short[]
			{ ANIM_6,ANIM_3 },
			new short[]
			{ ANIM_4 } };
	//rectangle positions for each part of the station in (x,y,width,height )
	private static final short[][] partRects = {
		new short[] { 85,0,94,23 },
		new short[] { 77,23,107,61 },
		new short[]{ 0,33,30,41 },
		new short[]{ 36,24,41,8 },
		new short[]{ 30,32,47,42 },
		new short[]{ 33,74,44,10 },
		new short[]{ 184,24,41,5 },
		new short[]{ 184,29,47,45 },
		new short[]{ 184,74,43,10 },
		new short[]{ 231,30,35,43 },
		// base
		new short[]{ 73,84,119,12 }

	};
	//left and right position offsets, computed from the station width
	public static final int[][] partOffsets = new int[2][2];

	private boolean canSummon = true;
	public boolean summoning=false,showPanel=false;
	public int targetX,targetY;

	private Sprite healthBar;
	public Npc npc;
	public Station(int x,int y,int layer,SpriteWorld world,Sprite[] parts,Npc npc)
	{
		super(parts,x,y,world, layer);

		this.npc=npc;
		// add all the parts width together to specify total width
		frameWidth=parts[2].frameWidth+parts[4].frameWidth+parts[1].frameWidth+parts[7].frameWidth+parts[9].frameWidth;
		// Parts 0, 1 and 10 stack vertically, so if the frames match partRects the height is
		// 23+61+12 = 96; the width above sums the row to 30+47+107+47+35 = 266.
		frameHeight=parts[0].frameHeight+parts[1].frameHeight+parts[10].frameHeight;

		
		initialized=true;
		animTable=attackPatterns;
		animIndex= animTable[0][0];
		frameCount= cycleLength=150;

		
		// position the station at the center of the world width
		
		
		targetX= MapScreen.tileMap[0].length*MapScreen.tileWidth/2-frameWidth/2;
		// a quarter of the width past the left edge, three quarters before the right edge
		partOffsets[0][0]=-frameWidth/4;// left
		// Static, so each new Station overwrites it. Division happens before the multiply: with a
		// 320-pixel row and frameWidth 266, targetX is 27, the left offset is -66 and the right
		// one is 320-198 = 122.
		partOffsets[1][0]= MapScreen.tileMap[0].length*//row length
				
						MapScreen.tileWidth// width of the row
								-frameWidth/4*3;// right
		
		partOffsets[0][1]=0;// left
		partOffsets[1][1]=0;// right
		
		healthBar= ((MapScreen)world).createSprite(310,0,0,4);
		healthBar.y= MapScreen.tileMap.length* MapScreen.tileHeight- MapScreen.tileHeight/2;
	}


	public void paint(Graphics g,int xscreen,int yscreen)	
	{
		// adjustHealth sets skipDraw on damage, so exactly one frame is skipped and the station
		// flickers.
		if(skipDraw){skipDraw=false;return;}

		if(showPanel){
			healthBar.x=x+(frameWidth-healthBar.frameWidth)/2;
			healthBar.paint(g, xscreen, yscreen);
		}
		// draw all parts except the last two
		for(int i=0;i< parts.length-2;i++)
		{
			// The loop uses rectangles 0 to parts.length-3, so parts must hold one entry per
			// rectangle plus a second base variant.
			parts[i].x=x+partRects[i ][0];
			parts[i].y=y+partRects[i][1]+ parts[i].frameHeight;
			parts[i].paint(g ,xscreen,yscreen);
			
		}
		// draw the base, using the last part while summoning
		int last=summoning?parts.length-1:parts.length-2,i=partRects.length-1;

		parts[last].x=x+partRects[i][0];
		parts[last].y=y+partRects[i][1]+parts[last].frameHeight;
		parts[last].paint(g,xscreen,yscreen);
		

	}
	public void update()
	{
		if(frameCount <=0&&state!=STATE_DEAD){onEnd();}
		else
		{
		if(!initialized)
		{
			updateAttackState();
			// summoning is only possible while no other actor is left
			canSummon=world.layers[3].size()==1;
		}
		if(showPanel && GameCanvas.instance.world!=null && GameCanvas.instance.world.collidesWith(healthBar))
			GameCanvas.instance. world.canInteract(1);
		}
		super.update();
	}
	public final void updateAttackState()
	{
		actionFlags=0;
	if(!summoning)
{
		// Moves an eighth of the remaining gap toward y = -frameHeight/2 and toward targetX. The
		// shift rounds down, so from y 100 with height 96 the step is -148>>3 = -19.
		y+=(-frameHeight/2 - y-0)>>3;
		x+=(targetX-x)>>3;
}
		switch(animIndex)
		{
		case ANIM_3:
			// Advances only on a call whose clock milliseconds have a zero low byte.
			if((System.currentTimeMillis()&0xff)==0)
			animIndex=ANIM_7;
			break;
		case ANIM_4:break;
		case ANIM_7:

		// If no summon happens, summoning starts, which stops the easing and swaps the base part.
		// Either way the pattern then rests at ANIM_4, which this switch never leaves.
		if (!spawnMinions())
		{
			summoning=true;
			world.addAction(new SpriteAction(this,27,new int[]{Math.abs(GameCanvas.random.nextInt()&1)},0));
		}
			animIndex=ANIM_4;
			break; 
		case ANIM_0:
		default:
			if(animTable[ animIndex].length>1)
				animIndex=animTable[animIndex][Math.abs(GameCanvas.random.nextInt()%animTable[animIndex].length)];
			else
				animIndex=animTable[animIndex][0];
		}


	}

	private boolean spawnMinions()
	{
		if(!canSummon)return false;
	
		for(int i=0;i<3;i++)
		{
			// Each minion is centred under the station and hidden, and its action 31 is delayed 0,
			// 30 or 60 so the three are staggered.
			Monster minion=(Monster)((MapScreen)world).createActor(349,0,y+frameHeight);
			world.addSprite(minion);
			minion.x=this.x+frameWidth/2-minion.frameWidth/2;
			world.addAction(new SpriteAction(minion,31,new int[]{y+frameHeight+minion.frameHeight}, i*30));
			minion.initialized=true;
			minion.visible=false;
		}
		world.addAction(new SpriteAction(this,30,90));
		return true;
	}
	public boolean collidesWith(Sprite s)
	{
		// Only the base rectangle is tested: s must overlap x+73 to x+192, with s.y past y+72 and
		// s.y-s.frameHeight under y+84.
		return s.x+s.frameWidth>partRects[10][0]+x
		&&s.x<partRects[10][0]+x+partRects[10][2]
		      &&s.y>partRects[10][1]+y-partRects[10][3]
		              &&s.y-s.frameHeight<partRects[10][1]+y;

	}
	public void onEnd()
	{
		state=STATE_DEAD;

		

		initialized=true;
		showPanel=false;

		summoning=false;
		removeActions();
		
		// take all health from every actor
		Vector v=world.layers[3];
		for(int i=0;i<v.size();i++)
			((Sprite)v.elementAt(i)).frameCount=0;

		for(int i=0;i<16;i++)
		{	int xx=Math.abs(GameCanvas.random.nextInt())%this.frameWidth,yy=Math.abs(GameCanvas.random.nextInt())%this.frameHeight;
		Sprite explosion= ((MapScreen)world).createSprite(717,0,0,0);
		explosion.visible=false;//so it isn't drawn instantly
		explosion.frameSeq	=new short[] { 0,1,2,3,4,5,6,7 };

		world.addSprite(explosion);
		// The two delays differ by one pass of the 8-frame sequence, and i*3 staggers the starts;
		// for example, i=2 gives delays of 6 and 14 frames.
		world.addAction(new SpriteAction(explosion,5,(explosion.frameSeq.length+i*3)*explosion.frameDelay));
		world.addAction(new SpriteAction(explosion,8,i*3*explosion.frameDelay));
		SpriteAction sa=new SpriteAction(explosion,32,new int[] { xx,yy }, 0);
		sa.anchor=this;
		world.addAction(sa);
		}
		
		world.addAction(new SpriteAction(this,33,new int[] { MapScreen.tileMap[0].length*MapScreen.tileWidth,y+30},10));


	}
}

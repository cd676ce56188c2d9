/*
 * Runs an enemy that closes in on the player, jumps across it and fires its weapon. chasePlayer is
 * a state machine on animIndex, called from resetState, which also restarts the idle sequence. A
 * finished idle sequence reaches onChain's default case and calls resetState again, so a decision
 * is made once per idle loop. A jump chains 2→3→4→5→6 when facing left or 7→8→9→10→11 otherwise,
 * and both paths end in resetState; death plays chain 12 then 13.
 */
package game.map;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.SpriteAction;

public class ChaserEnemy extends Actor
{
	private static final int	STATE_INIT			= 0;
	private static final int	STATE_ONE			= 1;
	private static final int	STATE_TWO			= 2;
	private static final int	STATE_THREE			= 3;
	private static final int	STATE_FOUR			= 4;
	private static final int	STATE_FIVE			= 5;
	private static final int	STATE_SIX			= 6;
	private static final int	STATE_SEVEN			= 7;
	private static final int	STATE_EIGHT			= 8;
	private static final int	STATE_NINE			= 9;
	private static final int	STATE_TEN			= 10;
	private static final int	STATE_ELEVEN		= 11;
	private static final int	STATE_TWELVE		= 12;
	private static final int	STATE_THIRTEEN		= 13;
	protected static final int[]			jumpOffsets	= new int[] { 18,16,16,14,14,12,10,8,8,6,6,4,4,2,2,0,0,-2,-4,-6,-6,-8,-8,-10 };
	private static final short[][]	animFrames			= new short[][] { new short[] { 0,0,0,0,0,0 },
	new short[] { 4,4,4,4,4,4 },
	new short[] { 0,1,0 },
	new short[] { 0,0,0,0,0 },
	new short[] { 2,2,2,2,2,2,2,2 },
	new short[] { 1,1,1 },
	new short[] { 4 },
	new short[] { 4,3,4 },
	new short[] { 1,1,1,1,1 },
	new short[] { 2,2,2,2,2,2,2,2 },
	new short[] { 0,0,0 },
	new short[] { 0 },
	new short[] { 0,0,0 },
	new short[] { 0,0,0 }
							};
	/**
	 * Used as animTable: from ANIM_3 the next index is ANIM_7 (fire) with a chance of 3 in 7, and
	 * otherwise ANIM_3 again.
	 */
	private static final short[][]	animSets			= new short[][] {
			new short[]
			{ ANIM_3 },
			new short[]
			{ ANIM_3 },
			new short[0],
			new short[]
			{ ANIM_7,ANIM_7,ANIM_7,ANIM_3,ANIM_3,ANIM_3,ANIM_3 },
			new short[]
			{ ANIM_6 },
			new short[]
			{ ANIM_6 },
			new short[]
			{ ANIM_6 },
			new short[]
			{ ANIM_6 } };
	private boolean	facingLeft=true;

	public ChaserEnemy(Sprite[] sprites,int xpos,int ypos,MapScreen grid,int layer)
	{

		super(sprites,xpos,ypos,grid, layer);
		// Health and its ceiling both start at 100.
		frameCount= this.cycleLength=100;
		this.animTable=animSets;
		this.attackRange=176;
		primaryWeapon=new Weapon((short)8,(short)-1,grid,739,this);

		world.addAction(new SpriteAction(this,3,0));
		resetState();
	}
	protected void resetState()
	{
		currentPart=0;
		if(facingLeft)
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[0],0);
		else
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[1],1);

		pendingFlags=0;
		
		attacking=false;
		// chasePlayer reads positions from GameCanvas.instance.world, so it is skipped when that
		// is null or once this enemy is dead.
		if(state!=STATE_DEAD&& GameCanvas.instance.world!=null)
		chasePlayer();//find player
	}
	public final void onChain(int chArg)
	{
		switch(chArg)
		{
		case 2:
			currentPart=1;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[3],3);
			break;
		case 3:
			currentPart=0;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[4],4);
			break;
		case 4:
			currentPart=1;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[5],5);
			attacking=false;
			break;
		case 5:
			currentPart=0;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[6],6);
			attacking=false;
			break;
		case 6:
		case 11:
			// Both jump chains end here, returning to ANIM_3 so the next decision can jump again
			// or fire.
			animIndex=3;
			resetState();
			break;
		case 7:
			currentPart=1;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[8],8);
			break;
		case 8:
			currentPart=0;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[9],9);
			break;
		case 9:
			currentPart=1;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[10],10);
			attacking=false;
			break;
		case 10:
			currentPart=0;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[11],11);
			attacking=false;
			break;
		case 12:
			currentPart=2;
			setAnimation(parts[currentPart],ChaserEnemy.animFrames[13],13);
			break;
		case 13:
			// the death frames go on until the enemy is removed
			break;
		default:
			resetState();
		}
	}
	
	/**
	 * follows the player while it is in range, jumps at it when close and
	 * fires the weapon after a jump
	 */
	public void chasePlayer()
	{
		actionFlags=0;
		int dx=Math.abs(x-GameCanvas.instance.world.x),dy=Math.abs(y-GameCanvas.instance.world.y);
		// Beyond 176 pixels horizontally or 110 vertically, the enemy drops back to ANIM_0 and
		// must pass through ANIM_1 again.
		if(dx>this.attackRange||dy>110)
			{
			animIndex=ANIM_0;return;
			}
		switch(animIndex)
		{
		case ANIM_0:
			if(dx<this.attackRange)
				animIndex=ANIM_1;
			break;
		case ANIM_1:
			setFlag(Actor.FLAG_0);
			animIndex=ANIM_3;
			break;
		case ANIM_2:
			setFlag(Actor.FLAG_4);
			// Setting attacking lets Actor.update move it each tick. facingLeft flips so the
			// next jump goes the other way, and ANIM_6 holds until the chain's end sets animIndex
			// back to 3.
			this.world.addAction(new SpriteAction(this,1,jumpOffsets,2));
			currentPart=0;
			if(facingLeft){
				setAnimation(parts[currentPart],ChaserEnemy.animFrames[2],2);
				speed=3;}
			else//right side
			{
				setAnimation(parts[currentPart],ChaserEnemy.animFrames[7],7);
				speed=-3;
			}
			attacking=true;
			facingLeft=!facingLeft;
			animIndex=ANIM_6;
			
			break;
		case ANIM_3:
			// Within 48 pixels it jumps; otherwise animSets[3] chooses between firing and waiting.
			if(dx<48)
				animIndex=ANIM_2;
			else if(animTable[animIndex].length>1)
				animIndex=animTable[animIndex][Math.abs(GameCanvas.random.nextInt()%animTable[animIndex].length)];
			else
				animIndex=animTable[animIndex][0];
			break;
		case ANIM_4:
		case ANIM_5:
		case ANIM_6:
				break;
		case ANIM_7:
		{
			animIndex=ANIM_3;
			// The shot starts 5 pixels inside the left or right edge, as chosen by facingLeft, and
			// 20 pixels above y.
			primaryWeapon.fire(facingLeft?x+5:x+frameWidth-5,y-20,facingLeft?Weapon.DIR_LEFT:Weapon.DIR_RIGHT,1);
		}
			break;
		default:
		}
	}
	public void onEnd()
	{
		state=STATE_DEAD;
		initialized=true;
		
		currentPart=2;
		attacking=false;//so we won't move based on this
		setAnimation(parts[currentPart],animFrames[12],12);
		// Death plays sequence 12 on part 2 and queues two actions on itself, at delays of 20 and
		// 80.
		world.addAction(new SpriteAction(this,0,new int[]{2},20));
		world.addAction(new SpriteAction(this,5, 80));
	}

}

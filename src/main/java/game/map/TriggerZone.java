/*
 * Waits until the viewpoint's x enters its horizontal span, which is checked while painting, and
 * then sends message 16 once. After that, each update scans layer 3; once no sprite there overlaps
 * its box, it sends message 17 and removes itself.
 */
package game.map;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.Sprite;
import app.game.SpriteWorld;

//////////////────────
// 
// class TriggerZone
//
//////////////────────
// ----------------------------------------------------------------------------
//colliding with objects uses the yPosition. 
public class TriggerZone extends Sprite
{private boolean triggered=false;
	public TriggerZone(int animId,int[] spec,int x,int y,SpriteWorld world,int layer)
	{
		super(x,y,world, layer);
		loadAnimation(animId, spec,null);
	}

	public void paint(Graphics g,int xViewpoint,int yViewpoint)
	{

	if(!triggered && xViewpoint>x&&xViewpoint<x+frameWidth)
	{
		triggered=true;
		world.sendMessage((short)16,this);
	}

	}

	
	public void update()
	{	
		if(!triggered)return;
		Vector current=((MapScreen)world).layers[3];
		
		for(int i=current.size()-1;i>=0;--i)
		{
			Sprite mob=((Sprite)current.elementAt(i));
			// Any overlapping sprite postpones completion to a later update.
			if(collidesWith(mob))return;
		}
		//completed
		world.sendMessage((short)17,this);
		world.removeSprite(this);
	}
	public boolean collidesWith(Sprite s)
	{
		return s.x+s.frameWidth>x&&s.x<x+frameWidth&&s.y>y&&s.y<y+frameHeight;
	}
}

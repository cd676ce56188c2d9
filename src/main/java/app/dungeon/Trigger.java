/*
 * Invisible region for an encounter: it raises event 16 once, when the view's left edge enters it.
 * It then waits until no layer 3 sprite overlaps it, raises event 17 and removes itself.
 */
package app.dungeon;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Scene;
import unnamed.Sprite;

public final class Trigger extends Sprite
{
	private boolean fired = false;

	public Trigger(int _id, int[] _rect, int _x, int _y, Scene environment, int _direction)
	{
		super(_x, _y, environment, 0);
		load(_id,_rect,null);
	}

	public final void paint(Graphics g, int _viewX, int _viewY)
	{
		if (!fired && _viewX > x && _viewX < x + width)
		{
			fired = true;
			scene.handleEvent((short) 16, this);
		}
	}

	public final void update()
	{
		if (!fired) return;
		Vector enemies = ((DungeonScreen) scene).layers[3];
		for (int i = enemies.size() - 1; i >= 0; i--)
		{
			if (overlaps((Sprite) enemies.elementAt(i))) return;
		}
		scene.handleEvent((short) 17, this);
		scene.removeSprite(this);
	}

	public final boolean overlaps(Sprite sp2)
	{
		int sx, sy, sw;
		sx = sp2.x;
		sy = sp2.y;
		sw = sp2.width;
		// Horizontal spans must overlap, but only the other sprite's bottom y is tested against y
		// to y + height.
		if (sx + sw > x && sx < x + width && sy > y && sy < y + height) return true;
		else
			return false;
	}
}

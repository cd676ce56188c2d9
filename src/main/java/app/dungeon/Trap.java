/*
 * Creates a projectile or hazard for a weapon. The constructor loads an image unless the weapon
 * type is 5, sizes the trap, and queues motion actions chosen by the host weapon's type. A type 6
 * trap activates when acceptsAction receives another Trap: it switches to an effect animation and
 * is removed at the next onLoop. paint draws type 5 as a white screen-length strip, draws nothing
 * for type 2, and shows other types as one frame cut from a horizontal strip image.
 */
package app.dungeon;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Action;
import unnamed.GameState;
import unnamed.ResourceLoader;
import unnamed.Sprite;

public final class Trap extends Sprite
{
	private boolean activated = false;

	/**
	 * Queued with action 10 for types 4 and 7: 14 non-negative steps summing to 71, then 8
	 * negative steps summing to -24.
	 */
	private static int[] jumpOffsets =
	{ 7, 10, 10, 8, 8, 7, 5, 5, 4, 3, 3, 1, 0, 0, -2, -2, -2, -2, -4, -4, -4, -4 };

	public int damage;

	public Weapon host;

	public int weaponType;

	public Vector targets;

	public boolean piercing;

	/**
	 * Frame orders: 0 for the effect, 1 and 2 forward and reversed for the player's thrown weapon,
	 * 3 and 4 for other holders, and 5 showing each frame twice.
	 */
	private static final short[][] frames =
	{
	{0, 1, 2, 3, 4, 5, 6, 7},
	{0, 1, 2, 3, 4, 5, 6, 7},
	{7, 6, 5, 4, 3, 2, 1, 0}, {0, 1}, {0, 1}, {0, 0, 1, 1, 2, 2, 3, 3} };

	public Trap(int _x, int _y, int[] _motion, int delay, int _type, DungeonScreen _scene, int _layer, int _targetLayer, Weapon _host, int _orientation, int _piercing)
	{
		super(_x, _y, _scene, _layer);
		int[] data = ResourceLoader.getIntData(_type);
		host = _host;
		weaponType = host.type;
		if (weaponType != 5)
		{
			load(_type,data,ResourceLoader.getImage(data[8]));
		}
		// Type 2 gets a bare 32 by 2 or 2 by 32 box centred on the spawn point; the vertical box
		// spans y - 16 to y + 16.
		if (weaponType == 2)
		{
			switch (_orientation)
			{
			case 0:
			case 4:
			case 8:
			case 9:
				width = 32;
				height = 2;
				x -= width / 2;
				break;
			default:
				width = 2;
				height = 32;
				y += height / 2;
				break;
			}
		}
		piercing = _piercing == 1;
		// targets refers to the target layer's vector itself, so sprites added to that layer later
		// are included.
		targets = _scene.layers[_targetLayer];
		switch (weaponType)
		{
		case 7:
		case 4:
			dir = host.holder.dir;

			// The player's thrown weapon uses the reversed frame order when facing west.
			if (host.holder == GameState.game.player) sequence = dir == -1 ? frames[2] : frames[1];
			else
				sequence = frames[3];
			scene.addAction(new Action(this, 10, jumpOffsets, delay));
			scene.addAction(new Action(this, 3, 0));
			scene.addAction(new Action(this, 19, new int[]
			{ -1, -1 }, 0));
			break;
		case 5:
			dir = _orientation;
			scene.addAction(new Action(this, 5, 2));
			// screen-sized strip along the edge selected by the orientation
			int[][] areas =
			{
			{
			x - 1, y, 3, 220 },
			{ 0, 0, 0, 0 },
			{
			x, y - 1, 176, 3 },
			{ 0, 0, 0, 0 },
			{
			x - 1, y + 220, 3, 220 },
			{ 0, 0, 0, 0 },
			{
			x - 176, y - 1, 176, 3 },
			{ 0, 0, 0, 0 },
			{
			x - 1, y, 3, 220 },
			{
			x - 1, y + 220, 3, 220 } };
			// Indexed by orientation. 0 and 8 give a 3 by 220 strip ending at y, and 4 and 9 the
			// strip below it. 2 and 6 give a 176 by 3 strip to the right or left, and 1, 3, 5 and
			// 7 an empty box.
			x = areas[dir][0];
			y = areas[dir][1];
			width = areas[dir][2];
			height = areas[dir][3];
			scene.addAction(new Action(this, 13, new int[]
			{ 2 }, 0));
			break;
		case 6:
			sequence = frames[5];
			dir = 4;
			scene.addAction(new Action(this, 3, 0));
			scene.addAction(new Action(this, 14, 0));
			break;
		default:
			dir = _orientation;
			if (host.holder != GameState.game.player) sequence = frames[4];
			scene.addAction(new Action(this, 4, _motion, delay));
			break;
		}
	}

	public final void onLoop(int endEvent)
	{
		// After activation, the next onLoop call removes the trap.
		if (activated) scene.removeSprite(this);
	}

	/**
	 * Always returns false; contact with another Trap only activates type 6.
	 */
	public final boolean acceptsAction(Object _other)
	{
		if (_other instanceof Trap && !activated)
		{
			if (weaponType == 6) this.activate();
		}
		return false;
	}

	public final void activate()
	{
		if (activated) return;
		activated = true;
		// Moves left by half the old width before the reload replaces the size.
		x -= width / 2;
		int[] data = ResourceLoader.getIntData(717);
		load(717,data,ResourceLoader.getImage(data[8]));
		sequence = frames[0];
		frame = sequence[0];
		owner = this;
		speed = 0;
		frameIndex = 0;
		// Earlier actions are replaced by action 13 alone.
		removeActions();
		scene.addAction(new Action(this, 13, new int[]
		{ 0 }, 0));
	}

	public final void paint(Graphics g, int _viewX, int _viewY)
	{
		int sw, sh, sx, sy;
		if (weaponType == 5)
		{
			g.setColor(255, 255, 255);
			switch (dir)

			{
			case 0:
			case 4:
			case 8:
			case 9:
				// For these orientations y is the strip's bottom edge, so it draws from y - height
				// to y; the others draw downward from y.
				g.setClip(x - _viewX, y - height - _viewY, width, height);
				g.fillRect(x - _viewX, y - height - _viewY, width, height);
				break;
			default:
				g.setClip(x - _viewX, y - _viewY, width, height);
				g.fillRect(x - _viewX, y - _viewY, width, height);
				break;
			}
		}
		else if (weaponType != 2)
		{
			if (image == null) return;
			sh = this.height;
			sw = this.width;
			sx = x;
			sy = y;
			// Culls against a 176 by 220 view, with y as the sprite's bottom edge.
			if (sx < _viewX + 176 && sx + sw > _viewX && sy > _viewY && sy - sh < _viewY + 220)
			{
				g.setClip(sx - _viewX, sy - _viewY - sh, sw, sh);
				// The image is a horizontal strip of frames; shifting it left by frame times width
				// puts the current frame inside the clip.
				g.drawImage(image, sx - frame * sw - _viewX, sy - _viewY, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (ticksPerFrame != 0) nextFrame();
		}
	}

}

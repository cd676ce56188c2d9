/*
 * Runs a multi-part boss. The constructor sizes it from its part sprites and centres its resting x
 * on the map. update runs a small state machine: the boss drifts into place, waits, then either
 * spawns three enemies or opens and queues a random attack. paint draws each part at a fixed
 * offset from the boss origin. While engaged, an indicator sprite near the map floor hurts the
 * player on contact. Once health reaches zero, onRemove zeroes every layer 3 sprite and queues
 * sixteen staggered effect sprites over the body.
 */
package app.dungeon;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Action;
import unnamed.GameState;
import unnamed.Scene;
import unnamed.Sprite;

public final class Boss extends Monster
{
	private boolean alone = true;

	/**
	 * Transition rows for update's default branch, indexed by subState; a row with several entries
	 * is drawn from at random. The constructor starts in state 3, the value of row 0, and states
	 * 3, 4 and 7 have their own cases in update.
	 */
	private static final short[][] cycleTable =
	{
	{ 3 },
	{ 3 },
	{},
	{ 3 },
	{ 4 },
	{},
	{ 6, 3 },
	{ 4 } };

	/**
	 * Each entry is {x, y, width, height} relative to the boss origin. Entries 0 to 9 belong to
	 * the part with the same index. Entry 10 is shared by whichever of the last two parts is
	 * shown, and overlaps uses it as the only hit box.
	 */
	private static final short[][] partRects =
	{
	{ 85, 0, 94, 23 },
	{ 77, 23, 107, 61 },
	{ 0, 33, 30, 41 },
	{ 36, 24, 41, 8 },
	{ 30, 32, 47, 42 },
	{ 33, 74, 44, 10 },
	{ 184, 24, 41, 5 },
	{ 184, 29, 47, 45 },
	{ 184, 74, 43, 10 },
	{ 231, 30, 35, 43 },
	{ 73, 84, 119, 12 } };

	public boolean open = false;

	public boolean engaged = false;

	public Serpent serpent;

	/**
	 * Static, so every Boss shares it and each new Boss overwrites it. Row 0 puts the boss a
	 * quarter of its width past the left map edge, and row 1 a quarter of its width past the right
	 * edge.
	 */
	public static final int[][] offsets = new int[2][2];

	private int targetX;

	private Sprite indicator;

	public Boss(int _x, int _y, int _id, Scene environment, Sprite[] _parts, Serpent _host)
	{
		super(_parts, _x, _y, environment, 0);
		serpent = _host;
		// Width adds the parts laid side by side and height the three stacked parts; onRemove
		// scatters its effects inside these bounds.
		width = parts[2].width + parts[4].width + parts[1].width + parts[7].width + parts[9].width;
		height = parts[0].height + parts[1].height + parts[10].height;
		// Starting as dying keeps update's state machine idle until the flag is cleared.
		dying = true;
		transitions = cycleTable;
		subState = transitions[0][0];
		maxHealth = 150;
		health = 150;
		// Centres the boss on the map: with 40 tiles of 16 pixels and width 266, targetX = 320 -
		// 133 = 187.
		targetX = (DungeonScreen.tileMap[0].length * DungeonScreen.tileWidth) / 2 - width / 2;
		offsets[0][0] = -width / 4;
		offsets[1][0] = DungeonScreen.tileMap[0].length * DungeonScreen.tileWidth - width / 4 * 3;
		offsets[0][1] = 0;
		offsets[1][1] = 0;
		indicator = ((DungeonScreen) scene).createSprite(310, 0, 0, 4);
		// The indicator sits half a tile above the bottom of the map; paint centres it under the
		// boss while engaged.
		indicator.y = DungeonScreen.tileMap.length * DungeonScreen.tileHeight - DungeonScreen.tileHeight / 2;

	}

	public final boolean overlaps(Sprite sp2)
	{
		int sx, sy, sw, sh, partIndex;
		partIndex = 10;

		sx = sp2.x;
		sy = sp2.y;
		sw = sp2.width;
		sh = sp2.height;
		// Sprite y is the bottom edge, so the other sprite spans sy - sh to sy. It is tested
		// against entry 10, taken as x + 73 to x + 192 and y + 72 to y + 84. All comparisons are
		// strict, so touching edges do not count.
		if (sx + sw > partRects[partIndex][0] + x && sx < partRects[partIndex][0] + x + partRects[10][2] && sy > partRects[partIndex][1] + y - partRects[10][3] && sy - sh < partRects[partIndex][1] + y) return true;
		else
			return false;
	}

	public final void paint(Graphics g, int _viewX, int _viewY)
	{
		int part;
		if (!culled)
		{
			if (engaged)
			{
				indicator.x = x + (width - indicator.width) / 2;
				indicator.paint(g, _viewX, _viewY);
			}
			// All parts but the last two use the rect with the same index; adding the part height
			// turns the rect's top into the bottom-edge y that sprites draw from.
			for (part = 0; part < parts.length - 2; part++)
			{
				parts[part].x = x + partRects[part][0];
				parts[part].y = y + partRects[part][1] + parts[part].height;
				parts[part].paint(g, _viewX, _viewY);
			}
			// the last part slot shows either the open or the closed variant
			part = open ? parts.length - 1 : parts.length - 2;
			// Both variants use the last rect, so they occupy the same place.
			int rect = partRects.length - 1;
			parts[part].x = x + partRects[rect][0];
			parts[part].y = y + partRects[rect][1] + parts[part].height;
			parts[part].paint(g, _viewX, _viewY);

		}
		// culled hides the boss for one paint only and must be set again before the next.
		culled = false;
	}

	public final void update()
	{
		// onRemove sets phase 3, so the removal sequence starts once even if health stays at or
		// below zero.
		if (health <= 0 && phase != 3)
		{
			onRemove();
		}
		else
		{
			if (!dying)
			{
				super.inputFlags = 0;
				if (!open)
				{
					// While closed, each tick moves an eighth of the remaining distance: from x =
					// 0 toward 187 the first step is 23. The shift floors, so from below it can
					// stall up to 7 pixels short, while from above it reaches the target.
					y += (-height / 2 - y) >> 3;
					x += (targetX - x) >> 3;
				}

				switch (subState)
				{
				case 3:
					// Leaves the waiting state only on a tick whose clock value has its low eight
					// bits zero, so the wait depends on tick timing.
					if ((System.currentTimeMillis() & 0xff) == 0)
					{
						subState = 7;
					}
					break;
				case 4:
					break;
				case 7:
					// launch enemies
					boolean activated = false;
					// alone holds last tick's layer 3 count. With exactly one sprite there, three
					// enemies are spawned at the boss centre instead of opening.
					if (alone)
					{
						for (int i = 0; i < 3; i++)
						{
							Enemy enemy = (Enemy) ((DungeonScreen) scene).createEntity(349, 0, y + height);
							scene.addSprite(enemy);
							enemy.x = x + width / 2 - enemy.width / 2;
							// Each enemy gets action 31 with target y = y + height + enemy.height,
							// at delays 0, 30 and 60, and starts dying and invisible.
							scene.addAction(new Action(enemy, 31, new int[]
							{ y + height + enemy.height }, i * 30));
							enemy.dying = true;
							enemy.visible = false;
						}
						// Action 30 on the boss is delayed 90, after the last enemy's delay of 60.
						scene.addAction(new Action(this, 30, 90));
						activated = true;
					}
					if (!activated)
					{
						open = true;
						// nextInt() & 1 is already 0 or 1, so the action gets one of those two
						// values at random.
						scene.addAction(new Action(this, 27, new int[]
						{ Math.abs(GameState.random.nextInt() & 1) }, 0));
					}
					// State 4 does nothing in this switch, so the boss stays in it until subState
					// is changed from outside update.
					subState = 4;
					break;
				default:
					if (transitions[subState].length > 1)
					{
						// Math.abs of the remainder gives an index from 0 to length - 1; row 6
						// picks 6 or 3 with roughly even odds.
						subState = (transitions[subState][Math.abs((GameState.random.nextInt()) % (transitions[subState].length))]);
					}
					else
						subState = (transitions[subState][0]);
					break;
				}
				// Counted after the switch, so the next tick's state 7 sees this value.
				alone = scene.layers[3].size() == 1;
			}
			if (engaged)
			{
				// A player touching the indicator gets accepts(1) on every tick of overlap.
				if (GameState.game.player != null && GameState.game.player.overlaps(indicator))
				{
					GameState.game.player.accepts(1);
				}
			}
		}
		super.update();
	}

	public final void onRemove()
	{

		phase = 3;
		dying = true;
		engaged = false;
		open = false;
		removeActions();
		Vector enemies = scene.layers[3];
		// Layer 3 sprites get health 0 here rather than being removed directly.
		for (int i = 0; i < enemies.size(); i++)
		{
			((Sprite) enemies.elementAt(i)).health = 0;
		}
		// Sixteen effects are placed at random points inside the boss bounds. For effect i, action
		// 8 is delayed 3i frames and action 5 the 8-frame sequence length later, so i = 15 spans
		// frames 45 to 53. Action 32 receives the boss as its target along with the offset.
		for (int i = 0; i < 16; i++)
		{
			int _x = Math.abs(GameState.random.nextInt()) % width;
			int _y = Math.abs(GameState.random.nextInt()) % height;
			Sprite curSeq;
			curSeq = ((DungeonScreen) scene).createSprite(717, 0, 0, 0);
			curSeq.visible = false;
			curSeq.sequence = new short[]
			{ 0, 1, 2, 3, 4, 5, 6, 7 };
			scene.addSprite(curSeq);
			scene.addAction(new Action(curSeq, 5, (curSeq.sequence.length + i * 3) * curSeq.ticksPerFrame));
			scene.addAction(new Action(curSeq, 8, (i * 3) * curSeq.ticksPerFrame));
			Action followAction = new Action(curSeq, 32, new int[]
			{ _x, _y }, 0);
			followAction.target = this;
			scene.addAction(followAction);

		}
		scene.addAction(new Action(this, 33, new int[]
		{ DungeonScreen.tileMap[0].length * DungeonScreen.tileWidth, y + 30 }, 10));

	}
}

/*
 * Runs an ordinary enemy whose behaviour is set by its state code. The constructor picks a
 * transition table, ranges and a weapon. Each onLoop call runs updateState, which decides whether
 * to wake, walk, fire or change state and sets input bits. think turns those bits into facing and
 * walking, and reverses at walls and map edges. Melee kinds (3, 4, 6) chase until within reach,
 * then mostly stay in state 3, with a one-in-five chance of a burst in state 7. reset swaps the
 * enemy for three effect sprites.
 */
package app.dungeon;

import javax.microedition.lcdui.Graphics;

import unnamed.Action;
import unnamed.GameState;
import unnamed.Sprite;

public final class Enemy extends Monster
{
	private int attackRange;

	/**
	 * The constructor always overwrites this: 300, or 250 for the default kind.
	 */
	private int sightRange = 200;

	/**
	 * Rows passed to setPart: 0 on every updateState, 1 for west and 2 for east in think, 3 in
	 * onRemove.
	 */
	private static final short[][] turnPatterns =
	{
	{ 1, 1 },
	{ 0, 0 },
	{ 2, 2 },
	{ 0 } };

	/**
	 * burstLeft counts shots left and refills to maxBurst after a state 7 burst, beyond sight
	 * range, and when think's stuck timer fires.
	 */
	private int maxBurst = 3;

	private int burstLeft = maxBurst;

	/**
	 * Walking kinds only ever reach states 0 and 1, so the empty rows are never read.
	 */
	private static final short[][] walkPatterns =
	{
	{ 0 },
	{ 1 },
	{},
	{},
	{},
	{},
	{},
	{} };

	/**
	 * For melee kinds, state 3 draws from {3,3,3,3,7}, a 1-in-5 chance of the state 7 burst; row 7
	 * then returns to state 1.
	 */
	private static final short[][] chasePatterns =
	{
	{ 0 },
	{ 1 },
	{},
	{ 3, 3, 3, 3, 7 },
	{},
	{},
	{},
	{ 1 } };

	public Enemy(Sprite[] _parts, int _x, int _y, DungeonScreen environment, int _layer, short _state)
	{
		super(_parts, _x, _y, environment, 3);
		speed = 5;
		maxHealth = 30;
		health = 30;
		range = 300;
		state = _state;
		sightRange = 300;
		// Every kind queues action 18 on itself. The kinds differ in table, attackRange, burst
		// size and weapon: the short type passed to Weapon and resource 736 or 739.
		switch (state)
		{
		case 3:
			attackRange = 10;
			transitions = chasePatterns;
			weaponA = new Weapon((short) 6, (short) -1, (DungeonScreen) scene, 736, this);
			scene.addAction(new Action(this, 18, 0));
			break;
		case 5:
			maxBurst = 5;
			burstLeft = maxBurst;
			attackRange = 140;
			transitions = walkPatterns;
			weaponA = new Weapon((short) 9, (short) -1, (DungeonScreen) scene, 736, this);
			scene.addAction(new Action(this, 18, 0));
			break;
		case 2:
			maxBurst = 5;
			burstLeft = maxBurst;
			attackRange = 140;
			transitions = walkPatterns;
			weaponA = new Weapon((short) 6, (short) -1, (DungeonScreen) scene, 736, this);
			scene.addAction(new Action(this, 18, 0));
			break;
		case 4:
		case 6:
			attackRange = 10;
			maxBurst = 1;
			burstLeft = maxBurst;
			transitions = chasePatterns;
			weaponA = new Weapon((short) 8, (short) -1, (DungeonScreen) scene, 739, this);
			scene.addAction(new Action(this, 18, 0));

			break;
		default:
			transitions = walkPatterns;
			attackRange = 40;
			sightRange = 250;
			weaponA = new Weapon((short) 6, (short) -1, (DungeonScreen) scene, 736, this);
			scene.addAction(new Action(this, 18, 0));
			break;
		}
		// Both tables start with {0}, so every enemy begins in state 0; width and height are read
		// after updateState sets its first part.
		subState = transitions[0][0];
		updateState();
		width = parts[partIndex].width;
		height = parts[partIndex].height;
	}

	private void updateState()
	{
		int distance;
		// Part and cleared flags are reset on each call, so think applies walking again only after
		// fresh input.
		setPart(parts[partIndex], turnPatterns[0], 0);
		clearedFlags = 0;
		moving = false;
		if (GameState.game.player != null)
		{

			super.inputFlags = 0;
			// Only horizontal distance counts: an enemy directly above the player has distance 0.
			distance = Math.abs(x - GameState.game.player.x);
			switch (subState)
			{
			case 6:
				return;
			case 0:
				// range is 300 for every kind, so an enemy within 300 pixels moves to state 1.
				if (distance < range) subState = 1;
				else
					subState = 0;
				return;
			case 1:
				if ((state == 3 || state == 4 || state == 6))
				{
					// Melee kinds walk toward the player until within attackRange (10), then enter
					// state 3 with no input.
					if (distance > attackRange)
					{
						dir = (x > GameState.game.player.x) ? -1 : 1;
						super.setInput(dir == -1 ? 1 : 2);
					}
					else
					{
						subState = 3;
						return;
					}
					return;
				}
				if (state != 2 && state != 5)
				{
					// Only the default kind gets here. Beyond 250 it turns toward the player and
					// refills its burst; within 40 it fires until the burst is spent. Between the
					// two it keeps its current direction.
					if (distance > sightRange)
					{
						dir = (x > GameState.game.player.x) ? -1 : 1;
						burstLeft = maxBurst;
					}
					else if (distance < attackRange && burstLeft > 0)
					{
						if (weaponA.fire(x, y, 4, 3))
						{
							burstLeft--;
						}

					}
				}
				if (state == 2 || state == 5)
				{
					// Walking shooters are removed once more than 100 pixels left of the view, but
					// only after firing since the last refill. While left of viewX + 176 they fire
					// from their centre, and kind 5 also spawns entity 52 on each shot.
					if (x < scene.viewX - 100 && burstLeft != maxBurst) scene.removeSprite(this);
					else if (x < scene.viewX + 176 && weaponA.fire(x + width / 2, y, 4, 3))
					{
						burstLeft--;
						if (state == 5)
						{
							scene.addSprite(((DungeonScreen) scene).createEntity(52, x, y));
						}
					}
				}

				// Non-melee kinds press west (bit 1) or east (bit 2) on every call, so they keep
				// walking in dir.
				super.setInput(dir == -1 ? 1 : 2);
				return;
			case 7:
				// Fires from 7 pixels left of centre; after maxBurst successful shots the burst
				// refills and nextState picks the next state.
				if (weaponA.fire(x + width / 2 - 7, y, 4, 3))
				{
					burstLeft--;
					if (burstLeft <= 0)
					{
						burstLeft = maxBurst;
						subState = nextState(subState);
					}
				}
				return;
			case 3:
				// Only melee kinds reach state 3, so this always reads chasePatterns row 3.
				subState = nextState(subState);
				return;
			default:
				return;
			}
		}
		super.inputFlags = 0;

	}

	public final void paint(Graphics g, int _viewX, int _viewY)
	{
		parts[partIndex].x = x;
		parts[partIndex].y = y;
		if (!culled)
		{
			parts[partIndex].paint(g, _viewX, _viewY);
		}
		// Size follows the current part at each paint, so overlap checks match the frame just
		// drawn.
		width = parts[partIndex].width;
		height = parts[partIndex].height;
		culled = false;
	}

	private short nextState(short s)
	{
		if (transitions[s].length > 1)
		{
			return (transitions[s][Math.abs((GameState.random.nextInt()) % (transitions[s].length))]);
		}
		else
			return (transitions[s][0]);
	}

	public final void onLoop(int endEvent)
	{
		updateState();
	}

	public final void reset()
	{
		// x and y pairs for three effects at a quarter, three quarters and half of the body: i = 0
		// uses (width/4, -height/4). The y offsets are negative because y is the bottom edge.
		int[] offsets =
		{ width / 4, -height / 4, width / 4 * 3, -height / 4 * 3, width / 2, -height / 2 };
		short[] seq =
		{ 0, 1, 2, 3, 4, 5, 6, 7 };
		Sprite curSeq;
		for (int i = 0; i < 3; i++)
		{
			curSeq = ((DungeonScreen) scene).createSprite(717, x + offsets[i << 1], 0, 0);
			curSeq.sequence = seq;
			curSeq.y = y + offsets[(i << 1)+1];
			curSeq.frame = sequence[0];
			curSeq.frameIndex = 0;
			curSeq.visible = false;
			// Each effect starts 3 frames after the previous one, and its action 5 follows the
			// 8-frame sequence length later.
			scene.addAction(new Action(curSeq, 5, (seq.length + i * 3) * curSeq.ticksPerFrame));
			scene.addAction(new Action(curSeq, 8, (i * 3) * curSeq.ticksPerFrame));
			scene.addSprite(curSeq);
		}
		scene.removeSprite(this);
	}

	public final void think()

	{
		int inputs = super.inputFlags;
		// When the stuck timer goes below zero it restarts at 5, refills the burst, and reverses
		// at the map edges or before a wall.
		if (stuckTimer < 0)
		{
			stuckTimer = 5;
			burstLeft = maxBurst;
			if (x <= 10 || x >= DungeonScreen.tileMap[0].length * DungeonScreen.tileWidth - width - 5)
			{
				dir = (dir == -1) ? 1 : -1;
			}
			else
			{
				// turn around when the tile ahead is a wall
				int ty = y / DungeonScreen.tileHeight;
				// The probe column is at the leading edge: x + width facing east, x facing west.
				// The row is the one containing y, and tile value 1 reverses.
				int tx = (x + (dir == 1 ? width : 0)) / DungeonScreen.tileWidth;
				if (DungeonScreen.tileMap[ty][tx] == 1) dir = (dir == -1) ? 1 : -1;
			}
		}

		// Input applies once: clearedFlags stays set until the next updateState. Bit 128 blocks
		// movement, and with neither bit 1 nor bit 2 set nothing changes.
		if (clearedFlags != 0 || (inputs & 128) != 0 || (inputs & 3) == 0) return;
		if ((inputs & 1) != 0) /* West */
		{
			dir = -1;
			setPart(parts[partIndex], turnPatterns[1], 1);
		}
		else
		/* East */
		{
			dir = 1;
			setPart(parts[partIndex], turnPatterns[2], 2);
		}
		moving = true;
		clearedFlags = inputs;
	}

	public final void onRemove()
	{
		// phase 3 guards against a second run. A clearedFlags of 512 makes think ignore input
		// until updateState clears it.
		if (phase != 3)
		{
			partIndex = 1;
			moving = false;
			speed = 3;
			setPart(parts[partIndex], turnPatterns[3], 3);
			scene.addAction(new Action(this, 15, 0));
			dying = true;
			clearedFlags = 512;
			phase = 3;
		}
	}
}

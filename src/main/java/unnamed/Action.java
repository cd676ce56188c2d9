/*
 * Runs scripted per-sprite behaviours, each one chosen by an opcode. Every frame, Scene.flush
 * calls Sprite.update, which calls update on each Action the sprite holds. An Action waits out its
 * delay and then runs its opcode's branch once per tick. Branches read their settings from args
 * and keep progress in step. Most branches end through finish, which fires the optional event at
 * the scene and queues the Action's removal; branches that never call finish repeat until the
 * sprite or Action is removed some other way.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import app.dungeon.Boss;
import app.dungeon.DungeonScreen;
import app.dungeon.Dragon;
import app.dungeon.Monster;
import app.dungeon.PlayerActor;
import app.dungeon.Serpent;
import app.dungeon.Trap;

public final class Action {
	/**
	 * Event id sent to the scene on finish; -1 sends nothing.
	 */
	private short event;
	private int delay, opcode, step = 0;
	/**
	 * Per-opcode parameters; null when built through a constructor without args, so only opcodes
	 * that never read args may use those constructors.
	 */
	private int[] args;

	protected Sprite sprite;
	/**
	 * Anchor sprite that only opcode 32 follows.
	 */
	public Sprite target;

	public final void update() {
		Vector list;
		// Delay 20 skips ticks 1 to 19 and runs from tick 20 on; delay 0 runs on the first tick,
		// because the counter keeps falling below zero.
		if (--delay > 0) {
			return;
		}
		switch (opcode) {
		// Blinks forever, toggling visibility once every args[0] ticks.
		case 0:
			if (++step >= args[0]) {
				step = 0;
				sprite.visible = !sprite.visible;
			}
			break;
		// Rises by args[0], args[1] and so on, one entry per tick, and finishes after args.length
		// ticks.
		case 1:
			sprite.y -= args[step];
			if (++step >= args.length) {
				finish();
			}
			break;
		// Sends event 7 for the sprite to the scene's listener every args[0] ticks, without end;
		// Sprite.load starts this with its init delay.
		case 2:
			if (++step >= args[0]) {
				step = 0;
				sprite.scene.listener.handleEvent((short) 7, sprite);
			}
			break;
		case 3:
			DungeonScreen.settleVertically(sprite);
			break;
		// Projectile: it pauses while hidden and otherwise moves by (args[0], args[1]) each tick.
		// The sprite is removed when args[2] ticks are reached, when its new spot is impassable,
		// or on its first overlap with an accepting target other than its host's holder. When
		// piercing is set, the overlap check never removes it.
		case 4:
			if (!sprite.visible) {
				return;
			}
			if (++step >= args[2]) {
				sprite.scene.removeSprite(sprite);
				return;
			}
			sprite.x += args[0];
			sprite.y += args[1];
			if (!DungeonScreen.isPassable(sprite)) {
				sprite.scene.removeSprite(sprite);
				return;
			} else {
				Sprite sprite2;
				Enumeration elements = ((Trap) sprite).targets.elements();
				while (elements.hasMoreElements()) {
					sprite2 = (Sprite) elements.nextElement();
					if (sprite2 == ((Trap) sprite).host.holder || !sprite2.overlaps(sprite) || !sprite2.acceptsAction(sprite)
							|| ((Trap) sprite).piercing)
						continue;
					sprite.scene.removeSprite(sprite);
					return;
				}
			}
			break;
		case 5:
			finish();
			sprite.scene.removeSprite(sprite);
			break;
		// Because of short-circuiting, step only counts ticks where the sprite is unculled,
		// grounded and not in phase 3. Every 32nd such tick records the current position as the
		// pivot.
		case 7:
			if (!sprite.culled && !sprite.airborne && ((PlayerActor) sprite).phase != 3 && (++step & 0x1f) == 0) {
				((PlayerActor) sprite).pivotX = sprite.x;
				((PlayerActor) sprite).pivotY = sprite.y;
				return;
			}
			break;
		case 8:
			sprite.visible = true;
			finish();
			break;
		// Arc: step is pre-incremented, so args[0] is never applied. After the table runs out, the
		// sprite stops moving but keeps checking passability, and it activates when it hits an
		// impassable cell.
		case 10:
			if (!sprite.visible) {
				return;
			}
			if (++step < args.length) {
				sprite.y -= args[step];
				sprite.x += ((Trap) sprite).dir * sprite.speed;
			}
			if (!DungeonScreen.isPassable(sprite)) {
				finish();
				((Trap) sprite).activate();
				return;
			}
			break;
		case 11:
			((Monster) sprite).setInput(args[0]);
			finish();
			break;
		// Checks for contact with the player every tick and consumes the sprite on the first hit.
		case 12:
			PlayerActor playerActor;
			if ((playerActor = GameState.game.player) != null && sprite.overlaps(playerActor)) {
				playerActor.onHit(sprite);
				sprite.scene.removeSprite(sprite);
				return;
			}
			break;
		// Damages every overlapping target except the host's holder on each tick, for args[0]
		// ticks.
		case 13:
			for (int i = (list = ((Trap) sprite).targets).size() - 1; i >= 0; --i) {
				Sprite sprite2;
				if ((sprite2 = (Sprite) list.elementAt(i)) == ((Trap) sprite).host.holder || !sprite2.overlaps(sprite))
					continue;
				sprite2.accepts(((Trap) sprite).damage);
			}
			if (++step >= args[0]) {
				finish();
				return;
			}
			break;
		case 14:
			if (!sprite.airborne) {
				finish();
				((Trap) sprite).activate();
				return;
			}
			break;
		// Pushes the sprite down one pixel before settling, so it can fall off a ledge. It resets
		// once it lands.
		case 15:
			++sprite.y;
			DungeonScreen.settleVertically(sprite);
			if (!sprite.airborne) {
				finish();
				((Monster) sprite).reset();
				return;
			}
			break;
		// Removes the sprite once the view origin is more than 176 pixels away horizontally or 220
		// vertically, the same extents Sprite.paint uses.
		case 16:
			if (sprite.scene.viewX > sprite.x + 176 || sprite.scene.viewX < sprite.x - 176
					|| sprite.scene.viewY > sprite.y + 220 || sprite.scene.viewY < sprite.y - 220) {
				sprite.scene.removeSprite(sprite);
				return;
			}
			break;
		// Scans layer 1 for traps held by the player, and the first match decides the result.
		// worldDY is below 10 also when the trap sits lower, so a trap 5 below and 50 across sets
		// inputFlags to 4. A trap within 60 across and less than the sprite's height in worldDY
		// stuns it instead. Stunned is cleared only when no trap matches.
		case 17:
			for (int i = (list = ((DungeonScreen) sprite.scene).layers[1]).size() - 1; i >= 0; i--) {
				Sprite other;
				if (!((other = (Sprite) list.elementAt(i)) instanceof Trap)
						|| ((Trap) other).host.holder != GameState.game.player)
					continue;
				int worldDX = Math.abs(other.x - sprite.x);
				int worldDY = sprite.y - other.y;
				if (worldDY < 10 && worldDX < 80) {
					((Dragon) sprite).inputFlags = 4;
					return;
				}
				if (worldDY < sprite.height && worldDX < 60) {
					((Dragon) sprite).stunned = true;
					return;
				}
			}
			((Dragon) sprite).stunned = false;
			break;
		case 18:
			// The 16 offsets sum to zero, so each cycle bobs down three pixels and back to the
			// start.
			if (step >= WAVE_DY.length) {
				step = 0;
			}
			sprite.y += WAVE_DY[step++];
			break;
		case 19:
			// Activates once the position has not changed between two ticks; args holds the
			// previous position and needs its starting values.
			if (args[0] == sprite.x && args[1] == sprite.y) {
				finish();
				((Trap) sprite).activate();
				return;
			}
			args[0] = sprite.x;
			args[1] = sprite.y;
			break;
		case 20:
			// Sideways motion goes +x when dir is -1 and -x otherwise, for 12 ticks. If the sprite
			// stays grounded throughout, the total is 70 up and 21 across.
			if (!sprite.airborne) {
				sprite.y -= SWAY_DY[step];
				sprite.x += sprite.dir == -1 ? SWAY_DX[step] : -SWAY_DX[step];
			}
			if (++step >= SWAY_DY.length) {
				finish();
				return;
			}
			break;
		case 21:
			GameState.game.player.positionEffect(sprite);
			break;
		// Closes a quarter of the remaining gap each tick, so a gap of 40 shrinks to 30, 23, 18
		// and so on, and finishes under 4.
		case 22:
			int worldDX;
			if (Math.abs(worldDX = args[0] - sprite.x) < 4) {
				((Serpent) sprite).launched = false;
				finish();
				return;
			}
			sprite.x += worldDX >> 2;
			break;
		case 23:
			// Masking with 7 jitters each axis 0 to 7 pixels from the anchor.
			sprite.x = args[0] + (GameState.random.nextInt() & 7);
			sprite.y = args[1] + (GameState.random.nextInt() & 7);
			break;
		// Slides right until args[0]. It then centres over the serpent, places the bottom edge at
		// -height so the sprite starts fully above y 0, and chains opcode 25 after 10 ticks.
		case 24:
			sprite.x += 4;
			if (sprite.x >= args[0]) {
				Boss boss;
				Sprite ownerSprite;
				int centerX = (ownerSprite = (boss = (Boss) sprite).serpent).x + ownerSprite.width / 2 - boss.width / 2;
				boss.x = centerX;
				boss.y = -boss.height;
				boss.scene.addAction(new Action(boss, 25, 10));
				finish();
			}
			break;
		case 25:
			++sprite.y;
			// The integer maths truncates first: height 50 gives 50/4*3 = 36.
			if (sprite.y >= sprite.scene.viewY - sprite.height / 4 * 3) {
				finish();
				((Boss) sprite).serpent.removeActions();
				((Boss) sprite).serpent.spawned = (Boss) sprite;
				sprite.scene.addAction(new Action(((Boss) sprite).serpent, 26, new int[]{sprite.scene.viewY}, 20));
			}
			break;
		case 26:
			--sprite.y;
			// Once above args[0], the boss is revived and brought to the front of layer 3, and the
			// serpent leaves.
			if (sprite.y < args[0]) {
				finish();
				((Serpent) sprite).spawned.dying = false;
				((DungeonScreen) sprite.scene).moveToFront(((Serpent) sprite).spawned, 3);
				sprite.scene.removeSprite(sprite);
			}
			break;
		case 27:
			// Eases an eighth of the gap per axis toward Boss.offsets[args[0]]. It counts as
			// arrived only when both gaps are under 8, then heads for the other offset, 1 when
			// args[0] is 0 and 0 otherwise.
			worldDX = Boss.offsets[args[0]][0] - sprite.x;
			int worldDY = Boss.offsets[args[0]][1] - sprite.y;
			boolean arrived = false;
			if (Math.abs(worldDX) < 8) {
				arrived = true;
			} else {
				sprite.x += worldDX >> 3;
			}
			if (Math.abs(worldDY) < 8) {
				arrived &= true;
			} else {
				arrived = false;
				sprite.y += worldDY >> 3;
			}
			if (arrived) {
				finish();
				sprite.scene.addAction(
						new Action(sprite, 28, new int[]{args[0] == 0 ? 1 : 0}, 0));
			}
			break;
		case 28:
			// Walks 3 pixels a tick toward the offset with engaged set, and stops within 3 pixels.
			if (Math.abs(worldDX = Boss.offsets[args[0]][0] - sprite.x) < 3) {
				((Boss) sprite).open = false;
				((Boss) sprite).engaged = false;
				((Boss) sprite).subState = 3;
				finish();
				break;
			} else {
				((Boss) sprite).engaged = true;
				sprite.x += worldDX > 0 ? 3 : -3;
				break;
			}
		case 29:
			if (Math.abs(worldDX = Boss.offsets[args[0]][0] - sprite.x) < 3) {
				finish();
				break;
			} else {
				sprite.x += worldDX > 0 ? 3 : -3;
				break;
			}
		case 30:
			((Boss) sprite).subState = 3;
			finish();
			break;
		case 31:
			// Descends one pixel a tick until reaching args[0], then clears dying.
			sprite.visible = true;
			if (sprite.y < args[0]) {
				++sprite.y;
			} else {
				finish();
				((Monster) sprite).dying = false;
			}
			break;
		case 32:
			// Keeps the sprite at offset (args[0], args[1]) from target; it does nothing while
			// target is null.
			if (target != null) {
				sprite.x = args[0] + target.x;
				sprite.y = args[1] + target.y;
				break;
			}
			break;
		case 33:
			// Drifts 2 right and 1 down per tick until past both limits. The sprite is then
			// removed, and event 14 carries this Action rather than the sprite.
			sprite.x += 2;
			++sprite.y;
			if (sprite.x > args[0] && sprite.y > args[1]) {
				finish();
				sprite.scene.removeSprite(sprite);
				sprite.scene.handleEvent((short) 14, this);
			}
			break;
		case 34:
			// Steps one pixel per axis and finishes only when both coordinates match.
			if (sprite.y != args[1]) {
				sprite.y += sprite.y > args[1] ? -1 : 1;
			}
			if (sprite.x != args[0]) {
				sprite.x += sprite.x > args[0] ? -1 : 1;
			}
			boolean reachedY = false;
			if (sprite.y == args[1]) {
				reachedY = true;
			}
			if (sprite.x != args[0]) {
				reachedY = false;
			}
			if (reachedY) {
				finish();
				break;
			}
			break;
		case 35:
			// Toggles visibility every 4th tick and ends hidden at args[0].
			if ((++step & 3) == 0) {
				sprite.visible = !sprite.visible;
			}
			if (step >= args[0]) {
				sprite.visible = false;
				finish();
				return;
			}
			break;
		case 36:
			// FALL_DY lifts 32 pixels in total over 8 ticks while shifting args[0] pixels sideways
			// per tick.
			sprite.y -= FALL_DY[step];
			sprite.x += args[0];
			if (++step >= FALL_DY.length) {
				finish();
				return;
			}
			break;
		}
	}

	/**
	 * Removal is queued, and flush applies removals before the next updates, so a finished Action
	 * never ticks again; branches return after finish so they do no more work this tick.
	 */
	private void finish() {
		if (this.event != -1) {
			this.sprite.scene.handleEvent(this.event, this.sprite);
		}
		this.sprite.scene.removeAction(this);
	}

	public Action(Sprite sprite, int opcode, int delay) {
		this(sprite, opcode, null, (short) -1, delay);
	}

	public Action(Sprite sprite, int opcode, short event, int delay) {
		this(sprite, opcode, null, event, delay);
	}

	public Action(Sprite sprite, int opcode, int[] args, int delay) {
		this(sprite, opcode, args, (short) -1, delay);
	}

	/**
	 * All public constructors funnel here, with null args and event -1 as the defaults.
	 */
	private Action(Sprite sprite, int opcode, int[] args, short event, int delay) {
		this.sprite = sprite;
		this.opcode = opcode;
		this.delay = delay;
		this.args = args;
		this.event = event;
	}

	private static final short[] WAVE_DY = new short[]{0, 0, 1, 0, 1, 0, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0};
	private static short[] SWAY_DY = new short[]{5, 5, 6, 6, 7, 8, 7, 6, 6, 5, 5, 4};
	private static short[] SWAY_DX = new short[]{1, 1, 1, 2, 2, 3, 3, 2, 2, 2, 1, 1};
	private static final short[] FALL_DY = new short[]{8, 6, 4, 4, 4, 4, 2, 0};
}

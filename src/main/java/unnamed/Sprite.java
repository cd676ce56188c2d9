/*
 * Animated rectangle stored by its left x and bottom y, which lives in one scene layer. Each
 * frame, paint draws the current frame from a horizontal image strip and advances the animation.
 * update runs every Action attached to the sprite. load configures size, timing and health from an
 * int record such as ResourceLoader's type 3 entries.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	// @formatter:off
	private short[][] frameSequences = {
			{ 0 }	
	};
	public short[] sequence = frameSequences[0];
	// @formatter:on

	protected Vector actions = new Vector();

	public boolean visible = true, culled = false, airborne = false;

	public Image image;

	/**
	 * dir -1 draws unmirrored, and any other value mirrors the frame.
	 */
	public int dir = -1, x = 0, y = 0, height = 0, width = 0;
	public int frame = 0, frameTick, frameIndex;
	private int frameCount = 0;
	public int health, maxHealth, speed = 0, extra = 0;
	private int initDelay = 0;
	public int ticksPerFrame, layer, animType, kind;
	public int endEvent = 0;
	public Scene scene;

	public Sprite owner = null;

	public Sprite(int x, int y, Scene scene, int layer) {
		this.x = x;
		this.y = y;
		this.layer = layer;
		this.scene = scene;
	}

	public Sprite(int kind, int[] data, Image image, int x, int y, Scene scene, int layer) {
		this(kind, data, image, scene, layer);
		this.x = x;
		// load sets height first, so the given y is the top: y 100 with height 20 stores a bottom
		// of 120.
		this.y = y + this.height;
	}

	private Sprite(int kind, int[] data, Image image, Scene scene, int layer) {
		this.layer = layer;
		this.scene = scene;
		load(kind, data, image);
	}

	/**
	 * Record layout: strip width, height, ticks per frame, health, init delay, anim type, frame
	 * count. frameCount must be at least 1 because it divides the strip width, so a width of 96
	 * with 4 frames gives 24. Only anim type 5 builds the 0 to n-1 sequence. An init delay queues
	 * opcode 2, which needs a scene.
	 */
	public final void load(int type, int[] data, Image image) {
		this.image = image;
		this.height = data[1];
		this.ticksPerFrame = data[2];
		this.health = data[3];
		this.initDelay = data[4];
		this.animType = data[5];
		this.frameCount = data[6];
		this.width = data[0] / this.frameCount;
		this.kind = type;
		this.maxHealth = this.health;
		if (this.ticksPerFrame > 0 && this.frameCount > 1) {
			switch (this.animType) {
			case 5:
				this.frameSequences[0] = new short[this.frameCount];
				for (short i = 0; i < this.frameCount; i++) {
					this.frameSequences[0][i] = i;
				}
				this.sequence = this.frameSequences[0];
			}
		}
		this.frame = this.sequence[0];
		if (this.initDelay > 0) {
			this.scene.addAction(new Action(this, 2, new int[]{this.initDelay}, 0));
		}
	}

	public void paint(Graphics g, int x, int y) {
		int height, width;
		if (!this.culled && this.image != null) {
			height = this.height;
			width = this.width;
			int left = this.x;
			int bottom = this.y;
			// Draws only when the frame meets the 176 by 220 view at (x, y). Anchor 36 is
			// bottom-left, and transform 2 mirrors the frame.
			if (left < x + 176 && left + width > x && bottom > y && bottom - height < y + 220) {
				g.setClip(left - x, bottom - y - height, width, height);
				g.drawRegion(this.image, this.frame * width, 0, this.width, this.height, this.dir == -1 ? 0 : 2,
						left - x, bottom - y, 36);
			}
		}
		// The animation advances even when culled or off screen. culled is cleared here, so it
		// hides the sprite for a single paint.
		if (this.ticksPerFrame != 0) {
			this.nextFrame();
		}
		this.culled = false;
	}

	public void onLoop(int n) {
	}

	public final void nextFrame() {
		// Advances one entry every ticksPerFrame calls. On wrap, an owner gets onLoop(endEvent)
		// and the old frame stays shown for that tick.
		if (++this.frameTick < this.ticksPerFrame) {
			return;
		}
		this.frameTick = 0;
		if (++this.frameIndex >= this.sequence.length) {
			this.frameIndex = 0;
			if (this.owner != null) {
				this.owner.onLoop(this.endEvent);
				return;
			}
		}
		this.frame = this.sequence[this.frameIndex];
	}

	public boolean accepts(int n) {
		return true;
	}

	public boolean acceptsAction(Object o) {
		return true;
	}

	/**
	 * Only queues the removals; they take effect at the next flush.
	 */
	public final void removeActions() {
		Enumeration elements = this.actions.elements();
		while (elements.hasMoreElements()) {
			Action action = (Action) elements.nextElement();
			this.scene.removeAction(action);
		}
	}

	public void onRemove() {
	}

	public boolean overlaps(Sprite other) {
		// The edges are half-open, so a sprite at x 0 of width 10 does not overlap one starting at
		// x 10.
		if (other.x + other.width <= this.x || other.x >= this.x + this.width || other.y <= this.y - this.height
				|| other.y - other.height >= this.y) {
			return false;
		}
		return true;
	}

	public void update() {
		// Iterating backwards keeps the indexes valid, and removals are deferred anyway.
		for (int i = this.actions.size() - 1; i >= 0; --i) {
			((Action) this.actions.elementAt(i)).update();
		}
	}

}

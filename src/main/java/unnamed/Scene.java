/*
 * Holds sprites in numbered layers and runs them each frame. Sprite and Action additions and
 * removals are queued, and flush applies them before updating, so code running inside an update
 * can change the collections safely. paint draws the highest layer first, so layer 0 ends up on
 * top. The constructor clears ready, so flush does nothing until ready is set true; release clears
 * it again and drops every collection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene implements Listener {

	/**
	 * Indexed by Sprite.layer, so every sprite's layer must be below layerCount.
	 */
	public Vector layers[];
	public boolean sorted, ready = true;

	public static long FRAME_MS = 20;

	/**
	 * Actions are attached to their sprite's actions vector only inside flush.
	 */
	private Vector removedActions = new Vector(), addedActions = new Vector();
	private Vector removedSprites = new Vector(), addedSprites = new Vector();
	private Vector frontSprites = new Vector();

	public int viewX, viewY;
	public Listener listener;

	public Scene(int layerCount, boolean sorted, boolean bl2) {
		this.sorted = sorted;
		ready = false;
		layers = new Vector[layerCount];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new Vector();
		}
	}

	public void paint(Graphics g, int dx, int dy) {
		// Drawing runs from the last element to the first, so element 0 of layer 0 is painted last
		// and appears in front.
		for (int i = layers.length - 1; i >= 0; --i) {
			for (int j = layers[i].size() - 1; j >= 0; --j) {
				Sprite sprite;
				if (!(sprite = (Sprite) layers[i].elementAt(j)).visible)
					continue;
				sprite.paint(g, viewX + dx, viewY + dy);
			}
		}
	}

	// Applies the queued removals and additions, then updates every sprite.
	public void flush() {
		int n;
		if (!ready) {
			return;
		}
		// Removals run before additions, so an Action removed and added in the same frame stays
		// attached, and so does a sprite.
		for (n = removedActions.size() - 1; n >= 0; --n) {
			Action action;
			(action = (Action) removedActions.elementAt(n)).sprite.actions.removeElement(action);
		}
		removedActions.removeAllElements();
		for (n = removedSprites.size() - 1; n >= 0; --n) {
			Sprite sprite = (Sprite) removedSprites.elementAt(n);
			layers[sprite.layer].removeElement(sprite);
		}
		removedSprites.removeAllElements();
		for (n = addedSprites.size() - 1; n >= 0; --n) {
			Sprite sprite = (Sprite) addedSprites.elementAt(n);
			layers[sprite.layer].addElement(sprite);
		}
		addedSprites.removeAllElements();
		// Sprites are queued at the head of the queue and applied from the tail. Queuing A then B
		// leaves B at index 0 and A right behind it.
		for (n = frontSprites.size() - 1; n >= 0; --n) {
			Sprite sprite = (Sprite) frontSprites.elementAt(n);
			layers[sprite.layer].insertElementAt(sprite, 0);
		}
		frontSprites.removeAllElements();
		for (n = addedActions.size() - 1; n >= 0; --n) {
			Action action;
			(action = (Action) addedActions.elementAt(n)).sprite.actions.addElement(action);
		}
		addedActions.removeAllElements();
		// Updates run in the same back-to-front order as paint.
		for (n = layers.length - 1; n >= 0; --n) {
			for (int i = layers[n].size() - 1; i >= 0; --i) {
				((Sprite) layers[n].elementAt(i)).update();
			}
		}
	}

	/**
	 * Null is ignored. A duplicate removal is harmless because removeElement drops only a present
	 * entry.
	 */
	public final void removeSprite(Sprite sprite) {
		if (sprite != null) {
			removedSprites.addElement(sprite);
		}
	}

	public final void addSprite(Sprite sprite) {
		if (sprite != null) {
			addedSprites.addElement(sprite);
		}
	}

	/**
	 * The sprite goes to index 0 of its layer, where it draws in front.
	 */
	public final void addSpriteToFront(Sprite sprite) {
		if (sprite != null) {
			frontSprites.insertElementAt(sprite, 0);
		}
	}

	public void handleEvent(short s, Object object) {
		if (listener != null) {
			listener.handleEvent(s, object);
		}
	}

	/**
	 * Unlike the other queue methods, this one does not filter out null.
	 */
	public final void addAction(Action action) {
		addedActions.addElement(action);
	}

	public final void removeAction(Action action) {
		if (action != null) {
			removedActions.addElement(action);
		}
	}

	/**
	 * ready is cleared first so flush returns early. The collections then become null, so the
	 * scene must not be used after this.
	 */
	public void release() {
		ready = false;
		for (int i = layers.length - 1; i >= 0; i--) {
			for (int j = layers[i].size() - 1; j >= 0; j--) {
				layers[i].elementAt(j);
			}
		}
		for (int i = addedActions.size() - 1; i >= 0; i--) {
			addedActions.elementAt(i);
		}
		addedActions = null;
		for (int i = addedSprites.size() - 1; i >= 0; i--) {
			addedSprites.elementAt(i);
		}
		addedSprites = null;
		for (int i = frontSprites.size() - 1; i >= 0; i--) {
			frontSprites.elementAt(i);
		}
		frontSprites = null;
		for (int i = removedActions.size() - 1; i >= 0; i--) {
			removedActions.elementAt(i);
		}
		removedActions = null;
		for (int i = removedSprites.size() - 1; i >= 0; i--) {
			removedSprites.elementAt(i);
		}
		removedSprites = null;
		layers = null;
		listener = null;
	}

}

/*
 * Keeps sprites in an array of layer vectors and defers every change to them. addSprite,
 * addSpriteFront, removeSprite, addAction and removeAction only queue requests. flush applies the
 * queues in a fixed order and then updates every sprite, which steps its actions. Anything queued
 * during that update waits for the next flush, so no vector is altered while it is being iterated.
 * paint draws visible sprites shifted by the view position, and sendMessage forwards to an
 * optional listener.
 */
package app.game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteWorld
implements MessageListener {
    /**
     * Index i holds the sprites whose layer field is i.
     */
    public Vector[] layers;
    public boolean sorted;
    /**
     * While false, flush does nothing; dispose clears it.
     */
    public boolean active = true;
    public static long FRAME_MILLIS = 20L;
    private Vector pendingActionRemovals = new Vector();
    private Vector pendingActionAdds = new Vector();
    private Vector pendingSpriteRemovals = new Vector();
    private Vector pendingSpriteFronts = new Vector();
    private Vector pendingSpriteAdds = new Vector();
    /**
     * Position added to the offsets in paint and read by actions for distance checks.
     */
    public int viewX;
    public int viewY;
    /**
     * Receiver for sendMessage; while it is null, messages are dropped.
     */
    public MessageListener listener;

    public SpriteWorld(int layerCount, boolean sorted, boolean active) {
        this.sorted = sorted;
        this.active = active;
        this.layers = new Vector[layerCount];
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i] = new Vector();
        }
    }

    /**
     * Draws from the last layer to the first and, within a layer, from the last element to the
     * first, so element 0 of layer 0 ends on top. Hidden sprites are skipped and therefore not
     * animated.
     */
    public void paint(Graphics graphics, int offsetX, int offsetY) {
        for (int i = this.layers.length - 1; i >= 0; --i) {
            for (int j = this.layers[i].size() - 1; j >= 0; --j) {
                Sprite sprite = (Sprite)this.layers[i].elementAt(j);
                if (!sprite.visible) continue;
                sprite.paint(graphics, this.viewX + offsetX, this.viewY + offsetY);
            }
        }
    }

    public void flush() {
        if (!this.active) {
            return;
        }
        // Action removals run first, so an action queued for both removal and adding before one
        // flush stays attached.
        int n = this.pendingActionRemovals.size() - 1;
        while (n >= 0) {
            SpriteAction spriteAction = (SpriteAction)this.pendingActionRemovals.elementAt(n);
            spriteAction.target.children.removeElement(spriteAction);
            spriteAction = null;
            --n;
        }
        this.pendingActionRemovals.removeAllElements();
        // removeElement drops only the first occurrence. Removals run before adds, so removing and
        // re-adding a sprite in one tick leaves it in its layer.
        n = this.pendingSpriteRemovals.size() - 1;
        while (n >= 0) {
            Sprite sprite = (Sprite)this.pendingSpriteRemovals.elementAt(n);
            this.layers[sprite.layer].removeElement(sprite);
            sprite = null;
            --n;
        }
        this.pendingSpriteRemovals.removeAllElements();
        // Walks the queue from the end, so sprites added A then B end up at the tail as B, A.
        n = this.pendingSpriteAdds.size() - 1;
        while (n >= 0) {
            Sprite sprite = (Sprite)this.pendingSpriteAdds.elementAt(n);
            this.layers[sprite.layer].addElement(sprite);
            --n;
        }
        this.pendingSpriteAdds.removeAllElements();
        // The queue holds the latest call first and is walked from the end, each sprite inserted
        // at 0. Calls with A then B leave the layer starting B, A, so the newest is drawn last and
        // appears on top.
        n = this.pendingSpriteFronts.size() - 1;
        while (n >= 0) {
            Sprite sprite = (Sprite)this.pendingSpriteFronts.elementAt(n);
            this.layers[sprite.layer].insertElementAt(sprite, 0);
            --n;
        }
        this.pendingSpriteFronts.removeAllElements();
        // Actions attached here are stepped in this same flush, unlike any queued during the
        // update below.
        n = this.pendingActionAdds.size() - 1;
        while (n >= 0) {
            SpriteAction action = (SpriteAction)this.pendingActionAdds.elementAt(n);
            action.target.children.addElement(action);
            --n;
        }
        this.pendingActionAdds.removeAllElements();
        // Updates layers from last to first and sprites from last to first.
        n = this.layers.length - 1;
        while (n >= 0) {
            for (int i = this.layers[n].size() - 1; i >= 0; --i) {
                Sprite sprite = (Sprite)this.layers[n].elementAt(i);
                sprite.update();
            }
            --n;
        }
    }

    /**
     * Live enumeration over the layer vector, so changes applied by flush show up in it.
     */
    public final Enumeration layerElements(int layer) {
        return this.layers[layer].elements();
    }

    public final void removeSprite(Sprite sprite) {
        if (sprite != null) {
            this.pendingSpriteRemovals.addElement(sprite);
        }
    }

    public final void addSprite(Sprite sprite) {
        if (sprite != null) {
            this.pendingSpriteAdds.addElement(sprite);
        }
    }

    public final void addSpriteFront(Sprite sprite) {
        if (sprite != null) {
            this.pendingSpriteFronts.insertElementAt(sprite, 0);
        }
    }

    public void sendMessage(short message, Object data) {
        if (this.listener != null) {
            this.listener.sendMessage(message, data);
        }
    }

    public final void addAction(SpriteAction action) {
        if (action != null) {
            this.pendingActionAdds.addElement(action);
        }
    }

    public final void removeAction(SpriteAction action) {
        if (action != null) {
            this.pendingActionRemovals.addElement(action);
        }
    }

    /**
     * Sets active false first so that flush stops, then drops the layers, the queues and the
     * listener. The queue methods and paint need those vectors, so the world cannot be used
     * afterwards.
     */
    public void dispose() {
        this.active = false;
        int n = this.layers.length - 1;
        while (n >= 0) {
            for (int i = this.layers[n].size() - 1; i >= 0; --i) {
                Sprite sprite = (Sprite)this.layers[n].elementAt(i);
                sprite = null;
            }
            --n;
        }
        n = this.pendingActionAdds.size() - 1;
        while (n >= 0) {
            SpriteAction action = (SpriteAction)this.pendingActionAdds.elementAt(n);
            action = null;
            --n;
        }
        this.pendingActionAdds = null;
        n = this.pendingSpriteAdds.size() - 1;
        while (n >= 0) {
            Sprite sprite = (Sprite)this.pendingSpriteAdds.elementAt(n);
            sprite = null;
            --n;
        }
        this.pendingSpriteAdds = null;
        n = this.pendingSpriteFronts.size() - 1;
        while (n >= 0) {
            Sprite sprite = (Sprite)this.pendingSpriteFronts.elementAt(n);
            sprite = null;
            --n;
        }
        this.pendingSpriteFronts = null;
        n = this.pendingActionRemovals.size() - 1;
        while (n >= 0) {
            SpriteAction action = (SpriteAction)this.pendingActionRemovals.elementAt(n);
            action = null;
            --n;
        }
        this.pendingActionRemovals = null;
        n = this.pendingSpriteRemovals.size() - 1;
        while (n >= 0) {
            Sprite sprite = (Sprite)this.pendingSpriteRemovals.elementAt(n);
            sprite = null;
            --n;
        }
        this.pendingSpriteRemovals = null;
        this.layers = null;
        this.listener = null;
    }
}

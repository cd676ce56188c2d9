/*
 * Receives numbered events with an attached object from scenes and loaders.
 */
package unnamed;

public interface Listener {
	public void handleEvent(short event, Object data);
}

/*
 * Callback that receives a short message code and an attached data object.
 */
package app.game;

public interface MessageListener {
    public void sendMessage(short message, Object data);
}

/*
 * When its command fires, this listener passes the stored url and label to the owner's openLink,
 * ignoring which command or item triggered it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommand implements ItemCommandListener {
    private final String url;
    private final String label;
    private final HovrClient owner;

    public LinkCommand(HovrClient owner, String url, String label) {
        this.owner = owner;
        this.url = url;
        this.label = label;
    }

    public final void commandAction(Command command, Item item) {
        this.owner.openLink(this.url, this.label);
    }
}

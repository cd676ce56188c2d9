/*
 * Collects a form's fields and submits them when its item command fires. Only elements that are
 * NameValue are encoded, through HovrClient.appendParam; other elements are skipped. The client's
 * screen is replaced with a wait message first. A method equal to "post" in any letter case posts
 * the string as a body. A null or any other method appends it to the action after "?" and
 * navigates there.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormCommand extends Vector implements ItemCommandListener {
    private final String method;
    private final String action;
    private final HovrClient owner;

    public FormCommand(HovrClient parent, String method, String action) {
        this.owner = parent;
        this.method = method;
        this.action = action;
    }

    public final void commandAction(Command command, Item item) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            Object element;
            if ((element = elementAt(i)) instanceof NameValue) {
                NameValue nameValue = (NameValue) element;
                HovrClient.appendParam(buffer, nameValue.getName(), nameValue.getValue());
            }
        }
        this.owner.deleteAll();
        this.owner.append("Please wait.");
        if ((this.method != null) && (this.method.toLowerCase().equals("post"))) {
            this.owner.post(this.action, buffer.toString());
        } else {
            this.owner.navigate(new StringBuffer().append(this.action).append("?").append(buffer.toString()).toString());
        }
    }
}

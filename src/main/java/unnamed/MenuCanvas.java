/*
 * A full-screen canvas showing an image taken from a response, an optional title bar, and a
 * numbered pop-up command menu. handleResponse turns up to ten numbered header groups into
 * MenuCommands, kept sorted by priority, then sets the title and decodes the body as the image.
 * Keys toggle the menu, move the selection or pick a command by number. The chosen command goes to
 * the stored CommandListener, and the menu then closes.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements ResponseHandler {
    /**
     * Held here so runCommand can call the listener directly.
     */
    private CommandListener commandListener;
    /**
     * Holds only MenuCommand entries, in ascending priority order.
     */
    private Vector commands = new Vector();
    private Image image;
    private boolean menuOpen;
    /**
     * This index is not reset when commands are added.
     */
    private int selected;
    private String title;

    /**
     * The parent argument is not stored.
     */
    public MenuCanvas(HovrClient parent) {
        setFullScreenMode(true);
    }

    /**
     * Inserts before the first entry with a strictly greater priority, so equal priorities keep
     * arrival order. With priorities [1, 3], a new 2 gives [1, 2, 3] and a new 3 lands after the
     * existing 3. Other Command types are dropped and never reach super.
     */
    public final void addCommand(Command command) {
        if ((command instanceof MenuCommand)) {
            MenuCommand cmd = (MenuCommand) command;
            for (int i = 0; i < this.commands.size(); i++) {
                MenuCommand existing = (MenuCommand) this.commands.elementAt(i);
                if (existing.getPriority() > cmd.getPriority()) {
                    this.commands.insertElementAt(cmd, i);
                    return;
                }
            }
            this.commands.addElement(cmd);
        }
    }

    /**
     * Does nothing unless the menu is open, a listener is set and the index is in range. The menu
     * closes only after the listener returns.
     */
    private void runCommand(int index) {
        if ((!this.menuOpen) || (this.commandListener == null)) {
            return;
        }
        if ((index < 0) || (index >= this.commands.size())) {
            return;
        }
        MenuCommand cmd = (MenuCommand) this.commands.elementAt(index);
        this.commandListener.commandAction(cmd, this);
        this.menuOpen = false;
        repaint();
    }

    /**
     * Ignores any content type not starting with "image". It reads Text0/Uri0, Text1/Uri1 and so
     * on, stopping at the first index missing either header. A Type that is missing, non-positive
     * or above Command.ITEM becomes ITEM, and Priority defaults to 0. If the image fails to
     * decode, the previous image stays.
     */
    public final void handleResponse(Hashtable headers, String type, long length, InputStream data) {
        if (type.startsWith("image")) {
            for (int index = 0; index < 10; index++) {
                String text = (String) headers.get(new StringBuffer().append("Text").append(index).toString());
                String uri = (String) headers.get(new StringBuffer().append("Uri").append(index).toString());
                if ((text == null) || (uri == null)) {
                    break;
                }
                int commandType;
                if (((commandType = HovrClient.parseInt((String) headers.get(new StringBuffer().append("Type").append(index).toString()), -1)) <= 0) || (commandType > Command.ITEM)) {
                    commandType = Command.ITEM;
                }
                addCommand(new MenuCommand(null, commandType, HovrClient.parseInt((String) headers.get(new StringBuffer().append("Priority").append(index).toString()), 0), uri, (String) headers.get(new StringBuffer().append("Target").append(index).toString()), text));
            }
            setTitle((String) headers.get("Title"));
            try {
                this.image = Image.createImage(data);
            } catch (Exception e) {
            }
        }
    }

    public final void onDone() {
    }

    public final void onError() {
    }

    /**
     * With the menu open, keys 1 to 9 select index key-1 directly; KEY_NUM3 runs command 2 if
     * there are at least three.
     */
    protected final void keyPressed(int keyCode) {
        if (this.menuOpen) {
            if ((keyCode >= KEY_NUM1) && (keyCode <= KEY_NUM9)) {
                int index;
                if (((index = keyCode - KEY_NUM1) >= 0) && (index < this.commands.size())) {
                    runCommand(index);
                    return;
                }
            }
        }
        // A number key not consumed above can still land here if the device maps it to a game
        // action.
        switch (getGameAction(keyCode)) {
            case UP:
                this.selected -= 1;
                if (this.selected < 0) {
                    this.selected = 0;
                }
                repaint();
                return;
            case LEFT:
                return;
            case DOWN:
                this.selected += 1;
                if (this.selected >= this.commands.size()) {
                    // With no commands this leaves selected at -1, which runCommand rejects.
                    this.selected = (this.commands.size() - 1);
                }
                repaint();
                return;
            case FIRE:
                runCommand(this.selected);
                return;
            case RIGHT:
                return;
        }
        // Number keys with no game action are swallowed. Any other key, such as a soft key,
        // toggles the menu.
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return;
            default:
                this.menuOpen = (!this.menuOpen);
                repaint();
        }
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = g.getFont();
        // The title bar, the closed-menu tab and each menu row share this height.
        int barHeight = font.getHeight() + 6;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (this.image != null) {
            g.drawImage(this.image, (width - this.image.getWidth()) / 2, (height - this.image.getHeight()) / 2, 20);
        }
        int textWidth;
        if (this.title != null) {
            g.setColor(3355443);
            g.fillRect(0, 0, width, barHeight);
            textWidth = font.stringWidth(this.title);
            g.setColor(16777215);
            g.drawString(this.title, (width - textWidth) / 2, 3, 20);
        }
        if (this.menuOpen) {
            int maxWidth = 0;
            int rowHeight = font.getHeight() + 6;
            for (int index = 0; index < this.commands.size(); index++) {
                MenuCommand cmd = (MenuCommand) this.commands.elementAt(index);
                int labelWidth;
                // The first pass measures the widest "n.  label" text so all rows share one width,
                // maxWidth + 10.
                if ((labelWidth = font.stringWidth(new StringBuffer().append(index + 1).append(".  ").append(cmd.getLabel()).toString())) > maxWidth) {
                    maxWidth = labelWidth;
                }
            }
            // Rows stack up from the bottom edge. With 3 commands, a 320 px screen and 20 px rows,
            // they start at 260.
            int rowY = height - this.commands.size() * rowHeight;
            for (int index = 0; index < this.commands.size(); index++) {
                MenuCommand cmd = (MenuCommand) this.commands.elementAt(index);
                String label = new StringBuffer().append(index + 1).append(".  ").append(cmd.getLabel()).toString();
                if (this.selected == index) {
                    g.setColor(14540253);
                } else {
                    g.setColor(16777215);
                }
                g.fillRect(0, rowY, maxWidth + 10, rowHeight);
                if (this.selected == index) {
                    g.setColor(16711680);
                } else {
                    g.setColor(8947848);
                }
                g.drawRect(0, rowY, maxWidth + 10, rowHeight - 1);
                if (this.selected == index) {
                    // setColor uses only the low 24 bits, so this draws black, the same as 0.
                    g.setColor(-16777216);
                } else {
                    g.setColor(0);
                }
                g.drawString(label, 5, rowY + 3, 20);
                rowY += rowHeight;
            }
        } else {
            g.setColor(0);
            g.fillRect(0, height - barHeight, width, barHeight);
            textWidth = font.stringWidth("Menu");
            g.setColor(3355443);
            g.fillRect(0, height - barHeight, textWidth + 10, barHeight);
            g.fillTriangle(textWidth + 10, height - barHeight, textWidth + 10, height, textWidth + 30, height);
            g.setColor(16777215);
            g.drawString("Menu", 5, height - barHeight + 3, 20);
        }
    }

    public final void setCommandListener(CommandListener commandListener) {
        super.setCommandListener(commandListener);
        this.commandListener = commandListener;
    }

    /**
     * paint draws the title itself; clearing the platform title keeps it from showing twice. No
     * repaint is requested here.
     */
    public final void setTitle(String title) {
        this.title = title;
        super.setTitle(null);
    }
}

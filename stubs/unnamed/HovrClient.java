/*
 * Stand-in for the ad service's client, which is not part of this project. It makes no
 * connection: begin() and start() show the project's MenuCanvas as the ad screen, with one
 * MenuCommand that hands the MIDlet back to WRAPPER (restartApp before the game, exitApp on exit).
 * The other members are the plain ones the ad classes of this package call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class HovrClient extends Form implements CommandListener {
    private final MIDlet midlet;
    private WRAPPER wrapper;
    private String key;
    private String contentType;

    public HovrClient(MIDlet midlet) {
        super(null);
        this.midlet = midlet;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void attach(WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    // before the game: the ad screen, then WRAPPER.restartApp()
    public final void begin() {
        show(new MenuCommand("Continue", "Continue", Command.OK, 1));
    }

    // on exit: the ad screen, then WRAPPER.exitApp()
    public final void start() {
        show(new MenuCommand("Exit", "Exit", Command.EXIT, 1));
    }

    private void show(MenuCommand command) {
        MenuCanvas screen = new MenuCanvas(this);
        screen.setTitle("Ad");
        screen.addCommand(command);
        screen.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(screen);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            this.wrapper.exitApp();
        } else {
            this.wrapper.restartApp();
        }
    }

    public final void navigate(String url) {
        new FetchTask(this, url, null).execute();
    }

    public final void post(String url, String body) {
        new FetchTask(this, url, body).execute();
    }

    public final void openLink(String url, String label) {
        setTitle(label);
        navigate(url);
    }

    // there is no ad service: every request is answered "unavailable"
    static void fetch(HovrClient owner, ResponseReceiver target, String url, String body) {
        target.deliver(HttpConnection.HTTP_UNAVAILABLE, null, null, null);
    }

    public final void deliver(int code, String contentType, String data, InputStream stream) {
        this.contentType = contentType;
        deleteAll();
        append(data != null ? data : "HTTP " + code);
    }

    public final void showProgress() {
        setTicker(new Ticker(Texts.requestTitle));
    }

    public final void hideProgress() {
        setTicker(null);
    }

    public final void showError(Exception ex) {
        deleteAll();
        append(ex.toString());
    }

    public final void handleError(Exception ex) {
        showError(ex);
    }

    static MIDlet midletOf(HovrClient client) {
        return client.midlet;
    }

    static String contentTypeOf(HovrClient client) {
        return client.contentType;
    }

    static void appendUrl(String url, StringBuffer buffer) {
        buffer.append(url);
    }

    static void appendParam(StringBuffer buffer, String name, String value) {
        if (buffer.length() > 0) {
            buffer.append('&');
        }
        buffer.append(name).append('=').append(value);
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    static void closeConnection(HttpConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    static void closeOutput(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
        }
    }

    static void closeInput(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
    }
}

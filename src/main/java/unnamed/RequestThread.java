/*
 * Runs one HTTP request on a background thread while the caller blocks. getResponseCode starts a
 * thread on this object and waits on its monitor. run sets the title, method and headers, writes
 * an optional form body and reads the response code, recording any exception; it then marks
 * finished and notifies. run reads owner, connection, method, url and body, which package code
 * fills in before the call.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class RequestThread implements Runnable {
    HovrClient owner;
    OutputStream outputStream;
    private int responseCode;
    HttpConnection connection;
    int mode;
    String method;
    private boolean finished;
    private Exception error;
    String url;
    String body;

    RequestThread() {
        this.outputStream = null;
        this.connection = null;
        this.finished = false;
    }

    /**
     * The lock is held before the thread starts, so run cannot notify until wait releases it, and
     * wait(0) has no time limit. A recorded exception is rethrown. "TIMEOUT" is thrown only if the
     * wait ends before finished is set.
     */
    public final int getResponseCode() {
        try {
            synchronized (this) {
                try {
                    new Thread(this).start();
                    wait(0L);
                } catch (Exception e) {
                }
            }
            if (this.finished) {
                if (this.error != null) {
                    throw this.error;
                }
                return this.responseCode;
            }
            throw new IOException("TIMEOUT");
        } catch (Throwable t) {
            // Lets checked exceptions such as IOException leave this method without a throws
            // clause.
            throw sneakyThrow(t);
        }
    }

    public final void run() {
        try {
            this.owner.setTitle(Texts.requestTitle);
            this.connection.setRequestMethod(this.method);
            StringBuffer buffer = new StringBuffer();
            HovrClient.appendUrl(this.url, buffer);
            this.connection.setRequestProperty("Url", buffer.toString());
            this.connection.setRequestProperty("X-Hovr-User-Agent", "HovrBrowserV3.3");
            String property;
            // The app property "Device", when present, replaces the default agent header.
            if ((property = HovrClient.midletOf(this.owner).getAppProperty("Device")) != null) {
                this.connection.setRequestProperty("X-Hovr-User-Agent", property);
            }
            if (HovrClient.contentTypeOf(this.owner) != null) {
                this.connection.setRequestProperty("Content-Type-Hack", HovrClient.contentTypeOf(this.owner));
            }
            if (this.body != null) {
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.outputStream = this.connection.openOutputStream();
                // getBytes uses the platform's default encoding. The stream is kept in
                // outputStream and is not closed here.
                this.outputStream.write(this.body.getBytes());
            }
            this.responseCode = this.connection.getResponseCode();
        } catch (Exception e) {
            this.error = e;
        }
        // Runs after the try/catch, so the waiting caller is woken on success and on failure
        // alike.
        synchronized (this) {
            try {
                this.finished = true;
                notifyAll();
            } catch (Exception e) {
            }
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

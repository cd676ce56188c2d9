/*
 * Background thread that closes an HTTP connection, then its output stream, then its input stream,
 * using HovrClient helpers.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionCloser extends Thread {
	HttpConnection connection;
	OutputStream output;
	InputStream input;

	ConnectionCloser() {
	}

	public final void run() {
		HovrClient.closeConnection(this.connection);
		HovrClient.closeOutput(this.output);
		HovrClient.closeInput(this.input);
	}
}

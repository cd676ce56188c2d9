/*
 * Receives a fetched response's headers, content type, length and body stream through
 * handleResponse, plus two argument-free callbacks, onError and onDone.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface ResponseHandler {
    void handleResponse(Hashtable headers, String contentType, long contentLength, InputStream data)
            throws IOException;

    void onError();

    void onDone();
}

/*
 * Stand-in for the ad service client's answer receiver: what HovrClient.fetch hands its answer to.
 */
package unnamed;

import java.io.InputStream;

interface ResponseReceiver {
    void deliver(int code, String contentType, String data, InputStream stream);
}

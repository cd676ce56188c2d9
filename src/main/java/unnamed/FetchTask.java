/*
 * A ClientTask whose execute passes its URL and body to HovrClient.fetch, naming itself as
 * receiver. Its deliver hands the response code, content type, text and stream straight to the
 * owning client.
 */
package unnamed;

import java.io.InputStream;

final class FetchTask extends ClientTask implements ResponseReceiver {
    private final String url;
    private final String body;

    public FetchTask(HovrClient parent, String url, String body) {
        super(parent);
        this.url = url;
        this.body = body;
    }

    protected final void execute() {
        HovrClient.fetch(this.owner, this, this.url, this.body);
    }

    public final void deliver(int code, String contentType, String data, InputStream stream) {
        this.owner.deliver(code, contentType, data, stream);
    }
}

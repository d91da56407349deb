// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

import java.io.IOException;
import java.io.InputStream;

/** A response body. */
public class aa {
    private final okhttp3.ResponseBody body;

    aa(okhttp3.ResponseBody body) {
        this.body = body;
    }

    /** The body as text. */
    public String f() throws IOException {
        return body.string();
    }

    /** The body as a byte stream. */
    public InputStream c() {
        return body.byteStream();
    }

    public void close() {
        body.close();
    }
}

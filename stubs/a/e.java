// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

import java.io.IOException;

/** One call of a request. */
public class e {
    private final okhttp3.Call call;

    e(okhttp3.Call call) {
        this.call = call;
    }

    /** Executes the call. */
    public z a() throws IOException {
        return new z(call.execute());
    }
}

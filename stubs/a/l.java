// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

import java.util.List;

/** A cookie jar. */
public interface l {
    /** Saves the cookies a response to the URL set. */
    void a(r url, List<k> cookies);

    /** The cookies to send to the URL. */
    List<k> a(r url);
}

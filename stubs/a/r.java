// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

/** A URL. */
public class r {
    final okhttp3.HttpUrl url;

    r(okhttp3.HttpUrl url) {
        this.url = url;
    }
}

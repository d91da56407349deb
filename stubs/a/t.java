// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

/** A media type. */
public class t {
    final okhttp3.MediaType type;

    private t(okhttp3.MediaType type) {
        this.type = type;
    }

    public static t a(String mediaType) {
        return new t(okhttp3.MediaType.parse(mediaType));
    }
}

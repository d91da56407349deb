// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

/** A cookie. */
public class k {
    final okhttp3.Cookie cookie;

    k(okhttp3.Cookie cookie) {
        this.cookie = cookie;
    }

    @Override
    public String toString() {
        return cookie.toString();
    }
}

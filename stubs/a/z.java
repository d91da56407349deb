// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

/** A response. */
public class z {
    private final okhttp3.Response response;

    z(okhttp3.Response response) {
        this.response = response;
    }

    /** The status code. */
    public int b() {
        return response.code();
    }

    /** A header's value, or null. */
    public String b(String name) {
        return response.header(name);
    }

    public q d() {
        return new q(response.headers());
    }

    public aa e() {
        return new aa(response.body());
    }
}

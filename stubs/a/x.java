// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

/** A request. */
public class x {
    final okhttp3.Request request;

    x(okhttp3.Request request) {
        this.request = request;
    }

    /** The request builder. */
    public static class a_2 {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        /** The URL. */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /** Adds a header. */
        public a_2 a(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        /** POST with this body. */
        public a_2 a(o body) {
            builder.post(body.body);
            return this;
        }

        /** HEAD. */
        public a_2 b() {
            builder.head();
            return this;
        }

        /** GET. */
        public a_2 a() {
            builder.get();
            return this;
        }

        public x c() {
            return new x(builder.build());
        }
    }
}

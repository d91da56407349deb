// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

/** A form body. */
public class o {
    final okhttp3.FormBody body;

    o(okhttp3.FormBody body) {
        this.body = body;
    }

    /** The form body builder. */
    public static class a_2 {
        private final okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();

        public a_2 a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public o a() {
            return new o(builder.build());
        }
    }
}

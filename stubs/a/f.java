// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

/** A certificate pinner. */
public class f {
    final okhttp3.CertificatePinner pinner;

    f(okhttp3.CertificatePinner pinner) {
        this.pinner = pinner;
    }

    /** The pinner builder. */
    public static class a_2 {
        private final okhttp3.CertificatePinner.Builder builder = new okhttp3.CertificatePinner.Builder();

        /** Pins a certificate's key hash for a host. */
        public a_2 a(String host, String pin) {
            builder.add(host, pin);
            return this;
        }

        public f a() {
            return new f(builder.build());
        }
    }
}

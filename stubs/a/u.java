// Stand-in for the obfuscated HTTP client the app was built against: hands on to okhttp3 (com.squareup.okhttp3:okhttp 3.14.9).
package a;

import java.util.concurrent.TimeUnit;

/** The HTTP client. */
public class u {
    final okhttp3.OkHttpClient client;

    public u() {
        this(new okhttp3.OkHttpClient());
    }

    u(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    /** A builder that starts from this client's settings. */
    public a_2 x() {
        return new a_2(client.newBuilder());
    }

    /** A call for the request; its a() executes it. */
    public e a(x request) {
        return new e(client.newCall(request.request));
    }

    /** The client builder. */
    public static class a_2 {
        private final okhttp3.OkHttpClient.Builder builder;

        a_2(okhttp3.OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        /** Connect, read and write timeout. */
        public a_2 a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit).readTimeout(timeout, unit).writeTimeout(timeout, unit);
            return this;
        }

        public a_2 a(l cookieJar) {
            builder.cookieJar(new okhttp3.CookieJar() {
                @Override
                public void saveFromResponse(okhttp3.HttpUrl url, java.util.List<okhttp3.Cookie> cookies) {
                    java.util.List<k> list = new java.util.ArrayList<>();
                    for (okhttp3.Cookie c : cookies) list.add(new k(c));
                    cookieJar.a(new r(url), list);
                }

                @Override
                public java.util.List<okhttp3.Cookie> loadForRequest(okhttp3.HttpUrl url) {
                    java.util.List<okhttp3.Cookie> list = new java.util.ArrayList<>();
                    for (k c : cookieJar.a(new r(url))) list.add(c.cookie);
                    return list;
                }
            });
            return this;
        }

        public a_2 a(f pinner) {
            builder.certificatePinner(pinner.pinner);
            return this;
        }

        /** Adds the fail-over between the API server and its backup. */
        public a_2 a(com.b.a.a.c failOver) {
            builder.addInterceptor(failOver);
            return this;
        }

        public u a() {
            return new u(builder.build());
        }
    }
}

// Stand-in for the obfuscated fail-over library: an okhttp3 interceptor that retries a request which failed
// with an IOException on the other server of its pair.
package com.b.a.a;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class c implements Interceptor {
    private final b_2 servers;

    public c(b_2 servers) {
        this.servers = servers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            String url = request.url().toString();
            String other = swap(url, servers.primary, servers.backup);
            if (other == null)
                other = swap(url, servers.backup, servers.primary);
            if (other == null)
                throw e;
            return chain.proceed(request.newBuilder().url(other).build());
        }
    }

    private static String swap(String url, String from, String to) {
        if (from == null || to == null || from.isEmpty() || from.equals(to) || !url.contains(from))
            return null;
        return url.replaceFirst(java.util.regex.Pattern.quote(from), java.util.regex.Matcher.quoteReplacement(to));
    }
}

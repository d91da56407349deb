/*
 * Wraps OkHttp for the app. It builds and caches clients, runs blocking GET, HEAD and form-POST
 * requests, and runs per-URL background polling threads. Each request returns a Response holding
 * the status, the body and any IOException. Requests that use the load balancer take the client
 * from getClient for the configured API server pair, which adds an interceptor built from both
 * server names and certificate pins for one host. Other requests use getDefaultClient, which sets
 * only timeouts. Polling threads are registered in pollingThreads by URL, and startPolling and
 * each thread's exit lock that map, so at most one thread per URL is registered at a time.
 */
package com.obnomex.p4pnext.util;

import com.b.a.a.b_2;
import com.b.a.a.c;
import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.ClientConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpClient
{
    private static OkHttpClient defaultClient;
    /**
     * Read only when a client is built, so changing it later does not affect clients already in
     * clientCache.
     */
    public static int timeoutMillis = (30 * 1000);

    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    private static final MediaType octetMediaType = MediaType.parse("application/octet-stream");
    private static final MediaType textMediaType = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Accessed only inside the synchronized getClient.
     */
    private static HashMap<String, OkHttpClient> clientCache = new HashMap<>();

    /**
     * One client per server pair, keyed by the plain concatenation of both names. The certificate
     * pins are read only when the client for a key is first built.
     */
    public static synchronized OkHttpClient getClient(String apiServer, String backupServer)
    {
        String ccKey = apiServer + backupServer;
        OkHttpClient cached = clientCache.get(ccKey);
        if (cached == null)
        {
            OkHttpClient client = new OkHttpClient();

            c failOver;
            failOver = new c(new b_2(apiServer, backupServer));

            OkHttpClient.Builder cb = client.newBuilder();
            cb.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS).readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
            cb.addInterceptor(failOver);

            String pinnedHost = ClientConfig.instance.pinnedHost;

            // The same host is pinned to three separate keys.
            cb.certificatePinner(new CertificatePinner.Builder().add(pinnedHost, ClientConfig.instance.pin1).add(pinnedHost, ClientConfig.instance.pin2).add(pinnedHost, ClientConfig.instance.pin3).build());

            cached = cb.build();
            clientCache.put(ccKey, cached);
        }
        return cached;
    }

    /**
     * This method never assigns defaultClient, so while it is null each call builds a new client
     * using the current timeoutMillis.
     */
    public static OkHttpClient getDefaultClient()
    {
        OkHttpClient client = null;

        if (defaultClient != null)
            client = defaultClient;
        else
        {
            client = new OkHttpClient();

            OkHttpClient.Builder cb = client.newBuilder();
            cb.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS).readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);

            client = cb.build();
        }
        return client;
    }

    /**
     * success starts true and becomes false only when an IOException is caught. isSuccess is
     * therefore true for any completed exchange, including a 404 or 500 status. isHttpOk also
     * requires status 200.
     */
    public static class Response<T>
    {
        protected T body;
        protected boolean success = true;
        /**
         * Stays 0 when the request failed before a response arrived.
         */
        protected int statusCode = 0;
        protected Throwable error;
        /**
         * Only fetchText sets this field.
         */
        protected Headers headers;

        public boolean isHttpOk()
        {
            return (statusCode == 200) && success;
        }

        public T getBody()
        {
            return body;
        }

        public boolean isSuccess()
        {
            return success;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public void setBody(T body)
        {
            this.body = body;
        }

        public void setSuccess(boolean success)
        {
            this.success = success;
        }

        public void setHeaders(Headers headers)
        {
            this.headers = headers;
        }
    }

    /**
     * Always uses the load-balanced, pinned client. Only IOException is caught, so other errors,
     * such as an invalid URL rejected by Request.Builder, reach the caller.
     */
    public static Response<String> fetchText(String url)
    {
        Response<String> res = new Response<>();
        try
        {
            OkHttpClient client = getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt);

            Request request = new Request.Builder().url(url).
                    addHeader("User-Agent", AppConfig.instance.getUserAgent()).build();

            okhttp3.Response response = client.newCall(request).execute();
            res.statusCode = response.code();
            // string() reads the whole body into memory and closes it.
            res.setBody(response.body().string());
            res.setHeaders(response.headers());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    /**
     * Same GET as fetchText but without storing headers. useLoadBalancer chooses between the
     * pinned pair client and the default client.
     */
    public static Response<String> fetchWithClient(String url, boolean useLoadBalancer)
    {
        Response<String> res = new Response<>();
        try
        {
            OkHttpClient client = (useLoadBalancer) ? getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) : getDefaultClient();

            Request request = new Request.Builder().url(url).
                    addHeader("User-Agent", AppConfig.instance.getUserAgent()).build();

            okhttp3.Response response = client.newCall(request).execute();
            res.statusCode = response.code();
            res.setBody(response.body().string());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    /**
     * A plain text replacement over the whole body, so a markup declaration "charset=macintosh"
     * becomes "charset=utf-8". The text was already decoded by OkHttp at this point.
     */
    public static Response<String> fetchUtf8Text(String url)
    {
        Response<String> res = fetchText(url);
        if (res.body != null)
            res.body = res.body.replaceAll("charset=macintosh", "charset=utf-8");
        return res;
    }

    public static Response<String> fetchQuery(String url, boolean useLoadBalancer)
    {
        Response<String> res = new Response<>();
        try
        {
            OkHttpClient client = (useLoadBalancer) ? getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) : getDefaultClient();

            FormBody.Builder postData = new FormBody.Builder();

            int i = url.indexOf('?');
            // Only a '?' after the first character splits the URL. Without one, an empty form is
            // posted to the whole URL.
            if (i > 0)
            {
                String params = url.substring(i + 1);
                url = url.substring(0, i);

                String[] args = params.split("&");

                if (args.length > 0)
                {
                    for (int j = 0; j < args.length; j++)
                    {
                        // The limit of 2 keeps later '=' signs inside the value: "k=a=b" posts k
                        // with value "a=b".
                        String[] sub = args[j].split("=", 2);
                        postData.add(sub[0], sub.length > 1 ? sub[1] : "");
                    }
                }
            }
            FormBody requestBody = postData.build();

            Request request = new Request.Builder().url(url).
                    addHeader("User-Agent", AppConfig.instance.getUserAgent()).post(requestBody).build();

            okhttp3.Response response = client.newCall(request).execute();
            res.statusCode = response.code();
            res.setBody(response.body().string());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    /**
     * Posts the query pairs first, then the map entries. A name appearing in both is sent twice.
     * The caller chooses the client.
     */
    public static Response<String> fetchWithParams(OkHttpClient client, String url, Map<String, String> params)
    {
        Response<String> res = new Response<>();
        try
        {
            FormBody.Builder postData = new FormBody.Builder();
            int i = url.indexOf('?');
            if (i > 0)
            {
                String p = url.substring(i + 1);
                url = url.substring(0, i);
                String[] args = p.split("&");

                if (args.length > 0)
                {
                    for (int j = 0; j < args.length; j++)
                    {
                        String[] sub = args[j].split("=", 2);
                        postData.add(sub[0], sub.length > 1 ? sub[1] : "");
                    }
                }
            }

            for(Map.Entry<String, String> entry : params.entrySet())
            {
                postData.add(entry.getKey(), entry.getValue());
            }

            FormBody requestBody = postData.build();

            Request request = new Request.Builder().url(url).
                    addHeader("User-Agent", AppConfig.instance.getUserAgent()).post(requestBody).build();

            okhttp3.Response response = client.newCall(request).execute();
            res.statusCode = response.code();
            res.setBody(response.body().string());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    public static Response<String> fetchWithMap(String url, Map<String, String> params, boolean useLoadBalancer)
    {
        OkHttpClient client = (useLoadBalancer) ?
                getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) :
                getDefaultClient();
        return fetchWithParams(client, url, params);
    }

    /**
     * A HEAD response carries no body, so the body here is normally an empty string. The status
     * code is the useful result.
     */
    public static Response<String> fetchHead(String url, boolean useLoadBalancer)
    {
        Response<String> res = new Response<>();
        try
        {
            OkHttpClient client = (useLoadBalancer) ?
                    getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) :
                    getDefaultClient();

            Request request = new Request.Builder().url(url).
                    addHeader("User-Agent", AppConfig.instance.getUserAgent()).head().build();

            okhttp3.Response response = client.newCall(request).execute();
            res.statusCode = response.code();
            res.setBody(response.body().string());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    /**
     * Maps each polled URL to its running thread. Every access is synchronized on the map.
     */
    private static final HashMap<String, RetryThread> pollingThreads = new HashMap<>();

    /**
     * Repeatedly GETs the URL, without a User-Agent header, and asks the callback how long to wait
     * before the next try. A negative answer ends the loop.
     */
    private static class RetryThread extends Thread
    {
        private String url;
        private boolean useLoadBalancer = false;
        private RetryCallback callback;

        public RetryThread(String url, boolean useLoadBalancer, RetryCallback callback)
        {
            super();
            this.url = url;
            this.useLoadBalancer = useLoadBalancer;
            this.callback = callback;
        }

        synchronized void setCallback(RetryCallback callback)
        {
            this.callback = callback;
        }

        /**
         * Locks the thread object, like setCallback, so a callback swapped in by startPolling is
         * used from the next request on. A null callback ends polling.
         */
        private synchronized int requestDelay(boolean isOk, int responseCode)
        {
            return (callback == null) ? -1 : callback.nextDelay(isOk, responseCode);
        }

        @Override
        public void run()
        {
            boolean again = true;
            while (again)
            {
                int waitMillis;
                try
                {
                    boolean isOk = false;
                    int responseCode;
                    try
                    {
                        // The client is looked up on every round, so a change in the configured
                        // servers takes effect on the next request.
                        OkHttpClient client = useLoadBalancer ? getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) : getDefaultClient();
                        Request request = new Request.Builder().url(url).get().build();
                        okhttp3.Response response = client.newCall(request).execute();
                        responseCode = response.code();
                        // The body is closed unread to release the connection. Only the status
                        // code reaches the callback.
                        response.body().close();
                        isOk = true;
                    }
                    catch (IOException e)
                    {
                        // A network failure is reported to the callback as code -1 with isOk
                        // false.
                        responseCode = -1;
                    }

                    // Ending and removing the entry are one step for startPolling.
                    synchronized (pollingThreads)
                    {
                        // Deciding and removing under the map lock means a concurrent startPolling
                        // sees either a thread that will query again or no entry at all.
                        waitMillis = requestDelay(isOk, responseCode);
                        if (waitMillis < 0)
                            pollingThreads.remove(url, this);
                    }
                    if (waitMillis < 0)
                    {
                        again = false;
                        continue;
                    }
                    // A zero delay starts the next request immediately, without sleeping.
                    if (waitMillis == 0)
                        continue;
                }
                catch (Throwable e)
                {
                    // An exception from the callback or any non-IO failure ends the thread after
                    // removing its own entry.
                    synchronized (pollingThreads)
                    {
                        pollingThreads.remove(url, this);
                    }
                    return;
                }

                try
                {
                    // An interrupt during the sleep is swallowed, and the next request follows at
                    // once.
                    Thread.sleep(waitMillis);
                }
                catch (Throwable e)
                {
                }
            }
            synchronized (pollingThreads)
            {
                // remove(url, this) deletes the entry only while it still maps to this thread.
                pollingThreads.remove(url, this);
            }
        }
    }

    public interface RetryCallback
    {
        int nextDelay(boolean isOk, int code); // return number of milliseconds to wait for next call or negative for done
    }

    /**
     * Returns true only when a new thread was started. If a thread is already registered for the
     * URL, only its callback is replaced and this call's useLoadBalancer is ignored.
     */
    public static boolean startPolling(String url, boolean useLoadBalancer, RetryCallback callback)
    {
        boolean res = false;

        synchronized (pollingThreads)
        {
            RetryThread existing = pollingThreads.get(url);
            if (existing != null)
                existing.setCallback(callback);
            else
            {
                RetryThread rt = new RetryThread(url, useLoadBalancer, callback);
                pollingThreads.put(url, rt);
                rt.start();
                res = true;
            }
        }

        return res;
    }
}

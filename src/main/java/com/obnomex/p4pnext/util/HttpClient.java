package com.obnomex.p4pnext.util;

import a.f;
import a.o;
import a.q;
import a.t;
import a.u;
import a.x;
import a.z;

import com.b.a.a.b_2;
import com.b.a.a.c;
import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.ClientConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Text request helpers. IOExceptions are reported in the Response; other exceptions reach the
 * caller.
 */
public class HttpClient
{
    private static u defaultClient;
    /**
     * Read when a client is built. Clients already in clientCache keep the value they were built
     * with.
     */
    public static int timeoutMillis = (30 * 1000);

    public static final t jsonMediaType = t.a("application/json; charset=utf-8");

    private static final t octetMediaType = t.a("application/octet-stream");
    private static final t textMediaType = t.a("text/plain; charset=utf-8");

    private static HashMap<String, u> clientCache = new HashMap<>();

    /**
     * One client per server pair, keyed by the plain concatenation of both names. The header
     * values are read only when the client for a key is first built.
     */
    public static synchronized u getClient(String apiServer, String backupServer)
    {
        String ccKey = apiServer + backupServer;
        u cached = clientCache.get(ccKey);
        if (cached == null)
        {
            u client = new u();

            c cache;
            cache = new c(new b_2(apiServer, backupServer));

            u.a_2 cb = client.x();
            cb.a(timeoutMillis, TimeUnit.MILLISECONDS);
            cb.a(cache);

            String headerName = ClientConfig.instance.headerName;

            // The same header name is added with three separate values.
            cb.a(new f.a_2().a(headerName, ClientConfig.instance.headerValue1).a(headerName, ClientConfig.instance.headerValue2).a(headerName, ClientConfig.instance.headerValue3).a());

            cached = cb.a();
            clientCache.put(ccKey, cached);
        }
        return cached;
    }

    /**
     * Returns defaultClient if it is set. Otherwise a new client is built on every call and not
     * stored.
     */
    public static u getDefaultClient()
    {
        u client = null;

        if (defaultClient != null)
            client = defaultClient;
        else
        {
            client = new u();

            u.a_2 cb = client.x();
            cb.a(timeoutMillis, TimeUnit.MILLISECONDS);

            client = cb.a();
        }
        return client;
    }

    /**
     * success starts true and is cleared only by an IOException. A non-200 status still reports
     * success, so check isHttpOk or getStatusCode.
     */
    public static class Response<T>
    {
        protected T body;
        protected boolean success = true;
        /**
         * Stays 0 when no response arrived.
         */
        protected int statusCode = 0;
        protected Throwable error;
        protected q headers;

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

        public void setHeaders(q headers)
        {
            this.headers = headers;
        }
    }

    /**
     * Always uses the cached client for the configured API servers. Only this method stores
     * response headers.
     */
    public static Response<String> fetchText(String url)
    {
        Response<String> res = new Response<>();
        try
        {
            u client = getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt);

            x request = new x.a_2().a(url).
                    a("User-Agent", AppConfig.instance.getUserAgent()).c();

            z response = client.a(request).a();
            res.statusCode = response.b();
            res.setBody(response.e().f());
            res.setHeaders(response.d());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    public static Response<String> fetchWithClient(String url, boolean useLoadBalancer)
    {
        Response<String> res = new Response<>();
        try
        {
            u client = (useLoadBalancer) ? getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) : getDefaultClient();

            x request = new x.a_2().a(url).
                    a("User-Agent", AppConfig.instance.getUserAgent()).c();

            z response = client.a(request).a();
            res.statusCode = response.b();
            res.setBody(response.e().f());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    /**
     * Rewrites every "charset=macintosh" in the body. The pattern has no regex metacharacters, so
     * it matches literally.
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
            u client = (useLoadBalancer) ? getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) : getDefaultClient();

            o.a_2 postData = new o.a_2();

            int i = url.indexOf('?');
            if (i > 0)
            {
                String params = url.substring(i + 1);
                url = url.substring(0, i);

                String[] args = params.split("&");

                if (args.length > 0)
                {
                    for (int j = 0; j < args.length; j++)
                    {
                        String[] sub = args[j].split("=", 2);
                        postData.a(sub[0], sub.length > 1 ? sub[1] : "");
                    }
                }
            }
            o requestBody = postData.a();

            x request = new x.a_2().a(url).
                    a("User-Agent", AppConfig.instance.getUserAgent()).a(requestBody).c();

            z response = client.a(request).a();
            res.statusCode = response.b();
            res.setBody(response.e().f());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    /**
     * Same query-to-body handling; the map entries are added after the URL pairs. params must not
     * be null.
     */
    public static Response<String> fetchWithParams(u client, String url, Map<String, String> params)
    {
        Response<String> res = new Response<>();
        try
        {
            o.a_2 postData = new o.a_2();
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
                        postData.a(sub[0], sub.length > 1 ? sub[1] : "");
                    }
                }
            }

            for(Map.Entry<String, String> entry : params.entrySet())
            {
                postData.a(entry.getKey(), entry.getValue());
            }

            o requestBody = postData.a();

            x request = new x.a_2().a(url).
                    a("User-Agent", AppConfig.instance.getUserAgent()).a(requestBody).c();

            z response = client.a(request).a();
            res.statusCode = response.b();
            res.setBody(response.e().f());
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
        u client = (useLoadBalancer) ?
                getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) :
                getDefaultClient();
        return fetchWithParams(client, url, params);
    }

    public static Response<String> fetchHead(String url, boolean useLoadBalancer)
    {
        Response<String> res = new Response<>();
        try
        {
            u client = (useLoadBalancer) ?
                    getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) :
                    getDefaultClient();

            x request = new x.a_2().a(url).
                    a("User-Agent", AppConfig.instance.getUserAgent()).b().c();

            z response = client.a(request).a();
            res.statusCode = response.b();
            res.setBody(response.e().f());
        }
        catch(IOException e)
        {
            res.error = e;
            res.setSuccess(false);
        }
        return res;
    }

    /**
     * At most one polling thread per URL. Guarded by its own monitor; a thread removes its entry
     * when it ends.
     */
    private static final HashMap<String, RetryThread> pollingThreads = new HashMap<>();

    /**
     * Repeats the request until the callback returns a negative delay. The callback can be
     * replaced while the thread runs.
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
         * Locked so a callback swap cannot interleave with a call. A null callback ends polling.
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
                        u client = useLoadBalancer ? getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt) : getDefaultClient();
                        // Only the status code is used; the body is closed unread.
                        x request = new x.a_2().a(url).a().c();
                        z response = client.a(request).a();
                        responseCode = response.b();
                        response.e().close();
                        // isOk means a response arrived, whatever its status. An IOException gives
                        // isOk false and code -1.
                        isOk = true;
                    }
                    catch (IOException e)
                    {
                        responseCode = -1;
                    }

                    // Ending and removing the entry are one step for startPolling.
                    synchronized (pollingThreads)
                    {
                        waitMillis = requestDelay(isOk, responseCode);
                        if (waitMillis < 0)
                            pollingThreads.remove(url, this);
                    }
                    if (waitMillis < 0)
                    {
                        again = false;
                        continue;
                    }
                    // A zero delay repeats the request at once, without sleeping.
                    if (waitMillis == 0)
                        continue;
                }
                catch (Throwable e)
                {
                    // Any other error, including one from the callback, removes the entry and ends
                    // the thread without notifying anyone.
                    synchronized (pollingThreads)
                    {
                        pollingThreads.remove(url, this);
                    }
                    return;
                }

                try
                {
                    // Interrupts are ignored, so only the callback can stop the loop.
                    Thread.sleep(waitMillis);
                }
                catch (Throwable e)
                {
                }
            }
            synchronized (pollingThreads)
            {
                pollingThreads.remove(url, this);
            }
        }
    }

    public interface RetryCallback
    {
        int nextDelay(boolean isOk, int code); // return number of milliseconds to wait for next call or negative for done
    }

    /**
     * Returns true only when a new thread was started. For a URL already being polled, only the
     * callback is replaced, and this call's useLoadBalancer is ignored.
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

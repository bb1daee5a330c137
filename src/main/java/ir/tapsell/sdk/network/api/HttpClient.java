/*
 * Sends the SDK's HTTP requests (GET, form-encoded POST and JSON POST) on a pool of ten worker
 * threads, and reports each outcome through a ResponseListener and an ApiResponse. Callers enter
 * through requestWithRetry, which runs request. request first answers from ResponseCache by URL,
 * then adds auth headers if asked, dispatches by HttpMethod to get, postUrlEncoded or postJson,
 * and on a 401 calls fetchToken and repeats the call once. Each sender checks connectivity, then
 * does the connection work in a Callable; sync callers block on its Future and async callers get
 * null. getInstance builds the single instance and sets the thread policy and TLS defaults when it
 * first creates it.
 */
package ir.tapsell.sdk.network.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.URLUtil;

import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.log.CrashReporter;
import ir.tapsell.sdk.network.model.TokenResponse;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Primary HTTP Client used by the Network Layer.
 */
public class HttpClient {

    /**
     * Bases of the ad server's URLs. The JVM system property tapsell.server.url replaces both, so
     * a run can point the SDK at another server.
     */
    static final String API_URL = System.getProperty("tapsell.server.url", "https://api.adserver.example/v2");
    static final String SDK_URL = System.getProperty("tapsell.server.url", "https://api.sdk.example/v2");

    /**
     * Volatile so that the unlocked first check in getInstance sees either null or a fully
     * constructed client.
     */
    private static volatile HttpClient instance = null;
    /**
     * Shared by all three senders; with more than ten requests in flight, the extra Callables wait
     * in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * A single permit, so it acts as a mutex around the first construction in getInstance.
     */
    private static final Semaphore instanceLock = new Semaphore(1);

    /**
     * GET carries the verb itself, while the two POST constants carry the content type they send;
     * toString returns that value.
     */
    public enum HttpMethod {
        GET("GET"),
        POST_URLENCODED("application/x-www-form-urlencoded"),
        POST_JSON("application/json");

        private final String value;

        HttpMethod(String value) {
            this.value = value;
        }

        /**
         * Null-safe; for example "application/json" matches POST_JSON and null matches nothing.
         */
        public boolean equalsValue(String message) {
            return message != null && message.equals(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * isRetry marks the second attempt, and the recursive call below always passes true, so a
     * request runs at most twice.
     */
    private ApiResponse request(final Context context, final String url, final Map<String, String> params,
                                final Object model, final HttpMethod method,
                                final ResponseListener listener, final boolean sync, final boolean isRetry,
                                final boolean isAuthRequest) {

        ApiResponse response = null;
        //serve from cache
        final ApiResponse cachedResponse = ResponseCache.getInstance().get(url);
        if (cachedResponse != null) {
            if (listener != null) {
                if (cachedResponse.getBody() != null) {
                    // A cached status of null is reported to the listener as 0; if the entry has
                    // neither body nor error, the listener hears nothing but the entry is still
                    // returned.
                    listener.onResponse(cachedResponse.getStatusCode() == null ? 0 : cachedResponse.getStatusCode(),
                            cachedResponse.getBody());
                } else if (cachedResponse.getError() != null) {
                    listener.onError(cachedResponse.getStatusCode(), cachedResponse.getError());
                }
            }
            return cachedResponse;
        }

        // Stays null unless auth is asked for, and every sender skips null headers.
        Map<String, String> headers = null;
        if (isAuthRequest) {
            headers = HeaderProvider.getHeaders(context);
        }

        // A first sync try keeps a 401 from the listener: the retry below answers it instead.
        final ResponseListener firstListener = (listener == null || !sync || isRetry) ? listener : new ResponseListener() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            // Only a 401 response is held back; start, error and no-network callbacks pass
            // straight through.
            @Override
            public void onResponse(int statusCode, String data) {
                if (statusCode != 401) listener.onResponse(statusCode, data);
            }

            @Override
            public void onError(Integer statusCode, Throwable throwable) {
                listener.onError(statusCode, throwable);
            }

            @Override
            public void onNoNetwork() {
                listener.onNoNetwork();
            }
        };

        // A null method matches no branch and leaves response null, which also rules out the
        // retry.
        if (method == HttpMethod.GET) {
            response = get(context, url, params, headers, firstListener, sync);
        } else if (method == HttpMethod.POST_URLENCODED) {
            response = postUrlEncoded(context, url, params, headers, firstListener, sync);
        } else if (method == HttpMethod.POST_JSON) {
            response = postJson(context, url, model, headers, firstListener, sync);
        }

        //on a 401 with a listener, refresh the token and retry once
        if (response != null && listener != null && !isRetry && response.getStatusCode() != null
                && response.getStatusCode() == 401) {
            // Only sync calls return a non-null response, so async requests are never retried and
            // their listener sees the 401 itself. The token result is ignored, so the retry runs
            // even if the refresh failed, and it goes through request again, cache lookup
            // included.
            fetchToken(context);
            response = request(context, url, params, model, method, listener, sync, true, isAuthRequest);
        }

        return response;
    }

    private ApiResponse postUrlEncoded(final Context context, final String url, final Map<String, String> params,
                                       final Map<String, String> headers, final ResponseListener listener,
                                       final boolean sync) {
        try {
            // If the check itself throws, the error is reported and the request still goes ahead.
            if (!isNetworkAvailable(context)) {
                if (listener != null) {
                    listener.onNoNetwork();
                }
                return ApiResponse.noNetwork();
            }
        } catch (Throwable e) {
            CrashReporter.report(e);
        }

        // Recreated here if the field was ever cleared, so submit always has a pool.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(10);
        }

        final Future<ApiResponse> response = executor.submit(new Callable<ApiResponse>() {
            @Override
            public ApiResponse call() throws IOException {
                // Built in map iteration order with UTF-8 URL encoding; for example {a:"x y",
                // b:"1"} gives "a=x+y&b=1", and null or empty params give an empty body.
                String body = "";
                if (params != null) {
                    final Set<Map.Entry<String, String>> entrySet = params.entrySet();
                    for (final Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                         iterator.hasNext(); ) {
                        final Map.Entry<String, String> param = iterator.next();
                        body +=
                                URLEncoder.encode(param.getKey(), "UTF-8") + "=" +
                                        ((param.getValue() == null) ? param.getValue() :
                                                URLEncoder.encode(param.getValue(), "UTF-8"));
                        if (iterator.hasNext()) {
                            body += "&";
                        }
                    }
                }
                HttpURLConnection conn = null;
                final URL mUrl = new URL(url);
                // This is a JVM-wide system property, set before every connection, so it affects
                // every HttpURLConnection in the process, not only this one.
                System.setProperty("http.keepAlive", "false");
                // The scheme picks the cast only; both kinds of connection get the same setup
                // below.
                if (URLUtil.isHttpsUrl(url)) {
                    conn = (HttpsURLConnection) mUrl.openConnection();
                } else {
                    conn = (HttpURLConnection) mUrl.openConnection();
                }
                conn.setRequestMethod("POST");
                conn.setRequestProperty("connection", "close");
                conn.setRequestProperty("User-Agent", "Android-Agent");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Caller headers are set after the defaults, so a header with the same name, such
                // as Accept, replaces the default value.
                if (headers != null) {
                    final Set<String> headerSet = headers.keySet();
                    for (final String key : headerSet) {
                        conn.setRequestProperty(key, headers.get(key));
                    }
                }
                // The body is plain ASCII after URL encoding, so its byte count equals the
                // characters the PrintWriter writes; "a=x+y&b=1" declares 9 bytes.
                conn.setFixedLengthStreamingMode(body.getBytes().length);
                // 30 * 1000 is 30,000 ms to connect, and 20 * 60 * 1000 is 1,200,000 ms (20
                // minutes) to read.
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(20 * 60 * 1000);

                PrintWriter out = null;
                OutputStream osw = null;
                // A write failure is only reported; execution goes on to read the response code,
                // which then yields a status or an error.
                try {
                    conn.setDoOutput(true);
                    osw = conn.getOutputStream();
                    out = new PrintWriter(osw);
                    out.write(body);
                    out.flush();
                } catch (Throwable e) {
                    CrashReporter.report(e);
                } finally {
                    closeQuietly(osw);
                    closeQuietly(out);
                }

                Integer code = null;
                InputStream responseIn = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                    try {
                        // An IOException here is turned into 401, so request treats it like an
                        // auth failure: it refreshes the token and retries when the call is sync
                        // and has a listener.
                        code = conn.getResponseCode();
                    } catch (IOException e) {
                        CrashReporter.report(e);
                        code = 401;
                    }
                    // For 4xx and 5xx the error stream is read, and it can be null, which leaves
                    // the body as an empty string.
                    if (code >= 400) {
                        responseIn = conn.getErrorStream();
                    } else {
                        responseIn = conn.getInputStream();
                    }
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    if (responseIn != null) {
                        isr = new InputStreamReader(responseIn);
                        br = new BufferedReader(isr);
                        // Every line gets a trailing '\n', so a body of {} comes back as "{}\n"
                        // and CRLF line ends become LF.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                            sb.append('\n');
                        }
                    }
                    closeQuietly(responseIn);
                    closeQuietly(isr);
                    closeQuietly(br);
                    // Nulled after closing so the catch block below does not close them a second
                    // time.
                    responseIn = null;
                    isr = null;
                    br = null;
                    disconnectQuietly(conn);
                    conn = null;
                    String responseText = sb.toString();
                    // Runs on the worker thread before the Future completes, so a sync caller's
                    // get returns only after the listener has run.
                    if (listener != null) {
                        listener.onResponse(code, responseText);
                    }
                    return ApiResponse.fromResponse(code, responseText);
                } catch (Throwable e) {
                    closeQuietly(responseIn);
                    closeQuietly(isr);
                    closeQuietly(br);
                    disconnectQuietly(conn);
                    CrashReporter.report(e);
                    if (listener != null) {
                        listener.onError(code, e);
                    }
                    // The status code, if any, reaches only the listener; the returned error
                    // response is built from the Throwable alone.
                    return ApiResponse.fromError(e);
                }
            }
        });
        ApiResponse responseObj = null;
        // Async callers get null, and the Future is dropped, so the listener is the only way to
        // see the result.
        if (sync) {
            try {
                // Blocks the calling thread with no timeout of its own, bounded only by the
                // connection's connect and read timeouts.
                responseObj = response.get();
            } catch (Throwable e) {
                CrashReporter.report(e);
                // Exceptions thrown before the inner try, such as a malformed URL or a failed
                // openConnection, escape call() and arrive here wrapped; the listener is not told
                // about them.
                responseObj = ApiResponse.fromError(e);
            }
        }
        return responseObj;
    }

    /**
     * Installs a TLS socket factory that uses the platform's default certificate and hostname checks.
     */
    @SuppressLint("TrulyRandom")
    static void installDefaultSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            sc.init(null, null, new java.security.SecureRandom());
            // Sets the process-wide default for every HttpsURLConnection created afterwards,
            // including ones made by other code in the app.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    private ApiResponse postJson(final Context context, final String url, final Object body,
                                 final Map<String, String> headers, final ResponseListener listener,
                                 final boolean sync) {

        try {
            if (!isNetworkAvailable(context)) {
                if (listener != null) {
                    listener.onNoNetwork();
                }
                return ApiResponse.noNetwork();
            }
        } catch (Throwable e) {
            CrashReporter.report(e);
        }

        if (executor == null) {
            executor = Executors.newFixedThreadPool(10);
        }

        final Future<ApiResponse> response = executor.submit(new Callable<ApiResponse>() {
            @Override
            public ApiResponse call() throws IOException {
                // our http client
                HttpURLConnection conn = null;
                // Serialised on the worker thread with the SDK's custom Gson; a null model becomes
                // the text null.
                String json = GsonHelper.getCustomGson().toJson(body);
                URL mUrl = new URL(url);
                System.setProperty("http.keepAlive", "false");
                if (URLUtil.isHttpsUrl(url)) {
                    conn = (HttpsURLConnection) mUrl.openConnection();
                } else {
                    conn = (HttpURLConnection) mUrl.openConnection();
                }
                conn.setRequestProperty("connection", "close");
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("User-Agent", "Android-Agent");
                conn.setRequestProperty("Accept", "application/json");

                if (headers != null) {
                    final Set<String> headerSet = headers.keySet();
                    for (final String key : headerSet) {
                        conn.setRequestProperty(key, headers.get(key));
                    }
                }
                // Unlike the form sender, no fixed-length streaming mode is set, so
                // HttpURLConnection decides how the body is framed.
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(20 * 60 * 1000);

                OutputStream osw = null;
                try {
                    conn.setDoOutput(true);
                    osw = conn.getOutputStream();
                    osw.write(json.getBytes());
                    osw.flush();

                } catch (Throwable e) {
                    CrashReporter.report(e);
                }finally {
                    closeQuietly(osw);
                }

                Integer code = null;
                InputStream responseIn = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                    try {
                        // Same rule as the form sender: an IOException becomes 401 and so triggers
                        // the token refresh and retry in request.
                        code = conn.getResponseCode();
                    } catch (IOException e) {
                        CrashReporter.report(e);
                        code = 401;
                    }
                    if (code >= 400) {
                        responseIn = conn.getErrorStream();
                    } else {
                        responseIn = conn.getInputStream();
                    }

                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    if (responseIn != null) {
                        isr = new InputStreamReader(responseIn);
                        br = new BufferedReader(isr);
                        // Lines are rejoined with '\n' exactly as in the other senders.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                            sb.append('\n');
                        }
                    }
                    closeQuietly(responseIn);
                    closeQuietly(isr);
                    closeQuietly(br);
                    responseIn = null;
                    isr = null;
                    br = null;
                    disconnectQuietly(conn);
                    conn = null;
                    String responseText = sb.toString();
                    if (listener != null) {
                        listener.onResponse(code, responseText);
                    }

                    return ApiResponse.fromResponse(code, responseText);
                } catch (Throwable e) {
                    closeQuietly(responseIn);
                    closeQuietly(isr);
                    closeQuietly(br);
                    disconnectQuietly(conn);
                    if (listener != null) {
                        listener.onError(code, e);
                    }
                    return ApiResponse.fromError(e);
                }
            }
        });


        ApiResponse responseObj = null;
        if (sync) {

            try {
                responseObj = response.get();
            } catch (Throwable e) {
                CrashReporter.report(e);
                responseObj = ApiResponse.fromError(e);
            }
        }
        return responseObj;

    }

    /**
     * Null is skipped and close errors are reported rather than thrown, so one failed close does
     * not stop the rest of a cleanup sequence.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            CrashReporter.report(e);
        }
    }

    /**
     * getInstance calls this with SDK_URL, so the TLS default is installed only when that base
     * uses https.
     */
    public static void installDefaultSslContextIfHttps(String url) {
        if (URLUtil.isHttpsUrl(url)) {
            installDefaultSslContext();
        }
    }

    /**
     * Follows the same rule as closeQuietly: null is ignored and errors are reported, never
     * thrown.
     */
    private void disconnectQuietly(HttpURLConnection urlConnection) {
        try {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (Throwable e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Params become a query string appended to url; null params leave the URL unchanged.
     */
    private ApiResponse get(final Context context, final String url, final Map<String, String> params,
                            final Map<String, String> headers, final ResponseListener listener,
                            final boolean sync) {

        try {
            if (!isNetworkAvailable(context)) {
                if (listener != null) {
                    listener.onNoNetwork();
                }
                return ApiResponse.noNetwork();
            }
        } catch (Throwable e) {
            CrashReporter.report(e);
        }

        if (executor == null) {
            executor = Executors.newFixedThreadPool(10);
        }

        final Future<ApiResponse> response = executor.submit(new Callable<ApiResponse>() {
            @Override
            public ApiResponse call() throws IOException {
                InputStreamReader isr = null;
                InputStream responseIn = null;
                BufferedReader br = null;
                String requestURL = url;
                if (params != null) {
                    // For example ".../ads" with {id:"7"} becomes ".../ads?id=7", and an empty map
                    // leaves just ".../ads?".
                    requestURL += "?";
                    Set<Map.Entry<String, String>> entrySet = params.entrySet();
                    for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                         iterator.hasNext(); ) {
                        Map.Entry<String, String> param = iterator.next();
                        requestURL +=
                                URLEncoder.encode(param.getKey(), "UTF-8") + "=" +
                                        ((param.getValue() == null) ? param.getValue() :
                                                URLEncoder.encode(param.getValue(), "UTF-8"));
                        if (iterator.hasNext()) {
                            requestURL += "&";
                        }
                    }
                }
                // our http client
                HttpURLConnection conn = null;
                URL mUrl = new URL(requestURL);
                System.setProperty("http.keepAlive", "false");
                if (URLUtil.isHttpsUrl(requestURL)) {
                    conn = (HttpsURLConnection) mUrl.openConnection();
                } else {
                    conn = (HttpURLConnection) mUrl.openConnection();
                }
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("connection", "close");

                if (headers != null) {
                    final Set<String> headerSet = headers.keySet();
                    for (final String key : headerSet) {
                        conn.setRequestProperty(key, headers.get(key));
                    }
                }
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(20 * 60 * 1000);

                // No output stream is requested, so the request stays a GET with no body despite
                // the Content-Type header above.
                conn.setDoOutput(false);

                Integer code = null;
                try {
                    try {
                        code = conn.getResponseCode();
                    } catch (IOException e) {
                        CrashReporter.report(e);
                        // Same as the POST senders: a failure to get a status is turned into 401
                        // for the retry logic in request.
                        code = 401;
                    }
                    if (code >= 400) {
                        responseIn = conn.getErrorStream();
                    } else {
                        responseIn = conn.getInputStream();
                    }
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    if (responseIn != null) {
                        isr = new InputStreamReader(responseIn);
                        br = new BufferedReader(isr);
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                            sb.append('\n');
                        }
                    }
                    // Closed and nulled before the listener runs, so the connection is released
                    // even if the listener then throws.
                    closeQuietly(responseIn);
                    closeQuietly(isr);
                    closeQuietly(br);
                    responseIn = null;
                    isr = null;
                    br = null;
                    disconnectQuietly(conn);
                    conn = null;

                    String responseText = sb.toString();
                    if (listener != null) {
                        listener.onResponse(code, responseText);
                    }
                    return ApiResponse.fromResponse(code, responseText);
                } catch (Throwable e) {
                    closeQuietly(responseIn);
                    closeQuietly(isr);
                    closeQuietly(br);
                    disconnectQuietly(conn);
                    CrashReporter.report(e);
                    if (listener != null) {
                        listener.onError(code, e);
                    }
                    return ApiResponse.fromError(e);
                }
            }
        });
        ApiResponse responseObj = null;
        if (sync) {
            try {
                responseObj = response.get();
            } catch (Throwable e) {
                CrashReporter.report(e);
                responseObj = ApiResponse.fromError(e);
            }
        }
        return responseObj;
    }

    public static HttpClient getInstance() {
        // Fast path: once the instance exists, callers skip the semaphore entirely.
        if (instance == null) {

            try {
                instanceLock.acquire();
            } catch (Throwable e) {
                CrashReporter.report(e);
                instanceLock.acquireUninterruptibly();
            }

            // The second check under the permit ensures that only the first thread to get here
            // builds the client.
            if (instance == null) {
                instance = new HttpClient();
                // StrictMode policies are per thread, so this affects only the thread that makes
                // the first getInstance call.
                instance.enableStrictMode();
                // The TLS context is installed only when this base URL is https.
                installDefaultSslContextIfHttps(SDK_URL);
            }

            // Releases the permit so that threads which queued on it can pass the second check and
            // return the built instance.
            instanceLock.release();
        }
        return instance;
    }


    /**
     * Only API levels below 9 take the reflective path, which would install a detect-all policy
     * with log penalties; StrictMode first exists at API 9, so there Class.forName throws and the
     * exception is only reported.
     */
    private void enableStrictMode() {
        if (Build.VERSION.SDK_INT >= 9) {
            applyPermissiveThreadPolicy();
        } else {
            try {
                Class<?> strictModeClass = Class.forName("android.os.StrictMode", true,
                        Thread.currentThread().getContextClassLoader());
                Class<?> strictModeThreadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy", true,
                        Thread.currentThread().getContextClassLoader());
                Class<?> threadPolicyBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true,
                        Thread.currentThread().getContextClassLoader());
                Method setThreadPolicyMethod = strictModeClass.getMethod("setThreadPolicy",
                        strictModeThreadPolicyClass);
                Method detectAllMethod = threadPolicyBuilderClass.getMethod("detectAll");
                Method penaltyLogMethod = threadPolicyBuilderClass.getMethod("penaltyLog");
                Method buildMethod = threadPolicyBuilderClass.getMethod("build");

                Constructor<?> threadPolicyBuilderConstructor = threadPolicyBuilderClass.getConstructor();
                Object threadPolicyBuilderObject = threadPolicyBuilderConstructor.newInstance();
                Object detectAllBuilder = detectAllMethod.invoke(threadPolicyBuilderObject);
                Object penaltyLogBuilder = penaltyLogMethod.invoke(detectAllBuilder);

                Object threadPolicyObject = buildMethod.invoke(penaltyLogBuilder);

                // setThreadPolicy is static, so invoke ignores the receiver passed here.
                setThreadPolicyMethod.invoke(strictModeClass, threadPolicyObject);
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }
    }

    @TargetApi(9)
    private void applyPermissiveThreadPolicy() {
        // permitAll lets the calling thread do disk and network work without StrictMode penalties,
        // which matters because sync requests block their caller on Future.get.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
    }


    /**
     * Entry point for callers: isRetry starts false, allowing exactly one token refresh and retry
     * on a 401.
     */
    ApiResponse requestWithRetry(Context context, String url, Map<String, String> params, Object model,
                                 HttpMethod method, ResponseListener listener, boolean sync, boolean isAuthRequest) {
        return request(context, url, params, model, method, listener, sync, false, isAuthRequest);
    }

    /**
     * Used for testing network connections.
     *
     * @param context Context
     * @return false if the active network is missing or not connected, true otherwise
     * (also when connectivity cannot be determined).
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = null;

        if (context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Starts true, so a null context or a missing ConnectivityManager never blocks a request.
        boolean connected = true;
        if (connectivityManager != null) {
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected();
        }

        return connected;
    }

    public ApiResponse fetchToken(Context context) {
        // Sync GET with auth headers and no listener, called directly rather than through request,
        // so it bypasses the cache and can never start a second refresh.
        ApiResponse apiResponse = get(context, SDK_URL + "/token/", null
                , HeaderProvider.getHeaders(context), null, true);
        if (apiResponse != null) {
            try {
                // The body can be error text or null after a no-network result; Gson returns null
                // for a null or empty body, and parse errors are reported, not thrown.
                TokenResponse tokenResponse = GsonHelper.getCustomGson().fromJson(apiResponse.getBody(),
                        TokenResponse.class);

                if (tokenResponse != null) {
                    // The new token is saved through PreferenceStore before request repeats the
                    // original call.
                    PreferenceStore.getInstance().saveToken(context, tokenResponse.getToken());
                }
            } catch (Throwable e) {
                CrashReporter.report(e);
            }
        }
        return apiResponse;
    }

}

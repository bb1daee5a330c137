/*
 * Tests the SDK's HTTP layer: ApiClient, TapsellRequest, HttpClient and the RequestQueue. Most
 * tests use a local AdServer; a JDK HttpServer is used where the test needs to choose the response
 * status. Answers arrive on background threads, so they are caught in Cb objects and checked after
 * await polls for them. RequestQueue keeps a static instance, queue file and pending list.
 * resetQueue nulls these by reflection around each test, and awaitSleepingWorker finds the queue's
 * waiting thread by its stack, so a test can interrupt that wait.
 */
package ir.tapsell.sdk.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import adserver.AdServer;
import com.sun.net.httpserver.HttpServer;
import ir.tapsell.sdk.AdManager;
import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.models.InstalledApp;
import ir.tapsell.sdk.network.api.ApiClient;
import ir.tapsell.sdk.network.api.HttpClient;
import ir.tapsell.sdk.network.api.ResponseListener;
import ir.tapsell.sdk.network.api.TapsellRequest;
import ir.tapsell.sdk.network.queue.RequestQueue;
import ir.tapsell.sdk.network.requestmodels.RequestBody;
import ir.tapsell.sdk.network.requestmodels.RequestInfo;
import ir.tapsell.sdk.network.requestmodels.UserExtraInfo;
import ir.tapsell.sdk.network.responsemodels.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private static final String REWARDED_ID = "b7898c12-b127-4466-82ef-0cb072bf7d06";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AdServer server;

    /**
     * Each field is volatile and done is written last, so once another thread reads done as true,
     * it also sees status or body. status stays 200 unless onFailure runs.
     */
    static class Cb<T> implements ApiClient.Callback<T> {
        volatile boolean done;
        volatile int status = 200;
        volatile T body;

        public void onStart() {}

        public void onFailure(int s, Throwable t) { status = s; done = true; }

        public void onSuccess(T b) { body = b; done = true; }
    }

    @Before
    public void setUp() throws Exception {
        resetQueue();
        PreferenceStore.getInstance().setAppId(ctx, "key");
        server = AdServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetQueue();
    }

    @Test
    public void suggestionsOfAZoneAreParsed() {
        // The rewarded zone yields exactly one rewarded suggestion. The empty zone yields empty
        // lists in both kinds, not null.
        Cb<RewardResponse> ad = new Cb<>(), none = new Cb<>();
        ApiClient.getSuggestions(ctx, ad, new RequestInfo("rewarded-zone"));
        ApiClient.getSuggestions(ctx, none, new RequestInfo("empty-zone"));
        await(() -> ad.done && none.done);
        assertEquals(1, ad.body.getRewardedSuggestions().size());
        assertEquals(REWARDED_ID, ad.body.getRewardedSuggestions().get(0).getSuggestionId().toString());
        assertTrue(ad.body.getInterstitialSuggestions().isEmpty());
        assertTrue(none.body.getRewardedSuggestions().isEmpty());
        assertTrue(none.body.getInterstitialSuggestions().isEmpty());
    }

    @Test
    public void staleTokenIsRenewedAndTheCallRepeatedOnce() {
        // Trace: the first suggestions call carries "stale", one /v2/token/ call fetches a new
        // token, and the second call carries it. That makes exactly two suggestion calls.
        PreferenceStore.getInstance().saveToken(ctx, "stale");
        Cb<RewardResponse> cb = new Cb<>();
        ApiClient.getSuggestions(ctx, cb, new RequestInfo("rewarded-zone"));
        await(() -> cb.done);
        assertNotNull(cb.body);
        List<AdServer.Hit> calls = server.hits("/v2/suggestions/");
        String token = PreferenceStore.getInstance().getToken(ctx);
        assertEquals(1, server.hits("/v2/token/").size());
        assertEquals(2, calls.size());
        assertEquals("stale", calls.get(0).headers.get("token"));
        assertNotEquals("stale", token);
        assertEquals(token, calls.get(1).headers.get("token"));
    }

    @Test
    public void getRewardReachesTheServerAndStoresItems() {
        PreferenceStore.getInstance().setAppUserId(ctx, "user-1");
        PreferenceStore.getInstance().save(ctx, new String[]{"user-1"});
        // The request goes through the queue file, so the file disappearing marks the request as
        // done. With false, the earlier "user-1" key survives and {com.a, user-1} results; with
        // true, the set ends as {com.a, com.b}.
        TapsellRequest.getReward(ctx, reward("com.a"), false);
        await(() -> !queueFile().exists());
        assertEquals(Set.of("com.a", "user-1"), savedKeys());
        TapsellRequest.getReward(ctx, reward("com.b"), true);
        await(() -> !queueFile().exists());
        assertEquals(Set.of("com.a", "com.b"), savedKeys());
        List<AdServer.Hit> hits = server.hits("/v2/suggestions/get-reward");
        assertTrue(hits.get(hits.size() - 1).body.contains("com.b"));
    }

    @Test
    public void queuedRequestWaitsInItsFileUntilTheServerAnswers() throws Exception {
        // With the server down, the status update cannot be delivered. It stays in the queue file
        // while a new queue thread sleeps.
        server.stop();
        // A thread snapshot taken beforehand lets awaitSleepingWorker tell the new queue thread
        // apart from existing ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TapsellRequest.updateState(ctx, "s-1", 2);
        Thread sleeper = awaitSleepingWorker(before);
        assertTrue(new String(Files.readAllBytes(queueFile().toPath())).contains("/suggestions/s-1/status/"));
        try {
            // Clears the in-memory queue, so whatever is sent after AdManager.init must come from
            // the file's contents.
            resetQueue();
            server = AdServer.start();
            AdManager.init(ctx);
            await(() -> !queueFile().exists());
            List<AdServer.Hit> hits = server.hits("/v2/suggestions/s-1/status/");
            assertFalse(hits.isEmpty());
            assertTrue(hits.get(0).body.contains("newState"));
        } finally {
            // The original sleeping thread is interrupted so it does not outlive the test.
            sleeper.interrupt();
        }
    }

    @Test
    public void serverErrorDropsTheRequest() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets a 500 with no body (length -1). Exactly one call, with the queue file
        // gone, shows the request is dropped rather than retried.
        failing.createContext("/", ex -> { calls.incrementAndGet(); ex.sendResponseHeaders(500, -1); ex.close(); });
        failing.start();
        try {
            String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/v2/suggestions/s-2/status/";
            TapsellRequest.create(url, Map.of("newState", 2), HttpClient.HttpMethod.POST_JSON, 0, null, null).send(ctx);
            await(() -> calls.get() > 0 && !queueFile().exists());
            assertEquals(1, calls.get());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void aRequestThatKeepsFailingLetsTheOthersGoFirst() throws Exception {
        List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpServer picky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths containing "bad" get 400; all other paths get 200.
        picky.createContext("/", ex -> { calls.add(ex.getRequestURI().getPath()); ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("bad") ? 400 : 200, -1); ex.close(); });
        picky.start();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Starting offline makes the good request wait in a sleeping queue thread, and the bad one
        // is queued after it. The network is then restored and the sleep interrupted.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            String url = "http://127.0.0.1:" + picky.getAddress().getPort() + "/v2/suggestions/";
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            TapsellRequest.create(url + "good/status/", Map.of("newState", 2), HttpClient.HttpMethod.POST_JSON, 0, null, null).send(ctx);
            Thread sleeper = awaitSleepingWorker(before);
            TapsellRequest.create(url + "bad/status/", Map.of("newState", 2), HttpClient.HttpMethod.POST_JSON, 0, null, null).send(ctx);
            shadowOf(cm).setActiveNetworkInfo(network);
            sleeper.interrupt();
            await(() -> calls.size() == 1);
            awaitSleepingWorker(before).interrupt();
            await(() -> calls.size() >= 2);
            // The first two hits are bad then good: the good request, which had already failed
            // once offline, ends up behind the bad one.
            assertEquals(List.of("/v2/suggestions/bad/status/", "/v2/suggestions/good/status/"), calls.subList(0, 2));
            // A third call follows. The pending list is then cleared before the last sleeping
            // thread is interrupted, so nothing stays queued.
            await(() -> calls.size() == 3);
            Thread last = awaitSleepingWorker(before);
            Field pending = RequestQueue.class.getDeclaredField("pendingRequests");
            pending.setAccessible(true);
            ((List<?>) pending.get(null)).clear();
            last.interrupt();
        } finally {
            picky.stop(0);
        }
    }

    @Test
    public void aSyncListenerHearsOnlyTheAnswerToTheRetryAfterA401() throws Exception {
        PreferenceStore.getInstance().saveToken(ctx, "stale");
        List<Integer> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Calls the private requestWithRetry by reflection with a stale token. The listener must
        // hear only the retry's 200, not the first answer. The assertion follows invoke without
        // waiting, so this path answers the listener before returning.
        java.lang.reflect.Method request = HttpClient.class.getDeclaredMethod("requestWithRetry", Context.class, String.class,
                Map.class, Object.class, HttpClient.HttpMethod.class, ResponseListener.class, boolean.class, boolean.class);
        request.setAccessible(true);
        request.invoke(HttpClient.getInstance(), ctx, server.baseUrl() + "/suggestions/", null, new RequestInfo("rewarded-zone"),
                HttpClient.HttpMethod.POST_JSON, new ResponseListener() {
                    public void onStart() {}

                    public void onResponse(int status, String data) { heard.add(status); }

                    public void onError(Integer status, Throwable t) { heard.add(status); }
                }, true, true);
        assertEquals(List.of(200), heard);
    }

    @Test
    public void apiCallsReachTheirPathsAndCallbacksGetTheAnswer() {
        HttpClient.getInstance().fetchToken(ctx);
        Cb<String> done = new Cb<>();
        Cb<CacheStrategy> caching = new Cb<>();
        Cb<NativeVideoResponse> video = new Cb<>();
        Cb<NativeBannerResponse> banner = new Cb<>();
        Cb<CacheStrategy> unknown = new Cb<>();
        ApiClient.trackDone(ctx, done, Map.of("suggestionId", REWARDED_ID));
        ApiClient.getCaching(ctx, "rewarded-zone", 3, 1, caching);
        // An unknown zone makes the server answer 404, which arrives as the failure status.
        ApiClient.getCaching(ctx, "no-such-zone", 0, 0, unknown);
        ApiClient.getNativeVideo(ctx, video, new RequestInfo("rewarded-zone"));
        ApiClient.getNativeBanner(ctx, banner, new RequestInfo("interstitial-zone"));
        ApiClient.sendCrash(ctx, Map.of("message", "boom"));
        // Removing "/v2" from the base URL sends the tracker request to /trackers/... at the
        // server root.
        ApiClient.get(ctx, server.baseUrl().replace("/v2", "") + "/trackers/rewarded-video-1/start");
        // sendCrash and get take no callback, so their completion is checked through the server's
        // recorded hits.
        await(() -> done.done && caching.done && video.done && banner.done && unknown.done
                && server.hits("/v2/common/send-crash").size() == 1 && server.hits("/trackers/").size() == 1);
        assertTrue(done.body.contains(REWARDED_ID));
        assertEquals(Integer.valueOf(1), caching.body.getCacheType());
        assertEquals(404, unknown.status);
        assertEquals(REWARDED_ID, video.body.getSuggestions().get(0).getSuggestionId().toString());
        assertEquals("da06ec5c-8d76-48ec-9d10-7c5f97372b56", banner.body.getSuggestions().get(0).getSuggestionId().toString());
        assertTrue(server.hits("/v2/common/send-crash").get(0).body.contains("boom"));
    }

    @Test
    public void noNetworkReachesTheCallbackAsAFailure() {
        // With no active network, both a POST and a GET fail with status 0, and the server records
        // no hits.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Cb<String> post = new Cb<>();
        Cb<CacheStrategy> get = new Cb<>();
        ApiClient.trackDone(ctx, post, Map.of("suggestionId", REWARDED_ID));
        ApiClient.getCaching(ctx, "rewarded-zone", 0, 0, get);
        await(() -> post.done && get.done);
        assertEquals(0, post.status);
        assertEquals(0, get.status);
        assertTrue(server.hits().isEmpty());
    }

    private RequestBody reward(String app) {
        RequestBody body = new RequestBody();
        body.setInstalledApps(List.of(new InstalledApp(app)));
        body.setUserInfo(UserExtraInfo.getInstance(ctx));
        body.setInfo(new RequestInfo("rewarded-zone"));
        return body;
    }

    private Set<String> savedKeys() {
        // Returns an empty set when no "saved_keys" entry exists.
        return ctx.getSharedPreferences("tapsell_preferences", 0).getStringSet("saved_keys", Set.of());
    }

    private File queueFile() {
        return new File(ctx.getDir("Requests", 0), "QueuedRequests.sr");
    }

    /**
     * The single-element array lets the lambda hand back its result. A thread matches when it is
     * new since the snapshot, is in TIMED_WAITING, and has RequestQueue in its stack; the last
     * match in a pass is returned.
     */
    private static Thread awaitSleepingWorker(Set<Thread> old) {
        Thread[] found = new Thread[1];
        await(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                if (!old.contains(e.getKey()) && e.getKey().getState() == Thread.State.TIMED_WAITING
                        && Arrays.toString(e.getValue()).contains(RequestQueue.class.getName())) found[0] = e.getKey();
            return found[0] != null;
        });
        return found[0];
    }

    private static void resetQueue() throws Exception {
        for (String name : new String[]{"instance", "queueFile", "pendingRequests"}) {
            Field f = RequestQueue.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Polls every 20 ms for up to 20 s without idling the main looper, so it suits only work done
     * on background threads. An interrupt becomes an AssertionError.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Runs the Unity-facing ad flow end to end under Robolectric, with a local test server from
 * AdServer.start() and a UnityPlayerActivity as the game. Tests initialize TapsellExtraPlatforms,
 * request or show ads, and read the outcome from UnityPlayer.messages, whose entries hold the
 * method name at index 1 and the JSON payload at index 2. Work finishes on other threads and on
 * the main looper, so checks poll through await, which idles the looper between short real sleeps.
 * reset clears the static request queue, the ready and cached ad maps and the Unity messages
 * before and after each test.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import adserver.AdServer;
import ir.tapsell.sdk.cache.CacheLimits;
import ir.tapsell.sdk.cache.CacheUtils;
import ir.tapsell.sdk.cache.JsonFileStore;
import ir.tapsell.sdk.cache.VideoDownloader;
import ir.tapsell.sdk.network.api.HttpClient;
import ir.tapsell.sdk.network.queue.NetworkRequest;
import ir.tapsell.sdk.network.queue.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UnityAdFlowTest {
    private static final String REWARDED = "rewarded-zone", AD_ID = "b7898c12-b127-4466-82ef-0cb072bf7d06";
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // State is reset before the server starts and before the game activity is built, and
        // READ_PHONE_STATE is granted because readiness and showing are expected to need it.
        reset();
        server = AdServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        UnityPlayer.currentActivity = null;
        CacheLimits.reset(app);
        reset();
    }

    /**
     * Replaces RequestQueue's singleton, queue file and pending list through reflection, giving
     * the list a fresh synchronized list rather than null, and empties the Unity message log and
     * both ad maps.
     */
    private void reset() throws Exception {
        field(RequestQueue.class, "instance").set(null, null);
        field(RequestQueue.class, "queueFile").set(null, null);
        field(RequestQueue.class, "pendingRequests").set(null, Collections.synchronizedList(new ArrayList<>()));
        UnityPlayer.messages.clear();
        ((Map<?, ?>) field(AdManager.class, "readyAds").get(null)).clear();
        ((Map<?, ?>) field(TapsellExtraPlatforms.class, "cachedAds").get(null)).clear();
    }

    @Test
    public void initializeStoresKeyFetchesAdvertisingIdAndStartsQueue() throws Throwable {
        assertFalse(TapsellExtraPlatforms.initialize(null, "legends-key"));
        // Binds a fake advertising-id service that answers transaction code 1 with the string
        // ad-id-1 and every other code with a zero int, so the SDK's lookup should store ad-id-1.
        Intent ids = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ids, new ComponentName("com.google.android.gms", "Ids"), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) reply.writeString("ad-id-1"); else reply.writeInt(0);
                return true;
            }
        });
        // Writes one pending status request to the queue file before initialize, so the later
        // server hit shows that initialize loads queued requests from disk and sends them.
        NetworkRequest kept = new NetworkRequest();
        kept.setUrl(server.baseUrl() + "/suggestions/kept-1/status/");
        kept.setMethod(HttpClient.HttpMethod.POST_JSON);
        kept.setBody(Map.of("newState", 3));
        JsonFileStore.saveList(app, new File(app.getDir("Requests", 0), "QueuedRequests.sr"), List.of(kept));

        assertTrue(TapsellExtraPlatforms.initialize(game, "legends-key"));
        assertEquals("legends-key", PreferenceStore.getInstance().getAppId(app));
        // Both checks poll, since the id lookup and the queue send finish off the calling thread.
        await(() -> "ad-id-1".equals(PreferenceStore.getInstance().getAdvertisingId(app)));
        await(() -> !server.hits("/v2/suggestions/kept-1/").isEmpty());
    }

    @Test
    public void requestAdWithCachingDownloadsVideoBeforeAvailable() throws Exception {
        TapsellExtraPlatforms.initialize(game, "legends-key");
        assertFalse(TapsellExtraPlatforms.isAdReadyToShow(game, REWARDED));
        assertEquals(AD_ID, requestRewarded(true));
        File video = new File(app.getFilesDir(), "videos/" + server.videoMd5("rewarded-video-1"));
        assertArrayEquals(server.videoBytes("rewarded-video-1"), Files.readAllBytes(video.toPath()));
        assertTrue(TapsellExtraPlatforms.isAdReadyToShow(game, REWARDED));
    }

    @Test
    public void requestAdWithoutCachingIsAvailableAtOnceAndKeptAdExpires() throws Exception {
        TapsellExtraPlatforms.initialize(game, "legends-key");
        requestRewarded(false);
        assertTrue(server.hits("/videos/").isEmpty());
        TapsellExtraPlatforms.requestAd(game, "interstitial-zone", false);
        unity("NotifyAdAvailable", "interstitial-zone");

        // Advances the Robolectric clock by 3 s. Within that time the interstitial ad is expected
        // to send NotifyExpiring and stop being ready, while the rewarded ad stays ready without
        // expiring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("da06ec5c-8d76-48ec-9d10-7c5f97372b56", unity("NotifyExpiring", "interstitial-zone").get("adId").getAsString());
        assertFalse(TapsellExtraPlatforms.isAdReadyToShow(game, "interstitial-zone"));
        assertNull(find("NotifyExpiring", REWARDED));
        assertTrue(TapsellExtraPlatforms.isAdReadyToShow(game, REWARDED));
    }

    @Test
    public void requestAdTellsUnityErrorNoAdAndNoNetwork() throws Exception {
        assertFalse(TapsellExtraPlatforms.requestAd(game, REWARDED, true));
        assertEquals("Tapsell must be initialized before requesting ad", unity("NotifyError", REWARDED).get("error").getAsString());
        TapsellExtraPlatforms.initialize(game, "legends-key");
        TapsellExtraPlatforms.requestAd(game, "empty-zone", true);
        unity("NotifyNoAdAvailable", "empty-zone");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TapsellExtraPlatforms.requestAd(game, REWARDED, true);
        unity("NotifyNoNetwork", REWARDED);
        assertNull(find("NotifyAdAvailable", REWARDED));
    }

    @Test
    public void showAdPlaysWithOptionsAndReportsToUnityAndServer() throws Exception {
        TapsellExtraPlatforms.initialize(game, "legends-key");
        TapsellExtraPlatforms.setAppUserId(game, "user-7");
        PreferenceStore.getInstance().save(app, new String[]{"user-7"});
        TapsellExtraPlatforms.showAd(game, requestRewarded(true), false, true, 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        Activity ad = Robolectric.buildActivity(AdActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        View root = ad.getWindow().getDecorView();
        VideoView video = find(root, VideoView.class, null);
        assertEquals(new File(app.getFilesDir(), "videos/" + server.videoMd5("rewarded-video-1")).getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ad.getRequestedOrientation());
        assertNotNull(find(root, Button.class, "Unmute"));
        assertEquals(View.VISIBLE, find(root, Button.class, "Skip").getVisibility());
        // Back is expected to be ignored while the video plays, and Install is expected to open
        // the landing URL with ACTION_VIEW.
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        find(root, Button.class, "Install").performClick();
        Intent action = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals("http://127.0.0.1/landing/rewarded", action.getDataString());

        // Completing the video by hand is expected to report a completed, rewarded show and then
        // close. Once DebugLog lines are dropped, Unity gets exactly available, opened, finished
        // and closed, in that order.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        JsonObject finished = unity("NotifyAdShowFinished", REWARDED);
        assertTrue(finished.get("completed").getAsBoolean() && finished.get("rewarded").getAsBoolean());
        unity("NotifyClosed", REWARDED);
        List<String> methods = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) if (!m[1].equals("DebugLog")) methods.add(m[1]);
        assertEquals(List.of("NotifyAdAvailable", "NotifyOpened", "NotifyAdShowFinished", "NotifyClosed"), methods);
        assertFalse(TapsellExtraPlatforms.isAdReadyToShow(game, REWARDED));

        // Polls the server side for status posts with newState 5 and 2 and a get-reward call, and
        // checks that saved_keys in tapsell_preferences holds the package name but not the user-7
        // key saved above.
        await(() -> {
            List<Integer> states = new ArrayList<>();
            for (AdServer.Hit h : server.hits("/v2/suggestions/" + AD_ID + "/status"))
                states.add(JsonParser.parseString(h.body).getAsJsonObject().get("newState").getAsInt());
            Set<String> keys = app.getSharedPreferences("tapsell_preferences", 0).getStringSet("saved_keys", Set.of());
            return states.containsAll(List.of(5, 2)) && !server.hits("/v2/suggestions/get-reward").isEmpty()
                    && keys.contains(app.getPackageName()) && !keys.contains("user-7");
        });
        await(() -> {
            List<String> events = new ArrayList<>();
            // Drops the 27-character /trackers/rewarded-video-1/ prefix so each hit leaves only
            // the tracking event name, and the names must cover all five events.
            for (AdServer.Hit h : server.hits("/trackers/rewarded-video-1/")) events.add(h.path.substring(27));
            return events.containsAll(List.of("start", "firstQuartile", "midpoint", "thirdQuartile", "complete"));
        });
    }

    @Test
    public void bandwidthLimitsReachCacheLimitsAndThrottleDownloads() throws Exception {
        TapsellExtraPlatforms.setMaxAllowedBandwidthUsage(game, 4096);
        assertEquals(Pair.create(1, 4096L), CacheLimits.getLimit(app));
        TapsellExtraPlatforms.setMaxAllowedBandwidthUsagePercentage(game, 10);
        assertEquals(Pair.create(2, 10L), CacheLimits.getLimit(app));
        // 200 ms of transfer at 10% makes the downloader sleep 1800 ms
        assertTrue(pausedDownloadMillis() >= 1500);
        TapsellExtraPlatforms.clearBandwidthUsageConstrains(game);
        assertNull(CacheLimits.getLimit(app));
        assertTrue(pausedDownloadMillis() < 1000);
    }

    /**
     * Downloads 200 KB whose second half the server holds back until the (frozen) Robolectric
     * clock has moved 200 ms; returns the real time from the release to the download's end.
     */
    private long pausedDownloadMillis() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // A one-shot local server declares a 200 KB body, sends the first 100 KB, then blocks on
        // the latch before sending the rest.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 204800);
            ex.getResponseBody().write(new byte[102400]);
            ex.getResponseBody().flush();
            try {
                go.await();
            } catch (InterruptedException ignored) {
            }
            ex.getResponseBody().write(new byte[102400]);
            ex.close();
        });
        slow.start();
        try {
            File dir = new File(app.getFilesDir(), "slow"), done[] = new File[1];
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/v.mp4", name = "v" + slow.getAddress().getPort();
            // Any failure sets done to the directory itself, so the length check then fails
            // instead of the wait timing out.
            VideoDownloader.getInstance().downloadCache(app, url, new CacheUtils.CacheOptions(dir, 0), name, new VideoDownloader.DownloadListener() {
                public void onComplete(String u, File f) { done[0] = f; }
                public void onError(String u) { done[0] = dir; }
                public void onUnavailable(String u) { done[0] = dir; }
            });
            // Waiting for the Temp-prefixed partial file makes sure the first half is written
            // before the clock moves, so the 200 ms falls inside the transfer.
            await(() -> new File(dir, "Temp" + name).length() >= 102400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            long start = System.nanoTime();
            // Timing starts just before the release, so the result covers the second half plus any
            // throttling pause.
            go.countDown();
            await(() -> done[0] != null);
            assertEquals(204800, done[0].length());
            return (System.nanoTime() - start) / 1_000_000;
        } finally {
            slow.stop(0);
        }
    }

    /**
     * Requests the rewarded zone and waits for Unity's NotifyAdAvailable, then returns the adId
     * from its payload.
     */
    private String requestRewarded(boolean cache) throws Exception {
        assertTrue(TapsellExtraPlatforms.requestAd(game, REWARDED, cache));
        return unity("NotifyAdAvailable", REWARDED).get("adId").getAsString();
    }

    /**
     * Returns the first message whose method matches and whose payload contains the zoneId text.
     * It locks the message list while iterating, since other threads may post to it meanwhile.
     */
    private static String[] find(String method, String zone) {
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages)
                if (m[1].equals(method) && m[2].contains("\"zoneId\":\"" + zone + "\"")) return m;
        }
        return null;
    }

    private static JsonObject unity(String method, String zone) throws Exception {
        await(() -> find(method, zone) != null);
        return JsonParser.parseString(find(method, zone)[2]).getAsJsonObject();
    }

    /**
     * Polls up to 800 times, idling the main looper and sleeping 25 ms each round, so a condition
     * gets about 20 s of real time before the test fails with timed out.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 800);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Depth-first search for the first view of the given type. When text is given, the match must
     * be a Button with exactly that label, so text only makes sense for Button types.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

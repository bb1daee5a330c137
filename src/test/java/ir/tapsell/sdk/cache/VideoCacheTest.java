/*
 * Tests VideoDownloader and JsonFileStore on the app's cache directory from
 * CacheUtils.getCacheOptions, with downloads served by local test servers. Listener callbacks are
 * recorded as plain strings in a thread-safe list: the file name on completion, or error, or
 * unavailable. The cases cover reuse of a finished file, eviction of old files to keep the limit,
 * retries, and one download shared between concurrent callers.
 */
package ir.tapsell.sdk.cache;

import static ir.tapsell.sdk.callback.PromotionReportTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import adserver.AdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    final Application app = RuntimeEnvironment.getApplication();
    final CacheUtils.CacheOptions options = CacheUtils.getCacheOptions(app);
    final File dir = options.getDirectory();
    final AdServer server = AdServer.start();
    final List<String> events = new CopyOnWriteArrayList<>();
    final VideoDownloader.DownloadListener listener = new VideoDownloader.DownloadListener() {
        public void onComplete(String url, File file) {
            events.add(file.getName());
        }

        public void onError(String url) {
            events.add("error");
        }

        public void onUnavailable(String url) {
            events.add("unavailable");
        }
    };

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the video URL by swapping the /v2 in the server's base URL for /videos/, and names
     * the target file with the given MD5.
     */
    void download(String ad, String md5) {
        VideoDownloader.getInstance().downloadCache(app, server.baseUrl().replace("/v2", "/videos/") + ad + ".mp4", options, md5, listener);
    }

    @Test
    public void downloadsToMd5FileReusesItAndKeepsLimit() throws Exception {
        // Ten one-byte files with rising modification times, plus a stale Temp file for the same
        // MD5, fill the directory first. After two downloads, old0, the oldest, is expected to be
        // gone along with the Temp file, leaving 10 entries: old1 to old9 and the video.
        CacheLimits.reset(app);
        String ad = "rewarded-video-1", md5 = server.videoMd5(ad);
        dir.mkdirs();
        for (int i = 0; i < 10; i++) {
            File old = new File(dir, "old" + i);
            Files.write(old.toPath(), new byte[1]);
            old.setLastModified(1000L * (i + 1));
        }
        Files.write(new File(dir, "Temp" + md5).toPath(), new byte[1]);
        download(ad, md5);
        until(() -> !events.isEmpty());
        // The second call is checked without waiting, and the server sees only one video request,
        // so the existing file is expected to be reported at once without a new download.
        download(ad, md5);
        assertEquals(List.of(md5, md5), events);
        assertArrayEquals(server.videoBytes(ad), Files.readAllBytes(new File(dir, md5).toPath()));
        assertEquals(10, dir.list().length);
        assertFalse(new File(dir, "old0").exists() || new File(dir, "Temp" + md5).exists());
        assertEquals(1, server.hits("/videos/").size());
    }

    @Test
    public void unavailableWithoutNetworkErrorAfterThreeTries() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        download("unknown", "x");
        assertEquals(List.of("unavailable"), events);
        shadowOf(cm).setActiveNetworkInfo(network);
        download("unknown", "x");
        until(() -> events.size() == 2);
        assertEquals("error", events.get(1));
        assertEquals(3, server.hits("/videos/unknown").size());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void callersWithoutAListenerDownloadTheSameUrlOnce() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        CountDownLatch second = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        // The first request is held until a second request arrives or 2 s pass. Since the count
        // must stay at 1, a second caller of the same URL is expected to wait for the first
        // download rather than start its own.
        slow.createContext("/", ex -> {
            if (hits.incrementAndGet() == 1) {
                try {
                    second.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            } else second.countDown();
            ex.sendResponseHeaders(200, 4096);
            ex.getResponseBody().write(new byte[4096]);
            ex.close();
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/video.mp4";
            // The first caller runs on its own thread, so this thread can make the second call
            // while the first is still held at the server.
            Thread first = new Thread(() -> VideoDownloader.getInstance().downloadCache(app, url, options, "shared", null));
            first.start();
            until(() -> hits.get() == 1);
            VideoDownloader.getInstance().downloadCache(app, url, options, "shared", null);
            first.join();
            assertEquals(1, hits.get());
            assertEquals(4096, new File(dir, "shared").length());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void jsonFileStoreRoundTripsListsAndGivesNullForBadFiles() throws Throwable {
        File f = new File(dir, "list.json");
        JsonFileStore.saveList(app, f, List.of("a", "b"));
        assertArrayEquals(new String[]{"a", "b"}, JsonFileStore.loadArray(app, f, String[].class));
        assertNull(JsonFileStore.loadArray(app, new File(dir, "missing"), String[].class));
        Files.write(f.toPath(), "[\"a\",".getBytes());
        assertNull(JsonFileStore.loadArray(app, f, String[].class));
    }
}

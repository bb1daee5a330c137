/*
 * Tests that PromotionReportThread and BannerSuggestion.reportDone send
 * /v2/suggestions/tracker/done reports for stored promotion suggestions whose tracked package is
 * installed at or above the minimum version. The tests check which suggestions remain in
 * PreferenceStore afterwards. Installed packages come from the Robolectric package manager, and
 * the reports go to a local AdServer. PromotionReportThread.lastRunTime and RequestQueue's static
 * fields are reset by reflection before each test, so throttling and queued requests don't carry
 * over between tests.
 */
package ir.tapsell.sdk.callback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import adserver.AdServer;
import com.google.gson.Gson;
import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.network.queue.RequestQueue;
import ir.tapsell.sdk.network.suggestion.BannerSuggestion;
import ir.tapsell.sdk.suggestion.SuggestionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PromotionReportTest {
    /**
     * In setUp, APP is installed at version 3 and the old app at version 1; the absent app is
     * never installed.
     */
    static final String APP = "com.example.promoted.app", A = id(1), B = id(2), C = id(3), D = id(4);
    static final long DAY = 86_400_000L;
    final Application app = RuntimeEnvironment.getApplication();
    final PreferenceStore ps = PreferenceStore.getInstance();
    AdServer server;

    @Before
    public void setUp() throws Exception {
        // lastRunTime is reset to 0, the value the tests also set before each run they expect to
        // start.
        lastRun(0L);
        for (String f : new String[]{"instance", "pendingRequests", "queueFile"}) field(RequestQueue.class, f).set(null, null);
        server = AdServer.start();
        install(APP, 3);
        install("com.example.old.app", 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeReportsInstalledAppsWithinLimits() throws Exception {
        // Trace: A (APP, min 3, installed 3) is reported and removed. B (old app, min 2, installed
        // 1) and C (not installed) are kept, so [B, C] remain.
        keep(A, APP, 3);
        keep(B, "com.example.old.app", 2);
        keep(C, "com.example.absent.app", 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TapsellExtraPlatforms.initialize(Robolectric.buildActivity(Activity.class).setup().get(), "key");
        until(() -> kept().size() == 2);
        assertEquals(List.of(B, C), kept());
        // The first done report carries both A's suggestion id and its call-to-action id.
        assertTrue(done().get(0).body.contains(A) && done().get(0).body.contains(cta(A)));

        // Neither of the next two startIfDue calls reports D. In the first, the last check is a
        // minute short of a day ago. In the second, the last run is four minutes ago. lastRunTime
        // keeps the second value, and all three suggestions stay after 100 ms.
        keep(D, APP, 0);
        long now = System.currentTimeMillis();
        lastRun(1L);
        ps.setLastPromotionCheckTime(app, now - DAY + 60_000);
        PromotionReportThread.startIfDue(app);
        lastRun(now - 240_000);
        ps.setLastPromotionCheckTime(app, now - DAY - 1000);
        PromotionReportThread.startIfDue(app);
        Thread.sleep(100);
        assertEquals(now - 240_000, (long) (Long) field(PromotionReportThread.class, "lastRunTime").get(null));
        assertEquals(3, kept().size());
        // With lastRunTime back at 0, a run starts and reports D, the second done hit.
        lastRun(0L);
        PromotionReportThread.startIfDue(app);
        until(() -> kept().size() == 2);
        assertEquals(2, done().size());
        assertTrue(done().get(1).body.contains(D));
    }

    @Test
    public void doneReportKeepsSuggestionAndReportsItOnce() throws Exception {
        ps.setAppId(app, "key");
        suggestion(A, APP, 3).reportDone(app, null);
        // Reporting A removes it from the store and sends one done report, and the request queue
        // drains.
        until(() -> kept().isEmpty() && !done().isEmpty() && queued() == 0);
        assertEquals(1, done().size());
        keep(B, "com.example.absent.app", 0);
        // The last run and last check are reset so the second reportDone can trigger a promotion
        // check. B stays because its package is absent, and the done count staying at 1 means A is
        // not reported again.
        lastRun(0L);
        ps.setLastPromotionCheckTime(app, 0);
        suggestion(A, APP, 3).reportDone(app, null);
        until(() -> ps.getLastPromotionCheckTime(app) > 0 && queued() == 0);
        assertEquals(List.of(B), kept());
        assertEquals(1, done().size());
    }

    /**
     * Builds a 36-character UUID-shaped string only for single-digit n; for example, id(1) ends in
     * "000000000001".
     */
    public static String id(int n) {
        return "00000000-0000-0000-0000-00000000000" + n;
    }

    static String cta(String id) {
        // Replaces the first 8 characters; for example, id(1) becomes
        // "11111111-0000-0000-0000-000000000001".
        return "11111111" + id.substring(8);
    }

    static BannerSuggestion suggestion(String id, String pkg, int min) {
        // Gson's fromJson(String) parses leniently, which lets the unquoted keys and single-quoted
        // strings through.
        return new Gson().fromJson("{suggestionId:'" + id + "',callToActionId:'" + cta(id) + "',tracker:{action:1,type:1,packageName:'"
                + pkg + "',minVersionCode:" + min + "}}", BannerSuggestion.class);
    }

    void keep(String id, String pkg, int min) {
        ps.save(app, SuggestionInfo.fromResponse(suggestion(id, pkg, min)));
    }

    List<String> kept() {
        List<String> ids = new ArrayList<>();
        for (SuggestionInfo i : ps.getPromotionAds(app)) ids.add(i.getSuggestionId().toString());
        return ids;
    }

    List<AdServer.Hit> done() {
        // Only hits that carry a token header are counted as done reports.
        return server.hits("/v2/suggestions/tracker/done").stream().filter(h -> h.headers.containsKey("token")).toList();
    }

    /**
     * Returns 0 when the pending list is null, and turns reflection failures into an
     * AssertionError so it can run inside until.
     */
    public static int queued() {
        try {
            List<?> l = (List<?>) field(RequestQueue.class, "pendingRequests").get(null);
            return l == null ? 0 : l.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void lastRun(Long t) throws Exception {
        field(PromotionReportThread.class, "lastRunTime").set(null, t);
    }

    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void install(String pkg, int version) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.setLongVersionCode(version);
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /**
     * Polls every 20 ms for up to 15 s, idling the main looper on each pass so posted callbacks
     * run.
     */
    public static void until(BooleanSupplier ok) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !ok.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

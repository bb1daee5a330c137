/*
 * Checks, on a Robolectric app, which validation rules make a Gson-built RewardedSuggestion
 * applicable. It also checks that calling reportFilled, reportDoing and reportDone twice on a
 * BannerSuggestion still leaves only one token-bearing status POST per report at the local
 * AdServer.
 */
package ir.tapsell.sdk.network.suggestion;

import static ir.tapsell.sdk.callback.PromotionReportTest.*;
import static org.junit.Assert.*;

import android.app.Application;

import adserver.AdServer;
import com.google.gson.Gson;
import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.network.queue.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicableByValidationRule() {
        install("com.example.game", 2);
        // Expected results: type 2 rejects only the package given to install. Type 3 rejects that
        // package at versionCode 2, the value given to install, but accepts it at 3, accepts
        // another package at 3, and accepts a rule with no packageName.
        assertTrue(rule(2, "com.example.other", 0).isApplicable(app));
        assertFalse(rule(2, "com.example.game", 0).isApplicable(app));
        assertTrue(rule(3, "com.example.game", 3).isApplicable(app));
        assertFalse(rule(3, "com.example.game", 2).isApplicable(app));
        assertTrue(rule(3, "com.example.other", 3).isApplicable(app));
        assertTrue(new Gson().fromJson("{suggestionValidationRule:{type:3,versionCode:3}}", RewardedSuggestion.class).isApplicable(app));
    }

    @Test
    public void filledDoingAndDoneAreReportedOnce() throws Exception {
        // Nulls these static RequestQueue fields so that no queue state left by an earlier test in
        // the same JVM is reused.
        for (String f : new String[]{"instance", "pendingRequests", "queueFile"}) field(RequestQueue.class, f).set(null, null);
        // start throws IllegalStateException unless the tapsell.server.url system property is set.
        AdServer server = AdServer.start();
        try {
            PreferenceStore.getInstance().setAppId(app, "key");
            Suggestion<?> s = new Gson().fromJson("{suggestionId:'" + id(5) + "'}", BannerSuggestion.class);
            // Two rounds, yet only three bodies are expected, so each repeated report must add no
            // new request.
            for (int i = 0; i < 2; i++) {
                s.reportFilled(app);
                s.reportDoing(app);
                s.reportDone(app, null);
            }
            until(() -> queued() == 0);
            List<String> states = new ArrayList<>();
            // Hit paths are raw request paths, recorded before AdServer strips the URL's path
            // prefix, so "/v2" here has to match the path in tapsell.server.url.
            for (AdServer.Hit h : server.hits("/v2/suggestions/" + id(5) + "/status"))
                if (h.headers.containsKey("token")) states.add(h.body);
            // Uses natural String order, because the server's four handler threads may record the
            // three hits in any order.
            states.sort(null);
            assertEquals(List.of("{\"newState\":2}", "{\"newState\":3}", "{\"newState\":5}"), states);
        } finally {
            server.stop();
        }
    }

    static Suggestion<?> rule(int type, String pkg, int version) {
        return new Gson().fromJson("{suggestionValidationRule:{type:" + type + ",packageName:'" + pkg + "',versionCode:" + version + "}}",
                RewardedSuggestion.class);
    }
}

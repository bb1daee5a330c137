/*
 * Checks how AdCallbackDispatcher routes ad events to zone listeners, to placement view listeners,
 * to Unity and to five bridge receivers. Each test drains the main looper with idle before
 * checking what arrived. Plain listeners record strings of tag, event and ad id into got, and
 * Unity output is read from UnityPlayer.messages as object, method and JSON payload. reset runs
 * both before and after each test to clear the Unity activity and log, every bridge receiver, the
 * listeners of the zones used, the cached ad and debug logging.
 */
package ir.tapsell.sdk.callback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import adserver.AdServer;
import ir.tapsell.sdk.*;
import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.network.requestmodels.RequestInfo;
import ir.tapsell.sdk.network.suggestion.RewardedSuggestion;
import ir.tapsell.sdk.utils.GsonHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AdCallbackDispatcherTest {
    private static final String ID = "11111111-2222-3333-4444-555555555555";
    /**
     * The dispatcher is a singleton shared with the SDK, which is why reset has to clear its
     * listeners.
     */
    private final AdCallbackDispatcher d = AdCallbackDispatcher.getInstance();
    private final TapsellAd ad = new TapsellAd("z", GsonHelper.getCustomGson().fromJson(
            "{\"suggestionId\":\"" + ID + "\"}", RewardedSuggestion.class), new RequestInfo("z"));
    private final List<String> got = new ArrayList<>();

    @Before
    @After
    public void reset() {
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
        for (Consumer<AdEventReceiver> set : bridges()) set.accept(null);
        d.clearListeners("z");
        d.clearListeners("interstitial-zone");
        // clearListeners(null) clears the listeners that were added with a null zone, as the first
        // test confirms.
        d.clearListeners(null);
        idle();
        TapsellExtraPlatforms.removeCachedAd(ad);
        Logger.setDebugEnabled(false);
    }

    @Test
    public void plainAppListenersGetTheirZoneUntilATerminalEventOrClear() {
        String[] kinds = {"error boom", "noad", "expiring " + ID, "nonet"};
        List<String> want = new ArrayList<>();
        for (String kind : kinds) {
            d.addListener("z", new Listener("z"));
            d.addListener(null, new Listener("all"));
            for (String zone : new String[]{"z", null}) {
                d.notifyAdAvailable(zone, ad);
                for (int twice = 0; twice < 2; twice++) {
                    if (kind.startsWith("error")) d.notifyAdError(zone, "boom");
                    else if (kind.equals("noad")) d.notifyNoAdAvailable(zone);
                    else if (kind.startsWith("expiring")) d.notifyAdExpiring(zone, ad);
                    else d.notifyNoNetwork(zone);
                }
                String tag = zone == null ? "all " : "z ";
                want.add(tag + "available " + ID);
                want.add(tag + kind);
            }
            idle();
        }
        // Listeners that are added and then cleared are expected to receive nothing.
        d.addListener("z", new Listener("z"));
        d.addListener(null, new Listener("all"));
        d.clearListeners("z");
        d.clearListeners(null);
        d.notifyAdAvailable("z", ad);
        d.notifyAdAvailable(null, ad);
        idle();
        assertEquals(want, got);
    }

    @Test
    public void viewListenerGetsOpenedAndClosedForItsPlacementOnce() {
        d.addViewListener(ID, new AdViewListener() {
            public void onOpened(TapsellAd a) { got.add("opened " + a.getId()); }
            public void onClosed(TapsellAd a) { got.add("closed " + a.getId()); }
        });
        d.notifyAdOpened("other", ad);
        d.notifyAdClosed("other", ad);
        d.notifyAdOpened(ID, ad);
        d.notifyAdClosed(ID, ad);
        d.notifyAdOpened(ID, ad);
        idle();
        assertEquals(List.of("opened " + ID, "closed " + ID), got);
    }

    @Test
    public void showFinishedDropsTheAdFromAdManager() throws Exception {
        AdServer server = AdServer.start();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            TapsellExtraPlatforms.initialize(app, "legends-app-key");
            List<TapsellAd> ads = new ArrayList<>();
            d.addListener("interstitial-zone", new Listener("i") {
                public void onAdAvailable(TapsellAd a) { ads.add(a); }
            });
            TapsellExtraPlatforms.requestAd(app, "interstitial-zone", false);
            for (long end = System.currentTimeMillis() + 20000; ads.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
                idle();
            assertTrue(AdManager.isAdReady(app, "interstitial-zone"));
            d.notifyAdShowFinished(ads.get(0), true);
            idle();
            assertFalse(AdManager.isAdReady(app, "interstitial-zone"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unityGetsEachEventAsJsonAndTheAdIsCachedUntilFinished() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        String adJson = "{\"adId\":\"" + ID + "\",\"zoneId\":\"z\"}";
        notifyAllButFinished();
        idle();
        TapsellExtraPlatforms.showAd(game, ID, true, false, 1, false);
        idle();
        assertNotNull(shadowOf(game).getNextStartedActivity());
        d.notifyAdShowFinished(ad, false);
        idle();
        TapsellExtraPlatforms.setDebugMode(game, true);
        TapsellExtraPlatforms.showAd(game, ID, true, false, 1, false);
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        List<String> sent = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) sent.add(m[0] + "." + m[1] + " " + m[2]);
        assertEquals(List.of("TapsellManager.NotifyAdAvailable " + adJson,
                "TapsellManager.NotifyError {\"error\":\"boom\",\"zoneId\":\"z\"}",
                "TapsellManager.NotifyNoAdAvailable {\"zoneId\":\"z\"}",
                "TapsellManager.NotifyNoNetwork {\"zoneId\":\"z\"}",
                "TapsellManager.NotifyExpiring " + adJson,
                "TapsellManager.NotifyOpened " + adJson,
                "TapsellManager.NotifyClosed " + adJson,
                "TapsellManager.NotifyAdShowFinished {\"adId\":\"" + ID
                        + "\",\"zoneId\":\"z\",\"completed\":false,\"rewarded\":true}",
                "TapsellManager.DebugLog TapsellExtraPlatforms: Ad not found in cache"), sent);
    }

    @Test
    public void eachBridgeReceiverGetsEventsInItsHolderTypes() {
        String[] holders = {"Status", "Message", "Result", "Report", "Event"};
        for (int i = 0; i < holders.length; i++) {
            List<String> events = new ArrayList<>();
            bridges().get(i).accept(new AdEventReceiver<Object, Object, Object>() {
                void add(String name, Object e) {
                    events.add(name + " " + e.getClass().getSimpleName() + new Gson().toJson(e));
                }
                public void onAdAvailable(Object e) { add("available", e); }
                public void onError(Object e) { add("error", e); }
                public void onNoAdAvailable(String zone) { events.add("noad " + zone); }
                public void onNoNetwork(String zone) { events.add("nonet " + zone); }
                public void onExpiring(Object e) { add("expiring", e); }
                public void onOpened(Object e) { add("opened", e); }
                public void onClosed(Object e) { add("closed", e); }
                public void onAdShowFinished(Object e) { add("finished", e); }
            });
            notifyAllButFinished();
            d.notifyAdShowFinished(ad, false);
            idle();
            // Clearing the receiver before the next index keeps each bridge's list limited to its
            // own events.
            bridges().get(i).accept(null);
            String a = "AdId" + holders[i] + "{\"adId\":\"" + ID + "\",\"zoneId\":\"z\"}";
            assertEquals(List.of("available " + a,
                    "error Error" + holders[i] + "{\"error\":\"boom\",\"zoneId\":\"z\"}",
                    "noad z", "nonet z", "expiring " + a, "opened " + a, "closed " + a,
                    "finished Reward" + holders[i] + "{\"adId\":\"" + ID
                            + "\",\"zoneId\":\"z\",\"completed\":false,\"rewarded\":true}"), events);
        }
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Consumer<AdEventReceiver>> bridges() {
        return List.of(r -> AdEventBus.setReceiver(r), r -> AdEventForwarder.setReceiver(r),
                r -> AdEventDispatcher.setReceiver(r), r -> AdEventNotifier.setReceiver(r),
                r -> AdEventRouter.setReceiver(r));
    }

    /**
     * Records each callback as the tag, the event name and, where an ad is given, its id, so the
     * zone routing shows in got.
     */
    private class Listener implements AdListener {
        final String tag;
        Listener(String tag) { this.tag = tag + " "; }
        public void onAdAvailable(TapsellAd a) { got.add(tag + "available " + a.getId()); }
        public void onError(String e) { got.add(tag + "error " + e); }
        public void onNoAdAvailable() { got.add(tag + "noad"); }
        public void onExpiring(TapsellAd a) { got.add(tag + "expiring " + a.getId()); }
        public void onNoNetwork() { got.add(tag + "nonet"); }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends every event kind except show-finished for zone z, with opened and closed keyed by the
     * ad id, since view events are matched by placement id.
     */
    private void notifyAllButFinished() {
        d.notifyAdAvailable("z", ad);
        d.notifyAdError("z", "boom");
        d.notifyNoAdAvailable("z");
        d.notifyNoNetwork("z");
        d.notifyAdExpiring("z", ad);
        d.notifyAdOpened(ID, ad);
        d.notifyAdClosed(ID, ad);
    }
}

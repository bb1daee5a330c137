/*
 * Runs the full path from initialize through requestAd, showAd and the ad video's completion, then
 * reads what reached Unity from UnityPlayer.messages. Each message holds the method name at index
 * 1 and the payload at index 2. waitForUnity polls that list while idling the main looper, and the
 * final assertion fixes the order of the non-debug notifications.
 */
package ir.tapsell.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import adserver.AdServer;
import ir.tapsell.sdk.AdActivity;
import ir.tapsell.sdk.TapsellExtraPlatforms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game under Robolectric against the ad server stand-in and does what the game's C#
 * part does: initialize, request a cached ad, and show it once Unity hears it is available. The
 * user's part (the permission grant, the video playing to its end) is done as Robolectric offers.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void requestAndShowAnAd() throws Exception {
        AdServer server = AdServer.start();
        try {
            // The permission is granted beforehand, so no permission prompt interrupts the ad
            // request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

            // The game's C# part.
            TapsellExtraPlatforms.initialize(game, "legends-app-key");
            TapsellExtraPlatforms.requestAd(game, "rewarded-zone", true);
            String available = waitForUnity("NotifyAdAvailable");
            // The NotifyAdAvailable payload is JSON; its adId is the id that showAd is given.
            String adId = JsonParser.parseString(available).getAsJsonObject().get("adId").getAsString();
            TapsellExtraPlatforms.showAd(game, adId, true, false, 2, false);

            // Android's part: the ad activity starts and its video plays to the end.
            shadowOf(Looper.getMainLooper()).idle();
            // showAd started an activity; its intent is used to build a real AdActivity with
            // Robolectric.
            Intent adIntent = shadowOf(game).getNextStartedActivity();
            Activity ad = Robolectric.buildActivity(AdActivity.class, adIntent).setup().get();
            VideoView video = find(ad.getWindow().getDecorView(), VideoView.class);
            // Calls the VideoView's completion listener directly, with a null player, as if the
            // video had ended.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            waitForUnity("NotifyClosed");

            List<String> methods = new ArrayList<>();
            // DebugLog messages are left out, so only the ad lifecycle order is compared.
            for (String[] message : UnityPlayer.messages)
                if (!message[1].equals("DebugLog")) methods.add(message[1]);
            assertEquals(List.of("NotifyAdAvailable", "NotifyOpened", "NotifyAdShowFinished", "NotifyClosed"), methods);
        } finally {
            server.stop();
            // Clears the static current activity so later tests don't see this game.
            UnityPlayer.currentActivity = null;
        }
    }

    private static String waitForUnity(String method) throws InterruptedException {
        // Allows 400 passes of about 50 ms each, roughly 20 s, before failing.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Holds the list's lock while iterating. The first message with the method name wins,
            // and its payload is returned.
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages)
                    if (message[1].equals(method)) return message[2];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Unity never got " + method);
    }

    /**
     * Depth-first search of the view tree; returns the first view of the type, or null when there
     * is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}

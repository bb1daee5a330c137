/*
 * Forwards SDK ad events to the game through UnityPlayer.UnitySendMessage: each on method turns
 * its payload into JSON with toJson and sends it to one fixed scene object, naming the C# method
 * to run, while debugLog passes its text as is.
 */
package ir.tapsell.sdk;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.sdk.report.AdPayloads.AdIdPayload;
import ir.tapsell.sdk.report.AdPayloads.ErrorPayload;
import ir.tapsell.sdk.report.AdPayloads.RewardPayload;
import ir.tapsell.sdk.report.AdPayloads.ZoneIdPayload;

/**
 * Answers the game: each event goes to the Unity object that the game's C# side names, as the
 * payload's JSON.
 */
public class TapsellUnity implements NoProguardUnity {
    /**
     * UnitySendMessage finds its target by this exact name, so the game's object must be called
     * the same.
     */
    public static final String GAME_OBJECT = "TapsellManager";

    /**
     * The method strings given here are C# method names on that object, so renaming one on either
     * side breaks that event.
     */
    private static void send(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

    public static void onAdAvailable(AdIdPayload payload) {
        send("NotifyAdAvailable", payload.toJson());
    }

    public static void onError(ErrorPayload payload) {
        send("NotifyError", payload.toJson());
    }

    public static void onNoAdAvailable(ZoneIdPayload payload) {
        send("NotifyNoAdAvailable", payload.toJson());
    }

    public static void onNoNetwork(ZoneIdPayload payload) {
        send("NotifyNoNetwork", payload.toJson());
    }

    public static void onExpiring(AdIdPayload payload) {
        send("NotifyExpiring", payload.toJson());
    }

    public static void onOpened(AdIdPayload payload) {
        send("NotifyOpened", payload.toJson());
    }

    public static void onClosed(AdIdPayload payload) {
        send("NotifyClosed", payload.toJson());
    }

    public static void onAdShowFinished(RewardPayload payload) {
        send("NotifyAdShowFinished", payload.toJson());
    }

    public static void debugLog(String message) {
        send("DebugLog", message);
    }
}

package ir.tapsell.sdk.report;

import ir.tapsell.sdk.AdEventBus;
import ir.tapsell.sdk.AdEventDispatcher;
import ir.tapsell.sdk.AdEventForwarder;
import ir.tapsell.sdk.AdEventNotifier;
import ir.tapsell.sdk.AdEventRouter;

/**
 * Tells which host the SDK runs in: Unity while its player has a current activity, a bridge's
 * host once it has handed in its receiver, or a plain Android app.
 */
public class PlatformDetector {
    public static boolean isUnity() {
        try {
            // Read by reflection so this class loads without Unity; a null currentActivity also
            // answers false.
            return Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(null) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean usesEventBus() {
        return AdEventBus.hasReceiver();
    }

    public static boolean usesEventForwarder() {
        return AdEventForwarder.hasReceiver();
    }

    public static boolean usesEventDispatcher() {
        return AdEventDispatcher.hasReceiver();
    }

    public static boolean usesEventNotifier() {
        return AdEventNotifier.hasReceiver();
    }

    public static boolean usesEventRouter() {
        return AdEventRouter.hasReceiver();
    }

    /**
     * Every check runs anew on each call, so the answer changes once a bridge hands in its
     * receiver.
     */
    public static boolean isNative() {
        return !isUnity() && !usesEventBus() && !usesEventForwarder() && !usesEventDispatcher()
                && !usesEventNotifier() && !usesEventRouter();
    }
}

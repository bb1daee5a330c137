/*
 * Delivers ad events to one plug-in receiver, using the AdEvents holder types. setReceiver stores
 * the receiver in a static field, replacing any earlier one, and hasReceiver says whether it is
 * set. Each on-method passes its argument through unchanged and dereferences the field, so
 * setReceiver must run before any event.
 */
package ir.tapsell.sdk;

import ir.tapsell.sdk.report.AdEvents.AdIdEvent;
import ir.tapsell.sdk.report.AdEvents.ErrorEvent;
import ir.tapsell.sdk.report.AdEvents.RewardEvent;

/**
 * Hands the ad events, as AdEvents holders, to the receiver its host's plug-in sets.
 */
public class AdEventRouter {
    /**
     * Null until setReceiver runs; every on-method dereferences it.
     */
    private static AdEventReceiver<AdIdEvent, ErrorEvent, RewardEvent> receiver;

    public static void setReceiver(AdEventReceiver<AdIdEvent, ErrorEvent, RewardEvent> eventReceiver) {
        receiver = eventReceiver;
    }

    public static boolean hasReceiver() {
        return receiver != null;
    }

    public static void onAdAvailable(AdIdEvent event) {
        receiver.onAdAvailable(event);
    }

    public static void onError(ErrorEvent event) {
        receiver.onError(event);
    }

    public static void onNoAdAvailable(String zoneId) {
        receiver.onNoAdAvailable(zoneId);
    }

    public static void onNoNetwork(String zoneId) {
        receiver.onNoNetwork(zoneId);
    }

    public static void onExpiring(AdIdEvent event) {
        receiver.onExpiring(event);
    }

    public static void onOpened(AdIdEvent event) {
        receiver.onOpened(event);
    }

    public static void onClosed(AdIdEvent event) {
        receiver.onClosed(event);
    }

    public static void onAdShowFinished(RewardEvent event) {
        receiver.onAdShowFinished(event);
    }
}

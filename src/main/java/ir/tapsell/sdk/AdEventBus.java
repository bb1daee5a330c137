/*
 * Relays ad events to one plug-in receiver, using the AdStatuses holder types. setReceiver stores
 * the receiver in a static field shared by every caller, and a later call replaces it; hasReceiver
 * tells whether one is set. Each on-method passes its argument straight through, so a receiver
 * must be set before any of them is called.
 */
package ir.tapsell.sdk;

import ir.tapsell.sdk.report.AdStatuses.AdIdStatus;
import ir.tapsell.sdk.report.AdStatuses.ErrorStatus;
import ir.tapsell.sdk.report.AdStatuses.RewardStatus;

/**
 * Hands the ad events, as AdStatuses holders, to the receiver its host's plug-in sets.
 */
public class AdEventBus {
    /**
     * Null until setReceiver runs; every on-method dereferences it.
     */
    private static AdEventReceiver<AdIdStatus, ErrorStatus, RewardStatus> receiver;

    public static void setReceiver(AdEventReceiver<AdIdStatus, ErrorStatus, RewardStatus> eventReceiver) {
        receiver = eventReceiver;
    }

    public static boolean hasReceiver() {
        return receiver != null;
    }

    public static void onAdAvailable(AdIdStatus event) {
        receiver.onAdAvailable(event);
    }

    public static void onError(ErrorStatus event) {
        receiver.onError(event);
    }

    public static void onNoAdAvailable(String zoneId) {
        receiver.onNoAdAvailable(zoneId);
    }

    public static void onNoNetwork(String zoneId) {
        receiver.onNoNetwork(zoneId);
    }

    public static void onExpiring(AdIdStatus event) {
        receiver.onExpiring(event);
    }

    public static void onOpened(AdIdStatus event) {
        receiver.onOpened(event);
    }

    public static void onClosed(AdIdStatus event) {
        receiver.onClosed(event);
    }

    public static void onAdShowFinished(RewardStatus event) {
        receiver.onAdShowFinished(event);
    }
}

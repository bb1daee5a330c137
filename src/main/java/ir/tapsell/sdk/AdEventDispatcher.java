/*
 * Passes ad events to a single plug-in receiver, using the AdResults holder types. The receiver
 * sits in one static field: setReceiver replaces it and hasReceiver checks that it is present.
 * Every on-method forwards its argument unchanged, so setReceiver must have run before any event
 * is sent.
 */
package ir.tapsell.sdk;

import ir.tapsell.sdk.report.AdResults.AdIdResult;
import ir.tapsell.sdk.report.AdResults.ErrorResult;
import ir.tapsell.sdk.report.AdResults.RewardResult;

/**
 * Hands the ad events, as AdResults holders, to the receiver its host's plug-in sets.
 */
public class AdEventDispatcher {
    /**
     * Null until setReceiver runs; every on-method dereferences it.
     */
    private static AdEventReceiver<AdIdResult, ErrorResult, RewardResult> receiver;

    public static void setReceiver(AdEventReceiver<AdIdResult, ErrorResult, RewardResult> eventReceiver) {
        receiver = eventReceiver;
    }

    public static boolean hasReceiver() {
        return receiver != null;
    }

    public static void onAdAvailable(AdIdResult event) {
        receiver.onAdAvailable(event);
    }

    public static void onError(ErrorResult event) {
        receiver.onError(event);
    }

    public static void onNoAdAvailable(String zoneId) {
        receiver.onNoAdAvailable(zoneId);
    }

    public static void onNoNetwork(String zoneId) {
        receiver.onNoNetwork(zoneId);
    }

    public static void onExpiring(AdIdResult event) {
        receiver.onExpiring(event);
    }

    public static void onOpened(AdIdResult event) {
        receiver.onOpened(event);
    }

    public static void onClosed(AdIdResult event) {
        receiver.onClosed(event);
    }

    public static void onAdShowFinished(RewardResult event) {
        receiver.onAdShowFinished(event);
    }
}

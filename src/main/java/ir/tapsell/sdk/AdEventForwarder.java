/*
 * Sends ad events to one plug-in receiver, using the report.message holder types. setReceiver
 * keeps the receiver in a static field that all callers share, replacing any earlier one, and
 * hasReceiver reports whether it is set. Each on-method hands its argument over as is, so a
 * receiver has to be set before the first event.
 */
package ir.tapsell.sdk;

import ir.tapsell.sdk.report.message.AdIdMessage;
import ir.tapsell.sdk.report.message.ErrorMessage;
import ir.tapsell.sdk.report.message.RewardMessage;

/**
 * Hands the ad events, as report.message holders, to the receiver its host's plug-in sets.
 */
public class AdEventForwarder {
    /**
     * Null until setReceiver runs; every on-method dereferences it.
     */
    private static AdEventReceiver<AdIdMessage, ErrorMessage, RewardMessage> receiver;

    public static void setReceiver(AdEventReceiver<AdIdMessage, ErrorMessage, RewardMessage> eventReceiver) {
        receiver = eventReceiver;
    }

    public static boolean hasReceiver() {
        return receiver != null;
    }

    public static void onAdAvailable(AdIdMessage event) {
        receiver.onAdAvailable(event);
    }

    public static void onError(ErrorMessage event) {
        receiver.onError(event);
    }

    public static void onNoAdAvailable(String zoneId) {
        receiver.onNoAdAvailable(zoneId);
    }

    public static void onNoNetwork(String zoneId) {
        receiver.onNoNetwork(zoneId);
    }

    public static void onExpiring(AdIdMessage event) {
        receiver.onExpiring(event);
    }

    public static void onOpened(AdIdMessage event) {
        receiver.onOpened(event);
    }

    public static void onClosed(AdIdMessage event) {
        receiver.onClosed(event);
    }

    public static void onAdShowFinished(RewardMessage event) {
        receiver.onAdShowFinished(event);
    }
}

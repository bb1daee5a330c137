/*
 * Routes ad events to one plug-in receiver, using the AdReports holder types. A static field holds
 * the receiver: setReceiver overwrites it and hasReceiver checks it. The on-methods forward their
 * argument directly and dereference the field, so the receiver must be in place before any event
 * arrives.
 */
package ir.tapsell.sdk;

import ir.tapsell.sdk.report.AdReports.AdIdReport;
import ir.tapsell.sdk.report.AdReports.ErrorReport;
import ir.tapsell.sdk.report.AdReports.RewardReport;

/**
 * Hands the ad events, as AdReports holders, to the receiver its host's plug-in sets.
 */
public class AdEventNotifier {
    /**
     * Null until setReceiver runs; every on-method dereferences it.
     */
    private static AdEventReceiver<AdIdReport, ErrorReport, RewardReport> receiver;

    public static void setReceiver(AdEventReceiver<AdIdReport, ErrorReport, RewardReport> eventReceiver) {
        receiver = eventReceiver;
    }

    public static boolean hasReceiver() {
        return receiver != null;
    }

    public static void onAdAvailable(AdIdReport event) {
        receiver.onAdAvailable(event);
    }

    public static void onError(ErrorReport event) {
        receiver.onError(event);
    }

    public static void onNoAdAvailable(String zoneId) {
        receiver.onNoAdAvailable(zoneId);
    }

    public static void onNoNetwork(String zoneId) {
        receiver.onNoNetwork(zoneId);
    }

    public static void onExpiring(AdIdReport event) {
        receiver.onExpiring(event);
    }

    public static void onOpened(AdIdReport event) {
        receiver.onOpened(event);
    }

    public static void onClosed(AdIdReport event) {
        receiver.onClosed(event);
    }

    public static void onAdShowFinished(RewardReport event) {
        receiver.onAdShowFinished(event);
    }
}

package ir.tapsell.sdk;

/**
 * What a host's plug-in hands to its bridge to receive the ad events, one method per event, in
 * that bridge's holder types: A for an ad's id and zone, E for an error, R for a finished show.
 */
public interface AdEventReceiver<A, E, R> {
    void onAdAvailable(A event);

    void onError(E event);

    /**
     * No-ad and no-network events carry only the zone id, with no holder.
     */
    void onNoAdAvailable(String zoneId);

    void onNoNetwork(String zoneId);

    void onExpiring(A event);

    void onOpened(A event);

    void onClosed(A event);

    void onAdShowFinished(R event);
}

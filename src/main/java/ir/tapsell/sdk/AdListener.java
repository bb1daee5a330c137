package ir.tapsell.sdk;

/**
 * What a plain Android app registers on AdCallbackDispatcher to hear of its ad requests.
 */
public interface AdListener {
    void onAdAvailable(TapsellAd ad);

    /**
     * The error is a message text, such as a failed request with its status.
     */
    void onError(String error);

    void onNoAdAvailable();

    void onExpiring(TapsellAd ad);

    void onNoNetwork();
}

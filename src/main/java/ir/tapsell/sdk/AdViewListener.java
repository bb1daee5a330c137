package ir.tapsell.sdk;

/**
 * What a plain Android app registers on AdCallbackDispatcher to hear of an ad being shown.
 */
public interface AdViewListener {
    /**
     * Called with the ad as its show opens and as it closes.
     */
    void onOpened(TapsellAd ad);

    void onClosed(TapsellAd ad);
}

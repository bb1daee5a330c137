package ir.tapsell.sdk;

/**
 * The end of a show in a plain Android app.
 */
public class AdShower {
    /**
     * A shown ad is not offered again.
     */
    public static void onAdShowFinished(TapsellAd ad, boolean completed) {
        // Only drops the ad if it is still its zone's ready ad; completed does not change this.
        AdManager.removeAd(ad);
    }
}

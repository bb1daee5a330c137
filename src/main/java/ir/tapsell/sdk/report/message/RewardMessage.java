/*
 * Gson model carrying the ad's id and zone and two end-of-show flags under the annotated keys.
 */
package ir.tapsell.sdk.report.message;

import com.google.gson.annotations.SerializedName;

/**
 * The end of a shown ad, for the AdEventForwarder host; completed and rewarded are separate flags.
 */
public class RewardMessage {
    @SerializedName("adId")
    private String adId;
    @SerializedName("zoneId")
    private String zoneId;
    @SerializedName("completed")
    private boolean completed;
    @SerializedName("rewarded")
    private boolean rewarded;

    /**
     * Arguments run zoneId, adId, completed, rewarded; the two flags are set independently, so an
     * ad can be completed without a reward or rewarded without being completed.
     */
    public RewardMessage(String zoneId, String adId, boolean completed, boolean rewarded) {
        this.adId = adId;
        this.zoneId = zoneId;
        this.completed = completed;
        this.rewarded = rewarded;
    }

    public String getAdId() {
        return adId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isRewarded() {
        return rewarded;
    }
}

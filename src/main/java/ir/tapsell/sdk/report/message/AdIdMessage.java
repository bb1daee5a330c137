package ir.tapsell.sdk.report.message;

import com.google.gson.annotations.SerializedName;

/**
 * An ad's id and zone, for the AdEventForwarder host. The constructor takes zoneId first.
 */
public class AdIdMessage {
    @SerializedName("adId")
    private String adId;
    @SerializedName("zoneId")
    private String zoneId;

    /**
     * Both are strings, so swapped arguments compile and only show up in the sent JSON.
     */
    public AdIdMessage(String zoneId, String adId) {
        this.adId = adId;
        this.zoneId = zoneId;
    }

    public String getAdId() {
        return adId;
    }

    public String getZoneId() {
        return zoneId;
    }
}

package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What an ad request sent; kept with the ad and sent again with its done report.
 */
public class RequestInfo implements Serializable {
    /**
     * Any field added must be serializable too, or serializing RequestInfo fails.
     */
    @SerializedName("zoneId")
    private String zoneId;

    public RequestInfo(String zoneId) {
        this.zoneId = zoneId;
    }
}

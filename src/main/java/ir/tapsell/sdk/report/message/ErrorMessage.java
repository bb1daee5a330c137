/*
 * Gson model of one error; its serialized keys are error and zoneId, and the constructor takes
 * zoneId first, the reverse of the field order.
 */
package ir.tapsell.sdk.report.message;

import com.google.gson.annotations.SerializedName;

/**
 * An error for one zone, for the AdEventForwarder host.
 */
public class ErrorMessage {
    @SerializedName("error")
    private String error;
    @SerializedName("zoneId")
    private String zoneId;

    public ErrorMessage(String zoneId, String error) {
        this.error = error;
        this.zoneId = zoneId;
    }

    public String getError() {
        return error;
    }

    public String getZoneId() {
        return zoneId;
    }
}

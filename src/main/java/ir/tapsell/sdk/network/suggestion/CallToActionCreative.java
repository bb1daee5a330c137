/*
 * Adds a call-to-action link and label, read from JSON through Gson, to the creative types that
 * extend it.
 */
package ir.tapsell.sdk.network.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class CallToActionCreative extends Creative implements Serializable {
    @SerializedName("callToActionUrl")
    private String callToActionUrl;
    @SerializedName("callToActionText")
    private String callToActionText;

    public String getCallToActionUrl() {
        return callToActionUrl;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    /**
     * Returns true for every subclass shown here, as none overrides it.
     */
    public boolean isActionable() {
        return true;
    }
}

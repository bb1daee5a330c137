package ir.tapsell.sdk.network.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The app a suggestion promotes. Action 1 keeps a shown suggestion for the promotion report,
 * which checks type 1 targets for being installed at minVersionCode or above.
 */
public class Tracker implements Serializable {
    /**
     * Boxed fields: a missing key reads as null, so check for null or use equals before comparing.
     */
    @SerializedName("action")
    private Integer action;
    @SerializedName("type")
    private Integer type;
    @SerializedName("packageName")
    private String packageName;
    @SerializedName("minVersionCode")
    private Integer minVersionCode;

    public Integer getAction() {
        return action;
    }

    public Integer getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getMinVersionCode() {
        return minVersionCode;
    }
}

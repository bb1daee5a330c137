/*
 * Gson writes the package name under the JSON key value; RequestBody sends a list of these.
 */
package ir.tapsell.sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * One installed app, by package name.
 */
public class InstalledApp {
    @SerializedName("value")
    private String value;

    public InstalledApp(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

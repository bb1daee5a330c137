package ir.tapsell.sdk.network.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Type 2: the suggestion applies while the package is not installed; type 3: while it is below
 * the version code.
 */
public class ValidationRule implements Serializable {
    @SerializedName("type")
    private Integer type;
    @SerializedName("packageName")
    private String packageName;
    /**
     * Only type 3 uses versionCode; type 2 checks the package alone; null when absent.
     */
    @SerializedName("versionCode")
    private Integer versionCode;

    public Integer getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getVersionCode() {
        return versionCode;
    }
}

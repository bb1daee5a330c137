/*
 * Filled through its setters and serialized by Gson under the annotated keys; getItems returns the
 * installed app list, getIdSet the user info, and info has no getter.
 */
package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.models.InstalledApp;

import java.util.List;

/**
 * The body of a done report: the installed apps, the user's ids and the ad request's info.
 */
public class RequestBody {
    /**
     * Each entry serializes as an object with a value key holding a package name.
     */
    @SerializedName("installedApps")
    private List<InstalledApp> installedApps;
    @SerializedName("userInfo")
    private UserExtraInfo userInfo;
    @SerializedName("info")
    private RequestInfo info;

    public List<InstalledApp> getItems() {
        return installedApps;
    }

    public void setInstalledApps(List<InstalledApp> installedApps) {
        this.installedApps = installedApps;
    }

    public UserExtraInfo getIdSet() {
        return userInfo;
    }

    public void setUserInfo(UserExtraInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setInfo(RequestInfo info) {
        this.info = info;
    }
}

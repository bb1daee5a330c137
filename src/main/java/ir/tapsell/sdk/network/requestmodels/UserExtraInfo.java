package ir.tapsell.sdk.network.requestmodels;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids the user is known by: the app's user id and the advertising id, where stored.
 */
public class UserExtraInfo {
    @SerializedName("values")
    private List<String> values = new ArrayList<>();

    public static UserExtraInfo getInstance(Context context) {
        UserExtraInfo info = new UserExtraInfo();
        String appUserId = PreferenceStore.getInstance().getAppUserId(context);
        String advertisingId = PreferenceStore.getInstance().getAdvertisingId(context);
        // App user id comes first; either is skipped when not stored, so the list may be empty.
        if (appUserId != null) info.values.add(appUserId);
        if (advertisingId != null) info.values.add(advertisingId);
        return info;
    }

    public List<String> getValues() {
        return values;
    }
}

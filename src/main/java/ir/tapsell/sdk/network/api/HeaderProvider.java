package ir.tapsell.sdk.network.api;

import android.content.Context;

import ir.tapsell.sdk.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The headers that identify the app to the server: its app key and the token the server issued.
 */
public class HeaderProvider {
    public static Map<String, String> getHeaders(Context context) {
        // A new map each call, so callers may add their own headers.
        Map<String, String> headers = new HashMap<>();
        String appKey = PreferenceStore.getInstance().getAppId(context);
        String token = PreferenceStore.getInstance().getToken(context);
        // Null values leave their header out; with no stored token only appKey is sent.
        if (appKey != null) headers.put("appKey", appKey);
        if (token != null) headers.put("token", token);
        return headers;
    }
}

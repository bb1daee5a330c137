package ir.tapsell.sdk.utils;

import com.google.gson.Gson;

/**
 * One Gson instance shared by every request and payload.
 */
public class GsonHelper {
    /**
     * Gson holds no per-call state, so concurrent requests can share this instance.
     */
    private static final Gson gson = new Gson();

    public static Gson getCustomGson() {
        return gson;
    }
}

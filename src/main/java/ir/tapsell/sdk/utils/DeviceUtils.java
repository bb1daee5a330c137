package ir.tapsell.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class DeviceUtils {
    /**
     * An existing cache file is downloaded again only while the network is unmetered, where the
     * fresh copy costs the user nothing.
     */
    public static boolean shouldRedownload(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the answer is false, so an existing cache file is kept as
        // it is.
        return manager != null && !manager.isActiveNetworkMetered();
    }
}

package ir.tapsell.sdk.utils;

import android.content.Context;

/**
 * Keeps the application context for the calls that are made without one.
 */
public class AppUtils {
    private static Context applicationContext;

    /**
     * Null is ignored and keeps the earlier context; storing the application context avoids
     * holding an activity.
     */
    public static void initialize(Context context) {
        if (context != null) applicationContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return applicationContext;
    }
}

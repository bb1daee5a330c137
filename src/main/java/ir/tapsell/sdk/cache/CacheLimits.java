/*
 * Keeps one cache download limit in static fields backed by PreferenceStore. The limit is either
 * none, a byte cap or a percentage. Each setter writes mode, max bytes and percentage to memory
 * and to the store together. Each getter reads its value from the store only while the field is
 * still null, such as in a new process. getLimit returns null for no limit or a null context, and
 * otherwise returns the mode paired with its value.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;
import android.util.Pair;

import ir.tapsell.sdk.PreferenceStore;

public class CacheLimits {
    /**
     * These codes are what gets stored in preferences and compared on reload, so their values must
     * not change.
     */
    static final int MODE_NO_LIMIT = 0;
    static final int MODE_MAX_BYTES = 1;
    static final int MODE_PERCENTAGE = 2;

    /**
     * Null means the value has not been read from PreferenceStore in this process yet; the private
     * getters fill these in lazily.
     */
    private static Long maxBytes = null;
    private static Long percentage = null;
    private static Integer mode = null;

    public static void reset(Context context) {
        if (context != null) {
            // No-limit mode still stores neutral values for the other two: Long.MAX_VALUE bytes
            // and 100 percent.
            maxBytes = Long.MAX_VALUE;
            percentage = 100L;
            mode = MODE_NO_LIMIT;
            PreferenceStore.getInstance().setCacheLimitMode(context, mode);
            PreferenceStore.getInstance().setCacheMaxBytes(context, maxBytes);
            PreferenceStore.getInstance().setCachePercentage(context, percentage);
        }
    }

    public static void setPercentage(Context context, int pPercentage) {
        if (context != null) {
            // Clamps to 10..100, so 5 becomes 10 and 150 becomes 100. The stored value is clamped
            // too, so getPercentage reloads the same value once the static fields are lost.
            long clamped = (pPercentage < 10) ? 10 : pPercentage;
            clamped = (clamped > 100) ? 100 : clamped;
            maxBytes = Long.MAX_VALUE;
            percentage = clamped;
            mode = MODE_PERCENTAGE;
            PreferenceStore.getInstance().setCacheLimitMode(context, mode);
            PreferenceStore.getInstance().setCacheMaxBytes(context, maxBytes);
            PreferenceStore.getInstance().setCachePercentage(context, clamped);
        }
    }

    /**
     * pMaxBytes is stored unclamped, and percentage goes back to 100; VideoDownloader compares
     * this value with the bandwidth reported by DownloadMonitor.
     */
    public static void setMaxBytes(Context context, long pMaxBytes) {
        if (context != null) {
            maxBytes = pMaxBytes;
            percentage = 100L;
            mode = MODE_MAX_BYTES;
            PreferenceStore.getInstance().setCacheLimitMode(context, mode);
            PreferenceStore.getInstance().setCacheMaxBytes(context, maxBytes);
            PreferenceStore.getInstance().setCachePercentage(context, percentage);
        }
    }

    /**
     * getMode may run twice here but reads the store at most once, because the first call caches
     * the mode; MODE_NO_LIMIT or any unknown stored mode gives null.
     */
    public static Pair<Integer, Long> getLimit(Context context) {
        Pair<Integer, Long> result = null;
        if (context != null) {
            if (getMode(context) == MODE_MAX_BYTES)
                result = new Pair<>(MODE_MAX_BYTES, getMaxBytes(context));
            else if (getMode(context) == MODE_PERCENTAGE)
                result = new Pair<>(MODE_PERCENTAGE, getPercentage(context));
        }
        return result;
    }

    private static long getPercentage(Context context) {
        if (percentage == null) {
            // With nothing stored, the default of 100 percent is used.
            percentage = PreferenceStore.getInstance().getCachePercentage(context, 100L);
        }
        return percentage;
    }

    private static long getMaxBytes(Context context) {
        if (maxBytes == null) {
            maxBytes = PreferenceStore.getInstance().getCacheMaxBytes(context, Long.MAX_VALUE);
        }
        return maxBytes;
    }

    private static int getMode(Context context) {
        if (mode == null) {
            mode = PreferenceStore.getInstance().getCacheLimitMode(context, MODE_NO_LIMIT);
        }
        return mode;
    }

}

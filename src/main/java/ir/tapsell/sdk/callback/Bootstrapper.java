/*
 * Fetches the advertising identifier on a background thread, but only when PreferenceStore holds
 * none yet, and saves it with the limit-ad-tracking flag.
 */
package ir.tapsell.sdk.callback;

import android.content.Context;

import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.network.requestmodels.AdInfo;
import ir.tapsell.sdk.network.requestmodels.AdvertisingInfoProvider;

public class Bootstrapper {
    public static void fetchAdvertisingId(final Context context) {
        if (PreferenceStore.getInstance().getAdvertisingId(context) == null) {
            // The fetch runs off the calling thread, so this method returns at once and the value
            // only shows up in a later read of PreferenceStore.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Any Throwable is caught here, so a failed fetch stores nothing and the next
                    // call finds no id and tries again.
                    try {
                        AdInfo adInfo = AdvertisingInfoProvider.fetchAdInfo(context);
                        // Both values are written only for a non-null id, so a null result also
                        // leaves the store empty for a later retry.
                        if (adInfo != null && adInfo.getAdvertisingId() != null) {
                            PreferenceStore.getInstance().setAdvertisingId(context, adInfo.getAdvertisingId());
                            PreferenceStore.getInstance().setLimitAdTrackingEnabled(context, adInfo.getLimitAdTrackingEnabled());
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }).start();
        }
    }
}

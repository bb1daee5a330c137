package ir.tapsell.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.sdk.log.CrashReporter;
import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.callback.AdCallbackDispatcher;
import ir.tapsell.sdk.callback.Bootstrapper;
import ir.tapsell.sdk.callback.PermissionCallback;
import ir.tapsell.sdk.callback.PermissionRequester;
import ir.tapsell.sdk.callback.PromotionReportThread;
import ir.tapsell.sdk.utils.PermissionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static entry points for non-Java hosts; every method is static and keeps its state in the two
 * fields below, so it is shared by every caller in the process.
 */
public class TapsellExtraPlatforms implements NoProguardUnity {
    /**
     * Bound to the main looper, so work posted from any thread in requestAd and showAd runs on the
     * UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the ad's id; showAd looks ads up by adId, so an ad is only found there when it
     * was cached under that same string. A second ad with the same id replaces the first.
     */
    private static final Map<String, TapsellAd> cachedAds = Collections.synchronizedMap(new HashMap<String, TapsellAd>());

    /**
     * Ignores a null ad and an ad whose id is null, since the map key must be that id.
     */
    public static void cacheAd(TapsellAd tapsellAd) {
        if (tapsellAd == null || tapsellAd.getId() == null) {
            return;
        }
        cachedAds.put(tapsellAd.getId(), tapsellAd);
    }

    /**
     * A null activity is only logged; nothing is cleared and no error is raised.
     */
    public static void clearBandwidthUsageConstrains(final Activity activity) {
        if (activity == null) {
            Logger.log("Null activity");
            return;
        }
        AdManager.clearBandwidthUsage(activity.getApplicationContext());
    }

    /**
     * Returns the stored app user id.
     *
     * @param activity Current application activity
     */
    public static String getAppUserId(final Activity activity) {
        return PreferenceStore.getInstance().getAppUserId(activity);
    }

    /**
     * Returns current sdk version
     */
    public static String getVersion() {
        return "3.0.29";
    }

    /**
     * initializes sdk
     *
     * @return initialize status
     */
    public static boolean initialize(final Activity activity, String tapsellKey) {
        if (activity == null) {
            Logger.log("Null context");
            return false;
        }

        // The key is stored before any other step; requestAd later refuses to run while this
        // stored app id is null.
        PreferenceStore.getInstance().setAppId(activity.getApplicationContext(), tapsellKey);



        // The promotion report starts only when READ_PHONE_STATE is already granted; bootstrap and
        // AdManager setup run either way.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            PromotionReportThread.startIfDue(activity.getApplicationContext());
        }
        Bootstrapper.fetchAdvertisingId(activity.getApplicationContext());
        Logger.log("Tapsell SDK v. " + getVersion() + " initialized successfully.");
        AdManager.init(activity.getApplicationContext());

        // Returns true whenever the activity is non-null, whatever happens in the calls above.
        return true;
    }

    /**
     * checks ad ready to show
     *
     * @return ad ready status
     */
    public static boolean isAdReadyToShow(final Activity activity, String zoneId) {
        if (activity == null) {
            Logger.log("Null context");
            return false;
        }

        // Without READ_PHONE_STATE this reports false even when an ad is cached.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.log("Permission denied: " + Manifest.permission.READ_PHONE_STATE);
            return false;
        }

        return AdManager.isAdReady(activity.getApplicationContext(), zoneId);
    }


    /**
     * Returns the status of debug mode
     *
     * @param activity calling activity
     */
    public static boolean isDebugMode(final Activity activity) {
        return PreferenceStore.getInstance().isDebugMode(activity);
    }

    /**
     * Remove specific ad from cache
     *
     * @param ad The ad to be removed from cache
     */
    public static void removeCachedAd(TapsellAd ad) {
        if (ad == null || ad.getId() == null) {
            return;
        }

        cachedAds.remove(ad.getId());
    }

    /**
     * Remove the ad cached under the given id
     *
     * @param adId The id the ad is cached under
     */
    public static void removeCachedAdWithId(String adId) {
        if (adId == null) {
            return;
        }
        cachedAds.remove(adId);
    }

    /**
     * requests ad
     */
    public static boolean requestAd(final Activity activity, final String zoneId, final boolean cacheAd) {
        // Unlike the other entry points, failures here are also sent to the ad callback listener,
        // keyed by the given zoneId.
        if (activity == null) {
            Logger.log("Null context");
            AdCallbackDispatcher.getInstance().notifyAdError(zoneId, "Null context");
            return false;
        }

        if (PreferenceStore.getInstance().getAppId(activity) == null) {
            Logger.log("Tapsell must be initialized before requesting ad");
            AdCallbackDispatcher.getInstance().notifyAdError(zoneId, "Tapsell must be initialized before requesting ad");
            return false;
        }

        // The options code is 1 when cacheAd is true and 2 otherwise.
        final TapsellAdRequestOptions options = new TapsellAdRequestOptions(
                cacheAd ? 1 : 2);
        // The permission check and the fetch run later on the main thread, so the true returned
        // below only means the request was queued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The permission is asked for only in handler modes 1 or 2 on Android M or
                        // later, where runtime permissions exist; otherwise the request is dropped
                        // with a log entry and no callback.
                        if ((PreferenceStore.getInstance().getPermissionHandlerConfig(activity) == 1
                                || PreferenceStore.getInstance().getPermissionHandlerConfig(activity) == 2)
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // 123 is the permission request code
                            PermissionRequester.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                                    123, null, null, null, null, null, new PermissionCallback() {
                                        @Override
                                        public void onPermissionGranted() {
                                            requestAdWithPermission(activity, zoneId, options);
                                        }

                                        @Override
                                        public void onPermissionDenied() {
                                            Logger.log("Permission denied: " + Manifest.permission.READ_PHONE_STATE);
                                            // A denial still goes on to request the ad; only an
                                            // invalid-permission result stops the request.
                                            requestAdWithPermission(activity, zoneId, options);
                                        }

                                        @Override
                                        public void onPermissionInvalid() {
                                            Logger.log("Invalid permission: " + Manifest.permission.READ_PHONE_STATE);
                                        }
                                    });
                        } else {
                            Logger.log("Permission denied: " + Manifest.permission.READ_PHONE_STATE);
                        }
                    } else {
                        requestAdWithPermission(activity, zoneId, options);
                    }
                } catch (Throwable t) {
                    CrashReporter.report(t);
                }
            }
        });
        return true;
    }
    /**
     * Serves a cached ad when AdManager has one for the zone, otherwise starts a fetch.
     */
    private static void requestAdWithPermission(Activity activity, String zoneId, TapsellAdRequestOptions options) {
        String newZoneId = zoneId;
        // An empty zoneId is treated the same as null, so "" and null select the same zone.
        if ("".equals(zoneId)) {
            Logger.log("Empty zoneId was replaced with null.");
            newZoneId = null;
        }

        TapsellAd ad = AdManager.getCachedAd(activity.getApplicationContext(), newZoneId, null);
        if (ad != null) {
            Logger.log("Ad is found and valid! returning to listener");
            AdCallbackDispatcher.getInstance().notifyAdAvailable(newZoneId, ad);
        } else {
            Logger.log("Ad is not found :-( fetching new ad ...");
            AdManager.fetchAd(activity.getApplicationContext(), newZoneId, options, null);
        }
    }

    /**
     * Sets user id.
     *
     * @param activity Current application activity
     * @param userId   The new user id.
     */
    public static void setAppUserId(final Activity activity, String userId) {
        PreferenceStore.getInstance().setAppUserId(activity.getApplicationContext(), userId);
    }

    /**
     * Sets whether permissions are handled automatically
     *
     * @param activity    Current application activity
     * @param autoHandler Whether permissions to be handled automatically
     */
    @Deprecated
    public static void setAutoHandlePermissions(final Activity activity, boolean autoHandler) {
        // Mode 1 is stored only when READ_PHONE_STATE is already granted; otherwise 0 is stored
        // whatever autoHandler was.
        if (PermissionUtils.hasPermission(activity, android.Manifest.permission.READ_PHONE_STATE))
            PreferenceStore.getInstance().setPermissionHandlerConfig(
                    activity.getApplicationContext(), autoHandler ? 1 : 0);
        else
            PreferenceStore.getInstance().setPermissionHandlerConfig(
                    activity.getApplicationContext(), 0);
    }

    /**
     * Enables or disables debug mode of sdk.
     *
     * @param activity  current activity
     * @param debugMode enable or disable debug mode
     */
    public static void setDebugMode(final Activity activity, boolean debugMode) {
        // The logger flag and the stored flag are set together, so the value takes effect now and
        // is kept for isDebugMode.
        Logger.setDebugEnabled(debugMode);
        PreferenceStore.getInstance().setDebugMode(activity, debugMode);
    }

    /**
     * The updated limit for bandwidth usage
     *
     * @param activity       Current application activity
     * @param allowedInBytes allowed bandwidth usage in bytes
     */
    public static void setMaxAllowedBandwidthUsage(final Activity activity, long allowedInBytes) {
        if (activity == null) {
            Logger.log("Null activity");
            return;
        }
        AdManager.setMaxAllowedBandwidthUsage(activity.getApplicationContext(), allowedInBytes);
    }

    /**
     * The updated limit for bandwidth usage in percents
     *
     * @param allowedInPercentage allowed bandwidth usage percentage
     */
    public static void setMaxAllowedBandwidthUsagePercentage(final Activity activity, int allowedInPercentage) {
        if (activity == null) {
            Logger.log("Null activity");
            return;
        }
        AdManager.setMaxAllowedBandwidthUsagePercentage(activity.getApplicationContext(), allowedInPercentage);
    }

    /**
     * Sets the permission handler mode; 0 is stored when READ_PHONE_STATE is not granted
     */
    public static void setPermissionHandlerConfig(final Activity activity, int config) {
        // Any config value is stored as given, but only when READ_PHONE_STATE is granted;
        // otherwise 0 is stored.
        if (PermissionUtils.hasPermission(activity, android.Manifest.permission.READ_PHONE_STATE))
            PreferenceStore.getInstance().setPermissionHandlerConfig(
                    activity.getApplicationContext(), config);
        else
            PreferenceStore.getInstance().setPermissionHandlerConfig(
                    activity.getApplicationContext(), 0);
    }

    /**
     * show ad
     */
    public static void showAd(final Activity activity, final String adId, final boolean backButtonEnabled, final boolean skippable, final int orientation, final boolean muted) {
        if (activity == null) {
            Logger.log("Null context");
            return;
        }

        if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.log("Permission denied: " + Manifest.permission.READ_PHONE_STATE);
            return;
        }


        // The lookup happens on the calling thread, so an ad cached after this line is not shown
        // by this call. An adId that was never cached gives null and only a log entry.
        final TapsellAd cachedAd = cachedAds.get(adId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cachedAd != null) {
                        Logger.log(" Ad found in cache");
                        AdShowOptions adShowOptions = new AdShowOptions();
                        adShowOptions.setBackButtonEnabled(backButtonEnabled);
                        adShowOptions.setSkippable(skippable);
                        adShowOptions.setOrientation(orientation);
                        adShowOptions.setMuted(muted);

                        cachedAd.show(activity, adShowOptions);
                    } else {
                        Logger.log("TapsellExtraPlatforms: Ad not found in cache");
                    }
                } catch (Throwable t) {
                    CrashReporter.report(t);
                }
            }
        });
    }
}

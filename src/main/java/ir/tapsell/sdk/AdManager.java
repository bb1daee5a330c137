/*
 * Gets ads from the server and holds at most one ready ad per zone for the show code to take.
 * fetchAd registers the listener, asks for suggestions and picks the first applicable one; keep
 * then stores it, schedules its expiry on the main thread and tells the host through
 * AdCallbackDispatcher. With the cached request type, a rewarded video is downloaded first, and
 * only a finished download makes the ad ready. Both removeAd, used when a show ends, and the
 * expiry drop an ad only while it is still its zone's ready ad.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.sdk.cache.CacheLimits;
import ir.tapsell.sdk.cache.CacheUtils;
import ir.tapsell.sdk.cache.VideoDownloader;
import ir.tapsell.sdk.callback.AdCallbackDispatcher;
import ir.tapsell.sdk.models.InstalledApp;
import ir.tapsell.sdk.network.api.ApiClient;
import ir.tapsell.sdk.network.api.HttpClient;
import ir.tapsell.sdk.network.queue.RequestQueue;
import ir.tapsell.sdk.network.requestmodels.RequestInfo;
import ir.tapsell.sdk.network.responsemodels.RewardResponse;
import ir.tapsell.sdk.network.suggestion.RewardedCreative;
import ir.tapsell.sdk.network.suggestion.Suggestion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches ads from the server and keeps the one ready for each zone until it is shown or expires.
 */
public class AdManager {
    /**
     * Main-thread handler that runs the expiry checks.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each zone id to its ready ad. The map is synchronized so that callers on any thread see
     * one consistent map.
     */
    private static final Map<String, TapsellAd> readyAds = Collections.synchronizedMap(new HashMap<String, TapsellAd>());

    /**
     * Starts the request queue, so requests kept from an earlier run go out.
     */
    public static void init(Context context) {
        RequestQueue.getInstance(context);
    }

    public static void clearBandwidthUsage(Context context) {
        CacheLimits.reset(context);
    }

    public static void setMaxAllowedBandwidthUsage(Context context, long allowedInBytes) {
        CacheLimits.setMaxBytes(context, allowedInBytes);
    }

    public static void setMaxAllowedBandwidthUsagePercentage(Context context, int allowedInPercentage) {
        CacheLimits.setPercentage(context, allowedInPercentage);
    }

    /**
     * The ad ready for the zone, or null. A given listener is registered for the zone.
     */
    public static TapsellAd getCachedAd(Context context, String zoneId, AdListener listener) {
        // The listener is registered even when no ad is ready, so it hears about a later fetch for
        // the zone.
        if (listener != null) AdCallbackDispatcher.getInstance().addListener(zoneId, listener);
        return readyAds.get(zoneId);
    }

    public static boolean isAdReady(Context context, String zoneId) {
        // A null listener registers nothing, so this is only a lookup.
        return getCachedAd(context, zoneId, null) != null;
    }

    static void removeAd(TapsellAd ad) {
        // Removes the entry only while the zone still maps to this ad, so a newer ad fetched for
        // the zone survives the end of an older show.
        readyAds.remove(ad.getZoneId(), ad);
    }

    /**
     * Asks the server for the zone's suggestions and makes the first applicable one, rewarded
     * before interstitial, the zone's ad. With cache type 1 its video is downloaded before the
     * host is told.
     */
    public static void fetchAd(final Context context, final String zoneId, final TapsellAdRequestOptions options, AdListener listener) {
        // Registered before the request goes out, so the listener hears its result.
        if (listener != null) AdCallbackDispatcher.getInstance().addListener(zoneId, listener);
        // One request info per fetch. It is sent with the request and kept on the ad for the done
        // report after the show.
        final RequestInfo requestInfo = new RequestInfo(zoneId);
        ApiClient.getSuggestions(context, new ApiClient.Callback<RewardResponse>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int status, Throwable throwable) {
                // Without a network the host hears no-network. Otherwise it gets an error carrying
                // the exception's message or, if there is none, the status, for example "Ad
                // request failed: status 500".
                if (!HttpClient.getInstance().isNetworkAvailable(context))
                    AdCallbackDispatcher.getInstance().notifyNoNetwork(zoneId);
                else
                    AdCallbackDispatcher.getInstance().notifyAdError(zoneId, "Ad request failed: "
                            + (throwable != null ? throwable.getMessage() : "status " + status));
            }

            @Override
            public void onSuccess(RewardResponse response) {
                // A null response and a response with no applicable suggestion both count as no
                // ad.
                Suggestion<?> suggestion = response == null ? null : pickSuggestion(context, response);
                if (suggestion == null) {
                    AdCallbackDispatcher.getInstance().notifyNoAdAvailable(zoneId);
                    return;
                }
                // The fill is reported as soon as a suggestion is chosen, before any video
                // download.
                suggestion.reportFilled(context);
                final TapsellAd ad = new TapsellAd(zoneId, suggestion, requestInfo);
                // Only rewarded creatives are downloaded. In every other case, including null
                // options, the ad is ready at once, and a rewarded video then streams when shown.
                if (options != null && options.getCacheType() == TapsellAdRequestOptions.CACHE_TYPE_CACHED
                        && suggestion.getCreative() instanceof RewardedCreative) {
                    RewardedCreative creative = (RewardedCreative) suggestion.getCreative();
                    VideoDownloader.getInstance().downloadCache(context, creative.getVideoUrl(),
                            CacheUtils.getCacheOptions(context), creative.getMd5(), new VideoDownloader.DownloadListener() {
                                @Override
                                public void onComplete(String url, File file) {
                                    // The file is set before keep, so the show plays it from local
                                    // storage.
                                    ad.setCachedFile(file);
                                    keep(ad);
                                }

                                @Override
                                public void onError(String url) {
                                    // A failed download leaves the zone without a new ready ad.
                                    AdCallbackDispatcher.getInstance().notifyAdError(zoneId, "Video download failed");
                                }

                                @Override
                                public void onUnavailable(String url) {
                                    AdCallbackDispatcher.getInstance().notifyNoNetwork(zoneId);
                                }
                            });
                } else {
                    keep(ad);
                }
            }
        }, requestInfo);
    }

    private static Suggestion<?> pickSuggestion(Context context, RewardResponse response) {
        List<Suggestion<?>> suggestions = new ArrayList<>();
        // Rewarded suggestions come first, so one that applies wins over any interstitial; null
        // lists and null entries are skipped.
        if (response.getRewardedSuggestions() != null) suggestions.addAll(response.getRewardedSuggestions());
        if (response.getInterstitialSuggestions() != null) suggestions.addAll(response.getInterstitialSuggestions());
        for (Suggestion<?> suggestion : suggestions)
            if (suggestion != null && suggestion.isApplicable(context)) return suggestion;
        return null;
    }

    /**
     * Makes the ad its zone's ready ad and tells the host; when its expiration time passes, the
     * ad is dropped and the host told it is expiring.
     */
    private static void keep(final TapsellAd ad) {
        // Replaces any earlier ready ad for the zone.
        readyAds.put(ad.getZoneId(), ad);
        // The expiration is an absolute time in milliseconds. Without one, the ad stays until it
        // is shown or replaced.
        Long expiration = ad.getSuggestion().getExpirationTimeInMillis();
        if (expiration != null) {
            // An expiration 30000 ms ahead posts the check with a 30000 ms delay. An expiration
            // already past gives a delay of 0.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The two-argument remove fails if the ad was shown or replaced in the
                    // meantime, so only an ad that is still ready is reported as expiring.
                    if (readyAds.remove(ad.getZoneId(), ad))
                        AdCallbackDispatcher.getInstance().notifyAdExpiring(ad.getZoneId(), ad);
                }
            }, Math.max(0, expiration - System.currentTimeMillis()));
        }
        // Sent after the ad is stored, so a listener that then asks for the cached ad gets it.
        AdCallbackDispatcher.getInstance().notifyAdAvailable(ad.getZoneId(), ad);
    }

    public static List<InstalledApp> getInstalledApps(Context context) {
        List<InstalledApp> apps = new ArrayList<>();
        // Flags of 0 ask for no extra package details; only the package names are kept.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
            apps.add(new InstalledApp(info.packageName));
        return apps;
    }
}

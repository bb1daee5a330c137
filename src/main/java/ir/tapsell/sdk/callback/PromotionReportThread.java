package ir.tapsell.sdk.callback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.log.CrashReporter;
import ir.tapsell.sdk.network.api.ApiClient;
import ir.tapsell.sdk.suggestion.SuggestionInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs on a background thread once per ~24 h and reports app-install
 * suggestions driven by the stored promotion ad data.
 */
public class PromotionReportThread extends Thread {
    private Context context;
    /**
     * Static, so the five-minute throttle is shared by all instances in the process but resets
     * when the process restarts.
     */
    private static Long lastRunTime = 0L;

    public PromotionReportThread(Context context) {
        this.context = context;
    }

    private void sendIfPackageInstalled(int minVersionCode, String targetPackage, String suggestionId, String callToActionId) {
        PackageManager pm = context.getPackageManager();
        final List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // Only the first matching package triggers a report, and only when its version is at
            // or above the minimum. A minimum of 0 accepts any installed version.
            if (packageInfo.packageName.equals(targetPackage) && packageInfo.versionCode >= minVersionCode) {
                sendSuggestionAction(suggestionId, callToActionId);
                break;
            }
        }
    }

    /**
     * Entry point. Runs the report thread if it has not been run in the
     * last 24 h (and also not in the last 5 min).
     */
    public static synchronized void startIfDue(Context context) {
        // A null value counts as due.
        Long lastCheckTime = PreferenceStore.getInstance().getLastPromotionCheckTime(context);
        // Both limits must pass. For example, last check at T ms is due from T + 86,400,000 ms,
        // but only if no thread started in the last 300,000 ms. The in-memory stamp covers runs
        // that started but have not yet saved a check time.
        if ((lastCheckTime == null || lastCheckTime + (1000L * 60 * 60 * 24) <= new Date().getTime())
                && lastRunTime + (1000L * 60 * 5) <= new Date().getTime()) {
            // Stamped before the start, so a second call right after this one starts no thread.
            lastRunTime = new Date().getTime();
            (new PromotionReportThread(context)).start();
        }
    }

    private void sendSuggestionAction(final String suggestionId, final String callToActionId) {
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put("suggestionId", suggestionId);
        payloadMap.put("callToActionId", callToActionId);
        ApiClient.trackDone(context, new ApiClient.Callback<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int errorCode, Throwable throwable) {
            }

            @Override
            public void onSuccess(String response) {
                // A suggestion is recorded as reported only on success. A failure is dropped
                // without a retry here. fromString throws if suggestionId is not a valid UUID.
                PreferenceStore.getInstance().saveReportedSuggestion(context, UUID.fromString(suggestionId));
            }
        }, payloadMap);
    }

    @Override
    public void run() {
        super.run();
        try {
            // The throttle stamp is set first, so a run that fails still blocks new starts for
            // five minutes.
            lastRunTime = new Date().getTime();
            SuggestionInfo[] promotionAds = PreferenceStore.getInstance().getPromotionAds(context);

            // With no stored promotions, the return skips saving a check time, so the 24 h limit
            // never applies and only the 5 min throttle limits reruns.
            if (promotionAds == null || promotionAds.length == 0) return;
            for (SuggestionInfo promotionAd : promotionAds) {
                // Only target type 1 is checked. Every field used below is null-checked first,
                // except the package name. A null package name matches nothing.
                if (promotionAd != null && promotionAd.getTracker() != null && promotionAd.getTracker().getType() != null && promotionAd.getSuggestionId() != null && promotionAd.getCallToActionId() != null && promotionAd.getTracker().getType() == 1) {
                    sendIfPackageInstalled(promotionAd.getTracker().getMinVersionCode() == null ? 0 : promotionAd.getTracker().getMinVersionCode(), promotionAd.getTracker().getPackageName(), promotionAd.getSuggestionId().toString(), promotionAd.getCallToActionId().toString());
                }
            }
            // The check time is saved only after every promotion has been processed. Reports are sent
            // asynchronously and may still be pending.
            PreferenceStore.getInstance().setLastPromotionCheckTime(context, new Date().getTime());
        } catch (Throwable e) {
            CrashReporter.report(e);
        }
    }
}

/*
 * Handles the lifecycle hooks of an interstitial suggestion: doing and filled send state codes 2
 * and 5 to TapsellRequest.updateState when an id is present. Done sends a reward report through
 * TapsellRequest.getReward with false, built from the installed apps, the given request info and
 * the user extra info. When the tracker action is 1, done also saves a SuggestionInfo and lets
 * PromotionReportThread start if due.
 */
package ir.tapsell.sdk.network.suggestion;

import android.content.Context;

import ir.tapsell.sdk.AdManager;
import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.callback.PromotionReportThread;
import ir.tapsell.sdk.models.InstalledApp;
import ir.tapsell.sdk.suggestion.SuggestionInfo;
import ir.tapsell.sdk.network.api.TapsellRequest;
import ir.tapsell.sdk.network.requestmodels.RequestBody;
import ir.tapsell.sdk.network.requestmodels.RequestInfo;
import ir.tapsell.sdk.network.requestmodels.UserExtraInfo;

import java.util.List;

public class InterstitialSuggestion extends Suggestion<InterstitialCreative> {

    @Override
    protected void onDone(Context context, RequestInfo requestInfo) {
        if (getSuggestionId() != null) {
            List<InstalledApp> installedAppList = AdManager.getInstalledApps(context.getApplicationContext());
            // A new body is built on each call, holding the installed-app list that AdManager
            // returns at that moment.
            RequestBody reportRequest = new RequestBody();
            reportRequest.setInstalledApps(installedAppList);
            reportRequest.setInfo(requestInfo);
            reportRequest.setUserInfo(UserExtraInfo.getInstance(context.getApplicationContext()));
            TapsellRequest.getReward(context.getApplicationContext(), reportRequest, false);
        }
        // The null checks on tracker and action come first, so a missing tracker or action skips
        // the event instead of failing.
        if(getTracker()!=null&&getTracker().getAction()!=null&&getTracker().getAction()==1){
            SuggestionInfo showSuggestionEvent = SuggestionInfo.fromResponse(this);
            PreferenceStore.getInstance().save(context.getApplicationContext(), showSuggestionEvent);
            PromotionReportThread.startIfDue(context.getApplicationContext());
        }
    }

    @Override
    protected void onFilled(Context context) {
        if (this.getSuggestionId() != null){
            TapsellRequest.updateState(context,this.getSuggestionId().toString(),5);
        }
    }

    @Override
    protected void onDoing(Context context) {
        if (this.getSuggestionId() != null){
            TapsellRequest.updateState(context,this.getSuggestionId().toString(),2);
        }
    }
}

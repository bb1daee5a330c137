/*
 * Handles the lifecycle hooks of a rewarded suggestion. Doing and filled send state codes 2 and 5
 * to TapsellRequest.updateState when the suggestion has an id. Done builds a RequestBody from the
 * installed apps, the given request info and the user extra info, and passes it to
 * TapsellRequest.getReward with true after calling AppUtils.initialize. When the tracker action is
 * 1, done also saves a SuggestionInfo through PreferenceStore and lets PromotionReportThread start
 * if due.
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
import ir.tapsell.sdk.utils.AppUtils;

import java.util.List;

public class RewardedSuggestion extends Suggestion<RewardedCreative> {

    @Override
    protected void onDone(Context context, RequestInfo requestInfo) {
        if (getSuggestionId() != null) {
            List<InstalledApp> installedAppList = AdManager.getInstalledApps(context.getApplicationContext());
            RequestBody reportRequest = new RequestBody();
            reportRequest.setInstalledApps(installedAppList);
            reportRequest.setInfo(requestInfo);
            reportRequest.setUserInfo(UserExtraInfo.getInstance(context.getApplicationContext()));
            // Runs just before getReward, unlike InterstitialSuggestion, which calls getReward
            // with false and without this step.
            AppUtils.initialize(context.getApplicationContext());
            TapsellRequest.getReward(context.getApplicationContext(), reportRequest, true);
        }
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
            // Passes the application context here, while onFilled passes on the context as given.
            TapsellRequest.updateState(context.getApplicationContext(),this.getSuggestionId().toString(),2);
        }
    }
}

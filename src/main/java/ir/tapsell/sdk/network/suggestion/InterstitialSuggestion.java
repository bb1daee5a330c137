package ir.tapsell.sdk.network.suggestion;

import android.content.Context;

import ir.tapsell.sdk.AdManager;
import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.callback.PromotionReportThread;
import ir.tapsell.sdk.models.InstalledApp;
import ir.tapsell.sdk.models.ShowSuggestionEvent;
import ir.tapsell.sdk.network.api.SuggestionReporter;
import ir.tapsell.sdk.network.requestmodels.ReportRequest;
import ir.tapsell.sdk.network.requestmodels.RequestInfo;
import ir.tapsell.sdk.network.requestmodels.UserExtraInfo;

import java.util.List;

/**
 * Like RewardedSuggestion but without AppUtils initialization, and it passes false as the report's
 * third argument.
 */
public class InterstitialSuggestion extends Suggestion<InterstitialCreative> {

    @Override
    protected void onDone(Context context, RequestInfo requestInfo) {
        // The report is skipped without an id; the tracker step still runs independently.
        if (getSuggestionId() != null) {
            List<InstalledApp> installedAppList = AdManager.getInstalledApps(context.getApplicationContext());
            ReportRequest reportRequest = new ReportRequest();
            reportRequest.setInstalledApps(installedAppList);
            reportRequest.setInfo(requestInfo);
            reportRequest.setUserInfo(UserExtraInfo.getInstance(context.getApplicationContext()));
            SuggestionReporter.report(context.getApplicationContext(), reportRequest, false);
        }
        // Only a tracker action of 1 saves a show event and may start the promotion report thread.
        if(getTracker()!=null&&getTracker().getAction()!=null&&getTracker().getAction()==1){
            ShowSuggestionEvent showSuggestionEvent = ShowSuggestionEvent.create(this);
            PreferenceStore.getInstance().save(context.getApplicationContext(), showSuggestionEvent);
            PromotionReportThread.startIfDue(context.getApplicationContext());
        }
    }

    @Override
    protected void onFilled(Context context) {
        // Code 5 is sent for filled and code 2 for doing, the same as in the banner and rewarded
        // types.
        if (this.getSuggestionId() != null){
            SuggestionReporter.report(context,this.getSuggestionId().toString(),5);
        }
    }

    @Override
    protected void onDoing(Context context) {
        if (this.getSuggestionId() != null){
            SuggestionReporter.report(context,this.getSuggestionId().toString(),2);
        }
    }
}

/*
 * Reports a banner suggestion's lifecycle through TapsellRequest.updateState, sending code 2 for
 * doing, 5 for filled and 3 for done, each only when the suggestion has an id. Unlike the
 * interstitial and rewarded kinds, done sends no reward request; when the tracker action is 1 it
 * also saves a SuggestionInfo through PreferenceStore and lets PromotionReportThread start if due.
 */
package ir.tapsell.sdk.network.suggestion;

import android.content.Context;

import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.callback.PromotionReportThread;
import ir.tapsell.sdk.suggestion.SuggestionInfo;
import ir.tapsell.sdk.network.api.TapsellRequest;
import ir.tapsell.sdk.network.requestmodels.RequestInfo;

import java.io.Serializable;

public class BannerSuggestion extends Suggestion<BannerCreative> implements Serializable {

    @Override
    protected void onDone(Context context, RequestInfo requestInfo) {
        if (this.getSuggestionId() != null){
            // Only this call uses the application context; onFilled and onDoing pass on the
            // context they receive.
            TapsellRequest.updateState(context.getApplicationContext(),this.getSuggestionId().toString(),3);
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
            TapsellRequest.updateState(context,this.getSuggestionId().toString(),2);
        }
    }
}

package ir.tapsell.sdk;

import android.app.Activity;

import ir.tapsell.sdk.network.requestmodels.RequestInfo;
import ir.tapsell.sdk.network.suggestion.RewardedSuggestion;
import ir.tapsell.sdk.network.suggestion.Suggestion;

import java.io.File;

/**
 * An ad ready for a zone: the server's suggestion, the request it answered and, once downloaded,
 * its video file. Its id is the suggestion's id.
 */
public class TapsellAd {
    private final String zoneId;
    private final Suggestion<?> suggestion;
    private final RequestInfo requestInfo;
    private File cachedFile;

    public TapsellAd(String zoneId, Suggestion<?> suggestion, RequestInfo requestInfo) {
        this.zoneId = zoneId;
        this.suggestion = suggestion;
        this.requestInfo = requestInfo;
    }

    /**
     * Null when the suggestion has no id; otherwise the id's string form.
     */
    public String getId() {
        return suggestion.getSuggestionId() == null ? null : suggestion.getSuggestionId().toString();
    }

    public String getZoneId() {
        return zoneId;
    }

    public Suggestion<?> getSuggestion() {
        return suggestion;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    /**
     * Decided by class alone, so any RewardedSuggestion subclass counts as rewarded too.
     */
    public boolean isRewardedAd() {
        return suggestion instanceof RewardedSuggestion;
    }

    public File getCachedFile() {
        return cachedFile;
    }

    /**
     * Package-private so only SDK code records the downloaded file; it stays null until then.
     */
    void setCachedFile(File cachedFile) {
        this.cachedFile = cachedFile;
    }

    /**
     * Opens the ad full screen over the given activity.
     */
    public void show(Activity activity, AdShowOptions options) {
        AdActivity.show(activity, this, options);
    }
}

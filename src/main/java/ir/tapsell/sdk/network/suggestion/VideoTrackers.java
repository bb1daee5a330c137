/*
 * Carries the tracker URL lists for a video ad's playback events, read from JSON through Gson,
 * alongside flags that record which events were already reported. Start, the three quartile
 * points, complete and skip each pair a URL list with a flag and a setter, while mute, unmute and
 * replay have URL lists only and carry no flag. Progress trackers form a separate list of
 * ProgressTrackingUrl pairs. The flags are serialized with the URLs, so an object written and read
 * back keeps what has been reported.
 */
package ir.tapsell.sdk.network.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VideoTrackers implements Serializable{
    /**
     * Each list is null when its key is absent from the JSON, since Gson leaves missing fields
     * unset, so callers must check before iterating.
     */
    @SerializedName("startTrackerUrls")
    private List<String> startTrackerUrls;
    @SerializedName("firstQuartileTrackerUrls")
    private List<String> firstQuartileTrackerUrls;
    @SerializedName("midpointTrackerUrls")
    private List<String> midpointTrackerUrls;
    @SerializedName("thirdQuartileTrackerUrls")
    private List<String> thirdQuartileTrackerUrls;
    @SerializedName("completeTrackerUrls")
    private List<String> completeTrackerUrls;
    @SerializedName("muteTrackerUrls")
    private List<String> muteTrackerUrls;
    @SerializedName("unmuteTrackerUrls")
    private List<String> unmuteTrackerUrls;
    @SerializedName("skipTrackerUrls")
    private List<String> skipTrackerUrls;
    @SerializedName("replayTrackerUrls")
    private List<String> replayTrackerUrls;
    /**
     * Typed with two String arguments, unlike the plain URL lists above.
     */
    @SerializedName("progressTrackingUrls")
    private List<ProgressTrackingUrl<String,String>> progressTrackingUrls;
    /**
     * These default to false, both for a new object and when Gson finds no key for them, so every
     * event starts unreported.
     */
    @SerializedName("isStartTrackerReported")
    private boolean isStartTrackerReported;
    @SerializedName("isFirstQuartileTrackerReported")
    private boolean isFirstQuartileTrackerReported;
    @SerializedName("isMidpointTrackerReported")
    private boolean isMidpointTrackerReported;
    @SerializedName("isThirdQuartileTrackerReported")
    private boolean isThirdQuartileTrackerReported;
    @SerializedName("isCompleteTrackerReported")
    private boolean isCompleteTrackerReported;
    @SerializedName("isSkipTrackerReported")
    private boolean isSkipTrackerReported;

    public List<String> getStartTrackerUrls() {
        return startTrackerUrls;
    }
    /**
     * Setters exist only for the six reported flags; the URL lists have no setters.
     */
    public void setStartTrackerReported(boolean startTrackerReported) {
        this.isStartTrackerReported = startTrackerReported;
    }
    public List<String> getFirstQuartileTrackerUrls() {
        return firstQuartileTrackerUrls;
    }
    public void setFirstQuartileTrackerReported(boolean firstQuartileTrackerReported) {
        this.isFirstQuartileTrackerReported = firstQuartileTrackerReported;
    }
    public List<String> getMidpointTrackerUrls() {
        return midpointTrackerUrls;
    }
    public void setMidpointTrackerReported(boolean midpointTrackerReported) {
        this.isMidpointTrackerReported = midpointTrackerReported;
    }
    public List<String> getThirdQuartileTrackerUrls() {
        return thirdQuartileTrackerUrls;
    }
    public void setThirdQuartileTrackerReported(boolean thirdQuartileTrackerReported) {
        this.isThirdQuartileTrackerReported = thirdQuartileTrackerReported;
    }
    public List<String> getCompleteTrackerUrls() {
        return completeTrackerUrls;
    }
    public void setCompleteTrackerReported(boolean completeTrackerReported) {
        this.isCompleteTrackerReported = completeTrackerReported;
    }
    public List<String> getMuteTrackerUrls() {
        return muteTrackerUrls;
    }
    /**
     * Sits among the getters but sets the skip flag, which pairs with getSkipTrackerUrls.
     */
    public void setSkipTrackerReported(boolean skipTrackerReported) {
        this.isSkipTrackerReported = skipTrackerReported;
    }
    public List<String> getUnmuteTrackerUrls() {
        return unmuteTrackerUrls;
    }
    public List<String> getSkipTrackerUrls() {
        return skipTrackerUrls;
    }
    public List<ProgressTrackingUrl<String, String>> getProgressTrackingUrls() {
        return progressTrackingUrls;
    }
    public boolean isStartTrackerReported() {
        return isStartTrackerReported;
    }
    public boolean isFirstQuartileTrackerReported() {
        return isFirstQuartileTrackerReported;
    }
    public boolean isMidpointTrackerReported() {
        return isMidpointTrackerReported;
    }
    public boolean isThirdQuartileTrackerReported() {
        return isThirdQuartileTrackerReported;
    }
    public boolean isCompleteTrackerReported() {
        return isCompleteTrackerReported;
    }
    public boolean isSkipTrackerReported() {
        return isSkipTrackerReported;
    }

    public List<String> getReplayTrackerUrls() {
        return replayTrackerUrls;
    }
}

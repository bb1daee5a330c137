package ir.tapsell.sdk.network.suggestion;

import com.google.gson.annotations.SerializedName;

/**
 * A video creative: the video, its md5 (the cache file's name) and its trackers.
 */
public class RewardedCreative extends CallToActionCreative {
    @SerializedName("videoUrl")
    private String videoUrl;
    @SerializedName("md5")
    private String md5;
    @SerializedName("videoTrackers")
    private VideoTrackers videoTrackers;

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Names the cache file, so a null or changed md5 misses the downloaded video.
     */
    public String getMd5() {
        return md5;
    }

    public VideoTrackers getVideoTrackers() {
        return videoTrackers;
    }
}

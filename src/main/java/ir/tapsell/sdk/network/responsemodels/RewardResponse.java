/*
 * Gson reads the two lists into their own element types, so a caller checks each getter for null
 * before use.
 */
package ir.tapsell.sdk.network.responsemodels;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.network.suggestion.InterstitialSuggestion;
import ir.tapsell.sdk.network.suggestion.RewardedSuggestion;

import java.util.List;

/**
 * The server's suggestions for one zone; either list may be empty or missing.
 */
public class RewardResponse {
    /**
     * A TapsellAd built from an entry of this list reports isRewardedAd as true.
     */
    @SerializedName("rewardedSuggestions")
    private List<RewardedSuggestion> rewardedSuggestions;
    @SerializedName("interstitialSuggestions")
    private List<InterstitialSuggestion> interstitialSuggestions;

    public List<RewardedSuggestion> getRewardedSuggestions() {
        return rewardedSuggestions;
    }

    public List<InterstitialSuggestion> getInterstitialSuggestions() {
        return interstitialSuggestions;
    }
}

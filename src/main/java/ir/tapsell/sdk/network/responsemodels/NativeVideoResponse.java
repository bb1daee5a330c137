/*
 * Same shape as the banner answer, but Gson reads each entry under suggestions as a
 * RewardedSuggestion; null when absent.
 */
package ir.tapsell.sdk.network.responsemodels;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.network.suggestion.RewardedSuggestion;

import java.util.List;

public class NativeVideoResponse {
    @SerializedName("suggestions")
    private List<RewardedSuggestion> suggestions;

    public List<RewardedSuggestion> getSuggestions() {
        return suggestions;
    }
}

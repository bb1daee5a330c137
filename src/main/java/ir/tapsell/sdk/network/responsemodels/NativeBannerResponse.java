/*
 * Gson model of a server answer listing banner suggestions under suggestions; the list is null
 * when the key is absent.
 */
package ir.tapsell.sdk.network.responsemodels;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.network.suggestion.BannerSuggestion;

import java.util.List;

public class NativeBannerResponse {
    @SerializedName("suggestions")
    private List<BannerSuggestion> suggestions;

    public List<BannerSuggestion> getSuggestions() {
        return suggestions;
    }
}

/*
 * Holds the suggestion id, call-to-action id and tracker of a server suggestion in a Serializable
 * object whose fields carry Gson JSON names. fromResponse copies only those three values, whatever
 * the Suggestion's type argument, and returns null for null input.
 */
package ir.tapsell.sdk.suggestion;

import com.google.gson.annotations.SerializedName;
import ir.tapsell.sdk.network.suggestion.Suggestion;
import ir.tapsell.sdk.network.suggestion.Tracker;

import java.io.Serializable;
import java.util.UUID;

public class SuggestionInfo implements Serializable {
    @SerializedName("suggestionId")
    private UUID suggestionId;
    @SerializedName("callToActionId")
    private UUID callToActionId;
    @SerializedName("tracker")
    private Tracker tracker;

    /**
     * With no setters, this method and deserialization are the only ways to fill in the fields.
     */
    public static SuggestionInfo fromResponse(Suggestion<?> response) {
        if (response == null)
            return null;
        SuggestionInfo info = new SuggestionInfo();
        info.suggestionId = response.getSuggestionId();
        info.callToActionId = response.getCallToActionId();
        info.tracker = response.getTracker();
        return info;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public Tracker getTracker() {
        return tracker;
    }
}

/*
 * Write-only Gson request body with a type, a suggestion UUID and a free-form params map; each
 * field stays null until its setter is called.
 */
package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.UUID;

public class SuggestionRequest {
    @SerializedName("type")
    private Integer type;
    @SerializedName("suggestionId")
    private UUID suggestionId;
    @SerializedName("params")
    private Map<String, Object> params;

    public void setType(Integer type) {
        this.type = type;
    }

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

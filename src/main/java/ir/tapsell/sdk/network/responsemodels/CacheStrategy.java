package ir.tapsell.sdk.network.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * The caching the server asks for a zone, as a TapsellAdRequestOptions type.
 */
public class CacheStrategy {
    @SerializedName("cacheType")
    private Integer cacheType;

    /**
     * Boxed, so a missing cacheType reads as null, not 0.
     */
    public Integer getCacheType() {
        return cacheType;
    }
}

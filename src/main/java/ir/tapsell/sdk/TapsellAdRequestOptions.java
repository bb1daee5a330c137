package ir.tapsell.sdk;

/**
 * How a requested ad's video is had: 1 downloads it before the host is told the ad is available,
 * 2 streams it while it is shown.
 */
public class TapsellAdRequestOptions {
    public static final int CACHE_TYPE_CACHED = 1;

    private final int cacheType;

    /**
     * The type is stored as given; nothing limits it to 1 or 2.
     */
    public TapsellAdRequestOptions(int cacheType) {
        this.cacheType = cacheType;
    }

    public int getCacheType() {
        return cacheType;
    }
}

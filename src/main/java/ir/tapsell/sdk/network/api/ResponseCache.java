package ir.tapsell.sdk.network.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responses kept by URL; HttpClient answers a kept URL from here without a request.
 */
public class ResponseCache {
    private static final ResponseCache instance = new ResponseCache();
    private final Map<String, ApiResponse> responses = new ConcurrentHashMap<>();

    public static ResponseCache getInstance() {
        return instance;
    }

    public ApiResponse get(String url) {
        // A null URL returns null rather than reaching ConcurrentHashMap, which throws on null
        // keys.
        return url == null ? null : responses.get(url);
    }
}

/*
 * Sends the SDK's HTTP calls through the HttpClient singleton and turns their outcome into typed
 * callbacks. Queued NetworkRequest objects enter through execute, which picks a path by type.
 * Types 1 and 2 go through request with a callback that updates PreferenceStore from the request's
 * key arrays, and any other type goes straight to requestWithRetry. The endpoint helpers build an
 * API_URL path and call request. request wraps the typed Callback in a ResponseListener that
 * retries once on 401 with a fresh token, treats status 400 and up as failure, and decodes the
 * body with the custom Gson. The helpers discard the returned ApiResponse, so results reach
 * callers only through callbacks.
 */
package ir.tapsell.sdk.network.api;

import android.content.Context;

import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.log.CrashReporter;
import ir.tapsell.sdk.network.responsemodels.CacheStrategy;
import ir.tapsell.sdk.network.responsemodels.NativeBannerResponse;
import ir.tapsell.sdk.network.responsemodels.NativeVideoResponse;
import ir.tapsell.sdk.network.responsemodels.RewardResponse;
import ir.tapsell.sdk.network.responsemodels.SuggestionResponse;
import ir.tapsell.sdk.network.queue.NetworkRequest;
import ir.tapsell.sdk.utils.GsonHelper;

import java.util.HashMap;
import java.util.Map;

public class ApiClient {
    /**
     * Returns a failure ApiResponse instead of throwing when request or context is null, so a
     * queue caller gets a value either way. Every branch passes true as revalidateTokenIfError, so
     * the 401 re-fetch inside request's listener is never taken for queued requests.
     */
    public static ApiResponse execute(final Context context, final NetworkRequest request) {
        if (request == null)
            return ApiResponse.failure(new NullPointerException("Null Request"));
        if (context == null)
            return ApiResponse.failure(new NullPointerException("Null Context"));

        ApiResponse response;
        if (request.getType() == 1) {
            response = request(context, request.getUrl(), request.getHeaders(), request.getBody()
                    , request.getMethod(), SuggestionResponse.class, new Callback<SuggestionResponse>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(SuggestionResponse response) {
                    // On type 1 success the save keys are stored first and the remove keys dropped
                    // after; for a new-form reward the remove keys are the id set sent in the
                    // body.
                    PreferenceStore.getInstance().save(context, request.getSaveKey());
                    PreferenceStore.getInstance().remove(context, request.getRemoveKey());
                }

                @Override
                public void onFailure(int code, Throwable throwable) {
                    // A 500 is handled like success for the stored keys, so they are still saved
                    // and removed; the throwable is reported for every failure code, 500 included.
                    if (code == 500) {
                        PreferenceStore.getInstance().save(context, request.getSaveKey());
                        PreferenceStore.getInstance().remove(context, request.getRemoveKey());
                    }
                    CrashReporter.report(throwable);
                }
            }, true, request.isWithToken());
        } else if (request.getType() == 2) {
            response = request(context, request.getUrl(), request.getHeaders(), request.getBody()
                    , request.getMethod(), SuggestionResponse.class, new Callback<SuggestionResponse>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(SuggestionResponse response) {
                    // Type 2 carries no remove keys, so success only saves.
                    PreferenceStore.getInstance().save(context, request.getSaveKey());
                }

                @Override
                public void onFailure(int code, Throwable throwable) {
                    if (code == 500)
                        PreferenceStore.getInstance().save(context, request.getSaveKey());
                    CrashReporter.report(throwable);
                }
            }, true, request.isWithToken());
        } else {
            // Any other type, such as the 0 that status updates use, runs without a listener, so
            // nothing is parsed and no keys are stored or removed.
            response = HttpClient.getInstance().requestWithRetry(context, request.getUrl(), request.getHeaders(), request.getBody()
                    , request.getMethod(), null, true, request.isWithToken());
        }
        return response;
    }

    /**
     * Builds the listener that maps raw HTTP results onto the callback, hands both to
     * requestWithRetry and returns its ApiResponse. callback may be null, as in sendCrash and get,
     * so each listener method checks it before use.
     */
    private static <T> ApiResponse request(
            final Context context,
            final String url,
            final Map<String, String> headers,
            final Object body,
            final HttpClient.HttpMethod method,
            final Class<T> returnClass,
            final Callback<T> callback,
            final boolean revalidateTokenIfError,
            boolean withToken) {

        ResponseListener listener = new ResponseListener() {
            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onResponse(int statusCode, String data) {
                // unauthorized: fetch a new token and repeat the request once with it
                if (statusCode == 401 && !revalidateTokenIfError) {
                    // The retry passes no listener, so it cannot re-enter this branch and only one
                    // retry happens. A null apiResponse leaves the original 401 in place, which
                    // then fails at the status check below.
                    HttpClient.getInstance().fetchToken(context);
                    ApiResponse apiResponse = HttpClient.getInstance().requestWithRetry(context, url, headers, body, method, null, true, true);
                    if (apiResponse != null) {
                        // The retry's body and status replace the 401 ones, so a retry that
                        // returns 200 flows on into the parsing below.
                        data = apiResponse.getBody();
                        statusCode = apiResponse.getStatusCode();
                        // A retry that got no answer at all is a failure too.
                        if (apiResponse.getError() != null) {
                            if (callback != null)
                                callback.onFailure(statusCode, apiResponse.getError());
                            return;
                        }
                    }
                }

                // An error status is a failure whatever its body holds.
                if (statusCode >= 400) {
                    if (callback != null)
                        callback.onFailure(statusCode, new java.io.IOException("HTTP " + statusCode + ": " + data));
                    return;
                }

                if (callback != null) {
                    // String endpoints get the raw body unparsed.
                    if (returnClass == String.class) {
                        try {
                            callback.onSuccess((T) data);
                        } catch (Throwable throwable) {
                            callback.onFailure(statusCode, throwable);
                        }
                    } else {
                        // Any throwable, whether from parsing or from the callback's own
                        // onSuccess, is sent to onFailure with the same status, so a callback that
                        // throws partway can see both calls.
                        try {
                            T result = GsonHelper.getCustomGson().fromJson(data, returnClass);
                            callback.onSuccess(result);
                        } catch (Throwable throwable) {
                            callback.onFailure(statusCode, throwable);
                        }
                    }
                }
            }

            @Override
            public void onError(Integer statusCode, Throwable throwable) {
                // A missing status is sent as 0, so callbacks always receive an int.
                if (callback != null)
                    callback.onFailure(statusCode == null ? 0 : statusCode, throwable);
            }
        };

        return HttpClient.getInstance().requestWithRetry(context, url, headers, body, method, listener, revalidateTokenIfError, withToken);
    }

    /**
     * Example: id 42 gives API_URL followed by /suggestions/42/status/. TapsellRequest.updateState
     * posts to this address.
     */
    static String statusUrl(String suggestionId) {
        return HttpClient.API_URL + "/suggestions/" + suggestionId + "/status/";
    }

    /**
     * Posts the model as JSON with a token, and decodes the answer into RewardResponse for the
     * callback.
     */
    public static void getSuggestions(Context context,
                                      Callback<RewardResponse> callback,
                                      Object model) {
        request(context, HttpClient.API_URL + "/suggestions/",
                null,
                model,
                HttpClient.HttpMethod.POST_JSON,
                RewardResponse.class,
                callback,
                false,
                true);
    }

    /**
     * Sends no callback and no token, so the upload's result is dropped.
     */
    public static void sendCrash(final Context context,
                                 Object model) {
        request(context,
                HttpClient.API_URL + "/common/send-crash",
                null,
                model,
                HttpClient.HttpMethod.POST_JSON,
                String.class,
                null,
                false,
                false);
    }

    /**
     * Fetches any full url without a token. With a null callback the body is read but goes
     * nowhere.
     */
    public static void get(Context context, final String url) {
        request(context,
                url,
                null,
                null,
                HttpClient.HttpMethod.GET,
                String.class,
                null,
                false,
                false);
    }

    /**
     * The counts travel as headers, not as a body: done 3 and doing 1 give doneCount "3" and
     * doingCount "1". zoneId is sent only when it is not null.
     */
    public static void getCaching(Context context, String zoneId, int done, int doing, Callback<CacheStrategy> callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("doneCount", String.valueOf(done));
        headers.put("doingCount", String.valueOf(doing));
        if (zoneId != null)
            headers.put("zoneId", zoneId);

        request(context,
                HttpClient.API_URL + "/strategies/caching",
                headers,
                null,
                HttpClient.HttpMethod.GET,
                CacheStrategy.class,
                callback,
                false,
                true);
    }

    /**
     * Only builds the VAST address; nothing is requested here.
     */
    public static String preRollUrl(String zoneId) {
        return HttpClient.API_URL + "/pre-roll/" + zoneId + "/vast";
    }

    public static void getNativeVideo(Context context,
                                      Callback<NativeVideoResponse> callback,
                                      Object model) {
        request(context, HttpClient.API_URL + "/native/video",
                null,
                model,
                HttpClient.HttpMethod.POST_JSON,
                NativeVideoResponse.class,
                callback,
                false,
                true);
    }

    public static void getNativeBanner(Context context,
                                       Callback<NativeBannerResponse> callback,
                                       Object model) {
        request(context, HttpClient.API_URL + "/native/banner",
                null,
                model,
                HttpClient.HttpMethod.POST_JSON,
                NativeBannerResponse.class,
                callback,
                false,
                true);
    }

    public static void trackDone(Context context,
                                 Callback<String> callback,
                                 Object model) {
        request(context, HttpClient.API_URL + "/suggestions/tracker/done/",
                null,
                model,
                HttpClient.HttpMethod.POST_JSON,
                String.class,
                callback,
                false,
                true);
    }

    /**
     * Receives request's outcome. onStart is forwarded from the listener, onFailure gets status 0
     * when none was available, and onSuccess gets either the parsed body or, for String, the raw
     * text.
     */
    public interface Callback<T> {
        void onStart();

        void onFailure(int status, Throwable throwable);

        void onSuccess(T body);
    }

}

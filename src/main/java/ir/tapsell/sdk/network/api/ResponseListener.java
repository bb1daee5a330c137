package ir.tapsell.sdk.network.api;

/**
 * Receives the outcome of an HTTP request. No network is an error unless a listener overrides
 * onNoNetwork.
 */
public abstract class ResponseListener {
    public abstract void onStart();

    public abstract void onResponse(int statusCode, String data);

    public abstract void onError(Integer statusCode, Throwable throwable);

    /**
     * Reports status 0 and an IOException to onError; override to tell no network apart from other
     * errors.
     */
    public void onNoNetwork() {
        ApiResponse response = ApiResponse.noNetwork();
        onError(response.getStatusCode(), response.getError());
    }
}

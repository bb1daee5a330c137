package ir.tapsell.sdk.network.api;

import java.io.IOException;

/**
 * The outcome of one request: the HTTP status and body, or the error. A request that can never be
 * sent has status -1; no network and transport errors have status 0.
 */
public class ApiResponse {
    /**
     * Boxed; the factories here set it, but fromResponse may still be given null.
     */
    private final Integer statusCode;
    private final String body;
    private final Throwable error;

    private ApiResponse(Integer statusCode, String body, Throwable error) {
        this.statusCode = statusCode;
        this.body = body;
        this.error = error;
    }

    public static ApiResponse failure(Throwable error) {
        // -1 keeps unsendable requests apart from status 0 transport errors.
        return new ApiResponse(-1, null, error);
    }

    public static ApiResponse noNetwork() {
        return new ApiResponse(0, null, new IOException("No network"));
    }

    public static ApiResponse fromResponse(Integer statusCode, String body) {
        return new ApiResponse(statusCode, body, null);
    }

    public static ApiResponse fromError(Throwable error) {
        return new ApiResponse(0, null, error);
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * True once the server has accepted the request.
     */
    public boolean isFinished() {
        // Redirects, client and server errors, and every failure with status -1 or 0 count as not
        // finished.
        return statusCode != null && statusCode >= 200 && statusCode < 300;
    }
}

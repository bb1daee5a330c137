/*
 * Receives the outcome of one permission request: granted, denied or invalid.
 */
package ir.tapsell.sdk.callback;

public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied();

    void onPermissionInvalid();
}

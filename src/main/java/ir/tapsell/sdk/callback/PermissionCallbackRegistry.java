/*
 * A single shared instance keeps one pending callback per request code in a ConcurrentHashMap; a
 * callback is registered before the request, then one notify call looks it up, and a notify for a
 * null or unknown code does nothing.
 */
package ir.tapsell.sdk.callback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The callback waiting for each permission request code. Each is called once for its outcome and
 * then dropped; a cancelled request is reported as invalid.
 */
public class PermissionCallbackRegistry {
    private static final PermissionCallbackRegistry instance = new PermissionCallbackRegistry();
    private final Map<Integer, PermissionCallback> callbacks = new ConcurrentHashMap<>();

    public static PermissionCallbackRegistry getInstance() {
        return instance;
    }

    public void registerCallback(Integer requestCode, PermissionCallback callback) {
        // Null unregisters the code instead of being stored, which ConcurrentHashMap would reject;
        // registering the same code again replaces the earlier callback.
        if (callback == null) callbacks.remove(requestCode);
        else callbacks.put(requestCode, callback);
    }

    public void notifyGranted(Integer requestCode) {
        PermissionCallback callback = take(requestCode);
        if (callback != null) callback.onPermissionGranted();
    }

    public void notifyDenied(Integer requestCode) {
        PermissionCallback callback = take(requestCode);
        if (callback != null) callback.onPermissionDenied();
    }

    public void notifyCancelled(Integer requestCode) {
        PermissionCallback callback = take(requestCode);
        if (callback != null) callback.onPermissionInvalid();
    }

    /**
     * remove fetches and clears in one atomic step, so two threads reporting the same code cannot
     * both run it; the null check avoids the map's null key rejection.
     */
    private PermissionCallback take(Integer requestCode) {
        return requestCode == null ? null : callbacks.remove(requestCode);
    }
}

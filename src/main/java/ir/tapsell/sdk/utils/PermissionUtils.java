/*
 * Tells whether a permission is granted to the calling process or to this app, and answers false
 * when the context is null.
 */
package ir.tapsell.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

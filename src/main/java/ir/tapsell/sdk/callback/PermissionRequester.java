/*
 * Starts a permission request. With a non-null activity, permission list and request code, it
 * registers the caller's callback in PermissionCallbackRegistry under that code and shows a
 * PermissionDialogFragment, which does the asking and later reports granted, denied or cancelled
 * through the same registry. Any null dialog text is replaced by a built-in default before the
 * fragment gets it.
 */
package ir.tapsell.sdk.callback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;

@SuppressLint("NewApi")
public class PermissionRequester {
    public static void requestPermissions(Activity activity, String[] requestedPermissions, Integer requestCode, String dialogTitleRationaleForNonAskable, String dialogTitlePositive, String dialogTitleNegative, String dialogTitleRationaleForAskable, String dialogTitleGotoSettings, PermissionCallback callback) {
        // If any of the three is null the call does nothing: no callback is registered and no
        // dialog appears, so the caller hears nothing back.
        if (activity != null && requestedPermissions != null && requestCode != null) {
            // Registered before the fragment is shown, so the code is already known when the
            // fragment reports under it.
            PermissionCallbackRegistry.getInstance().registerCallback(requestCode, callback);           //register callbacks
            FragmentManager manager = activity.getFragmentManager(); //get fragmentmanager to show fragments
            // Each text falls back to its own default only when its argument is null; the defaults
            // for the two rationale texts feed the first dialog and the settings dialog
            // respectively.
            PermissionDialogFragment permissionFragment =
                    PermissionDialogFragment.newInstance(requestedPermissions,
                            requestCode,
                            (dialogTitleRationaleForNonAskable != null) ? dialogTitleRationaleForNonAskable : "\u062c\u0647\u062a \u0646\u0645\u0627\u06cc\u0634 \u062a\u0628\u0644\u06cc\u063a\u0627\u062a \u0628\u0627\u06cc\u062f \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0634\u0646\u0627\u0633\u0647 \u0648 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u06af\u0648\u0634\u06cc \u0634\u0645\u0627 \u0641\u0639\u0627\u0644 \u0628\u0627\u0634\u062f",
                            (dialogTitlePositive != null) ? dialogTitlePositive : "\u0628\u0627\u0634\u0647",
                            (dialogTitleNegative != null) ? dialogTitleNegative : "\u0628\u06cc\u062e\u06cc\u0627\u0644",
                            (dialogTitleRationaleForAskable != null) ? dialogTitleRationaleForAskable : "\u062c\u0647\u062a \u0646\u0645\u0627\u06cc\u0634 \u062a\u0628\u0644\u06cc\u063a\u0627\u062a \u0628\u0627\u06cc\u062f \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0634\u0646\u0627\u0633\u0647 \u0648 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u06af\u0648\u0634\u06cc \u0634\u0645\u0627 \u0641\u0639\u0627\u0644 \u0628\u0627\u0634\u062f. \u0628\u0631\u0627\u06cc \u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u0628\u0627\u06cc\u062f \u0628\u0647 \u0628\u062e\u0634 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646 \u062f\u0631 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u0628\u0631\u0648\u06cc\u062f.",
                            (dialogTitleGotoSettings != null) ? dialogTitleGotoSettings : "\u0628\u0631\u0648 \u0628\u0647 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a");
            // show() commits a fragment transaction, so the dialog appears after this method
            // returns; the tag names the fragment in the manager.
            permissionFragment.show(manager, "PermissionFragment");            //start requesting permissions
        }
    }
}

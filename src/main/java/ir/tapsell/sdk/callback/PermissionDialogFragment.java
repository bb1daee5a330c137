/*
 * Runs a runtime permission flow for a list of permissions and reports the outcome to
 * PermissionCallbackRegistry under the caller's request code. onCreateDialog checks which
 * permissions are held: if all are, it reports granted; on API above 22 it either shows a
 * rationale dialog or asks the system at once with the fixed code 123. onRequestPermissionsResult
 * sends the answer to reportGranted or handlePermissionDenied, and the latter may offer a second
 * dialog that leads to the app settings. Texts, request code and permissions live in fields set by
 * newInstance and carried across recreation through onSaveInstanceState and restoreArguments.
 */
package ir.tapsell.sdk.callback;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.tapsell.sdk.PreferenceStore;

@SuppressLint("NewApi")
public class PermissionDialogFragment extends DialogFragment {
    /**
     * The caller's code, under which cancel, granted and denied are all sent to the registry; it
     * is separate from the fixed code 123 used with the system prompt, and it stays null after a
     * recreation until restoreArguments finds REQUEST_CODE.
     */
    private Integer requestCode = null;
    /**
     * Message of the second dialog that offers the app settings once the permissions can no longer
     * be asked for; settingsText labels that dialog's positive button.
     */
    private String dontShowAgainText = null;
    private String settingsText = null;

    private String negativeText = null;
    private String positiveText = null;
    private String titleText = null;
    /**
     * Permissions asked for together; a null array makes onCreateDialog report a cancel instead of
     * asking.
     */
    private String[] permissions = null;

    /**
     * Puts the arguments straight into fields instead of setArguments, so they survive a
     * recreation only through onSaveInstanceState and restoreArguments.
     */
    public static PermissionDialogFragment newInstance(String[] permissionList, Integer theRequestCode,
                                                       String dialogTitleRationaleForNonAskable,
                                                       String dialogTitlePositive,
                                                       String dialogTitleNegative,
                                                       String dialogTitleRationaleForAskable,
                                                       String dialogTitleGotoSettings) {

        PermissionDialogFragment fragment = new PermissionDialogFragment();

        fragment.permissions = permissionList;
        fragment.requestCode = theRequestCode;

        fragment.positiveText = dialogTitlePositive;
        fragment.negativeText = dialogTitleNegative;
        // The title argument for the non-askable case becomes the message of the first rationale
        // dialog, while the one for the askable case becomes the settings-dialog message.
        fragment.titleText = dialogTitleRationaleForNonAskable;
        fragment.dontShowAgainText = dialogTitleRationaleForAskable;
        fragment.settingsText = dialogTitleGotoSettings;

        return fragment;
    }


    /**
     * Used when there is no permission list; the registry hears cancel and the fragment closes.
     */
    private void reportCancelled() {
        PermissionCallbackRegistry.getInstance().notifyCancelled(this.requestCode);
        this.dismiss();
    }

    private void reportGranted(String[] requestedPermissions) {
        PermissionCallbackRegistry.getInstance().notifyGranted(this.requestCode);
        this.dismiss();
    }

    /**
     * Decides what a denial leads to. The settings route exists only on API above 22 when the
     * stored handler config equals 2. Example with {A, B}: if the system would still show a
     * rationale for B, the loop yields true and denied is reported at once; only when no
     * permission calls for a rationale, as after a denial with don't-ask-again, does a second
     * dialog point to the app settings.
     */
    private void handlePermissionDenied(String[] permissions) {
        if (Build.VERSION.SDK_INT > 22 && PreferenceStore.getInstance().getPermissionHandlerConfig(getContext()) == 2) {
            boolean shouldDisplayRationale = false;
            for (String permission : permissions) {
                // Short-circuit: once one permission calls for a rationale, the remaining ones are
                // not queried.
                shouldDisplayRationale = shouldDisplayRationale || shouldShowRequestPermissionRationale(permission);
            }
            if (shouldDisplayRationale) {//If Permission is not checked Dont ask again, maybe denied only
                PermissionCallbackRegistry.getInstance().notifyDenied(this.requestCode); //notify requester
                this.dismiss();
            } else {// permission is blocked. show settings and dont ask again.
                // Both buttons end as denied and close the fragment; the positive one first opens
                // this app's details page in system settings.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                dialog.dismiss();
                                if (Build.VERSION.SDK_INT > 8) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                                // The permission is still blocked now, so the requester goes on
                                // as denied.
                                PermissionCallbackRegistry.getInstance().notifyDenied(requestCode);
                                dismiss();
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                PermissionCallbackRegistry.getInstance().notifyDenied(requestCode); //notify requester
                                dismiss();
                                break;
                        }
                    }
                };
                // This dialog is separate from the fragment's own dialog, which is why each button
                // dismisses both the clicked dialog and the fragment.
                new AlertDialog.Builder(getContext())
                        .setMessage(this.dontShowAgainText)
                        .setPositiveButton(this.settingsText, onClickListener)
                        .setNegativeButton(this.negativeText, onClickListener)
                        .create()
                        .show();
            }
        } else {
            // On API 22 and below, or with any other config value, the denial is passed on with no
            // further prompt.
            PermissionCallbackRegistry.getInstance().notifyDenied(this.requestCode); //notify requester
            this.dismiss();
        }
    }

    /**
     * Copies each saved value back only when its key is present, so with a null bundle or a
     * missing key the field keeps what newInstance set. The keys mirror those written in
     * onSaveInstanceState.
     */
    public void restoreArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("REQUEST_CODE"))
                this.requestCode = savedInstanceState.getInt("REQUEST_CODE");
            if (savedInstanceState.containsKey("DIALOG_TITLE"))
                this.titleText = savedInstanceState.getString("DIALOG_TITLE");
            if (savedInstanceState.containsKey("DIALOG_POSITIVE"))
                this.positiveText = savedInstanceState.getString("DIALOG_POSITIVE");
            if (savedInstanceState.containsKey("DIALOG_NEGATIVE"))
                this.negativeText = savedInstanceState.getString("DIALOG_NEGATIVE");
            if (savedInstanceState.containsKey("DIALOG_DONTSHOWAGAIN"))
                this.dontShowAgainText = savedInstanceState.getString("DIALOG_DONTSHOWAGAIN");
            if (savedInstanceState.containsKey("DIALOG_SETTINGS"))
                this.settingsText = savedInstanceState.getString("DIALOG_SETTINGS");
            if (savedInstanceState.containsKey("PERMISSIONS"))
                this.permissions = savedInstanceState.getStringArray("PERMISSIONS");
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Run again in later callbacks with the same bundle; the copy gives the same field values
        // each time.
        restoreArguments(savedInstanceState);
    }


    @Override
    public void onCreate(@Nullable
                                 Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateDialog, so after a recreation the fields are back before
        // the dialog decides what to ask.
        restoreArguments(savedInstanceState);
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable
                                         Bundle savedInstanceState) {

        if (this.permissions != null) {

            // From API 23 on, permissions are granted at run time, so the fragment may ask; below
            // that they are fixed at install and can only be checked.
            if (Build.VERSION.SDK_INT > 22) {
                boolean shouldDisplayRationale = false;
                boolean allGranted = true;
                for (String permission : this.permissions) {
                    // Example: with {A, B}, A held and B not, allGranted ends false;
                    // shouldDisplayRationale turns true if the system would explain either one.
                    if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                        allGranted = false;
                    if (shouldShowRequestPermissionRationale(permission))
                        shouldDisplayRationale = true;
                }

                if (allGranted) {
                    reportGranted(this.permissions);
                } else {
                    // A rationale is wanted: explain first and ask only after the positive button.
                    if (shouldDisplayRationale) {
                        DialogInterface.OnClickListener dialogClick
                                = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        if (Build.VERSION.SDK_INT > 22) {
                                            // 123 is the fixed code that
                                            // onRequestPermissionsResult listens for.
                                            requestPermissions(permissions, 123);
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        handlePermissionDenied(permissions);
                                        break;
                                }
                            }
                        };

                        // The returned AlertDialog becomes the fragment's dialog; onStart later
                        // swaps its button handlers.
                        return new AlertDialog.Builder(getContext())
                                .setMessage(this.titleText)
                                .setPositiveButton(this.positiveText, dialogClick)
                                .setNegativeButton(this.negativeText, dialogClick)
                                .create();
                    } else {
                        // No rationale is wanted, as on a first request or after don't-ask-again,
                        // so the system prompt is shown straight away and the base-class dialog is
                        // returned below.
                        requestPermissions(this.permissions, 123);
                    }
                }
            } else {

                boolean allGranted = true;
                for (String permission : this.permissions) {
                    // Before API 23 this check decides alone; there is no system prompt to show.
                    if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                        allGranted = false;
                }


                if (allGranted) {
                    reportGranted(this.permissions);
                } else {
                    handlePermissionDenied(this.permissions);
                }
                // This path never waits for input, so the fragment closes after reporting.
                this.dismiss();
            }
        } else {
            this.reportCancelled();
        }


        // Reached whenever no AlertDialog was returned above; the base class supplies a plain
        // Dialog, which may belong to a fragment already dismissed.
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        restoreArguments(savedInstanceState);
        return view;
    }

    /**
     * Handles the system prompt's answer for code 123 only. An empty result array, as when the
     * prompt is interrupted, counts as a denial. Example: results {PERMISSION_GRANTED,
     * PERMISSION_DENIED} leave allGranted false, so handlePermissionDenied chooses between
     * reporting denied and offering settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults != null && grantResults.length > 0) {
                boolean allGranted = true;
                for (int permissionGrant : grantResults) {
                    allGranted = allGranted && permissionGrant == PackageManager.PERMISSION_GRANTED;
                }

                if (allGranted) {
                    this.reportGranted(permissions);
                } else {
                    this.handlePermissionDenied(permissions);
                }

            } else {
                this.handlePermissionDenied(permissions);
            }
        }

    }

    /**
     * Writes only non-null fields, under the keys restoreArguments reads, so an unset field stays
     * null after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (this.requestCode != null)
                outState.putInt("REQUEST_CODE", requestCode);
            if (negativeText != null)
                outState.putString("DIALOG_NEGATIVE", negativeText);
            if (positiveText != null)
                outState.putString("DIALOG_POSITIVE", positiveText);
            if (this.titleText != null)
                outState.putString("DIALOG_TITLE", titleText);
            if (this.settingsText != null)
                outState.putString("DIALOG_SETTINGS", settingsText);
            if (this.dontShowAgainText != null)
                outState.putString("DIALOG_DONTSHOWAGAIN", dontShowAgainText);
            if (this.permissions != null)
                outState.putStringArray("PERMISSIONS", this.permissions);

        }
    }

    /**
     * Replaces the AlertDialog's button handling with view listeners that do the same work; an
     * AlertDialog closes itself after its own button handling, while these listeners keep it open
     * while the system prompt or the settings dialog runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Only the rationale dialog is an AlertDialog; the plain Dialog from the base class has no
        // buttons to rewire.
        if (dialog != null && dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT > 22) {
                        requestPermissions(permissions, 123);
                    }
                }
            });

            ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlePermissionDenied(permissions);
                }
            });
        }

    }
}

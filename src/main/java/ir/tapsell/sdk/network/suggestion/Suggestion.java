/*
 * Holds one ad suggestion as read from JSON: its ids, expiry, validation rule, creative and
 * tracker, plus three flags recording which lifecycle reports went out. The public reportFilled,
 * reportDoing and reportDone calls each run their subclass hook only on the first call per
 * instance, setting the flag before the hook runs. isApplicable checks the validation rule against
 * the packages installed on the device, and buildRequest wraps the id in a SuggestionRequest of a
 * given type.
 */
package ir.tapsell.sdk.network.suggestion;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import ir.tapsell.sdk.log.CrashReporter;
import com.google.gson.annotations.SerializedName;
import ir.tapsell.sdk.network.requestmodels.RequestInfo;
import ir.tapsell.sdk.network.requestmodels.SuggestionRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class Suggestion<T extends Creative> implements Serializable {
    @SerializedName("suggestionId")
    private UUID suggestionId;
    @SerializedName("callToActionId")
    private UUID callToActionId;
    @SerializedName("expirationTimeInMillis")
    private Long expirationTimeInMillis;
    @SerializedName("suggestionValidationRule")
    private ValidationRule validationRule;
    @SerializedName("creative")
    private T creative;
    @SerializedName("tracker")
    private Tracker tracker;
    /**
     * These flags are serialized with the other fields, so a copy written and read back through
     * Gson keeps them and does not report a stage twice.
     */
    @SerializedName("filledIsReported")
    private boolean filledIsReported = false;
    @SerializedName("doingIsReported")
    private boolean doingIsReported = false;
    @SerializedName("doneIsReported")
    private boolean doneIsReported = false;

    /**
     * The params map is always new and empty; the type is passed through unchecked, and a null
     * suggestionId is passed as is.
     */
    public SuggestionRequest buildRequest(Integer type) {
        SuggestionRequest suggestionRequest = new SuggestionRequest();
        suggestionRequest.setType(type);
        suggestionRequest.setSuggestionId(suggestionId);
        suggestionRequest.setParams(new HashMap<>());
        return suggestionRequest;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    /**
     * Setting the flag before calling onDone means a hook that throws is not run again on a later
     * call.
     */
    public void reportDone(Context context, RequestInfo requestInfo) {
        if (!doneIsReported){
            doneIsReported  = true;
            onDone(context,requestInfo);
        }
    }

    /**
     * Starts at true, so a missing rule, a null type or any type other than 2 or 3 leaves the
     * suggestion applicable.
     */
    public boolean isApplicable(Context context){
        boolean result = true;
        if (this.validationRule != null && this.validationRule.getType() != null) {
            List<ApplicationInfo> packages;
            PackageManager pm;
            switch (this.validationRule.getType()) {
                case 2:
                    // Applicable only while the package is not installed
                    if(this.validationRule.getPackageName()!=null){
                        pm = context.getPackageManager();
                        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        result = true;
                        // A linear scan over every installed application; the first exact package
                        // name match makes the suggestion not applicable.
                        for (ApplicationInfo packageInfo : packages) {
                            if(validationRule.getPackageName().equals(packageInfo.packageName)){
                                result = false;
                                break;
                            }
                        }
                    }

                    break;
                case 3:
                    // Applicable unless the installed package already has the required version; a
                    // rule without a package name matches no package.
                    pm = context.getPackageManager();
                    packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo packageInfo : packages) {
                        if(packageInfo.packageName.equals(validationRule.getPackageName())){
                            try {
                                // Example: rule version 10 with installed version 8 gives true,
                                // installed version 12 gives false, and a null or -1 rule version
                                // gives false whenever the package is installed.
                                result = !((this.validationRule.getVersionCode() == null || this.validationRule.getVersionCode() == -1) || (pm.getPackageInfo(packageInfo.packageName, 0).versionCode >= this.validationRule.getVersionCode()));
                            } catch (PackageManager.NameNotFoundException e) {
                                CrashReporter.report("AppSuggestion", e);
                            }
                            break;
                        }
                    }
                    break;
            }
        }
        return result;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public void reportFilled(Context context) {
        if (!filledIsReported){
            filledIsReported  = true;
            onFilled(context);
        }
    }

    protected abstract void onFilled(Context context);

    public Tracker getTracker() {
        return tracker;
    }

    public void reportDoing(Context context) {
        if (!doingIsReported){
            doingIsReported  = true;
            onDoing(context);
        }
    }

    protected abstract void onDoing(Context context);

    public Long getExpirationTimeInMillis() {
        return expirationTimeInMillis;
    }

    public T getCreative() {
        return creative;
    }

    protected abstract void onDone(Context context, RequestInfo requestInfo);
}

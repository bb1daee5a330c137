/*
 * Reads and writes the SDK's settings through one shared instance. Every getter and setter goes
 * through prefs, so the context fallback works the same way everywhere, and writes use apply. Int
 * settings are stored as longs and cast back on read. The promotion list is stored as JSON and
 * works with the reported-suggestion set: reporting a suggestion removes it from the list and
 * keeps it from being saved again.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import ir.tapsell.sdk.suggestion.SuggestionInfo;
import ir.tapsell.sdk.utils.AppUtils;
import ir.tapsell.sdk.utils.GsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK's settings, kept in one SharedPreferences file. A null context reads through the
 * application context that AppUtils kept; without one, getters give their default and setters do
 * nothing.
 */
public class PreferenceStore {
    /**
     * Name of the SharedPreferences file that holds every key below.
     */
    private static final String PREFS = "tapsell_preferences";
    private static final String APP_ID = "app_id";
    private static final String APP_USER_ID = "app_user_id";
    private static final String DEBUG_MODE = "debug_mode";
    private static final String PERMISSION_HANDLER = "permission_handler_config";
    private static final String ADVERTISING_ID = "advertising_id";
    private static final String LIMIT_AD_TRACKING = "limit_ad_tracking";
    private static final String TOKEN = "token";
    private static final String LAST_PROMOTION_CHECK = "last_promotion_check";
    private static final String CACHE_LIMIT_MODE = "cache_limit_mode";
    private static final String CACHE_MAX_BYTES = "cache_max_bytes";
    private static final String CACHE_PERCENTAGE = "cache_percentage";
    private static final String SAVED_KEYS = "saved_keys";
    /**
     * JSON array of SuggestionInfo entries waiting for the promotion report.
     */
    private static final String PROMOTION_ADS = "promotion_ads";
    /**
     * String set of suggestion ids already reported, checked before a suggestion joins the
     * promotion list.
     */
    private static final String REPORTED_SUGGESTIONS = "reported_suggestions";
    /**
     * The traffic total and the last reading are written together by setTraffic.
     */
    private static final String TRAFFIC_TOTAL = "traffic_total";
    private static final String TRAFFIC_LAST_READING = "traffic_last_reading";

    /**
     * Holds no state of its own; each call reads the preferences again.
     */
    private static final PreferenceStore instance = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        // Prefers the given context; the fallback lets callers without one reach the same file.
        Context c = context != null ? context : AppUtils.getContext();
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Like the other reads, returns the default when no preferences can be reached.
     */
    private String getString(Context context, String key, String def) {
        SharedPreferences p = prefs(context);
        return p == null ? def : p.getString(key, def);
    }

    private long getLong(Context context, String key, long def) {
        SharedPreferences p = prefs(context);
        return p == null ? def : p.getLong(key, def);
    }

    private SharedPreferences.Editor edit(Context context) {
        SharedPreferences p = prefs(context);
        return p == null ? null : p.edit();
    }

    /**
     * Like the other writes, does nothing when no preferences can be reached.
     */
    private void putString(Context context, String key, String value) {
        SharedPreferences.Editor e = edit(context);
        if (e != null) e.putString(key, value).apply();
    }

    private void putLong(Context context, String key, long value) {
        SharedPreferences.Editor e = edit(context);
        if (e != null) e.putLong(key, value).apply();
    }

    private void putStringSet(Context context, String key, Set<String> value) {
        SharedPreferences.Editor e = edit(context);
        if (e != null) e.putStringSet(key, value).apply();
    }

    private Set<String> getStringSet(Context context, String key) {
        SharedPreferences p = prefs(context);
        // Returns a copy, so callers can add and remove entries before writing the set back
        // without changing the set the preferences returned. An absent key gives an empty set.
        return new HashSet<>(p == null ? new HashSet<String>() : p.getStringSet(key, new HashSet<String>()));
    }

    public String getAppId(Context context) {
        return getString(context, APP_ID, null);
    }

    public void setAppId(Context context, String appId) {
        putString(context, APP_ID, appId);
    }

    public String getAppUserId(Context context) {
        return getString(context, APP_USER_ID, null);
    }

    public void setAppUserId(Context context, String userId) {
        putString(context, APP_USER_ID, userId);
    }

    public boolean isDebugMode(Context context) {
        SharedPreferences p = prefs(context);
        // With no preferences reachable, debug mode reads as off.
        return p != null && p.getBoolean(DEBUG_MODE, false);
    }

    public void setDebugMode(Context context, boolean debugMode) {
        SharedPreferences.Editor e = edit(context);
        if (e != null) e.putBoolean(DEBUG_MODE, debugMode).apply();
    }

    /**
     * 0: permissions are not asked for, 1: READ_PHONE_STATE is asked for, 2: asked for, and a
     * blocked permission leads to the settings screen. Asking is the default.
     */
    public int getPermissionHandlerConfig(Context context) {
        // The setter stores a long, so the value is read as one and cast back to int.
        return (int) getLong(context, PERMISSION_HANDLER, 1);
    }

    public void setPermissionHandlerConfig(Context context, int config) {
        putLong(context, PERMISSION_HANDLER, config);
    }

    public String getAdvertisingId(Context context) {
        return getString(context, ADVERTISING_ID, null);
    }

    public void setAdvertisingId(Context context, String advertisingId) {
        putString(context, ADVERTISING_ID, advertisingId);
    }

    public void setLimitAdTrackingEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor e = edit(context);
        if (e != null) e.putBoolean(LIMIT_AD_TRACKING, enabled).apply();
    }

    public String getToken(Context context) {
        return getString(context, TOKEN, null);
    }

    public void saveToken(Context context, String token) {
        putString(context, TOKEN, token);
    }

    /**
     * Null until a promotion check has finished once.
     */
    public Long getLastPromotionCheckTime(Context context) {
        // -1 marks that no time is stored; any negative value reads as null.
        long time = getLong(context, LAST_PROMOTION_CHECK, -1);
        return time < 0 ? null : time;
    }

    public void setLastPromotionCheckTime(Context context, long time) {
        putLong(context, LAST_PROMOTION_CHECK, time);
    }

    public int getCacheLimitMode(Context context, int def) {
        // Stored as a long like the permission setting and cast back; def is returned when the key
        // is absent.
        return (int) getLong(context, CACHE_LIMIT_MODE, def);
    }

    public void setCacheLimitMode(Context context, int mode) {
        putLong(context, CACHE_LIMIT_MODE, mode);
    }

    public long getCacheMaxBytes(Context context, long def) {
        return getLong(context, CACHE_MAX_BYTES, def);
    }

    public void setCacheMaxBytes(Context context, long maxBytes) {
        putLong(context, CACHE_MAX_BYTES, maxBytes);
    }

    public long getCachePercentage(Context context, long def) {
        return getLong(context, CACHE_PERCENTAGE, def);
    }

    public void setCachePercentage(Context context, long percentage) {
        putLong(context, CACHE_PERCENTAGE, percentage);
    }

    /**
     * Adds the non-null strings to the stored set.
     */
    public void save(Context context, String[] keys) {
        if (keys == null) return;
        // The whole set is read, changed and written back.
        Set<String> stored = getStringSet(context, SAVED_KEYS);
        for (String key : keys) if (key != null) stored.add(key);
        putStringSet(context, SAVED_KEYS, stored);
    }

    public void remove(Context context, String[] keys) {
        if (keys == null) return;
        Set<String> stored = getStringSet(context, SAVED_KEYS);
        // Null keys, and keys that are not stored, change nothing.
        stored.removeAll(Arrays.asList(keys));
        putStringSet(context, SAVED_KEYS, stored);
    }

    /**
     * Keeps a shown suggestion for the promotion report, once per suggestion id, unless it was
     * reported already.
     */
    public void save(Context context, SuggestionInfo info) {
        // A null info, a null id, or an id already reported saves nothing.
        if (info == null || info.getSuggestionId() == null
                || getStringSet(context, REPORTED_SUGGESTIONS).contains(info.getSuggestionId().toString()))
            return;
        // Rebuilds the list without any older entry for the same id and then appends the new one,
        // so each id appears once and holds its latest info.
        List<SuggestionInfo> list = new ArrayList<>();
        for (SuggestionInfo kept : getPromotionAds(context))
            if (!info.getSuggestionId().equals(kept.getSuggestionId())) list.add(kept);
        list.add(info);
        putString(context, PROMOTION_ADS, GsonHelper.getCustomGson().toJson(list));
    }

    public SuggestionInfo[] getPromotionAds(Context context) {
        // An absent key reads as an empty JSON array, and a null parse result also gives an empty
        // array.
        SuggestionInfo[] ads = GsonHelper.getCustomGson().fromJson(getString(context, PROMOTION_ADS, "[]"), SuggestionInfo[].class);
        return ads == null ? new SuggestionInfo[0] : ads;
    }

    /**
     * A reported suggestion leaves the promotion list and is not kept again.
     */
    public void saveReportedSuggestion(Context context, UUID suggestionId) {
        Set<String> reported = getStringSet(context, REPORTED_SUGGESTIONS);
        // The id must not be null, since it is turned into text here.
        reported.add(suggestionId.toString());
        putStringSet(context, REPORTED_SUGGESTIONS, reported);
        // The same filter that save uses drops the reported entry from the promotion list.
        List<SuggestionInfo> list = new ArrayList<>();
        for (SuggestionInfo kept : getPromotionAds(context))
            if (!suggestionId.equals(kept.getSuggestionId())) list.add(kept);
        putString(context, PROMOTION_ADS, GsonHelper.getCustomGson().toJson(list));
    }

    public long getTrafficTotal(Context context) {
        // Zero until setTraffic first runs.
        return getLong(context, TRAFFIC_TOTAL, 0);
    }

    public long getLastTrafficReading(Context context) {
        return getLong(context, TRAFFIC_LAST_READING, 0);
    }

    public void setTraffic(Context context, long total, long lastReading) {
        SharedPreferences.Editor e = edit(context);
        // Both values go into one apply, so they are saved together.
        if (e != null) e.putLong(TRAFFIC_TOTAL, total).putLong(TRAFFIC_LAST_READING, lastReading).apply();
    }
}

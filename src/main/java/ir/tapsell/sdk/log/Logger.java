/*
 * Writes debug logs to Android Log under the tag "B4A" or "Tapsell", and only while debug mode is
 * on. Under Unity, each message also goes to TapsellUnity.debugLog. The flag is read once from
 * PreferenceStore and then cached, and setDebugEnabled can override it at any time.
 */
package ir.tapsell.sdk.log;

import android.util.Log;

import ir.tapsell.sdk.PreferenceStore;
import ir.tapsell.sdk.TapsellUnity;
import ir.tapsell.sdk.report.DebugConfig;

public class Logger {
    /**
     * The tag is fixed once, when the class loads.
     */
    private static final String tag = DebugConfig.isB4A() ? "B4A" : "Tapsell";
    private static Boolean debugEnabled = null;

    public static void setDebugEnabled(boolean value) {
        debugEnabled = value;
    }

    private static boolean isDebugEnabled() {
        if (debugEnabled == null)
            debugEnabled = PreferenceStore.getInstance().isDebugMode(null);
        return debugEnabled;
    }

    public static void error(String message) {
        error(tag, message);
    }

    public static void error(String tag, String message) {
        if (isDebugEnabled()) {
            // long messages are logged in chunks of 1000 characters
            int length = 1000;
            // Example: 2500 characters are logged as 0–1000, 1000–2000 and 2000–2500. An exact
            // multiple such as 2000 also runs a last pass that logs an empty string. Unity
            // receives the whole message once.
            for (int i = 0; i <= message.length() / length; i++) {
                int start = i * length;
                int end = (i + 1) * length;
                end = end > message.length() ? message.length() : end;
                Log.e(tag, message.substring(start, end));
            }
            if (DebugConfig.isUnity()) TapsellUnity.debugLog(message);
        }
    }

    public static void log(String message) {
        if (isDebugEnabled()) {
            Log.i(tag, message);
            if (DebugConfig.isUnity()) TapsellUnity.debugLog(message);
        }
    }

    public static void warning(String message) {
        warning(tag, message);
    }

    public static void warning(String tag, String message) {
        if (isDebugEnabled()) {
            Log.w(tag, message);
            if (DebugConfig.isUnity()) TapsellUnity.debugLog(message);
        }
    }
}

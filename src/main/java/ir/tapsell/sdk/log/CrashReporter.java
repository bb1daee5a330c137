package ir.tapsell.sdk.log;

import android.util.Log;

/**
 * Reports a throwable caught inside the SDK by logging its message and stack trace.
 */
public class CrashReporter {
    public static void report(Throwable throwable) {
        report("CrashReporter", throwable);
    }

    public static void report(String tag, Throwable throwable) {
        // String.valueOf prints a null throwable as null instead of throwing.
        Logger.error(tag, String.valueOf(throwable) + "\n" + Log.getStackTraceString(throwable));
    }
}

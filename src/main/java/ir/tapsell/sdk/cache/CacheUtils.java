/*
 * Builds the video cache settings: a "videos" folder under the app's internal files directory and
 * a limit of 10, which VideoDownloader passes to CacheCleaner.trim. A null context logs an error
 * and returns null.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;

import ir.tapsell.sdk.log.Logger;

import java.io.File;

public class CacheUtils {
    public static CacheOptions getCacheOptions(Context context) {
        if (context == null) {
            Logger.error("null context for cache options");
            return null;
        }

        File cacheDir = new File(context.getFilesDir(), "videos");
        int cacheLimit = 10;

        return new CacheOptions(cacheDir, cacheLimit);
    }

    public static class CacheOptions {
        public File directory;
        public int limit;

        /**
         * Leaves directory null and limit 0; VideoDownloader skips trimming when the limit is 0.
         */
        public CacheOptions() {
        }

        public CacheOptions(File directory, int limit) {
            this.directory = directory;
            this.limit = limit;
        }

        public File getDirectory() {
            return directory;
        }

        public int getLimit() {
            return limit;
        }
    }

}

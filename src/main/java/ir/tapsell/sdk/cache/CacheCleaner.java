package ir.tapsell.sdk.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the newest files of the cache directory and deletes the rest. Temp files of running
 * downloads are left alone.
 */
class CacheCleaner {
    static void trim(File directory, int limit) {
        File[] files = directory.listFiles();
        // Null when the directory is missing or unreadable; nothing is deleted then.
        if (files == null) return;
        List<File> cached = new ArrayList<>();
        for (File file : files)
            if (file.isFile() && !file.getName().startsWith("Temp")) cached.add(file);
        // Newest first; with limit 3 and five files, the two oldest are deleted.
        cached.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = limit; i < cached.size(); i++) cached.get(i).delete();
    }
}

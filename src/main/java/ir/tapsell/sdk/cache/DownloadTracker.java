package ir.tapsell.sdk.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets one download run per URL at a time; acquire waits while the URL is being downloaded.
 */
class DownloadTracker {
    private final Set<String> active = new HashSet<>();

    synchronized void acquire(String url) throws InterruptedException {
        while (active.contains(url)) wait();
        active.add(url);
    }

    synchronized void release(String url) {
        active.remove(url);
        notifyAll();
    }
}

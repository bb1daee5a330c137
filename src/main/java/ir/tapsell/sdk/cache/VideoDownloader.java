/*
 * Downloads a video into a cache directory on a pool of four worker threads. Each download holds
 * its url through tracker.acquire and tracker.release. download reuses an existing file and gives
 * up when the network is unavailable. Otherwise it streams the body into a "Temp"-prefixed file,
 * renames it to the final name on success and tries up to three times. While streaming, the worker
 * reports progress to DownloadMonitor and sleeps between reads to keep to the CacheLimits limit.
 * With a listener, download returns null at once and the worker reports the result; without one,
 * the caller blocks until the file is ready.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import ir.tapsell.sdk.log.CrashReporter;
import ir.tapsell.sdk.utils.DeviceUtils;
import ir.tapsell.sdk.network.api.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class VideoDownloader {
    /**
     * tracker.acquire runs while this lock is held, so while one caller waits for a url, all other
     * download calls wait at the synchronized block, even for different urls.
     */
    private static final Object syncLock = new Object();
    /**
     * One permit guards creation of the instance; volatile lets threads that skip the lock see the
     * finished instance.
     */
    private static final Semaphore instanceLock = new Semaphore(1);
    private static volatile VideoDownloader instance = null;

    /**
     * The second null check, made while the single semaphore permit is held, keeps two racing
     * threads from both constructing an instance. An interrupted wait still takes the permit
     * before going on.
     */
    public static VideoDownloader getInstance() {
        if (instance == null) {
            try {
                instanceLock.acquire();
            } catch (InterruptedException ie) {
                CrashReporter.report(ie);
                instanceLock.acquireUninterruptibly();
            }
            if (instance == null)
                instance = new VideoDownloader();
            instanceLock.release();
        }
        return instance;
    }

    private DownloadTracker tracker = new DownloadTracker();
    /**
     * At most four downloads stream at once; further submissions wait in the executor's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);


    private VideoDownloader() {
    }

    /**
     * If check is true, an existing file is fetched again when DeviceUtils.shouldRedownload says
     * so; downloadCache always passes false. A cacheLimit of 0 turns off trimming. Returns the
     * finished file, or null on failure, and always null once the work is handed to a worker for a
     * listener.
     */
    private File download(Context context, String url, final String fileName, File directory, boolean check, final int cacheLimit, final DownloadListener downloadListener) {
        final File completeVideoFile;
        File cacheResult = null;


        // This exit comes before the url is acquired, so nothing needs releasing; the listener may
        // be handed a null url.
        if (context == null || url == null || fileName == null || directory == null) {
            if (downloadListener != null)
                downloadListener.onError(url);
            return cacheResult;
        }

        synchronized (syncLock) {
            try {
                tracker.acquire(url);
            } catch (InterruptedException ie) {
                CrashReporter.report(ie);
                // Without the url's lock the download does not start.
                if (downloadListener != null) downloadListener.onError(url);
                return null;
            }
        }

        if (!directory.exists()) {
            directory.mkdirs();
        }
        completeVideoFile = new File(directory, fileName);
        // Each early exit below releases the url before calling the listener, so the listener may
        // start another download of the same url straight away.
        if (completeVideoFile.exists() && (!check || !DeviceUtils.shouldRedownload(context))) {
            tracker.release(url);
            if (downloadListener != null) {
                downloadListener.onComplete(url, completeVideoFile);
            }
            return completeVideoFile;
        }

        if (!HttpClient.getInstance().isNetworkAvailable(context)) {
            tracker.release(url);
            if (downloadListener != null) downloadListener.onUnavailable(url);
            return null;
        }

        DownloadMonitor.getInstance();

        // The body is written under a temporary name so a partial download never sits under the
        // final name. A leftover temp file, for example from an interrupted earlier run, is
        // deleted here.
        final File outputFile = new File(directory, "Temp" + fileName);

        if (outputFile.isFile())
            outputFile.delete();

        Future<File> future = executor.submit(new Callable<File>() {
            @Override
            public File call() {
                URL completeURL;
                URLConnection connection;
                InputStream is = null;
                FileOutputStream fos = null;
                // Up to three attempts. After each failure the partial temp file is deleted and
                // both streams are closed before the next try.
                for (int i = 0; i < 3; i++) {
                    try {
                        completeURL = new URL(url);
                        connection = completeURL.openConnection();
                        // The connect timeout is 4 minutes and the read timeout is 60 minutes.
                        connection.setConnectTimeout(4 * 60 * 1000);
                        connection.setReadTimeout(60 * 60 * 1000);
                        connection.setRequestProperty("connection", "close");
                        connection.connect();

                        long contentLength = connection.getContentLength();
                        is = connection.getInputStream();
                        fos = new FileOutputStream(outputFile);
                        byte[] buf = new byte[2048];
                        int n, total;


                        total = 0;
                        DownloadMonitor.getInstance().reset();
                        int currentDownload = 0;
                        long lastDownloadSleepTime = 0, lastDownloadStartTime = SystemClock.elapsedRealtime();
                        long currentTime = lastDownloadStartTime;
                        long loopStartTime = currentTime;
                        n = is.read(buf);
                        total += n;
                        while (n >= 0) {
                            // Checked once per 2048-byte read. The streams are closed and the temp
                            // file stays on disk until the next download with the same name
                            // deletes it.
                            if (Thread.currentThread().isInterrupted()) {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (Throwable it) {
                                        CrashReporter.report(it);
                                    }
                                    is = null;
                                }
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (Throwable it) {
                                        CrashReporter.report(it);
                                    }
                                    fos = null;
                                }
                                downloadListener.onError(url);
                                return null;
                            }
                            fos.write(buf, 0, n);
                            n = is.read(buf);
                            total += n;
                            // Reports once more than 50 KB has arrived since the last report.
                            // Example: total 60000 with currentDownload 0 exceeds 51200, so the
                            // monitor gets 60000 bytes, the elapsed time and the sleep time, and
                            // then the counters restart from there.
                            if (total - currentDownload > 50 * 1024) {
                                DownloadMonitor.getInstance().reportChunk(total - currentDownload, SystemClock.elapsedRealtime() - lastDownloadStartTime, lastDownloadSleepTime);
                                lastDownloadSleepTime = 0;
                                lastDownloadStartTime = SystemClock.elapsedRealtime();
                                currentDownload = total;
                            }

                            // throttle the download according to the configured cache limit
                            currentTime = SystemClock.elapsedRealtime();
                            // Throttling is worked out about every 100 ms, from the length of the
                            // window just read.
                            if (currentTime - loopStartTime > 100) {
                                long availableBandwidth = DownloadMonitor.getInstance().getBandwidth();
                                if (availableBandwidth > 0) {
                                    Pair<Integer, Long> limit = CacheLimits.getLimit(context);
                                    if (limit != null && limit.first != null && limit.first != CacheLimits.MODE_NO_LIMIT) {
                                        long sleepRatio;
                                        // sleepRatio is the percent of time to spend downloading.
                                        // Percentage mode uses the stored value as is. Byte mode
                                        // uses limit.second as a share of the bandwidth, capped at
                                        // 100. Example: limit 200 and bandwidth 800 give
                                        // 200*100/800 = 25.
                                        if (limit.first == CacheLimits.MODE_PERCENTAGE)
                                            sleepRatio = limit.second;
                                        else if (limit.first == CacheLimits.MODE_MAX_BYTES)
                                            sleepRatio = ((limit.second > availableBandwidth) ? availableBandwidth : limit.second) * 100 / availableBandwidth;
                                        else
                                            sleepRatio = -1;
                                        // Clamping to 10..100 keeps the divisor below nonzero,
                                        // limits a sleep to 9 windows, and turns the -1 of an
                                        // unknown mode into 10.
                                        if (sleepRatio < 10)
                                            sleepRatio = 10;
                                        else if (sleepRatio > 100)
                                            sleepRatio = 100;
                                        if (sleepRatio < 100) {
                                            // Example: ratio 25 after a 120 ms window gives
                                            // 120*75/25 = 360 ms of sleep, so downloading fills
                                            // 120 of every 480 ms, which is 25%.
                                            long sleep = (currentTime - loopStartTime) * (100 - sleepRatio) / sleepRatio;
                                            lastDownloadSleepTime += sleep;
                                            try {
                                                Thread.sleep(sleep);
                                            } catch (Throwable it) {
                                                CrashReporter.report(it);
                                            }
                                        }
                                    }

                                }
                                // The window restarts after the sleep, so sleep time is not
                                // counted as download time in the next measurement.
                                loopStartTime = SystemClock.elapsedRealtime();
                            }
                        }
                        try {
                            fos.flush();
                            fos.close();
                        } catch (Throwable it) {
                            CrashReporter.report(it);
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Throwable it) {
                                CrashReporter.report(it);
                            }
                            is = null;
                        }

                        // Only a fully read body reaches this rename to the final name; failures
                        // before it leave no file under that name.
                        outputFile.renameTo(completeVideoFile);
                        if (downloadListener != null) {
                            // With a listener, the worker trims the cache and releases the url
                            // itself. Without one, the caller does both after future.get().
                            if (cacheLimit != 0) CacheCleaner.trim(directory, cacheLimit);
                            tracker.release(url);
                            downloadListener.onComplete(url, completeVideoFile);
                        }
                        return completeVideoFile;
                    } catch (Throwable ex) {
                        CrashReporter.report(ex);
                        try {
                            outputFile.delete();
                        } catch (Throwable it) {
                            CrashReporter.report(it);
                        }

                        if (is != null) {
                            try {
                                is.close();
                            } catch (Throwable it) {
                                CrashReporter.report(it);
                            }
                            is = null;
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Throwable it) {
                                CrashReporter.report(it);
                            }
                            fos = null;
                        }

                        CrashReporter.report(ex);
                        // Moves to the next attempt; after the third failure the loop ends.
                        continue;
                    }
                }
                // Without a listener, the caller releases the url after future.get() returns null.
                if (downloadListener != null) {
                    tracker.release(url);
                    downloadListener.onError(url);
                }
                return null;
            }
        });

        // Without a listener, this thread waits for the worker, and a null result skips trimming.
        // The url stays locked until the worker is done.
        if (downloadListener == null) {
            // An interrupted wait or a failed task leaves cacheResult null, so trimming is skipped
            // and the url is still released below.
            try {
                cacheResult = future.get();
            } catch (InterruptedException ie) {
                CrashReporter.report(ie);
            } catch (ExecutionException ee) {
                CrashReporter.report(ee);
            }
            if (cacheResult != null) {
                if (cacheLimit != 0) CacheCleaner.trim(directory, cacheLimit);
            }
            tracker.release(url);
        }

        return cacheResult;
    }

    public void downloadCache(Context context, String url, CacheUtils.CacheOptions cacheOptions, String md5, DownloadListener downloadListener) {
        // The md5 is used as the file name, and check is false, so a file already cached under
        // that name is always reused. cacheOptions must not be null.
        download(context, url, md5, cacheOptions.getDirectory(), false, cacheOptions.getLimit(), downloadListener);
    }


    /**
     * Callbacks run on the calling thread for early exits and on a worker thread once a download
     * has started.
     */
    public interface DownloadListener {
        void onComplete(String url, File file);

        void onError(String url);

        void onUnavailable(String url);
    }

}

/*
 * Keeps a list of network requests and sends them one at a time from a background loop until the
 * list is empty. The single instance loads the list from a JSON file in a private app directory
 * and writes back every add, removal or reorder, deleting the file once the list is empty. Each
 * send attempt runs on a single-thread executor while the worker thread blocks for its result, and
 * a failed attempt pauses the loop for a minute.
 */
package ir.tapsell.sdk.network.queue;

import android.content.Context;

import ir.tapsell.sdk.log.CrashReporter;
import ir.tapsell.sdk.network.api.ApiClient;
import ir.tapsell.sdk.network.api.ApiResponse;
import ir.tapsell.sdk.network.api.HttpClient;
import ir.tapsell.sdk.cache.JsonFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class RequestQueue {
    /**
     * One permit, so only one thread at a time can pass the second null check in getInstance and
     * build the instance.
     */
    private static final Semaphore semaphore = new Semaphore(1);
    private static File queueFile = null;
    private static volatile RequestQueue instance = null;
    /**
     * Guards compound steps on pendingRequests, such as check-then-get and remove-then-insert,
     * which the synchronized list alone would not make atomic.
     */
    private static final Object lock = new Object();
    /**
     * Static, so it outlives the instance; null until loadQueue or saveQueue first assigns it, and
     * every list assigned to it is a Collections.synchronizedList.
     */
    private static List<NetworkRequest> pendingRequests;
    /**
     * While true, startWorker returns without starting a thread; the worker resets it just before
     * it exits.
     */
    private volatile boolean started = false;
    private ExecutorService executor;

    private RequestQueue(Context context) {
        executor = Executors.newSingleThreadExecutor();
        loadQueue(context);
        startWorker(context);
    }

    /**
     * Double-checked creation through a one-permit semaphore. If acquire is interrupted, the
     * permit is still taken before the code goes on.
     */
    public static RequestQueue getInstance(Context context) {
        if (instance == null) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                CrashReporter.report(e);
                semaphore.acquireUninterruptibly();
            }
            if (instance == null) {
                instance = new RequestQueue(context);
            }
            semaphore.release();
        }
        return instance;
    }

    /**
     * getDir with mode 0 already creates the private directory when missing, so mkdirs runs only
     * if it is still absent.
     */
    private static File createQueueFile(Context context) {
        File dir = context.getDir("Requests", 0);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "QueuedRequests.sr");
    }

    /**
     * Writes the list to queueFile, or deletes the file when the list is empty; a list that was
     * never loaded is first replaced by an empty one. Every caller catches and reports what
     * JsonFileStore throws.
     */
    private synchronized void saveQueue(final Context context) throws Throwable {
        if (queueFile == null) {
            queueFile = createQueueFile(context);
        }
        synchronized (lock) {
            if (pendingRequests == null) {
                pendingRequests = Collections.synchronizedList(new ArrayList<NetworkRequest>());
            }
            if (pendingRequests.size() == 0) {
                queueFile.delete();

            } else {
                JsonFileStore.saveList(context, queueFile, pendingRequests);
            }
        }
    }

    /**
     * Starts the loop thread unless one is running; a null list is loaded first so the loop
     * condition has a list to read.
     */
    private synchronized void startWorker(final Context context) {
        if (pendingRequests == null) {
            loadQueue(context);
        }
        if (!started) {
            started = true;
            // The loop ends once the list is empty and started is reset; a later enqueue calls
            // startWorker again to restart it, and so does the worker for one that came in
            // between.
            new Thread(() -> {
                while (pendingRequests.size() > 0) {
                    try {
                        // Sends the newest request; on failure it is moved to the front and the worker waits a minute
                        boolean done = executor.submit(() -> {
                            ApiResponse response;
                            boolean res = false;
                            try {
                                if (pendingRequests == null || pendingRequests.size() <= 0) {
                                    return true;
                                }
                                NetworkRequest queuedRequest = null;
                                synchronized (lock) {
                                    if (pendingRequests != null && pendingRequests.size() > 0) {
                                        queuedRequest = pendingRequests.get(pendingRequests.size() - 1);
                                    }
                                }
                                if (queuedRequest != null) {
                                    response = ApiClient.execute(context, queuedRequest);
                                    // On a 401 the token is fetched again through HttpClient and
                                    // the same request is sent once more; a second 401 goes to the
                                    // retry branch.
                                    if (response != null && response.getStatusCode() != null && response.getStatusCode() == 401) {
                                        HttpClient.getInstance().fetchToken(context);
                                        response = ApiClient.execute(context, queuedRequest);
                                    }
                                    // Example: a response with status 500 is removed just like a
                                    // finished one and never retried, while a null response or a
                                    // status such as 404 is retried later.
                                    if (response != null && (response.isFinished() || response.getStatusCode() == 500 || response.getStatusCode() == -1)) {
                                        synchronized (lock) {
                                            pendingRequests.remove(queuedRequest);
                                        }
                                        try {
                                            // Saving right after each removal keeps the file in
                                            // step with the list, so a restart reloads only what
                                            // is still pending.
                                            saveQueue(context);
                                        } catch (Throwable e) {
                                            CrashReporter.report(e);
                                        }
                                        res = true;
                                    } else {
                                        synchronized (lock) {
                                            // Moving the request to the front lets the others, sent
                                            // from the end, go first after the wait.
                                            pendingRequests.remove(queuedRequest);
                                            pendingRequests.add(0, queuedRequest);
                                        }
                                        try {
                                            saveQueue(context);
                                        } catch (Throwable e) {
                                            CrashReporter.report(e);
                                        }
                                    }
                                } else {
                                    // A null request means the list emptied between checks; false
                                    // leads to the one-minute pause, after which the loop test
                                    // ends the loop.
                                    res = false;
                                }
                            } catch (Throwable e) {
                                CrashReporter.report(e);
                                res = false;
                            }
                            return res;
                        }).get();
                        if (!done) {
                            try {
                                // 60 * 1000 ms is one minute; only failed attempts wait, so
                                // successful sends follow each other without delay.
                                Thread.sleep(60 * 1000);
                            } catch (Throwable e) {
                                CrashReporter.report(e);
                            }
                        }
                    } catch (Throwable e) {
                        CrashReporter.report(e);
                    }
                }
                started = false;
                if (pendingRequests.size() > 0) startWorker(context);
            }).start();
        }
    }

    /**
     * Adds a request to the end of the list, saves the list and makes sure the worker runs; a null
     * request or context skips the add and the save.
     */
    public void enqueue(final Context context, NetworkRequest queuedRequest) {
        if (queuedRequest != null && context != null) {
            try {
                synchronized (lock) {
                    if (pendingRequests == null) {
                        try {
                            loadQueue(context);
                        } catch (Throwable e) {
                            pendingRequests = Collections.synchronizedList(new ArrayList<NetworkRequest>());
                            CrashReporter.report(e);
                        }
                    }
                }
                synchronized (lock) {
                    pendingRequests.add(queuedRequest);
                }
                try {
                    saveQueue(context);
                } catch (Throwable e) {
                    CrashReporter.report(e);
                }
            } catch (Throwable e) {
                CrashReporter.report(e);
            }
        }
        // Runs even when nothing was added, restarting a stopped worker for requests already in
        // the list.
        startWorker(context);
    }

    /**
     * Replaces the in-memory list with the file's entries in stored order; anything held before is
     * dropped, and a missing or unreadable file gives an empty list.
     */
    public synchronized void loadQueue(Context context) {
        if (queueFile == null) {
            queueFile = createQueueFile(context);
        }
        if (queueFile.getParentFile() != null && !queueFile.getParentFile().exists()) {
            queueFile.getParentFile().mkdirs();
        }
        NetworkRequest[] pendingObjects = null;
        try {
            pendingObjects = JsonFileStore.loadArray(context, queueFile, NetworkRequest[].class);
        } catch (Throwable e) {
            // a missing or unreadable file leaves the queue empty
        }
        pendingRequests = Collections.synchronizedList(new ArrayList<NetworkRequest>());
        if (pendingObjects != null) {
            for (int i = 0; i < pendingObjects.length; i++) {
                pendingRequests.add(pendingObjects[i]);
            }
        }
    }
}

package ir.tapsell.sdk.cache;

/**
 * Measures the download bandwidth, in bytes per second, from the chunks reported since the last
 * reset; time spent sleeping in a chunk is not counted as transfer time.
 */
class DownloadMonitor {
    private static final DownloadMonitor instance = new DownloadMonitor();
    private long bytes;
    private long transferMillis;

    static DownloadMonitor getInstance() {
        return instance;
    }

    synchronized void reset() {
        bytes = 0;
        transferMillis = 0;
    }

    synchronized void reportChunk(long chunkBytes, long elapsedMillis, long sleepMillis) {
        bytes += chunkBytes;
        // Clamped so a sleep longer than the chunk's time never subtracts transfer time.
        transferMillis += Math.max(0, elapsedMillis - sleepMillis);
    }

    /**
     * 0 until a chunk has been reported.
     */
    synchronized long getBandwidth() {
        if (bytes == 0) return 0;
        // 500000 bytes over 250 ms gives 2000000; max(1, …) avoids dividing by zero when all time
        // was sleep.
        return bytes * 1000 / Math.max(1, transferMillis);
    }
}

package ir.tapsell.sdk.traffic;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Process;

import ir.tapsell.sdk.PreferenceStore;

/**
 * Adds the app's network traffic since the last call to the total kept in PreferenceStore.
 */
public class NetworkTrafficReceiver {
    /**
     * Synchronized so two calls cannot read the same last reading and add its traffic twice.
     */
    public static synchronized void collectTraffic(Context context, Intent intent) {
        int uid = Process.myUid();
        long sent = TrafficStats.getUidTxBytes(uid);
        long received = TrafficStats.getUidRxBytes(uid);
        // If either counter is unsupported, nothing is stored and the last reading stays.
        if (sent == TrafficStats.UNSUPPORTED || received == TrafficStats.UNSUPPORTED) return;
        long reading = sent + received;
        long last = PreferenceStore.getInstance().getLastTrafficReading(context);
        // The counters restart with the device, so a smaller reading is all new traffic.
        long added = reading >= last ? reading - last : reading;
        // Stores the new total and this reading as the next baseline; last 5000 and reading 8000
        // add 3000.
        PreferenceStore.getInstance().setTraffic(context,
                PreferenceStore.getInstance().getTrafficTotal(context) + added, reading);
    }
}

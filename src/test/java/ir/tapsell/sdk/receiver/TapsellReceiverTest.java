/*
 * Feeds fixed per-UID byte counts through a TrafficStats shadow and sends three
 * connectivity-change broadcasts. After each broadcast it checks the traffic total that
 * PreferenceStore holds.
 */
package ir.tapsell.sdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Looper;

import ir.tapsell.sdk.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TapsellReceiverTest.UidTraffic.class)
public class TapsellReceiverTest {
    /**
     * Both overrides ignore uid and return whatever the test last stored in the static counters.
     */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        static long sent, received;

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sent;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }
    }

    @Test
    public void connectivityChangeAddsAppTrafficToStoredTotal() {
        Application app = RuntimeEnvironment.getApplication();
        long[][] readings = {{100, 50}, {300, 70}, {10, 5}};
        // The totals are 150 = 0 + 100 + 50, then 370 = 150 + 220, where a rise adds only the
        // increase, then 385 = 370 + 10 + 5, where counts that drop below the last reading are
        // added whole.
        long[] totals = {150, 370, 385};
        for (int i = 0; i < readings.length; i++) {
            UidTraffic.sent = readings[i][0];
            UidTraffic.received = readings[i][1];
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            // Robolectric queues broadcast delivery on the main looper, so idling it runs the
            // receiver before the total is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(totals[i], PreferenceStore.getInstance().getTrafficTotal(app));
        }
    }
}

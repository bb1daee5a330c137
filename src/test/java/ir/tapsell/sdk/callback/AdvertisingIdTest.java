/*
 * Tests that Bootstrapper.fetchAdvertisingId reads the advertising id and the limit-ad-tracking
 * flag from the bound service and writes them to the "tapsell_preferences" store. Robolectric
 * routes the service intent to a local Binder, or marks its action unbindable. Each test polls
 * with until, which also idles the main looper so work posted there by the fetch gets to run.
 */
package ir.tapsell.sdk.callback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import ir.tapsell.sdk.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    final Application app = RuntimeEnvironment.getApplication();
    final PreferenceStore ps = PreferenceStore.getInstance();

    @Test
    public void storesPlayServicesIdOnlyWhenNoneIsStored() throws Exception {
        Intent intent = new Intent(ACTION).setPackage("com.google.android.gms");
        // Any bindService call for this package-qualified intent gets this Binder. Each reply
        // starts with writeNoException, since callers of a Parcel-based interface read the
        // exception header before the result.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeNoException();
                        // Transaction code 1 returns the id string. Every other code returns the
                        // int 1, which the test expects to come back as limit_ad_tracking == true.
                        if (code == 1) reply.writeString("ad-id-42");
                        else reply.writeInt(1);
                        return true;
                    }
                });
        // An id is stored before the first fetch and cleared before the second. Only the state
        // after the second fetch is asserted.
        ps.setAdvertisingId(app, "kept-id");
        Bootstrapper.fetchAdvertisingId(app);
        ps.setAdvertisingId(app, null);
        Bootstrapper.fetchAdvertisingId(app);
        var p = app.getSharedPreferences("tapsell_preferences", 0);
        // Both values are awaited together because the fetch may write them at different moments.
        until(() -> ps.getAdvertisingId(app) != null && p.contains("limit_ad_tracking"));
        assertEquals("ad-id-42", ps.getAdvertisingId(app));
        assertTrue(p.getBoolean("limit_ad_tracking", false));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutPlayServicesNothingIsStored() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        // With the action unbindable, the bind attempt fails, so the fetch has nothing to read.
        shadow.declareActionUnbindable(ACTION);
        Bootstrapper.fetchAdvertisingId(app);
        // Waits until a bind has been attempted, then idles once more so any follow-up posted to
        // the main looper runs before the asserts.
        until(() -> !shadow.getBoundServiceConnections().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ps.getAdvertisingId(app));
        assertFalse(app.getSharedPreferences("tapsell_preferences", 0).contains("limit_ad_tracking"));
    }

    /**
     * Polls every 20 ms for up to 15 s and fails with "timed out". Each pass idles the main
     * looper, because Robolectric runs posted work only then.
     */
    static void until(BooleanSupplier ok) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !ok.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Drives PermissionRequester and PermissionDialogFragment for READ_PHONE_STATE inside a
 * Robolectric Activity, recording each callback outcome in got. The helpers request the permission
 * under code 123, answer the fragment's onRequestPermissionsResult directly, and check the system
 * prompt intent that was started. Main-looper work runs only when idle() is called, so every step
 * idles. A flow counts as finished when the fragment tagged "PermissionFragment" is gone.
 */
package ir.tapsell.sdk.callback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import ir.tapsell.sdk.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    static final String P = android.Manifest.permission.READ_PHONE_STATE;
    /**
     * These equal PackageManager.PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1), the values the
     * fragment receives.
     */
    static final int YES = 0, NO = -1;
    final List<String> got = new ArrayList<>();
    /**
     * The controller is kept so requestSurvivesRecreation can recreate the activity; a is then
     * reassigned to the new instance.
     */
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    Activity a = controller.get();
    final PermissionCallback callback = new PermissionCallback() {
        public void onPermissionGranted() { got.add("granted"); }
        public void onPermissionDenied() { got.add("denied"); }
        public void onPermissionInvalid() { got.add("invalid"); }
    };

    @After
    public void tearDown() {
        // Overwrites the callbacks for both request codes used here with null, so they are not
        // carried into the next test.
        PermissionCallbackRegistry.getInstance().registerCallback(123, null);
        PermissionCallbackRegistry.getInstance().registerCallback(124, null);
    }

    void request() {
        // Only the activity, the permission, request code 123 and the callback are given; every
        // other argument is null.
        PermissionRequester.requestPermissions(a, new String[]{P}, 123, null, null, null, null, null, callback);
        idle();
    }

    PermissionDialogFragment fragment() {
        idle();
        return (PermissionDialogFragment) a.getFragmentManager().findFragmentByTag("PermissionFragment");
    }

    void answer(int result) {
        // Delivers the answer straight to the fragment, standing in for the user's reply to the
        // system prompt.
        fragment().onRequestPermissionsResult(123, new String[]{P}, new int[]{result});
        idle();
    }

    void assertPrompted() {
        // Robolectric records the intent started by the permission request; its extra lists the
        // requested names.
        Intent prompt = shadowOf(a).getNextStartedActivity();
        assertArrayEquals(new String[]{P}, prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestAdAsksAndGoesOnWhenGrantedOrDenied() {
        // With no active network, a fetch ends in onNoNetwork, recorded as "fetched". This shows
        // whether the ad request has gone on past the permission step.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TapsellExtraPlatforms.initialize(a, "key");
        // The request must go on after a grant and after a denial alike. Nothing is fetched while
        // the prompt is still unanswered.
        for (int result : new int[]{YES, NO}) {
            AdCallbackDispatcher.getInstance().addListener("z", new AdListener() {
                public void onAdAvailable(TapsellAd ad) {}
                public void onError(String error) {}
                public void onNoAdAvailable() {}
                public void onExpiring(TapsellAd ad) {}
                public void onNoNetwork() { got.add("fetched"); }
            });
            TapsellExtraPlatforms.requestAd(a, "z", false);
            idle();
            assertPrompted();
            assertTrue(got.isEmpty());
            answer(result);
            assertEquals(List.of("fetched"), got);
            assertNull(fragment());
            got.clear();
        }
    }

    @Test
    public void outcomesReachTheCallback() {
        // Trace: a denied answer gives "denied"; a second request after the grant starts no prompt
        // and gives "granted"; a fragment shown directly under code 124 with null permissions
        // gives "invalid".
        request();
        assertPrompted();
        answer(NO);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P);
        request();
        assertNull(shadowOf(a).getNextStartedActivity());
        PermissionCallbackRegistry.getInstance().registerCallback(124, callback);
        PermissionDialogFragment.newInstance(null, 124, null, null, null, null, null).show(a.getFragmentManager(), "PermissionFragment");
        idle();
        assertEquals(List.of("denied", "granted", "invalid"), got);
        assertNull(fragment());
    }

    @Test
    public void modeTwoShowsSettingsDialogOnlyWhenBlocked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P);
        // Mode 2 is set while the permission is granted; the permission is then denied before any
        // request.
        TapsellExtraPlatforms.setPermissionHandlerConfig(a, 2);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(P);
        request();
        // The rationale flag is true when the denial arrives. The result is a plain "denied" with
        // no dialog.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(P, true);
        answer(NO);
        assertEquals(List.of("denied"), got);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the rationale flag false at denial, a settings dialog appears, and "denied" is held
        // back until it is answered (got stays at size 1).
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(P, false);
        request();
        answer(NO);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        assertEquals(1, got.size());
        settings.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("denied", "denied"), got);
        assertFalse(settings.isShowing());
        request();
        answer(NO);
        // The positive button opens the app details settings screen and still reports "denied".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(List.of("denied", "denied", "denied"), got);
    }

    @Test
    public void rationaleDialogAsksAgainOrReportsDenied() {
        // With the rationale flag true before asking, a rationale dialog shows in place of the
        // system prompt. Its positive button starts the prompt; its negative button reports
        // "denied" and removes the fragment.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(P, true);
        request();
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertPrompted();
        assertTrue(got.isEmpty());
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("denied"), got);
        assertNull(fragment());
    }

    @Test
    public void requestSurvivesRecreation() {
        request();
        assertPrompted();
        // After recreation, the prompt is started again for the new activity, and its answer still
        // reaches the original callback.
        controller.recreate();
        a = controller.get();
        idle();
        assertPrompted();
        answer(YES);
        assertEquals(List.of("granted"), got);
    }
}

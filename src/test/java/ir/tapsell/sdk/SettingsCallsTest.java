/*
 * Drives the settings calls of TapsellExtraPlatforms against one ad built from JSON, with no
 * server involved. Debug mode and the app user id are expected to round-trip. The
 * permission-handler config and ad showing are expected to depend on READ_PHONE_STATE being
 * granted. A cached ad is expected to show until it is removed, either by object or by id.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.network.suggestion.InterstitialSuggestion;
import ir.tapsell.sdk.utils.GsonHelper;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsCallsTest {
    static final String P = android.Manifest.permission.READ_PHONE_STATE;
    final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    final TapsellAd ad = new TapsellAd("settings-zone", GsonHelper.getCustomGson().fromJson(
            "{\"suggestionId\":\"5f0c2a9e-61d4-4c38-9a57-3c1b2d7e8f10\"}", InterstitialSuggestion.class), null);

    /**
     * Undoes static state the tests may leave behind: the ad in both caches, and the Logger debug
     * flag, which is set back to null through reflection.
     */
    @After
    public void tearDown() throws Exception {
        TapsellExtraPlatforms.removeCachedAd(ad);
        AdManager.removeAd(ad);
        Field debug = Logger.class.getDeclaredField("debugEnabled");
        debug.setAccessible(true);
        debug.set(null, null);
    }

    /**
     * Asks to show the ad and drains the main looper so the launch runs; it counts as shown only
     * when the next started activity carries this ad's id in its ad_id extra.
     */
    boolean shows() {
        TapsellExtraPlatforms.showAd(a, ad.getId(), true, false, 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(a).getNextStartedActivity();
        return started != null && ad.getId().equals(started.getStringExtra("ad_id"));
    }

    int config() {
        return PreferenceStore.getInstance().getPermissionHandlerConfig(a);
    }

    @Test
    public void settingsRoundTrip() {
        TapsellExtraPlatforms.setDebugMode(a, true);
        assertTrue(TapsellExtraPlatforms.isDebugMode(a));
        TapsellExtraPlatforms.setDebugMode(a, false);
        assertFalse(TapsellExtraPlatforms.isDebugMode(a));
        TapsellExtraPlatforms.setAppUserId(a, "player-7");
        assertEquals("player-7", TapsellExtraPlatforms.getAppUserId(a));
        assertEquals("3.0.29", TapsellExtraPlatforms.getVersion());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void permissionDependentCallsNeedTheGrant() throws Exception {
        // Puts the ad straight into AdManager's private readyAds map under its zone, so readiness
        // does not wait on any network request.
        Field ready = AdManager.class.getDeclaredField("readyAds");
        ready.setAccessible(true);
        ((Map<String, TapsellAd>) ready.get(null)).put(ad.getZoneId(), ad);
        TapsellExtraPlatforms.cacheAd(ad);
        // Without the grant, both setters are expected to leave the stored config at 0, and the ad
        // is expected to be neither ready nor shown.
        TapsellExtraPlatforms.setPermissionHandlerConfig(a, 2);
        assertEquals(0, config());
        TapsellExtraPlatforms.setAutoHandlePermissions(a, true);
        assertEquals(0, config());
        assertFalse(TapsellExtraPlatforms.isAdReadyToShow(a, ad.getZoneId()));
        assertFalse(shows());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P);
        TapsellExtraPlatforms.setPermissionHandlerConfig(a, 2);
        assertEquals(2, config());
        // With the grant, turning auto handling on is expected to store 1 and turning it off to
        // store 0, replacing the 2 set just before.
        TapsellExtraPlatforms.setAutoHandlePermissions(a, true);
        assertEquals(1, config());
        TapsellExtraPlatforms.setAutoHandlePermissions(a, false);
        assertEquals(0, config());
        assertTrue(TapsellExtraPlatforms.isAdReadyToShow(a, ad.getZoneId()));
        assertTrue(shows());
    }

    @Test
    public void cachedAdIsShownUntilRemoved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P);
        TapsellExtraPlatforms.cacheAd(ad);
        assertTrue(shows());
        TapsellExtraPlatforms.removeCachedAd(ad);
        assertFalse(shows());
        TapsellExtraPlatforms.cacheAd(ad);
        TapsellExtraPlatforms.removeCachedAdWithId(ad.getId());
        assertFalse(shows());
    }
}

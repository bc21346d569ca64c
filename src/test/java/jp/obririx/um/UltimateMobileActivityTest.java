/*
 * Launches UltimateMobileActivity under Robolectric the way the home screen would, then checks
 * what start-up and the input handlers leave behind. That covers Unity's current activity, the
 * static key tables of OverrideUnity and BleManager, the location permission request, and the deep
 * link saved in Adjust's preferences. Each test builds its own activity through launch(), after
 * setting the static tables to known values where a reset must show.
 */
package jp.obririx.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.obririx.um.ble.BleManager;
import jp.obririx.um.usb.OverrideUnity;

@RunWith(RobolectricTestRunner.class)
public class UltimateMobileActivityTest {
    /**
     * Uses the app's own launcher intent from the package manager, so the activity gets the intent
     * a tap on its icon gives; setup() runs create, start and resume before the activity is
     * returned.
     */
    private static UltimateMobileActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(UltimateMobileActivity.class, launcher).setup().get();
    }

    /** Adjust keeps a link it was handed before it was started; null when it was handed none. */
    private static String adjustLink() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE)
                .getString("deeplink_url", null);
    }

    @Test
    public void launcherStartsUnityUsbAndBle() {
        // Both tables get values the activity must replace: a stale pressed A key and no BLE
        // table. The asserts below then prove that launching clears one and allocates the other.
        OverrideUnity.AndroidKeyCode[KeyEvent.KEYCODE_A] = true;
        BleManager.AndroidKeyCode = null;
        UltimateMobileActivity activity = launch();
        assertSame(activity, UnityPlayer.currentActivity);
        assertFalse(OverrideUnity.AndroidKeyCode[KeyEvent.KEYCODE_A]);
        assertNotNull(BleManager.AndroidKeyCode);
        // No permission was granted beforehand, so start-up requests coarse location, and it is
        // the first permission in that request.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void keysReachUsbOverrideThenUnity() {
        UltimateMobileActivity activity = launch();
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(OverrideUnity.AndroidKeyCode[KeyEvent.KEYCODE_A]);
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertFalse(OverrideUnity.AndroidKeyCode[KeyEvent.KEYCODE_A]);
    }

    @Test
    public void adjustLinksReachAdjustOthersDoNot() {
        Context context = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("obririxumadjust://launch?adj_t=x"));
        // The manifest routes this scheme to the activity, so such a link can start the app as
        // well as arrive through onNewIntent.
        assertEquals(UltimateMobileActivity.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        UltimateMobileActivity activity = launch();
        // Only the adjust scheme is stored: an obririxum link leaves the preference empty, a
        // launch with an adjust link stores it, and a later adjust link through onNewIntent
        // replaces it.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obririxum://open?stage=3")));
        assertNull(adjustLink());
        Robolectric.buildActivity(UltimateMobileActivity.class, link).setup();
        assertEquals("obririxumadjust://launch?adj_t=x", adjustLink());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obririxumadjust://new")));
        assertEquals("obririxumadjust://new", adjustLink());
    }
}

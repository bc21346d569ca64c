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
    private static UltimateMobileActivity launch(Uri data) {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(UltimateMobileActivity.class, launcher.setData(data)).setup().get();
    }

    /** Adjust keeps a link it was handed before it was started; null when it was handed none. */
    private static String adjustLink() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE)
                .getString("deeplink_url", null);
    }

    @Test
    public void launcherStartsUnityUsbAndBle() {
        OverrideUnity.AndroidKeyCode[KeyEvent.KEYCODE_A] = true;
        BleManager.AndroidKeyCode = null;
        UltimateMobileActivity activity = launch(null);
        assertSame(activity, UnityPlayer.currentActivity);
        assertFalse(OverrideUnity.AndroidKeyCode[KeyEvent.KEYCODE_A]);
        assertNotNull(BleManager.AndroidKeyCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void keysReachUsbOverrideThenUnity() {
        UltimateMobileActivity activity = launch(null);
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(OverrideUnity.AndroidKeyCode[KeyEvent.KEYCODE_A]);
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertFalse(OverrideUnity.AndroidKeyCode[KeyEvent.KEYCODE_A]);
    }

    @Test
    public void adjustLinksReachAdjustOthersDoNot() {
        UltimateMobileActivity activity = launch(Uri.parse("https://example.com/other"));
        assertNull(adjustLink());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obririxum://adjust/new?adj_t=x")));
        assertEquals("obririxum://adjust/new?adj_t=x", adjustLink());
        launch(Uri.parse("obririxum://adjust/launch"));
        assertEquals("obririxum://adjust/launch", adjustLink());
    }
}

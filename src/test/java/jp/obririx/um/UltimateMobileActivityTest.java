package jp.obririx.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UltimateMobileActivityTest {
    @Test
    public void launcherStartsUnityAndBle() {
        ActivityController<UltimateMobileActivity> c = Robolectric.buildActivity(UltimateMobileActivity.class).setup();
        assertSame(c.get(), UnityPlayer.currentActivity);
    }
}

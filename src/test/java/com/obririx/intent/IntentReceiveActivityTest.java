/*
 * Checks that a VIEW link with the game's scheme reaches IntentReceiveActivity and that the link
 * is kept in Plugin for the game to read. It also checks that the activity then starts the game's
 * main activity and finishes.
 */
package com.obririx.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {
    @Test
    public void viewLinkIsKeptForTheGameAndRelaunchesTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("obririxum://open?stage=3"));
        // Resolution goes through the manifest, so this fails if the intent filter no longer
        // matches the scheme.
        assertEquals(IntentReceiveActivity.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        IntentReceiveActivity activity = Robolectric.buildActivity(IntentReceiveActivity.class, view).setup().get();
        assertEquals("obririxum://open?stage=3", Plugin.GetInitializeUrl());
        // Runs main-looper tasks that are due within the next 10 ms; the relaunch is expected
        // among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("jp.obririx.um.UltimateMobileActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Plugin.ClearInitializeUrl();
        // Clearing leaves an empty string, not null.
        assertEquals("", Plugin.GetInitializeUrl());
    }
}

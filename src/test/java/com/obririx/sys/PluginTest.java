/*
 * Robolectric tests for Plugin's static API for the game. They cover stored settings that must
 * outlive a process restart, clipboard access from the UI and game threads, memory figures, device
 * facts, opening a web page, and the JSON callback to the game object with debug logging on and
 * off. Each test starts from a fresh activity and a cleared Plugin singleton. Per-process memory
 * comes from the ProcessMemory shadow, whose fixed numbers make the expected megabyte values
 * exact.
 */
package com.obririx.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginTest.ProcessMemory.class)
public class PluginTest {
    /** Robolectric's host gives no per-process memory; this one gives the app's process 2 MB private, 4 MB PSS, 1 MB shared, any other twice that. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Only the app's own pid gets the base figures, so a result taken from any other
            // process shows up doubled. The dalvik fields are in kilobytes: 2048, 4096 and 1024 KB
            // are 2, 4 and 1 MB.
            int times = pids[0] == Process.myPid() ? 1 : 2;
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPrivateDirty = 2048 * times;
            info.dalvikPss = 4096 * times;
            info.dalvikSharedDirty = 1024 * times;
            return new Debug.MemoryInfo[] {info};
        }
    }

    private Activity activity;

    /** The game's process starts again: a new activity and a new Plugin over the same storage. */
    private void restart() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Clearing the static m_instance makes the next Plugin call build a new instance, which
        // must reload its settings from storage rather than from memory.
        Field instance = Plugin.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        restart();
    }

    @Test
    public void storedSettingsSurviveARestart() throws Exception {
        // The serial is read before any setter runs; equality after the restart shows that it is
        // kept, not regenerated.
        long serial = Plugin.GetSerial();
        Plugin.SetScheme("scheme://");
        Plugin.SetAdxId("adx");
        Plugin.SetInitializeUrl("scheme://init");
        Plugin.SetId("user");
        Plugin.SetToken("token");
        Plugin.SetSoundOff(true);
        Plugin.SetBgmVolume(0.25f);
        Plugin.SetSeVolume(0.5f);
        Plugin.SetInfoDialog(true);
        Plugin.SetCurrency("JPY");
        Plugin.SetInitialCurrency("USD");
        Plugin.SetDeepParam("deep");
        Plugin.SetLanguage("fr-CA");
        // The language keeps only the part before the region.
        assertEquals("fr", Plugin.GetLanguage());
        // Changing the JVM default locale before the restart shows that GetLocale below comes from
        // the stored language: it returns fr_CA rather than en_US.
        Locale.setDefault(Locale.US);

        restart();
        assertEquals("scheme://", Plugin.GetScheme());
        assertEquals("adx", Plugin.GetAdxId());
        assertEquals("scheme://init", Plugin.GetInitializeUrl());
        assertEquals("user", Plugin.GetId());
        assertEquals("token", Plugin.GetToken());
        assertTrue(Plugin.GetSoundOff());
        assertEquals(0.25f, Plugin.GetBgmVolume(), 0f);
        assertEquals(0.5f, Plugin.GetSeVolume(), 0f);
        assertTrue(Plugin.GetInfoDialog());
        assertEquals("JPY", Plugin.GetCurrency());
        assertEquals("USD", Plugin.GetInitialCurrency());
        assertEquals("deep", Plugin.GetDeepParam());
        assertEquals(serial, Plugin.GetSerial());
        assertEquals("fr", Plugin.GetLanguage());
        assertEquals("fr_CA", Plugin.GetLocale());
        // A false value must also be stored and read back, not only the true values set above.
        Plugin.SetSoundOff(false);
        Plugin.SetInfoDialog(false);
        assertFalse(Plugin.GetSoundOff());
        assertFalse(Plugin.GetInfoDialog());
    }

    @Test
    public void clipboardCopyAndRead() {
        Plugin.ClipboardCopy("code-1234");
        assertEquals("code-1234", Plugin.GetClipboard());
    }

    @Test
    public void clipboardReadFromTheGameThreadWaitsForTheUiThread() throws Exception {
        Plugin.ClipboardCopy("code-1234");
        // GetClipboard is called from a separate thread, as the game would call it.
        FutureTask<String> read = new FutureTask<>(Plugin::GetClipboard);
        new Thread(read).start();
        while (!read.isDone()) shadowOf(Looper.getMainLooper()).idle();
        assertEquals("code-1234", read.get());
    }

    @Test
    public void memoryFigures() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Sizes are in bytes: 4096 MB total and 1024 MB free, so used memory is 4096 - 1024 = 3072
        // MB.
        info.totalMem = 4096L << 20;
        info.availMem = 1024L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(3072, Plugin.GetSystemUsedMemory());
        assertEquals(1024, Plugin.GetSystemFreeMemory());
        assertEquals(4096, Plugin.GetSystemTotalMemory());
        // From the shadow: 2048 KB private dirty is 2 MB, 4096 KB PSS is 4 MB and 1024 KB shared
        // dirty is 1 MB. The string puts PSS in parentheses after the private figure.
        assertEquals(2, Plugin.GetAppUsedMemory());
        assertEquals(4, Plugin.GetAppUsedAllMemory());
        assertEquals(1, Plugin.GetAppUsedSharedMemory());
        assertEquals("2(4)", Plugin.GetAppMemoryString());
    }

    @Test
    public void appMemoryIsThisAppsOwnProcess() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activity.getPackageManager()).installPackage(packageInfo("jp.obririx.helper"));
        ActivityManager.RunningAppProcessInfo own = am.getRunningAppProcesses().get(0);
        // A second process, with another package and the next pid, is listed after the app's own.
        // The shadow would double its figures, so unchanged values of 2, 4 and 1 show that only
        // the app's own process is measured.
        shadowOf(am).setProcesses(List.of(own, new ActivityManager.RunningAppProcessInfo("jp.obririx.helper", own.pid + 1, null)));
        assertEquals(2, Plugin.GetAppUsedMemory());
        assertEquals(4, Plugin.GetAppUsedAllMemory());
        assertEquals(1, Plugin.GetAppUsedSharedMemory());
    }

    @Test
    public void deviceFacts() {
        assertEquals(Build.VERSION.RELEASE, Plugin.GetOsVersion());
        // Both values equal 35, the SDK level these tests run at.
        assertEquals(35, Plugin.GetOsVersionNum());
        assertEquals(35, Plugin.GetBuildVersion());
        assertEquals("1.0", Plugin.GetVersionName());
        assertEquals(Build.MODEL, Plugin.GetDeviceName());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, Plugin.GetWidthPixels());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, Plugin.GetHeightPixels());
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, Plugin.GetDensityDpi());
        assertTrue(Plugin.GetDensity() > 0 && Plugin.GetScaledDensity() > 0 && Plugin.GetXdpi() > 0 && Plugin.GetYdpi() > 0);
        // No root marker package is installed yet; installing the supersu package below is enough
        // to flip the result.
        assertFalse(Plugin.GetRootDevice());
        shadowOf(activity.getPackageManager()).installPackage(packageInfo("eu.chainfire.supersu"));
        assertTrue(Plugin.GetRootDevice());
        // Only the format is checked: 32 lowercase hex digits.
        assertTrue(Plugin.GetDeviceHash().matches("[0-9a-f]{32}"));
    }

    /**
     * Builds a minimal PackageInfo, with a matching ApplicationInfo, to pass to installPackage.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void showWebViewOpensTheUrl() {
        // The URL is opened through an ACTION_VIEW intent started from the current activity.
        Plugin.ShowWebView("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void callBackReachesTheGameObjectAndDebugModeSwitchesLogs() throws Exception {
        Plugin.SetGameObject("GameMain");
        Plugin.callBack("buy", 1, "ok");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // The newest "Unity" log line records the message; the JSON argument is the text between
        // the first '(' and the final character.
        String last = logs.get(logs.size() - 1).msg;
        assertTrue(last, last.startsWith("UnitySendMessage GameMain.CallBack("));
        JSONObject json = new JSONObject(last.substring(last.indexOf('(') + 1, last.length() - 1));
        assertEquals("buy", json.getString("function"));
        assertEquals(1, json.getInt("return"));
        assertEquals("ok", json.getString("result"));

        // Logger.d output must appear only while debug mode is on; the mode is turned off again at
        // the end.
        Plugin.SetDebugMode(false);
        Logger.d("hidden");
        Plugin.SetDebugMode(true);
        Logger.d("shown");
        Plugin.SetDebugMode(false);
        String all = ShadowLog.getLogsForTag("Unity").toString();
        assertFalse(all.contains("hidden"));
        assertTrue(all.contains("shown"));
    }
}

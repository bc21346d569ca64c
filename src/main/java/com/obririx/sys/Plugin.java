/*
 * Gives the Unity game device, display, memory, clipboard and stored-setting queries through one
 * lazily built instance; most capitalized static methods just forward to the matching instance
 * method, so callers need no object. Stored settings such as scheme, IDs, token, volumes, currency
 * and deep parameter are passed to a SystemData built on the current Unity activity, while display
 * values come from metrics read once when the instance is made. Clipboard reads and the memory
 * string run on the UI thread while the caller blocks, and results come back through fields.
 * Messages for the game go out through callBack to the object named by SetGameObject.
 */
package com.obririx.sys;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class Plugin {
	/**
	 * Built on the first getInstance call, which needs UnityPlayer.currentActivity already set,
	 * because the constructor reads its window and builds SystemData from it.
	 */
	private static Plugin m_instance;

	/**
	 * Static, yet assigned in the constructor, so they hold values only after getInstance has run
	 * once; every forwarding static method goes through getInstance first.
	 */
	private static SystemData m_system;
	/**
	 * Read once at construction, so a later rotation or resize isn't reflected in the density and
	 * pixel getters.
	 */
	private static DisplayMetrics m_metrics;
	/**
	 * Target object for callBack messages; SetGameObject has to be called before any callBack.
	 */
	private static String m_gameObject = "";

	private Plugin() {
		m_system = new SystemData(UnityPlayer.currentActivity);

		m_metrics = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
	}

	public static Plugin getInstance() {
		if (m_instance == null) {
			m_instance = new Plugin();
		}

		return m_instance;
	}

	public String getScheme() {
		return m_system.getScheme();
	}

	public void setScheme(String scheme) {
		m_system.setScheme(scheme);
	}

	public String getAdxId() {
		return m_system.getAdxId();
	}

	public void setAdxId(String id) {
		m_system.setAdxId(id);
	}

	public String getInitializeUrl() {
		return m_system.getInitializeUrl();
	}
	
	public void setInitializeUrl(String url) {
		m_system.setInitializeUrl(url);
	}

	/**
	 * Switches Logger output for the whole process, not only for this class.
	 */
	public void setDebugMode(boolean mode) {
		Logger.onDebugMode(mode);
	}

	/**
	 * Posts the write and returns without waiting; a read posted later from the same thread is
	 * queued after it, so it sees the new text.
	 */
	public void onSetClipboard(final String text) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setClip(text);
			}
		});
	}

	public String onGetClipboard() {
		runOnUiThreadAndWait(new Runnable() {
			@Override
			public void run() {
				getClip();
			}
		});
		// getClip writes m_message only when a primary clip exists; with no clip, the text from
		// the previous read, or the initial empty string, is returned.
		return m_message;
	}

	// Runs the task on the UI thread and returns once it has run, so a caller on the game's
	// thread reads what the task set
	private static void runOnUiThreadAndWait(final Runnable task) {
		// When called on the UI thread, runOnUiThread runs the task at once, so the latch is
		// already at zero before await and the call does not block.
		final CountDownLatch done = new CountDownLatch(1);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				task.run();
				done.countDown();
			}
		});
		try {
			// An interrupt ends the wait early and is swallowed, so the caller may read the field
			// before the task has written it.
			done.await();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Replaces the primary clip with one plain-text item labelled text_data; onSetClipboard runs
	 * it on the UI thread.
	 */
	private void setClip(String text) {
		ClipboardManager cbm = (ClipboardManager) UnityPlayer.currentActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData.Item item = new ClipData.Item(text);

		String[] mimeType = new String[1];
		mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
		ClipData cd = new ClipData(
				new ClipDescription("text_data", mimeType),
				item);
		cbm.setPrimaryClip(cd);
	}

	/**
	 * Hand-off between getClip on the UI thread and onGetClipboard on the calling thread; the
	 * latch in runOnUiThreadAndWait orders the write before the read.
	 */
	String m_message = "";

	private String getClip() {
		ClipboardManager cbm = (ClipboardManager) UnityPlayer.currentActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData cd = null;
		if (cbm != null) {
			cd = cbm.getPrimaryClip();
		}
		String text = "";
		if (cd != null) {
			// Only the first item is read; if its text is null an empty string is stored, which
			// still replaces the previous value.
			ClipData.Item item = cd.getItemAt(0);
			if (item != null && item.getText() != null) {
				text = item.getText().toString();
			}
			m_message = text;
		}

		return text;
	}

	public int onGetSystemUsedMemory() {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memInfo);
		long total = memInfo.totalMem;
		long avail = memInfo.availMem;
		// These lines reach the log only in debug mode, because Logger.i does nothing otherwise.
		Logger.i("total[MB] = " + (total / (1024 * 1024)));
		Logger.i("avail[MB] = " + (avail / (1024 * 1024)));
		// Total and available are each cut to whole MB before subtracting: a total of
		// 3,000,000,000 bytes gives 2861 and 1,200,000,000 available gives 1144, so 1717 is
		// returned.
		return ((int) (total / (1024 * 1024)) - (int) (avail / (1024 * 1024)));
	}

	public int onGetSystemFreeMemory() {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memInfo);
		long total = memInfo.totalMem;
		long avail = memInfo.availMem;
		Logger.i("total[MB] = " + (total / (1024 * 1024)));
		Logger.i("avail[MB] = " + (avail / (1024 * 1024)));
		// Available memory from the same snapshot, divided by 1024*1024 and truncated to whole MB.
		return ((int) (avail / (1024 * 1024)));
	}

	public int onGetSystemTotalMemory() {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memInfo);
		long total = memInfo.totalMem;
		long avail = memInfo.availMem;
		Logger.i("total[MB] = " + (total / (1024 * 1024)));
		Logger.i("avail[MB] = " + (avail / (1024 * 1024)));
		return ((int) (total / (1024 * 1024)));
	}

	/**
	 * Scans the running processes but sets a result only for this app's own pid; it stays 0 if
	 * that pid isn't listed or its process name isn't an installed package name.
	 */
	public int onGetAppUsedMemory() {
		int ret = 0;
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager mPackageManager = UnityPlayer.currentActivity.getPackageManager();
		List<RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();

		// Keyed by pid, so processes are visited in ascending pid order, and a repeated pid keeps
		// the last name put.
		Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		for (RunningAppProcessInfo runningAppProcessInfo : appProcessList) {
			pidMap.put(runningAppProcessInfo.pid,
					runningAppProcessInfo.processName);
		}

		Iterator<Integer> iterator = pidMap.keySet().iterator();
		while (iterator.hasNext()) {
			int pid = iterator.next();
			int[] myMempid = new int[] { pid };
			Debug.MemoryInfo[] memoryInfoArray = am
					.getProcessMemoryInfo(myMempid);
			for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
				try {
					// Only processes that belong to an installed package are counted, and of
					// those only this app's own
					mPackageManager.getApplicationInfo(pidMap.get(myMempid[0]), 0);

					if (pid == android.os.Process.myPid()) {
						// getTotalPrivateDirty is in kB, so dividing by 1024 gives whole MB:
						// 153600 kB becomes 150.
						ret = (pidMemoryInfo.getTotalPrivateDirty() / 1024);
					}
				} catch (Exception e) {
					// A process name that isn't a package raises NameNotFoundException and that
					// process is skipped; the message shows only in debug mode.
					Logger.e("Error");
				}
			}
		}
		return ret;
	}

	/**
	 * Same scan as onGetAppUsedMemory, but reports this process's total PSS in MB.
	 */
	public int onGetAppUsedAllMemory() {
		int ret = 0;
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager mPackageManager = UnityPlayer.currentActivity.getPackageManager();
		List<RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();

		Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		for (RunningAppProcessInfo runningAppProcessInfo : appProcessList) {
			pidMap.put(runningAppProcessInfo.pid,
					runningAppProcessInfo.processName);
		}

		Iterator<Integer> iterator = pidMap.keySet().iterator();
		while (iterator.hasNext()) {
			int pid = iterator.next();
			int[] myMempid = new int[] { pid };
			Debug.MemoryInfo[] memoryInfoArray = am
					.getProcessMemoryInfo(myMempid);
			for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
				try {
					mPackageManager.getApplicationInfo(pidMap.get(myMempid[0]), 0);

					if (pid == android.os.Process.myPid()) {
						// PSS adds private pages to each shared page's share among the processes
						// using it, given in kB before the divide.
						ret = (pidMemoryInfo.getTotalPss() / 1024);
					}
				} catch (Exception e) {
					Logger.e("Error");
				}
			}
		}
		return ret;
	}

	/**
	 * Same scan again, reporting this process's shared dirty memory in MB.
	 */
	public int onGetAppUsedSharedMemory() {
		int ret = 0;
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager mPackageManager = UnityPlayer.currentActivity.getPackageManager();
		List<RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();

		Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		for (RunningAppProcessInfo runningAppProcessInfo : appProcessList) {
			pidMap.put(runningAppProcessInfo.pid,
					runningAppProcessInfo.processName);
		}

		Iterator<Integer> iterator = pidMap.keySet().iterator();
		while (iterator.hasNext()) {
			int pid = iterator.next();
			int[] myMempid = new int[] { pid };
			Debug.MemoryInfo[] memoryInfoArray = am
					.getProcessMemoryInfo(myMempid);
			for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
				try {
					mPackageManager.getApplicationInfo(pidMap.get(myMempid[0]), 0);

					if (pid == android.os.Process.myPid()) {
						ret = (pidMemoryInfo.getTotalSharedDirty() / 1024);
					}
				} catch (Exception e) {
					Logger.e("Error");
				}
			}
		}
		return ret;
	}

	/**
	 * Last result of onGetAppMemoryString as private dirty MB followed by PSS MB in brackets;
	 * being static, it carries over between calls.
	 */
	public static String m_memory = "0(0)";

	public String onGetAppMemoryString() {
		runOnUiThreadAndWait(new Runnable() {
			@Override
			public void run() {
				ActivityManager am = (ActivityManager) UnityPlayer.currentActivity
						.getSystemService(Context.ACTIVITY_SERVICE);
				int[] myMempid = new int[] { android.os.Process.myPid() };
				Debug.MemoryInfo[] memoryInfoArray = am
						.getProcessMemoryInfo(myMempid);
				for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
					// With 150 MB private dirty and 210 MB PSS this becomes 150(210); only one pid
					// is queried, so the loop runs for that process alone.
					m_memory = (pidMemoryInfo.getTotalPrivateDirty() / 1024)
							+ "("
							+ (pidMemoryInfo.getTotalPss() / 1024)
							+ ")";
				}
			}
		});
		// If the wait was cut short before the task ran, the previous string comes back.
		return m_memory;
	}

	public void setId(String id) {
		m_system.setUserId(id);
	}

	public String getId() {
		return m_system.getUserId();
	}

	public void setToken(String token) {
		m_system.setUserToken(token);
	}

	public String getToken() {
		return m_system.getUserToken();
	}

	/**
	 * HMAC-MD5 of this device's MAC string under the fixed key shown, as 32 lowercase hex
	 * characters, or an empty string if the hash can't be computed.
	 */
	public String getDeviceHash() {
		return (new GetDeviceHash()).get(
				UnityPlayer.currentActivity, "SWFC");
	}

	public boolean getSoundOff() {
		return m_system.getSoundOff();
	}

	public void setSoundOff(boolean soundOff) {
		// Stored as an int, 1 for true and 0 for false.
		m_system.setSoundOff(soundOff ? 1 : 0);
	}

	public float getBgmVolume() {
		return m_system.getBgmVolume();
	}

	public void setBgmVolume(float volume) {
		m_system.setBgmVolume(volume);
	}

	public float getSeVolume() {
		return m_system.getSeVolume();
	}

	public void setSeVolume(float volume) {
		m_system.setSeVolume(volume);
	}

	public boolean getInfoDialog() {
		// True only when the stored value is exactly 1; any other value reads as false.
		return m_system.getInfoDialog() == 1 ? true : false;
	}

	public void setInfoDialog(boolean flag) {
		m_system.setInfoDialog(flag ? 1 : 0);
	}

	public String getCurrency() {
		return m_system.getCurrency();
	}

	public void setCurrency(String currency) {
		m_system.setCurrency(currency);
	}

	public String getInitialCurrency() {
		return m_system.getInitialCurrency();
	}

	public void setInitialCurrency(String currency) {
		m_system.setInitialCurrency(currency);
	}

	public String getLocale() {
		Locale locale = Locale.getDefault();

		// The device's default locale, not a stored value, with language and country joined by an
		// underscore, such as ja_JP.
		return locale.toString();
	}

	/**
	 * Reads the device default, so a value given to setLanguage doesn't show here; for ja_JP this
	 * returns ja.
	 */
	public String getLanguage() {
		Locale locale = Locale.getDefault();

		return locale.getLanguage();
	}

	public void setLanguage(String language) {
		m_system.setLanguage(language);
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Same value as getBuildVersion.
	 */
	public int getOsVersionNum() {
		return Build.VERSION.SDK_INT;
	}

	public String getVersionName() {
		String ret;
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		PackageInfo packageInfo;

		try {
			packageInfo = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
			ret = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e.toString());
			// Fallback so callers still get a version string when the package info isn't found.
			ret = "1.0";
		}
		return (ret);
	}

	public String getDeviceName() {
		return Build.MODEL;
	}

	public String getDeepParam() {
		return m_system.getDeepParam();
	}
	
	public void setDeepParam(String deepParam) {
		m_system.setDeepParam(deepParam);
	}

	public long getSerial() {
		return m_system.getSerial();
	}

	public float getDensity() {
		return m_metrics.density;
	}

	public int getDensityDpi() {
		return m_metrics.densityDpi;
	}

	public int getHeightPixels() {
		return m_metrics.heightPixels;
	}

	public int getWidthPixels() {
		return m_metrics.widthPixels;
	}

	public float getScaledDensity() {
		return m_metrics.scaledDensity;
	}

	public float getXdpi() {
		return m_metrics.xdpi;
	}

	public float getYdpi() {
		return m_metrics.ydpi;
	}

	public int getBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * True when either of the two listed package names is installed; each is checked on its own,
	 * so a missing first package doesn't skip the second check.
	 */
	public boolean getRootDevice() {
		boolean ret = false;

		try {
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo( "com.noshufou.android.su", 0 );
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo( "eu.chainfire.supersu", 0 );
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return (ret);
	}

	/**
	 * From here on, each forwarding static method builds the instance on first use, so whichever
	 * runs first needs currentActivity set.
	 */
	public static String GetScheme() {
		return(getInstance().getScheme());
	}

	public static void SetScheme(String scheme) {
		getInstance().setScheme(scheme);
	}

	public static String GetAdxId() {
		return getInstance().getAdxId();
	}

	public static void SetAdxId(String id) {
		getInstance().setAdxId(id);
	}

	public static String GetInitializeUrl() {
		return getInstance().getInitializeUrl();
	}
	
	public static void SetInitializeUrl(String url) {
		getInstance().setInitializeUrl(url);
	}

	public static void SetDebugMode(boolean mode) {
		getInstance().setDebugMode(mode);
	}

	/**
	 * Only stores the name; nothing is checked until callBack sends to it.
	 */
	public static void SetGameObject(String gameObject) {
		m_gameObject = gameObject;
	}

	public static void ClipboardCopy(String text) {
		getInstance().onSetClipboard(text);
	}

	public static String GetClipboard() {
		return getInstance().onGetClipboard();
	}

	public static int GetSystemUsedMemory() {
		return getInstance().onGetSystemUsedMemory();
	}

	public static int GetSystemFreeMemory() {
		return getInstance().onGetSystemFreeMemory();
	}

	public static int GetSystemTotalMemory() {
		return getInstance().onGetSystemTotalMemory();
	}

	public static int GetAppUsedMemory() {
		return getInstance().onGetAppUsedMemory();
	}

	public static int GetAppUsedAllMemory() {
		return getInstance().onGetAppUsedAllMemory();
	}

	public static int GetAppUsedSharedMemory() {
		return getInstance().onGetAppUsedSharedMemory();
	}

	public static String GetAppMemoryString(){
		return getInstance().onGetAppMemoryString();
	}

	public static void SetId(String id) {
		getInstance().setId(id);
	}

	public static String GetId(){
		return getInstance().getId();
	}

	public static void SetToken(String token) {
		getInstance().setToken(token);
	}
	
	public static String GetToken(){
		return getInstance().getToken();
	}

	public static String GetDeviceHash() {
		return getInstance().getDeviceHash();
	}

	public static boolean GetSoundOff () {
		return getInstance().getSoundOff();
	}

	public static void SetSoundOff (boolean soundOff) {
		getInstance().setSoundOff(soundOff);
	}

	public static float GetBgmVolume () {
		return getInstance().getBgmVolume();
	}

	public static void SetBgmVolume (float volume) {
		getInstance().setBgmVolume(volume);
	}

	public static float GetSeVolume () {
		return getInstance().getSeVolume();
	}

	public static void SetSeVolume (float volume) {
		getInstance().setSeVolume(volume);
	}

	public static boolean GetInfoDialog () {
		return getInstance().getInfoDialog();
	}

	public static void SetInfoDialog (boolean flag) {
		getInstance().setInfoDialog(flag);
	}

	public static String GetCurrency () {
		return getInstance().getCurrency();
	}

	public static void SetCurrency(String currency) {
		getInstance().setCurrency(currency);
	}

	public static String GetInitialCurrency () {
		return getInstance().getInitialCurrency();
	}

	public static void SetInitialCurrency(String currency) {
		getInstance().setInitialCurrency(currency);
	}

	public static String GetLocale () {
		return getInstance().getLocale();
	}

	public static String GetLanguage () {
		return getInstance().getLanguage();
	}

	public static void SetLanguage(String language) {
		getInstance().setLanguage(language);
	}

	public static String GetOsVersion () {
		return getInstance().getOsVersion();
	}

	public static int GetOsVersionNum () {
		return getInstance().getOsVersionNum();
	}

	public static String GetVersionName () {
		return getInstance().getVersionName();
	}

	public static String GetDeviceName () {
		return getInstance().getDeviceName();
	}

	public static String GetDeepParam () {
		return getInstance().getDeepParam();
	}
	
	public static void SetDeepParam (String deepParam) {
		getInstance().setDeepParam(deepParam);
	}
	
	public static long GetSerial () {
		return getInstance().getSerial();
	}

	public static float GetDensity () {
		return getInstance().getDensity();
	}

	public static int GetDensityDpi () {
		return getInstance().getDensityDpi();
	}

	public static int GetHeightPixels () {
		return getInstance().getHeightPixels();
	}

	public static int GetWidthPixels () {
		return getInstance().getWidthPixels();
	}

	public static float GetScaledDensity () {
		return getInstance().getScaledDensity();
	}

	public static float GetXdpi () {
		return getInstance().getXdpi();
	}

	public static float GetYdpi () {
		return getInstance().getYdpi();
	}

	public static int GetBuildVersion () {
		return getInstance().getBuildVersion();
	}

	public static boolean GetRootDevice () {
		return getInstance().getRootDevice();
	}


	public static void ShowWebView(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// CLEAR_TOP affects only a target activity already in the task's back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			UnityPlayer.currentActivity.startActivity(intent);
		} catch (Exception e) {
			// Any failure, such as no activity able to handle the URI, is logged only in debug
			// mode and otherwise ignored.
			Logger.e(e.toString());
		}
	}

	public static void callBack(String message) {
		// Calls the CallBack method on the object named by SetGameObject, with the message as its
		// single string argument.
		UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", message);
	}

	public static void callBack(String function , int ret , String message) {
		JSONObject mJson = new JSONObject();
		try {
			mJson.put("function" , function);
			mJson.put("return" , ret);
			mJson.put("result" , message);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}
		// Sends the JSON even after a put failure, holding whatever was added: ("GetId", 0, "ok")
		// gives keys function "GetId", return 0 and result "ok".
		callBack(mJson.toString());
	}
	
}

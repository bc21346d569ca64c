/*
 * Unity player activity that, on creation, runs the USB OverrideUnity hooks and reads the manifest
 * meta-data "use_ble" and "url_scheme_adjust". It enables the BLE hooks only when that flag is
 * positive. Deep links from the launch intent or from later intents are passed to the Adjust SDK
 * when they start with the configured scheme. Key presses go to the USB hooks before the base
 * class handles them.
 */
package jp.obririx.um;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.adjust.sdk.Adjust;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.obririx.um.usb.OverrideUnity;

public class UltimateMobileActivity extends KonamiIabUnityPlayerActivity{
	public static final String TAG = "UltimateMobileActivity";

	/**
	 * This field is static, so it outlives a single instance; while it is null, reportReengagement
	 * ignores every link.
	 */
	private static String url_scheme_adjust = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate called!");
		super.onCreate(savedInstanceState);
		OverrideUnity.onCreate();

		boolean use_ble = false;
		// A missing meta-data bundle throws here, leaving use_ble false and the scheme null;
		// getInt returns 0 for an absent key.
		try {
			ApplicationInfo app_info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			int use_ble_flag = app_info.metaData.getInt("use_ble");
			use_ble = use_ble_flag > 0;
			url_scheme_adjust = app_info.metaData.getString("url_scheme_adjust");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Adjustのdeep_link対応
		reportReengagement(getIntent().getData());

		Log.d(TAG, "use_ble="+use_ble);
		if (use_ble ) {
			jp.obririx.um.ble.OverrideUnity.onCreate(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent called!");
		// Links that reach an already running activity are reported the same way as the launch
		// link.
		reportReengagement(intent.getData());
	}

	private void trySendingTheDeeplink(final Uri deeplink) {
		if (Adjust.isEnabled()) {
			Adjust.appWillOpenUrl(deeplink, getApplicationContext());
		} else {
			// Adjustが有効になるまで3秒ごとに再試行する
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
						trySendingTheDeeplink(deeplink);
					} catch (InterruptedException e) {
					}
				}
			});
		}
	}

	private void reportReengagement(final Uri _deeplink) {
		if (_deeplink != null && url_scheme_adjust != null) {
			final String deeplink = _deeplink.toString();
			Log.d(TAG, "deep_link=" + deeplink);

			// The match is a plain prefix test on the whole URI string.
			if (deeplink.startsWith(url_scheme_adjust)) {
				Log.d(TAG, "THIS SCHEME is ADJUST");
				try {
					// Adjustのdeeplinkは、trySendingTheDeeplinkで送る。
					trySendingTheDeeplink(_deeplink);
					Log.d(TAG, "Adjust.appWillOpenUrl CALLED");
				} catch (Exception ex) {
					Log.d(TAG, "Adjust.appWillOpenUrl ERROR:" + ex.toString() );
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown called! keyCode="+keyCode);
		// The hook's return value is ignored; the result comes from the base class.
		OverrideUnity.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp called! keyCode="+keyCode);
		OverrideUnity.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}
}

/*
 * Wraps one SharedPreferences instance, set after construction, behind helpers that tolerate its
 * absence, and hands out process-wide request codes from a static counter shared by all instances.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * SDK 種別ごとの SharedPreferences の読み書きと、Activity 起動のリクエストコード発行。
 * SharedPreferences が null (Context 未設定) の間は、読み出しは null、書き込みは何もしません。
 */
public class ValdelixWorks {

	private static final AtomicInteger _requestCode = new AtomicInteger(0);

	private SharedPreferences _sharedPreferences;

	public ValdelixWorks() {
	}

	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		_sharedPreferences = sharedPreferences;
	}

	public SharedPreferences getSharedPreferences() {
		return _sharedPreferences;
	}

	public String getSharedPrefs(String key) {
		if (_sharedPreferences == null) {
			return null;
		}
		// The null default lets callers tell an absent key from a stored empty string.
		return _sharedPreferences.getString(key, null);
	}

	public void putSharedPrefs(String key, String value) {
		if (_sharedPreferences != null) {
			// apply() updates the in-memory values at once and writes to disk in the background,
			// so an immediate read through the same instance sees the new value.
			_sharedPreferences.edit().putString(key, value).apply();
		}
	}

	public void putSharedPrefs(String key, boolean value) {
		if (_sharedPreferences != null) {
			_sharedPreferences.edit().putBoolean(key, value).apply();
		}
	}

	public void delSharedPrefs(String key) {
		if (_sharedPreferences != null) {
			_sharedPreferences.edit().remove(key).apply();
		}
	}

	/**
	 * 起動ごとに異なるリクエストコード (1 から 0xFFFF を巡回、startActivityForResult の下位 16 ビットに収まる)。
	 */
	public static int getRequestCode() {
		// The counter starts at 0, so the first call returns 1; after 65535 (0xFFFF) the next
		// value is 1, so 0 is never returned. updateAndGet retries under contention, so concurrent
		// callers each get a distinct step.
		return _requestCode.updateAndGet(c -> c >= 0xFFFF ? 1 : c + 1);
	}
}

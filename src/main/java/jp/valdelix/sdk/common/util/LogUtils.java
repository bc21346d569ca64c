/*
 * Writes SDK debug lines and warning stack traces under one log tag.
 */
package jp.valdelix.sdk.common.util;

import android.util.Log;

/**
 * SDK のログ出力。
 */
public class LogUtils {

	private static final String TAG = "ValdelixSDK";

	public static void debug(String message) {
		// A null message is logged as the text "null".
		Log.d(TAG, String.valueOf(message));
	}

	public static void printStackTrace(Throwable e) {
		Log.w(TAG, Log.getStackTraceString(e));
	}
}

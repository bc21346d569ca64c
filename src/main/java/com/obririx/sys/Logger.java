/*
 * Writes Android log lines under one tag, each prefixed with the calling file, method and line.
 * The five level methods stay silent unless debug mode is on, while debug and exception always log
 * at error level.
 */
package com.obririx.sys;

import android.util.Log;

import java.util.regex.Pattern;

public class Logger {
	private static String LOG_TAG_KEY = "Unity";

	/**
	 * Off by default; onDebugMode changes it for every later call in the process.
	 */
	private static boolean DEBUG_MODE = false;

	public static void onDebugMode(boolean mode) {
		DEBUG_MODE = mode;
	}

	public static int v(String message) {
		if (DEBUG_MODE == true) {
			return Log.v(LOG_TAG_KEY, getInfo() + message);
		} else {
			// With debug mode off nothing is logged and 0 is returned.
			return (0);
		}
	}

	public static int d(String message) {
		if (DEBUG_MODE == true) {
			return Log.d(LOG_TAG_KEY, getInfo() + message);
		} else {
			return (0);
		}
	}

	public static int i(String message) {
		if (DEBUG_MODE == true) {
			return Log.i(LOG_TAG_KEY, getInfo() + message);
		} else {
			return (0);
		}
	}

	public static int w(String message) {
		if (DEBUG_MODE == true) {
			return Log.w(LOG_TAG_KEY, getInfo() + message);
		} else {
			return (0);
		}
	}

	public static int e(String message) {
		if (DEBUG_MODE == true) {
			return Log.e(LOG_TAG_KEY, getInfo() + message);
		} else {
			return (0);
		}
	}

	public static int debug(String message) {
		return Log.e(LOG_TAG_KEY, getInfo() + message);
	}

	static void exception(Exception e) {
		Log.e(LOG_TAG_KEY, e.toString());
		for (StackTraceElement el : e.getStackTrace()) {
			Log.e(LOG_TAG_KEY, el.toString());
		}
	}

	private static String getInfo() {
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		// Index 4 assumes exactly one logging method between the caller and getInfo; wrapping
		// these methods in another layer would report the wrapper instead.
		StackTraceElement element = ste[4];
		String fileName = element.getFileName();
		String[] parts= Pattern.compile("[\\.]+").split(fileName);

		String methodName = element.getMethodName();
		int lineNumber = element.getLineNumber();

		StringBuilder text = new StringBuilder();
		// For MainActivity.java this yields a prefix such as [MainActivity]onCreate(42), since the
		// file name is cut at its first dot.
		text.append("[").append(parts[0]).append("]")
						.append(methodName)
						.append("(").append(lineNumber).append(") ");

		return text.toString();
	}
}

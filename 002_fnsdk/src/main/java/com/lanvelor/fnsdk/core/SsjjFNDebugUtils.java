/*
 * Writes debug-level logs with a "fnsdk: " prefix on every line; openDebug forces them on and
 * closeDebug restores LogUtil's setting.
 */
package com.lanvelor.fnsdk.core;

import android.util.Log;

public class SsjjFNDebugUtils {
	
	private static boolean debugEnabled = LogUtil.isLog();

	public static void debug(String tag, String msg) {
		if (debugEnabled) {
			String s = "" + msg;
			s = s.replace("\n", "\nfnsdk: ");
			Log.d(tag, "fnsdk: " + s);
		}
	}
	
	public static void openDebug() {
		debugEnabled = true;
	}
	
	public static void closeDebug() {
		debugEnabled = LogUtil.isLog();
	}
}

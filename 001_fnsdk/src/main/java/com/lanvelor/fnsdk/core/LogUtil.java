/*
 * Each message reaches android.util.Log under one tag only while isLog is true; msg + "" turns a
 * null message into the text null.
 */
package com.lanvelor.fnsdk.core;

import android.util.Log;

/**
 * SDK 日志工具，统一使用 tag "fnsdk"，可通过 isLog 开关
 */
public class LogUtil {

	private static final String TAG = "fnsdk";

	private static boolean isLog = true;

	public static boolean isLog() {
		return isLog;
	}

	public static void i(String msg) {
		if (isLog)
			Log.i(TAG, msg + "");
	}

	public static void e(String msg) {
		if (isLog)
			Log.e(TAG, msg + "");
	}

	public static void log(String msg) {
		i(msg);
	}
}

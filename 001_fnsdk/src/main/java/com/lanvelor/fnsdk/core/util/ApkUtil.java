/*
 * The APK path comes straight from ApplicationInfo.sourceDir; the app-name lookup is passed to
 * SsjjFNUtility.
 */
package com.lanvelor.fnsdk.core.util;

import android.content.Context;

import com.lanvelor.fnsdk.core.SsjjFNUtility;

/**
 * 安装包信息
 */
public class ApkUtil {

	public static String getSrcApkPath(Context context) {
		return context.getApplicationInfo().sourceDir;
	}

	public static String getAppName(Context context) {
		return SsjjFNUtility.getAppName(context);
	}
}

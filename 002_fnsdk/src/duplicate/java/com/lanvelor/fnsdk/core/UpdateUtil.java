/*
 * Android helpers used around package updates: launching the installer for a downloaded APK,
 * formatting byte counts and millisecond durations for display, comparing dotted version strings,
 * and checking Wi-Fi and external storage. Every method is static and stateless, and each one
 * reads only its arguments and system services. Failures are reported to the user as Toasts or
 * written to the log, and the methods do not throw.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateUtil {
	/**
	 * Appending "" makes a null path become the file "null", which normally fails the existence
	 * check and returns early instead of throwing.
	 */
	public static void installApk(Context context, String filePath) {
		File file = new File(filePath + "");
		if (!file.exists()) {
			LogUtil.e("installApk err: not found " + filePath);
			return;
		}
		try {
			if (Build.VERSION.SDK_INT >= 24) { // android 7.0 及以上
				StrictMode.VmPolicy.Builder newbuilder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(newbuilder.build());
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + file.toString()),
					"application/vnd.android.package-archive");
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
			showInstallFailure(context, filePath);
		}
	}

	/**
	 * Without mounted external storage it shows a generic message; otherwise it shows the path
	 * relative to the storage root so the user can find the package by hand.
	 */
	private static void showInstallFailure(Context context, String filePath) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 没有SDCard

			String msg = "打开安装失败。您可以咨询客服，或到官网上下载新版游戏包~";
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		} else {
			if (!TextUtils.isEmpty(filePath)) {

				String fPath = filePath.replace(Environment
						.getExternalStorageDirectory().getAbsolutePath(), "");

				Toast.makeText(context, "打开安装失败。您可以到SD卡目录下:\n" + fPath + " 安装新版游戏包~",
						Toast.LENGTH_LONG).show();
				
			}
		}
	}

	public static String getStringSize(long size) {
		return getStringSize(size, true);
	}

	/**
	 * Sizes are in bytes. For example, 500 gives "500B", 1536 gives "1KB" because KB is truncated
	 * to an integer, and 2097152 gives "2.00MB".
	 */
	public static String getStringSize(long size, boolean hasUnit) {

		int kb = (int) (size / 1024);
		// The strict > means exactly 1024 KB still prints as "1024KB" and does not become
		// "1.00MB".
		if (kb > 1024) {// MB
			if (hasUnit) {
				return String.format("%.2fMB", kb / 1024f);
			}
			return String.format("%.2f", kb / 1024f);
		} else if (kb > 0) {// KB
			return kb + (hasUnit ? "KB" : "");
		} else { // B
			return size + (hasUnit ? "B" : "");
		}
	}

	/**
	 * Always formats as MB with two decimals and no unit; e.g. 1048576 gives "1.00".
	 */
	public static String getStringSizeKBNoUnit(long size) {
		int kb = (int) (size / 1024);
		return String.format("%.2f", kb / 1024f);
	}

	/**
	 * Turns milliseconds into HH:mm:ss by parsing "00:00:<seconds>" with a lenient
	 * SimpleDateFormat. For example, 75000 ms gives "00:00:75", which rolls over to "00:01:15".
	 */
	public static String getStringTime(long size) {
		int time = (int) (size / 1000);
		String startTime = "00:00:" + time;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(startTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return format.format(date);
	}

	/**
	 * 剩余的时间
	 * 
	 * @param size
	 * @return
	 */
	public static String getTimeLeftStr(long size) {
		// Same conversion as getStringTime, so 125000 ms gives "00:02:05"; the input is the time
		// remaining in milliseconds.
		int time = (int) (size / 1000);
		String startTime = "00:00:" + time;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(startTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return format.format(date);
	}

	/**
	 * On API 11+ it looks up AlertDialog's nested Builder class by reflection and uses its
	 * (Context, int theme) constructor; any reflection failure leaves builder null.
	 */
	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				Class<?>[] clsArrays = AlertDialog.class.getDeclaredClasses();
				for (Class<?> cls : clsArrays) {
					if (cls.getName().endsWith("Builder")) {
						Constructor<?> ctor = cls.getConstructor(Context.class,
								int.class);
						// 5: THEME_DEVICE_DEFAULT_LIGHT
						 builder = (AlertDialog.Builder) ctor.newInstance(context,
						 5);
						break;
					}
				}

			} catch (Exception e) {
				builder = null;
			}

		}
		// This is the fallback for old API levels, for a failed reflection call or for no matching
		// nested class.
		if (builder == null) {
			builder = new AlertDialog.Builder(context);
		}
		return builder;
	}

	/**
	 * 检查版本(supersdk格式版本号)x.y.z
	 * 
	 * @param version1
	 * @param version2
	 * @return 版本号1小于版本号2为负数
	 */
	public static int cmpVersion(String version1, String version2) {
		// A null version sorts below any non-null one, and two nulls are equal.
		if (version1 == null && version2 == null) {
			return 0;
		} else if (version1 != null && version2 == null) {
			return 1;
		} else if (version1 == null && version2 != null) {
			return -1;
		}

		int version = 0;
		String[] v1 = version1.split("\\.");
		String[] v2 = version2.split("\\.");

		int n1 = v1.length;
		int n2 = v2.length;

		int n = n1 < n2 ? n1 : n2;

		for (int i = 0; i < n; i++) {
			try {
				// Numeric parts are compared as integers, so "1.2.10" against "1.2.9" gives 10 - 9
				// = 1. The result's sign matters, but its size is only the difference of the first
				// unequal part.
				version = Integer.valueOf(v1[i]) - Integer.valueOf(v2[i]);
			} catch (NumberFormatException e) {
				// A part that is not a number falls back to String.compareTo, so "1.a" against
				// "1.b" gives a negative value.
				version = v1[i].compareTo(v2[i]);
			}

			if (version != 0) {
				break;
			}
		}

		// If every shared part is equal, the longer version wins: "1.2" against "1.2.0" gives -1.
		if (v1.length != v2.length) {
			if (version == 0) {
				version = v1.length < v2.length ? -1 : 1;
			}
		}

		return version;
	}

	/**
	 * True only when the active network is Wi-Fi and connected; no active network gives false.
	 */
	public static boolean isWifi(Context con) {
		ConnectivityManager mWifiManager = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mWifiManager.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
				&& info.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Besides returning false, it shows the "no SD card" message as a side effect.
	 */
	public static boolean checkSD(Context context) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, String.valueOf(SsjjFNLang.MSG_NOT_FOUND_SDCARD), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Opens a QQ chat through the mqqwpa URI scheme.
	 */
	public static void openOcsQQ(Activity activity) {
		try {
			String ocsQQ = "123456789";
			String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + ocsQQ
					+ "&version=1";// url为你要链接的
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(i);
			Toast.makeText(activity.getApplicationContext(), "正在为您打开QQ客服",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// Only a missing handler app, i.e. QQ not installed, gets a user-facing message; other
			// errors are just printed.
			if (e instanceof ActivityNotFoundException) {

				Toast.makeText(activity.getApplicationContext(),
						"请先安装手机QQ客户端，才能在QQ与客服聊天哦~", Toast.LENGTH_LONG)
						.show();
			}
			e.printStackTrace();
		}

	}

	/**
	 * Because the unmounted case returns -1, any requestSize of -1 or more gives false when
	 * storage is missing.
	 */
	public static boolean isSDStorageEnough(long requestSize) {
		if (getSDStorageAvailable() > requestSize) {
			return true;
		}
		return false;
	}

	public static long getSDStorageAvailable() {
		String state = android.os.Environment.getExternalStorageState();
		// -1 marks "external storage not mounted"; otherwise the free space is the available block
		// count times the block size in bytes.
		long sdcardSize = -1;
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = android.os.Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long BlockSize = sf.getBlockSize();
			long BlockCount = sf.getAvailableBlocks();
			sdcardSize = BlockCount * BlockSize;
		}
		return sdcardSize;
	}
}

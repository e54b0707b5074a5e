/*
 * Answers device, platform and storage queries and shows a toast for the dispatcher. Each public
 * method takes an FNParam and an optional FNBack and reports success with code 1; the info methods
 * also return their data directly, as JSON or as a path. The storage root is worked out on the
 * first call and kept in a field for later calls.
 */
package com.lanvelor.fnsdk.lib.impl;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import java.io.File;

public class DeviceInfoApi extends ApiClass {
	
	public void toast(final FNParam param, FNBack callback) {
		// A null param is answered with -1 and no toast is shown.
		if (param == null) {
			if (callback != null) {
				callback.onBack(-1, "param is null", null);
			}
			return;
		}
		
		// Posted to the UI thread; the success callback below does not wait for it, so it cannot
		// reflect whether the toast appeared.
		FNSDK.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context ctx = FNSDK.getContext(param);
				// "content" takes precedence over "text"; if both are missing, the msg+""
				// concatenation shows the text "null".
				String msg = param.get("content");
				if (msg == null) {
					msg = param.get("text");
				}
				if (ctx != null) Toast.makeText(ctx, msg+"", Toast.LENGTH_SHORT).show();
			}
		});
		
		if (callback != null) {
			callback.onBack(1, "succ", param);
		}
	}
	
	public String getDeviceInfo(FNParam param, FNBack callback) {
		FNParam resultParam = new FNParam();
		resultParam.put("deviceId", FNInfo.getDeviceId(FNSDK.getContext(param)));
		resultParam.put("deviceName", FNInfo.getDeviceName());
		resultParam.put("deviceType", FNInfo.getDeviceType());
		resultParam.put("networkName", FNInfo.getNetworkName(FNSDK.getContext(param)));
		resultParam.put("operatorName", SsjjFNLogManager.getInstance().getMno());
		resultParam.put("appVersion", SsjjFNLogManager.getInstance().getAppVersion());
		resultParam.put("sdkVersion", "3.1.6.7");
		resultParam.put("osVersion", Build.VERSION.RELEASE==null ? "" : Build.VERSION.RELEASE);
		Context ctx = FNSDK.getContext(param);
		// Falls back to an empty string when no context can be obtained from param.
		resultParam.put("packageName", ctx == null ? "" : ctx.getPackageName());
		
		if (callback != null) {
			callback.onBack(1, "succ", resultParam);
		}
		// The same values go to the callback as an FNParam and back to the caller as a JSON
		// string.
		return resultParam.toJson();
	}
	
	public String getPlatformInfo(FNParam param, FNBack callback) {
		FNParam resultParam = new FNParam();
		resultParam.put("fngid", FNInfo.getFNGid());
		resultParam.put("fnpid", FNInfo.getFNPid());
		resultParam.put("fnpidraw", FNInfo.getRawFNPid());
		resultParam.put("fnptag", FNInfo.getFNPTag());
		resultParam.put("fnptagraw", FNInfo.getRawFNPTag());
		resultParam.put("channelFN", FNInfo.getFNChannel());
		resultParam.put("channelSY", FNInfo.getSYChannel());
		
		if (callback != null) {
			callback.onBack(1, "succ", resultParam);
		}
		return resultParam.toJson();
	}

	private String storageRoot = null;
	public String getStorageRoot(FNParam param, FNBack callback) {
		// Computed once per instance: the external storage directory when it exists, otherwise the
		// internal data directory.
		if (storageRoot == null) {
			storageRoot = Environment.getExternalStorageDirectory().toString();
			if (!new File(storageRoot).exists()) {
				storageRoot = Environment.getDataDirectory().toString();
			}
		}
		
		if (callback != null) {
			FNParam resultParam = new FNParam();
			// Built only when a callback is given; the path is returned in either case.
			resultParam.putResult(storageRoot);
			callback.onBack(1, "succ", resultParam);
		}
		return storageRoot;
	}
	
}

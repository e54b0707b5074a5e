/*
 * Turns FNUpdateManager's numeric result codes into SsjjFNUpdateListener callbacks.
 * checkUpdateInfo requests update info. When an update exists, it hands the returned params to
 * showUpdateDialog2, whose callback reports start and cancel as force or normal variants,
 * depending on whether "force" equals "1" ignoring case. The context is cast to Activity, so
 * callers must pass one.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Context;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

public class SsjjFNUpdateManagerV2{

	/**
	 * Only the three check codes are handled; any other code produces no listener call. No update
	 * and check failure each notify the listener once.
	 */
	public static void checkUpdateInfo(final Context context, String fileName, String tag, final SsjjFNUpdateListener listener){
		Activity act = (Activity) context;
		FNUpdateManager.getInstance().getUpdateInfo(act, new SsjjFNListener() {
			@Override
			public void onCallback(int code, String sMsg, SsjjFNParams params) {
				LogUtil.i("UpdateInfo: \n" + params);
				
				boolean isForceUpdate = "1".equalsIgnoreCase(params.get("force"));
				if(code == FNUpdateManager.CODE_CHECK_HAS_UPDATE){
					showUpdateDialog2(context, params, listener);
				} else if(code == FNUpdateManager.CODE_CHECK_NO_UPDATE ) {
					LogUtil.i("cb onNotNewVersion() " + sMsg);
					listener.onNotNewVersion();
				} else if(code == FNUpdateManager.CODE_CHECK_UPDATE_FAILED ) {
					LogUtil.i("cb onCheckVersionFailure() " + sMsg);
					listener.onCheckVersionFailure();
				}
				
				
			}
		});
	}
	
	private static void showUpdateDialog2(final Context context, SsjjFNParams params, final SsjjFNUpdateListener listener){
		Activity act = (Activity) context;
		FNUpdateManager.getInstance().showUpdateDialog(act, params, new SsjjFNListener() {
			@Override
			public void onCallback(int code, String sMsg, SsjjFNParams params) {
				// The force flag is read from the params of this callback, not from the earlier
				// check result.
				boolean isForceUpdate = "1".equalsIgnoreCase(params.get("force"));
				if(code == FNUpdateManager.CODE_UPDATE_START ) {
					if(isForceUpdate) {
						LogUtil.i("cb onForceUpdateLoading() " + sMsg);
						listener.onForceUpdateLoading();
					} else {
						LogUtil.i("cb onNormalUpdateLoading() " + sMsg);
						listener.onNormalUpdateLoading();
					}
				} else if(code == FNUpdateManager.CODE_UPDATE_CANCEL ) {
					if(isForceUpdate) {
						LogUtil.i("cb onCancelForceUpdate() " + sMsg);
						listener.onCancelForceUpdate();
					} else {
						LogUtil.i("cb onCancelNormalUpdate() " + sMsg);
						listener.onCancelNormalUpdate();
					}
				} else if(code == FNUpdateManager.CODE_UPDATE_FAILED ) {
					LogUtil.i("cb onException() " + sMsg);
					listener.onException(sMsg);
				} else if(code == FNUpdateManager.CODE_UPDATE_FINISH) {
					LogUtil.i("下载完成：" + sMsg);
				}
			}
		});

	}
}

/*
 * Wraps the SDK's init, exit, update check and exit dialog, turning each listener event into an
 * FNBack code. Init state lives in fields: initCode stays -99 until the SDK's init listener fires,
 * then holds 1 or -1 with its message, so a callback registered later through setCallbackInitState
 * can still receive the outcome. init also removes dispatcher support for functions the SDK does
 * not implement, so the dispatcher's manager stops claiming them. Codes used here: 1 for success,
 * -1 for failure, -2 for a cancelled exit, and 2 and 5 to 8 for specific update and dialog
 * outcomes.
 */
package com.lanvelor.fnsdk.lib.impl;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

// sdk - 初始化、释放 api
public class SdkCoreApi extends ApiClass {
	// 初始化结果, -99 表示尚未初始化
	int initCode = -99;
	/**
	 * Set by setCallbackInitState and notified alongside init's own callback when the SDK reports
	 * a result.
	 */
	FNBack initCallback = null;
	String initMessage = "not init";
	/**
	 * Kept so the delayed replay in setCallbackInitState can return the params init was called
	 * with.
	 */
	private FNParam initParam = null;
	
	public void init(FNParam param, final FNBack callback) {
		// Cleared before calling the SDK, so a repeated init counts as pending until its listener
		// fires.
		initCode = -99;
		initMessage = "not init";
		
		initParam = param;
		// SDK初始化回调
		SsjjFNSDK.getInstance().init(FNSDK.getActivity(param), new SsjjFNInitListener() {
			@Override
			public void onSucceed() {
				onCallback(0, "succ");
			}

			@Override
			public void onFailed(String message) {
				onCallback(-1, message);
			}

			private void onCallback(int code, String message) {
				// SDK success (0) maps to 1; the failure path passes -1, which stays -1.
				int status = code == 0 ? 1 : -1;
				initCode = status;
				initMessage = message;
				// Both callbacks receive the same status, message and original param, and both
				// fire when both are set.
				if (callback != null) {
					callback.onBack(status, message, param);
				}
				if (initCallback != null) {
					initCallback.onBack(status, message, param);
				}
			}
		});
		
		// Runs as soon as the SDK init call returns, without waiting for the init listener.
		removeUnsupportedFuncs();
	}
	
	/**
	 * For each of the eight listed functions that the SDK does not support, the support entry is
	 * removed from the dispatcher's manager.
	 */
	protected static void removeUnsupportedFuncs() {
		// 移除SDK未实现的能力
		String[] funcs = new String[]{SsjjFNTag.FUNC_switchUser, SsjjFNTag.FUNC_logout, SsjjFNTag.FUNC_showBBS, SsjjFNTag.FUNC_showFloatBar, SsjjFNTag.FUNC_hideFloatBar, SsjjFNTag.FUNC_showGameCenter, SsjjFNTag.FUNC_showUserCenter, SsjjFNTag.FUNC_showPlatformExitDialog};
		for (String func: funcs) {
			if (!SsjjFNSDK.getInstance().isSurportFunc(func)) {
				ApiDispatcher.getInstance().getApiManager().removeSupport(func);
			}
		}
	}
	
	/**
	 * 设置初始化结果的回调函数
	 * 若已有初始化结果, 则延迟回调该结果
	 */
	public void setCallbackInitState(FNParam param, final FNBack callback) {
		// Replaces any earlier callback; passing null clears it.
		initCallback = callback;
		// If init has already finished, the stored result is replayed through FNSDK.post with a
		// delay of 100; while initCode is still -99 the callback just waits for the listener.
		if (callback != null && initCode != -99) {
			FNSDK.post(new Runnable() {
				@Override
				public void run() {
					callback.onBack(initCode, initMessage, initParam);
				}
			}, 100);
		}
	}
	
	/*************** 释放资源 ****************/
	
	public void release(FNParam param, final FNBack callback) {
		// The end of the SDK exit is reported as 1 with no params.
		SsjjFNSDK.getInstance().exit(new SsjjFNExitListener() {
			@Override
			public void onCompleted() {
				if (callback != null) {
					callback.onBack(1, "succ", null);
				}
			}
		});
	}
	
	/******************* 检测更新 *****************/
	
	public void checkAndUpdateVersion(FNParam param, final FNBack callback) {
		// 1 means no update, 5 and 6 mean a normal or forced update started, 7 and 8 mean one was
		// cancelled, and every failure path sends -1 with its own message.
		SsjjFNSDK.getInstance().checkAndUpdateVersion(FNSDK.getActivity(param), new SsjjFNUpdateListener() {
			@Override
			public void onNotNewVersion() {
				if (callback != null) {
					callback.onBack(1, "no update", null);
				}
			}
			
			@Override
			public void onNormalUpdateLoading() {
				if (callback != null) {
					callback.onBack(5, "start normal update", null);
				}
			}
			
			@Override
			public void onForceUpdateLoading() {
				if (callback != null) {
					callback.onBack(6, "start force update", null);
				}
			}
			
			@Override
			public void onCancelNormalUpdate() {
				if (callback != null) {
					callback.onBack(7, "cancel normal update", null);
				}
			}
			
			@Override
			public void onCancelForceUpdate() {
				if (callback != null) {
					callback.onBack(8, "cancel force update", null);
				}
			}
			
			@Override
			public void onNotSDCard() {
				if (callback != null) {
					callback.onBack(-1, "no sdcard", null);
				}
			}
			
			@Override
			public void onNetWorkError() {
				if (callback != null) {
					callback.onBack(-1, "net error", null);
				}
			}
			
			@Override
			public void onException(String errorMsg) {
				if (callback != null) {
					callback.onBack(-1, "update exception: "+errorMsg, null);
				}
			}

			@Override
			public void onCheckVersionFailure() {
				if (callback != null) {
					callback.onBack(-1, "check update fail", null);
				}
			}
		});
	}
	
	/************ 自有平台退出界面 *******************/
	
	public void showExitDialog(FNParam param, final FNBack callback) {
		// With the SDK's own dialog, exit maps to 1 and cancel to -2; otherwise code 2 tells the
		// caller to show its own exit dialog.
		if (SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_showPlatformExitDialog)) {
			SsjjFNSDK.getInstance().showPlatformExitDialog(new SsjjFNExitDialogListener() {
				@Override
				public void onExit() {
					if (callback != null) {
						callback.onBack(1, "exit app", null);
					}
				}
				
				@Override
				public void onCancel() {
					if (callback != null) {
						callback.onBack(-2, "cancel exit", null);
					}
				}
			});
		}
		else {
			if (callback != null) {
				callback.onBack(2, "show custom exit dialog", null);
			}
		}
	}
	
}

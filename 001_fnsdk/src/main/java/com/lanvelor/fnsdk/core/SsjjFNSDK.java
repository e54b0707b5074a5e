/*
 * SDK entry singleton. init() may first request the phone and storage permissions; whether they
 * are granted or denied, it then runs startInit(). startInit() resets shared state, initializes
 * the managers in a fixed order and loads the platform adapter by reflection. Function calls go to
 * FNApiRouter first and fall back to the parent adapter; a call neither handles reports code 1 to
 * the listener.
 */
package com.lanvelor.fnsdk.core;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.log2.ChannelGetter;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;
import com.lanvelor.fnsdk.core.util.permission.GrantHelper;
import com.lanvelor.fnsdk.core.util.permission.PermissionMgr;

public class SsjjFNSDK extends SsjjFNPluginAdapter {
	private static SsjjFNSDK instance = null;
	public final static String VERSION = "3.1.6.7";
	
	private SsjjFNSDK(){}
	
	/**
	 * 获取此类的实例
	 * @return 蜂鸟接口实例，SsjjFNSDK对象
	 */
	public static SsjjFNSDK getInstance(){
		// Created on the first call without locking; later calls return the same instance.
		if (instance == null){
			instance = new SsjjFNSDK();
		}
		return instance;
	}
	
	/**
	 * SDK初始化
	 * @param activity Activity
	 * @param listener SsjjFNInitListener初始化监听类
	 */
	@Override
	public void init(final Activity activity, final SsjjFNInitListener listener) {
		// 初始化资源
		EnvConfigRes.init(activity);
		
		// 是否需要跳过权限检查，如果需要，直接走startInit
		if (!EnvConfigRes.needRequestPermissionForInit) {
			startInit(activity, listener);
			return;
		}
		
		String[] needPermissions = {
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
		
		// Collects the display name of each missing permission followed by "、". With both
		// permissions missing it becomes "电话、存储空间、".
		String tips = "";
		for (String permission : needPermissions) {
			boolean check = PermissionMgr.getInstance().checkSelfPermission(activity, permission);
			if (!check) {
				tips += reportCallOrderError(permission) + "、";
			}
		}

		// Strips the trailing separator. This is skipped when nothing is missing, because
		// lastIndexOf would return -1 and substring(0, -1) would throw.
		if(!TextUtils.isEmpty(tips)){
			tips = tips.substring(0, tips.lastIndexOf("、"));
		}

		// 权限检查失败应该弹出对应所需权限描述，让玩家打开权限设置
		final String dialogMsg =
				new StringBuilder("为保证游戏正常运行，请开启")
						.append(tips)
						.append("权限，否则可能会影响游戏的正常运行。")
						.append("\n设置路径：设置->应用->")
						.append(SsjjFNUtility.getAppName(activity))
						.append("->权限->")
						.append(tips)
						.append("。")
						.toString();

		// Granted and denied both continue to startInit, so a refused permission never blocks
		// initialization. rationale supplies the prepared dialog text.
		GrantHelper helper = new GrantHelper() {
			@Override
			public void onGranted(String[] permissions) {
				LogUtil.i("onGranted permission");
				startInit(activity, listener);
			}
			
			@Override
			public void onDenied(String[] permissions) {
				LogUtil.i("onDenied permission");
				startInit(activity, listener);
			}
			
			@Override
			public String rationale(String[] permissions) {
				return dialogMsg;
			}
		};
		
		PermissionMgr.getInstance().checkPermissions(activity, needPermissions, helper);
	}
	
	/**
	 * Order matters here. Shared state is reset before any manager starts, and the log manager is
	 * initialized before the adapter is loaded. The adapter is set before the parent init and the
	 * special-adapter init, both of which receive it.
	 */
	private void startInit(final Activity activity, final SsjjFNInitListener listener) {
		long now = System.currentTimeMillis();

		// 获取用户自定义的adapter
		String fnName = "com.lanvelor.fnsdk.platform.FNAdapter";
		SsjjFNAdapter fnAdapter = null;
		
		SsjjFNConfig.getInstance().resetState();
		SsjjFNTempManager.getInstance().reset();
		SsjjFNProductIdConvertManager.getInstance().reset();
			
		EnvConfig.init();
		ChannelGetter.getInstance().initStart(activity);
		ReflectInvoker.getInstance().sendContext(activity);
		FNLog2Manager.getInstance().initStart(activity);
        
        // 初始化日志管理器
		SsjjFNLogManager.getInstance().init2(activity);
			
		try {				
			// Looks up the adapter class by its fixed name. If the class is missing or its
			// no-argument constructor fails, the stack trace is printed and null is passed to
			// setSsjjFNAdapter.
			Class<?> a = Class.forName(fnName);
			fnAdapter = (SsjjFNAdapter) a.getConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			new IllegalArgumentException("not found " + fnName);
		}
		setSsjjFNAdapter(fnAdapter);
		
		// 父类初始化
		super.init(activity, listener);
		
		// 初始化特殊接口
		SsjjFNSpecial.getInstance().init(activity, fnAdapter);

		// 初始化各个管理器
		SsjjFNTempManager.getInstance().init(activity);
		// Pairs with the initStart call near the top, closing the span that covers the managers
		// initialized in between.
		ChannelGetter.getInstance().initEnd(activity);
		
		// 放到最后初始化
		ReflectInvoker.getInstance().sendContextAlt(activity);
		
		LogUtil.i("init end, " + (System.currentTimeMillis() - now) + "ms");
	}
	
	/**
	 * Activity的onDestroy生命周期方法调用
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after the parent teardown and hides the splash dialog through the forced path.
		SsjjFNSplashManager.hideSplashDialogForce();
	}
	
	@Override
	public boolean isSurportFunc(String funcName) {
		// FNApiRouter is asked first; the parent answers only for names the router does not
		// support.
		boolean ret = FNApiRouter.isFuncSupported(funcName);
		if (!ret) {
			ret = super.isSurportFunc(funcName);
		}
		return ret;
	}
	
	@Override
	public boolean invoke(Activity activity, String funcName,
			SsjjFNParams params, SsjjFNListener listener) {
		
		LogUtil.i("SsjjFNSDK.invoke -> " + funcName);

		// The parent adapter gets the call only when the router returns false.
		boolean ret = FNApiRouter.dispatch(activity, funcName, params, listener);
		
		if (!ret) {
			ret = super.invoke(activity, funcName, params, listener);
		}
		
		// When neither handles the name, the listener (if any) gets code 1, the message and null
		// params, and false is returned.
		if (!ret) {
			String msg = "不支持此方法：" + funcName;
			LogUtil.i(msg);
			if (listener != null) {
				listener.onCallback(1, msg, null);
			}
		}
		
		return ret;
	}

	/**
	 * Maps a permission to the display name used in the dialog; any other permission maps to an
	 * empty string.
	 */
	private String reportCallOrderError(String permission) {
		String ret = "";
		
		if (Manifest.permission.READ_PHONE_STATE.equalsIgnoreCase(permission)) {
			ret = "电话";
		} else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission)) {
			ret = "存储空间";
		}
		
		return ret;
	}
}

/*
 * Routes each named function call through three backends in a fixed order: the local API classes
 * held in an ApiClassManager, then SsjjFNSDK, then SsjjFNSpecial. Every backend that supports the
 * name is invoked, but only the first one to claim it is wired to the caller's FNBack; later ones
 * get a null target, so their replies are dropped. Replies from the two SDK backends are turned
 * from SsjjFNParams into FNParam, including nested params and lists, and their result codes are
 * remapped to the FNBack convention. initApis must run first, because it fills the manager and
 * then dispatches "init". The lifecycle forwarders pass each Activity event to SsjjFNSDK and then
 * to the local APIs.
 */
package com.lanvelor.fnsdk.lib.impl;

import android.app.Activity;
import android.content.Intent;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.SsjjFNSpecial;
import com.lanvelor.fnsdk.lib.core.ApiClassManager;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiDispatcher {
	// 作为默认api的分发器
	private static ApiDispatcher instance = new ApiDispatcher();
	private ApiDispatcher() {}
	public static ApiDispatcher getInstance() {
		return instance;
	}
	
	/**
	 * Holds the local API classes; the package-level getter lets registered APIs prune support
	 * entries during init.
	 */
	private final ApiClassManager apiManager = new ApiClassManager();
	protected ApiClassManager getApiManager() {
		return apiManager;
	}
	
	/**
	 * 初始化api
	 */
	public void initApis(Activity activity, FNParam param, FNBack callback) {
		if (LogUtil.isLog()) {
			LogUtil.i("invoke init "+param);
		}
		
		// Reset before registering, so calling initApis again starts from the list below rather
		// than from earlier registrations.
		apiManager.reset();
		apiManager.add(SdkLifecycleApi.class);
		apiManager.add(DeviceInfoApi.class);
		apiManager.add(LoginApi.class);
		apiManager.add(PayApi.class);
		apiManager.add(LogApi.class);
		apiManager.add(CenterApi.class);
		apiManager.add(ShareApi.class);
		apiManager.add(CrashApi.class);
		apiManager.add(QQApi.class);
		apiManager.add(ConfigKeyApi.class);
		
		// 调用初始化
		invokeFunc("init", param, callback);
	}
	
	/**
	 * 释放资源
	 */
	public void release(FNParam param, FNBack callback) {
		if (LogUtil.isLog()) {
			LogUtil.i("invoke release");
		}
		// Goes only to the local APIs and bypasses invokeFunc, so neither SDK backend sees release
		// and no "unsupported" reply is sent.
		apiManager.invoke("release", param, callback);
	}
	
	/**
	 * 判断是否有api支持
	 * @return 有支持返回true, 否则返回false
	 */
	public boolean isSupport(String function) {
		// Uses the same three backends in the same order as invokeFunc; true as soon as any one of
		// them claims the name.
		boolean supported = apiManager.isSupport(function);
		if (!supported) {
			supported = SsjjFNSDK.getInstance().isSurportFunc(function);
		}
		if (!supported) {
			supported = SsjjFNSpecial.getInstance().isSurportApi(function);
		}
		return supported;
	}

	/**
	 * 通过api对应的function调用函数
	 * 如果有多个api支持相同方法的话, 都会被调用, 但只有第一个回调给 callback
	 * @param function 调用的方法名
	 * @param param 参数
	 * @param callback 回调
	 * @return 调用结果
	 */
	public Object invokeFunc(final String function, FNParam param, final FNBack callback) {
		if (LogUtil.isLog()) {
			LogUtil.i("invoke "+function+" "+param);
		}
		
		// 参数不能为空
		if (param == null) {
			// Substituted so the SDK parameter copies and the unsupported reply below always get a
			// non-null param.
			param = new FNParam();
		}
		
		// Taken from the first backend that returns non-null; the value returned by SsjjFNSpecial
		// is never stored.
		Object result = null;
		// Also marks the callback as already claimed: once true, every later backend gets a null
		// fnback.
		boolean isSupport = false;
		
		// 优先调用分发器自己的的api
		if (apiManager.isSupport(function)) {
			result = apiManager.invoke(function, param, callback);
			isSupport = true;
		}
		
		// 调用 SDK 提供的api
		if (SsjjFNSDK.getInstance().isSurportFunc(function)) {
			Activity activity = FNSDK.getActivity(param);
			SsjjFNParams ssjjfnParam = new SsjjFNParams();
			ssjjfnParam.copyFrom(param);
			// Example: if both apiManager and SsjjFNSDK support "pay", the local API gets the
			// callback and this listener's reply is discarded.
			final FNBack fnback = isSupport ? null : callback;
			Boolean ret = SsjjFNSDK.getInstance().invoke(activity, function, ssjjfnParam, new SsjjFNListener() {
				@Override
				public void onCallback(int resultCode, String resultMsg, SsjjFNParams ssjjfnParams) {
					if (fnback != null) {
						FNParam resultParam = null;
						if (ssjjfnParams != null) {
							// 转换SsjjFNParams to FNParam
							resultParam = ApiDispatcher.this.convertParams(ssjjfnParams);
						}
						// 检测更新的回调参数中添加 "_keep_" 字段
						if ("checkUpdate".equalsIgnoreCase(function)) {
							// An empty FNParam is created when the SDK sent none, so the _keep_
							// flag reaches the caller on every checkUpdate reply.
							if (resultParam == null) {
								resultParam = new FNParam();
							}
							resultParam.put("_keep_", "true");
						}
						fnback.onBack(ApiDispatcher.this.convertCallbackCode(function, resultCode), resultMsg, resultParam);
					}
				}
			});
			// A local non-null result wins; the SDK's Boolean is returned only when the local APIs
			// gave none.
			if (result == null) {
				result = ret;
			}
			isSupport = true;
		}
		
		if (SsjjFNSpecial.getInstance().isSurportApi(function)) {
			Activity activity = FNSDK.getActivity(param);
			SsjjFNParams ssjjfnParam = new SsjjFNParams();
			ssjjfnParam.copyFrom(param);
			// The callback reaches this backend only when neither earlier backend supported the
			// function.
			final FNBack fnback = isSupport ? null : callback;
			SsjjFNSpecial.getInstance().invoke(activity, function, ssjjfnParam, new SsjjFNListener() {
				@Override
				public void onCallback(int resultCode, String resultMsg, SsjjFNParams ssjjfnParams) {
					if (fnback != null) {
						FNParam resultParam = null;
						if (ssjjfnParams != null) {
							// 转换SsjjFNParams to FNParam
							resultParam = ApiDispatcher.this.convertParams(ssjjfnParams);
						}
						fnback.onBack(ApiDispatcher.this.convertCallbackCode(function, resultCode), resultMsg, resultParam);
					}
				}
			});
			isSupport = true;
		}
		
		// 不支持调用
		if (!isSupport) {
			if (callback != null) {
				// Echoes the caller's param, possibly the substituted empty one, with code -1.
				callback.onBack(-1, "不支持: "+function, param);
			}
		}
		
		// 返回参数
		return result;
	}
	
	/**
	 * Maps 0 to 1, 2 to -2 and 1 to -1; any other code passes through, and checkUpdate codes are
	 * never changed. Example: a cancel reported as 2 reaches the caller as -2.
	 */
	private int convertCallbackCode(String function, int resultCode) {
		// 检测更新保持原结果码
		if ("checkUpdate".equalsIgnoreCase(function)) {
			return resultCode;
		}
		
		// 转换callback结果码: 0 成功, 2 取消, 1 失败
		if (resultCode == 0) {
			resultCode = 1;
		} else if (resultCode == 2) {
			resultCode = -2;
		} else if (resultCode == 1) {
			resultCode = -1;
		}
		return resultCode;
	}
	
	/**
	 * 参数转换SsjjFNParams to FNParams
	 */
	private FNParam convertParams(SsjjFNParams ssjjfnParams) {
		if (ssjjfnParams == null) {
			return null;
		}
		FNParam resultParam = new FNParam();
		// After the flat copy, the loop replaces entries whose values are nested SsjjFNParams or
		// Lists with converted forms, recursing for nested params.
		resultParam.copyFrom(ssjjfnParams);
		
		// 扩展参数转换
		Set<Map.Entry<String, Object>> entrySet = ssjjfnParams.mapObj().entrySet();
		if (entrySet != null) {
			for (Map.Entry<String, Object> entry : entrySet) {
				Object obj = entry.getValue();
				if (obj == null) {
					continue;
				} else if (obj instanceof SsjjFNParams) {
					resultParam.putObj(entry.getKey(), convertParams((SsjjFNParams)obj));
					continue;
				} else if (obj instanceof List) {
					List list = (List)obj;
					resultParam.putObj(entry.getKey(), convertList(list));
					continue;
				}
			}
		}
		return resultParam;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List convertList(List list) {
		if (list == null) {
			return null;
		}
		List resultList = list;
		// The first element decides the type: if it is SsjjFNParams every element is converted
		// into a new list; otherwise, and for an empty list, the original list is returned.
		if (list.size() > 0) {
			Object obj = list.get(0);
			if (obj instanceof SsjjFNParams) {
				resultList = new ArrayList<FNParam>();
				for (Object tmp : list) {
					SsjjFNParams ssjjfnParams = (SsjjFNParams)tmp;
					FNParam resultParam = convertParams(ssjjfnParams);
					resultList.add(resultParam);
				}
			}
		}
		return resultList;
	}
	
	// 分发 activity 生命周期事件
	public void onActivityResult2(int requestCode, int resultCode, Intent data) {
		// The SDK is notified before the local APIs; each call has its own try block so a throw in
		// one still lets the other run.
		try {
			SsjjFNSDK.getInstance().onActivityResult(requestCode, resultCode, data);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			apiManager.invoke("onActivityResult", requestCode, resultCode, data);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void onNewIntent2(Intent intent) {
		try {
			SsjjFNSDK.getInstance().onNewIntent(intent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			apiManager.invoke("onNewIntent", intent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void onResume2() {
		try {
			SsjjFNSDK.getInstance().onResume();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			apiManager.invoke("onResume");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Same order and separate error handling as onActivityResult2.
	 */
	public void onStart2() {
		try {
			SsjjFNSDK.getInstance().onStart();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			apiManager.invoke("onStart");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void onRestart2() {
		try {
			SsjjFNSDK.getInstance().onRestart();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			apiManager.invoke("onRestart");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void onPause2() {
		try {
			SsjjFNSDK.getInstance().onPause();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			apiManager.invoke("onPause");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void onStop2() {
		try {
			SsjjFNSDK.getInstance().onStop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			apiManager.invoke("onStop");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The SDK's onDestroy runs before the local APIs receive theirs.
	 */
	public void onDestroy2() {
		try {
			SsjjFNSDK.getInstance().onDestroy();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			apiManager.invoke("onDestroy");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

/*
 * Routes string-named API calls to up to three handlers: the API classes registered in an
 * ApiClassManager, the channel SDK through SsjjFNSDK, and channel-specific extras through
 * SsjjFNSpecial. init fills the manager, so calls made before it reach only the two channel
 * sources. invoke2 asks each source in turn and gives the caller's callback only to the first one
 * that supports the name. It also converts channel callback codes and parameters into FNParam
 * form. Activity lifecycle events go to SsjjFNSDK first and then to the registered classes.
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

	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance always
	 * returns this one dispatcher with its single manager.
	 */
	private static ApiDispatcher instance = new ApiDispatcher();
	public static ApiDispatcher getInstance() { return instance; }

	//----------------------------------------------------------------------------------------

	// api管理
	private final ApiClassManager apiManager = new ApiClassManager();

	/**
	 * Exposes the same manager that init fills, to subclasses and to other classes in this
	 * package.
	 */
	protected ApiClassManager getApiManager() { return apiManager; }

	//----------------------------------------------------------------------------------------

	private ApiDispatcher(){

	}

	/**
	 * 初始化，注册所有接口类
     */
	public void init(Activity activity, FNParam param, FNBack back) {
		if(LogUtil.isLog())LogUtil.i("invoke init "+param);

		// The manager is reset before anything is registered, and init is dispatched only after
		// every add, so the init dispatch can find whichever registered class handles it.
		apiManager.reset();

		apiManager.add(SdkLifecycleApi.class);
		//系统信息
		apiManager.add(SystemInfoApi.class);
		//登录相关
		apiManager.add(LoginApi.class);
		//支付相关
		apiManager.add(PayApi.class);
		//日志相关
		apiManager.add(LogApi.class);
		//用户中心相关
		apiManager.add(CenterApi.class);
		apiManager.add(ShareApi.class);
		apiManager.add(CrashApi.class);
		apiManager.add(QQApi.class);
		apiManager.add(ConfigKeyApi.class);

		//执行初始化操作
		invoke2("init", param, back);
	}
	
	/**
	 * 释放
	 **/
	public void release(FNParam param, FNBack back){
		if(LogUtil.isLog())LogUtil.i("invoke release");

		// Unlike init, release goes straight to the manager, so neither SsjjFNSDK nor
		// SsjjFNSpecial is asked, and a null param is passed on unchanged.
		apiManager.invoke("release", param, back);
	}

	//----------------------------------------------------------------------------------------

	/**
	 * 检查接口是否存在
	 */
	public boolean isSupported(String api) {
		// Checks the same three sources in the same order as invoke2 and stops at the first that
		// answers true.
		boolean hasSupport = apiManager.isSupport(api);

		//从复杂渠道的api判断
		if( !hasSupport ){
			hasSupport = SsjjFNSDK.getInstance().isSurportFunc(api);
		}

		//从特殊定制渠道的api判断
		if( !hasSupport ){
			hasSupport = SsjjFNSpecial.getInstance().isSurportApi(api);
		}

		return hasSupport;
	}


	/**
	 * 调用接口，会自动找接口来调用
     */
	public Object invoke2(String api, FNParam param, FNBack back){
        if(LogUtil.isLog())LogUtil.i("invoke "+api+" "+param);

        // A null param is replaced with an empty one, so every later step and the unsupported
        // callback get a non-null object.
        if(param==null)param = new FNParam();
        Object result = null;
		boolean hasSupport = false;

		// 执行我们自己的框架中的
		if (apiManager.isSupport(api)) {
			hasSupport = true;

			// When the manager handles the api it also receives back, so the later sources get a
			// null callback and back is not answered twice.
			result = apiManager.invoke(api, param, back);
		}
		
		// 执行复杂渠道的
		if (SsjjFNSDK.getInstance().isSurportFunc(api)) {
			Activity activity = FNSDK.getActivity(param);
			// The channel SDK takes its own parameter type, so the values are copied across, while
			// the Activity is read from the original param.
			SsjjFNParams ssParam = new SsjjFNParams(); ssParam.copyFrom(param);
			// 已有接口处理过时，不再重复回调
			FNBack ssBack = hasSupport ? null : back;

			Boolean tmp = SsjjFNSDK.getInstance().invoke(activity, api, ssParam, new SsjjFNListener() {
				@Override
				public void onCallback(int type, String msg, SsjjFNParams param) {
					if(ssBack!=null){
						FNParam res = null;
						if(param!=null){
							res = convertParams(param);
						}
						// Channel codes are mapped to this layer's codes, and any returned
						// SsjjFNParams is converted, nested objects included, before it reaches
						// back.
						ssBack.onBack( convertCallbackCode(type), msg, res);
					}
				}
			});

			// The manager's result wins; the channel's Boolean is used only when the manager
			// returned nothing or was not asked.
			if(result==null) result = tmp;
			hasSupport = true;
		}

		// 执行定制渠道的特殊api
		if (SsjjFNSpecial.getInstance().isSurportApi(api)) {
			Activity activity = FNSDK.getActivity(param);
			SsjjFNParams ssParam = new SsjjFNParams(); ssParam.copyFrom(param);
			// Gets back only when neither the manager nor SsjjFNSDK handled the api; the return
			// value of this invoke is not kept.
			FNBack ssBack = hasSupport ? null : back;

			SsjjFNSpecial.getInstance().invoke(activity, api, ssParam, new SsjjFNListener() {
				@Override
				public void onCallback(int type, String msg, SsjjFNParams param) {
					if(ssBack!=null){
						FNParam res = null;
						if(param!=null){
							res = convertParams(param);
						}
						ssBack.onBack( convertCallbackCode(type), msg, res);
					}
				}
			});
			hasSupport = true;
		}

		// Reached only when no source claims the api, so back hears -1 with the api name and the
		// params it was given.
		if(!hasSupport){
			if(back!=null) back.onBack(-1, "不支持: "+api, param);
		}

        return result;
	}

	/**
	 * Maps 0 to 1, 2 to -2 and 1 to -1; any other code passes through, so for example 5 stays 5.
	 */
	private int convertCallbackCode(int code) {
		int backCode = code;

		if(code==0) backCode = 1;			// 成功
		else if(code==2) backCode = -2;		// 取消
		else if(code==1) backCode = -1;		// 失败

		return backCode;
	}

	private FNParam convertParams(SsjjFNParams ssParam) {
		if(ssParam==null) return null;

		// copyFrom brings all values over first; the loop then replaces nested SsjjFNParams values
		// and lists under the same key with converted FNParam forms, recursing through
		// convertParams and convertList.
		FNParam res = new FNParam();
		res.copyFrom(ssParam);

		Set<Map.Entry<String, Object>> entrySet = ssParam.mapObj().entrySet();
		if(entrySet!=null){
			for(Map.Entry<String,Object> entry : entrySet){
				Object value = entry.getValue();
				if(value==null) continue;

				if(value instanceof SsjjFNParams){
					FNParam subRes = convertParams( (SsjjFNParams)value );
					res.putObj(entry.getKey(), subRes);
				}else if(value instanceof List){
					List<Object> list = convertList((List<Object>)value);
					res.putObj(entry.getKey(), list);
				}
			}
		}

		return res;
	}

	private List<Object> convertList(List<Object> list) {
		if(list==null) return null;

		List<Object> res = list;
		// Only the first element is inspected: if it is an SsjjFNParams, every element is cast and
		// converted into a new list; otherwise, or when the list is empty, the same list instance
		// is returned.
		if(list.size()>0 && list.get(0) instanceof SsjjFNParams){
			res = new ArrayList<Object>();
			for(int i=0, len=list.size(); i<len; ++i){
				SsjjFNParams itemValue = (SsjjFNParams) list.get(i);
				FNParam item = convertParams(itemValue);
				res.add(item);
			}
		}

		return res;
	}

	//----------------------------------------------------------------------------------------

	/**
	 * 回调onActivityResult
	 */
	public void onActivityResult2(int requestCode, int resultCode, Intent data){
		// Each lifecycle callback goes to SsjjFNSDK and then to the registered classes, in
		// separate try blocks, so a throw in one is printed and does not stop the other.
		try {
			SsjjFNSDK.getInstance().onActivityResult(requestCode, resultCode, data);
		}catch (Throwable t){
            t.printStackTrace();
        }

		try {
			// The manager receives the raw activity-result arguments here rather than an FNParam
			// and FNBack.
			apiManager.invoke("onActivityResult", requestCode, resultCode, data);
		}catch (Throwable t){
            t.printStackTrace();
        }
	}

	/**
	 * 回调onNewIntent
	 */
	public void onNewIntent2(Intent intent){
		try {
			SsjjFNSDK.getInstance().onNewIntent(intent);
		}catch (Throwable t){
            t.printStackTrace();
        }

		try {
			apiManager.invoke("onNewIntent", intent);
		}catch (Throwable t){
            t.printStackTrace();
        }
	}

	/**
	 * 回调onResume
	 */
	public void onResume2(){
		try {
			SsjjFNSDK.getInstance().onResume();
		}catch (Throwable t){
            t.printStackTrace();
        }

		try {
			apiManager.invoke("onResume");
		}catch (Throwable t){
            t.printStackTrace();
        }
	}

	/**
	 * 回调onStart
	 */
	public void onStart2(){
		try {
			SsjjFNSDK.getInstance().onStart();
		}catch (Throwable t){
            t.printStackTrace();
        }

		try {
			apiManager.invoke("onStart");
		}catch (Throwable t){
            t.printStackTrace();
        }
	}

	/**
	 * 回调onRestart
	 */
	public void onRestart2(){
		try {
			SsjjFNSDK.getInstance().onRestart();
		}catch (Throwable t){
            t.printStackTrace();
        }

		try {
			apiManager.invoke("onRestart");
		}catch (Throwable t){
            t.printStackTrace();
        }
	}

	/**
	 * 回调onPause
	 */
	public void onPause2(){
		try {
			SsjjFNSDK.getInstance().onPause();
		}catch (Throwable t){
            t.printStackTrace();
        }

		try {
			apiManager.invoke("onPause");
		}catch (Throwable t){
            t.printStackTrace();
        }
	}
	
	/**
	 * 回调onStop
	 */
	public void onStop2(){
		try {
			SsjjFNSDK.getInstance().onStop();
		}catch (Throwable t){
            t.printStackTrace();
        }

		try {
			apiManager.invoke("onStop");
		}catch (Throwable t){
            t.printStackTrace();
        }
	}

	/**
	 * 回调onDestroy
	 */
	public void onDestroy2(){
		try {
			SsjjFNSDK.getInstance().onDestroy();
		}catch (Throwable t){
            t.printStackTrace();
        }

		try {
			apiManager.invoke("onDestroy");
		}catch (Throwable t){
            t.printStackTrace();
        }
	}

}

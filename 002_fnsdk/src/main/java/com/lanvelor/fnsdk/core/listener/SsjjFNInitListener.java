package com.lanvelor.fnsdk.core.listener;

/**
 * sdk初始化回调接口
 *
 */
public interface SsjjFNInitListener {
	
	/**
	 * 初始化成功
	 */
	void onSucceed();

	/**
	 * 初始化失败
	 * @param msg 错误信息
	 */
	void onFailed(String msg);
	
}

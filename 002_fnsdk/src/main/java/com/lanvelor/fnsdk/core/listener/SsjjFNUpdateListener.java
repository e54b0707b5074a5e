package com.lanvelor.fnsdk.core.listener;

/**
 * 更新监听
 *
 */
public interface SsjjFNUpdateListener {
	/**
	 * 未检查到网络
	 */
	void onNetWorkError();
	
	/**
	 * 检测新版本异常
	 */
	void onException(String msg);
	
	/**
	 * 检测新版本失败
	 */
	void onCheckVersionFailure();
	
	/**
	 * 无SD卡提示
	 */
	void onNotSDCard();

	/**
	 * 强制更新
	 */
	void onForceUpdateLoading();
	/**
	 * 普通更新
	 */
	void onNormalUpdateLoading();
	
	
	/**
	 * 未找到新版本
	 */
	void onNotNewVersion();
	
	/**
	 * 取消了强制更新
	 */
	void onCancelForceUpdate();

	/**
	 * 取消了普通更新
	 */
	void onCancelNormalUpdate();
}

package com.lanvelor.fnsdk.core.listener;

/**
 * 退出监听
 *
 */
public interface SsjjFNExitListener {
	/**
	 * 退出成功
	 */
	void onCompleted();
}

package com.lanvelor.fnsdk.core.listener;

/**
 * 支付返回监听
 *
 */
public interface SsjjFNPayListener {
	
	/**
	 * 支付成功
	 */
	void onSucceed();

	/**
	 * 支付失败
	 * @param msg 错误信息
	 */
	void onFailed(String msg);
	
	/**
	 * 取消支付
	 */
	void onCancel();
}

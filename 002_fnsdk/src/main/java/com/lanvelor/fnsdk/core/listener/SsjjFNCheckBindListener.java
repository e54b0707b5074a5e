package com.lanvelor.fnsdk.core.listener;

/**
 * This is a single callback that hands back the account id and name.
 */
public interface SsjjFNCheckBindListener {
	/**
	 * 用户登录状态
	 * @param uid 账号id
	 * @param name 账号名
	 */
	void onCheckBind(String uid, String name);
}

package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.entity.SsjjFNUser;

/**
 * Success callbacks carry the user. Failure callbacks carry only a text message.
 */
public interface SsjjFNUserListener {

	/**
	 * 登陆成功回调
	 * @param user 用户
	 */
	void onLoginSucceed(SsjjFNUser user);

	/**
	 * 调用账号切换返回切换账号回调
	 * @param user 用户
	 */
	void onSwitchUser(SsjjFNUser user);

	/**
	 * 登陆失败回调
	 * @param ext 信息
	 */
	void onLoginFailed(String ext);

	/**
	 * 登陆取消的回调
	 */
	void onLoginCancel();

	/**
	 * 注销成功的回调
	 */
	void onLogout();

	/**
	 * 注销失败的回调
	 * @param ext 信息
	 */
	void onLogoutException(String ext);
}

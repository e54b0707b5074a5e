/*
 * Shared names and codes used when calling functions and platform extras by string tag, plus
 * result codes and exit choices. The FUNC_ and API_ names are plain strings, each equal to its own
 * suffix.
 */
package com.lanvelor.fnsdk.core.entity;

import com.lanvelor.fnsdk.lang.SsjjFNLang;

/**
 * Every String tag here is public static but not final, so any code can reassign it at runtime;
 * callers should compare tags by value.
 */
public class SsjjFNTag {

	/**
	 * Each FUNC_ value matches the text after its prefix, for example FUNC_logout is "logout".
	 */
	public static String FUNC_showUserCenter = "showUserCenter";// 显示个人用户中心
	public static String FUNC_showGameCenter = "showGameCenter";// 显示游戏中心
	public static String FUNC_showFloatBar = "showFloatBar";// 显示悬浮窗
	public static String FUNC_hideFloatBar = "hideFloatBar";// 隐藏悬浮窗
	public static String FUNC_logout = "logout";// 注销账号
	public static String FUNC_switchUser = "switchUser";// 切换账号
	public static String FUNC_showBBS = "showBBS";// 打开论坛或评论页面
	public static String FUNC_showPlatformExitDialog = "showPlatformExitDialog";// 平台退出框

	// UC平台呼出vip页面
	public static String API_ucShowVipPage = "ucShowVipPage";
	// 360注册实名
	public static String API_qihooRegRealName = "qihooRegRealName";
	// 360查询防沉迷
	public static String API_qihooQueryAntiAddiction = "qihooQueryAntiAddiction";
	// 360分享
	public static String API_qihooShare = "qihooShare";
	// momo意见反馈
	public static String API_momoFeedback = "momoFeedback";
	// momo获取用户信息
	public static String API_momoGetUserInfo = "momoGetUserInfo";
	// momo获取微信分享
	public static String API_momoGetShareWithUiItent = "momoGetShareWithUiItent";
	// momo获取好友
	public static String API_momoGetFriendList = "momoGetFriendList";
	// momo分享到feed
	public static String API_momoShareToFeed = "momoShareToFeed";
	// momo显示用户中心logo
	public static String API_momoShowUserCenterLogo = "momoShowUserCenterLogo";
	// momo隐藏用户中心logo
	public static String API_momoHideUserCenterLogo = "momoHideUserCenterLogo";
	// momo分享给好友
	public static String API_momoShareToFriend = "momoShareToFriend";
	// momo显示用户中心
	public static String API_momoShowUserCenter = "momoShowUserCenter";
	// gfan修改用户
	public static String API_gfanModifyUser = "gfanModifyUser";
	// gfan是否为游客登录
	public static String API_gfanIsLoginGuest = "gfanIsLoginGuest";
	// 微信独立登录
	public static String API_wxLogin = "wxLogin";
	// 应用宝分享
	public static String API_yybShare = "yybShare";
	// 应用宝分享(带图片)
	public static String API_yybShareWithPhoto = "yybShareWithPhoto";
	// 附近的人
	public static String API_cwNearbyUser = "cwNearbyUser";

	/**
	 * Result codes: 0 means success, 1 failure and 2 cancel. These three are final, unlike the
	 * string tags.
	 */
	public static final int CODE_SUCCEED = 0;
	public static final int CODE_FAILED = 1;
	public static final int CODE_CANCEL = 2;

	/**
	 * The two choices an exit prompt can report.
	 */
	public static String EXIT = "exit";
	public static String CONTINUE = "continue";

	/**
	 * The + "" turns the message into a String once, when the class loads, so later changes to the
	 * source field do not show here.
	 */
	public static String LOGIN_FAILED = SsjjFNLang.MSG_LOGIN_FAIL + "";
}

/*
 * String constants shared by the listener wrappers: the event names passed to
 * FNEventManager.notifyState, and the eventState values sent with them, "1" for success, "-1" for
 * failure and "-2" for cancel.
 */
package com.lanvelor.fnsdk.core.listener;

/**
 * Observers receive one of these names in the eventName param and register for them through
 * FNEventManager.addObserver; start_pay and create_order events carry extra keys.
 */
public class FNEvent {

    /**
     * 初始化事件
     */
    public static final String FN_EVENT_INIT = "init";

    /**
     * 注册事件
     */
    public static final String FN_EVENT_REG = "reg";

    /**
     * 登录事件
     */
    public static final String FN_EVENT_LOGIN = "login";

    /**
     * 登出事件
     */
    public static final String FN_EVENT_LOGOUT = "logout";

    /**
     * 充值事件
     */
    public static final String FN_EVENT_PAY = "pay";

    /**
     * 开始充值事件
     */
    public static final String FN_EVENT_START_PAY = "start_pay";

    /**
     * 创建订单事件
     */
    public static final String FN_EVENT_CREATE_ORDER = "create_order";

    /**
     * 退出游戏对话框事件
     */
    public static final String FN_EVENT_EXIT_DIALOG = "exit_dialog";

    /**
     * 退出游戏事件
     */
    public static final String FN_EVENT_EXIT = "exit";

	/**
	 * 成功状态
	 */
    public static final String FN_STATE_SUCC = "1";

	/**
	 * 失败状态
	 */
    public static final String FN_STATE_FAIL = "-1";
    
	/**
	 * 取消状态
	 */
    public static final String FN_STATE_CANCEL = "-2";
}

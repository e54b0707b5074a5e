package com.lanvelor.fnsdk.core.listener;

/**
 * 退出对话框监听
 *
 */
public interface SsjjFNExitDialogListener {
	
	/**
	 * 退出游戏
	 */
	void onExit();
	
	/**
	 * 继续游戏
	 */
	void onCancel();

}

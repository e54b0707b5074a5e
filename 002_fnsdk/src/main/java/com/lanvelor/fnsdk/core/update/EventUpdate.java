package com.lanvelor.fnsdk.core.update;

/**
 * Constants for update-flow event reporting. event_id names the event, and click, show and error
 * are its sub-events. The btn_, dialog_ and error_ values belong to click, show and error in that
 * order.
 */
public class EventUpdate {
	//event_id, 用以区别不同的事件类型与其子事件
	//key:click value: 点击事件按钮ID(btn_)
	//key:show value: 界面展示事件
	public static final String event_id = "fn_update";
	public static final String event_click = "click";
	public static final String event_show = "show";
	public static final String event_error = "error";

	//click 下的值，在 dialog 界面点击的事件
	public static final String btn_download = "download";               //点击立即更新
	public static final String btn_show_ocs = "show_ocs";            // 显示OCS更新的界面
	public static final String btn_mobile_exit = "mobile_exit";         //从运营商对话框退出
	public static final String btn_mobile_download = "mobile_download"; //从运营商对话框继续更新
	public static final String btn_show_detail = "show_detail";         //展示更新细节
	public static final String btn_redownload = "redownload"; 	        //点击重新下载
	public static final String btn_retrydownload = "retrydownload";     //点击重试
	public static final String btn_install = "install";                 //点击安装

	//show 下的所有
	public static final String dialog_update = "dialog_update";   //弹出更新信息 show
	public static final String dialog_install = "dialog_install";   //弹出安装 show
	public static final String activity_install = "activity_install";   //弹出安装 show

	//error 下的值
	public static final String error_check_update = "check_update_error";
	public static final String error_download = "download_error";
}

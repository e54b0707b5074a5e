/*
 * Runnable that shows a one-button alert on the plugin's activity, naming the log method that ran
 * before logLoginFinish(uid); the confirm button only dismisses it.
 */
package com.lanvelor.fnsdk.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

class LogOrderErrorDialog implements Runnable
{
	final SsjjFNPluginAdapter plugin;
	private final String methodName;
	
	LogOrderErrorDialog(SsjjFNPluginAdapter plugin, String methodName)
	{
		this.plugin = plugin;
		this.methodName = methodName;
	}

	@Override
	public void run()
	{
		// plugin.activity is read when this runs, so it is set only after init has stored the
		// activity.
		new AlertDialog.Builder(plugin.activity)
				.setTitle("日志接口错误提示")
				.setMessage(methodName + "() 接口调用顺序错误！\nlogLoginFinish(uid) 必须第一个调用！\n" +
						"你没调用 logLoginFinish(uid) 就调用了 "
						+ methodName + "()，导致错误！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
	}
}

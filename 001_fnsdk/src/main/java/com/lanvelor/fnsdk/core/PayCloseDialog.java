/*
 * Runnable that shows the top-up-closed notice and, on the confirm button, passes the same message
 * to the pay listener's onFailed, so the pay request ends in a failure callback.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;

class PayCloseDialog implements Runnable
{
	final SsjjFNPluginAdapter plugin;
	private final Activity activity;
	private final String message;
	private final SsjjFNPayListener listener;
	
	PayCloseDialog(SsjjFNPluginAdapter plugin, Activity activity, String message, SsjjFNPayListener listener)
	{
		this.plugin = plugin;
		this.activity = activity;
		this.message = message;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		AlertDialog.Builder builder = SsjjFNUtility.getDialogBuilder(activity);
		
		builder.setTitle("充值提示");
		builder.setMessage(this.message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			private final String text = message;
			private final SsjjFNPayListener callback = listener;
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A null listener is allowed; pressing the button then reports nothing.
				if (null != callback)
				{
					callback.onFailed(text);
				}
			}
		});
		
		builder.create().show();
	}
}

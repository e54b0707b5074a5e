/*
 * Runnable that shows the login-closed notice with a given message and, when the user confirms,
 * reports that same message as a login failure through the plugin's user listener.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class LoginCloseDialog implements Runnable
{
	final SsjjFNPluginAdapter plugin;
	private final Activity activity;
	private final String message;
	
	LoginCloseDialog(SsjjFNPluginAdapter plugin, Activity activity, String message)
	{
		this.plugin = plugin;
		this.activity = activity;
		this.message = message;
	}
	
	@Override
	public void run()
	{
		AlertDialog.Builder builder = SsjjFNUtility.getDialogBuilder(activity);
		
		builder.setTitle("登录提示");
		builder.setMessage(this.message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			private final String text = message;
			public void onClick(DialogInterface dialog, int which)
			{
				// userListener is read at click time, so it reflects the last setUserListener
				// call; with none set nothing is reported.
				if (null != plugin.userListener)
				{
					plugin.userListener.onLoginFailed(text);
				}
			}
		});
		
		builder.create().show();
	}
}

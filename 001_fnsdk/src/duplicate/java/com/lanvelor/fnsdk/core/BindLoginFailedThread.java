/*
 * Handles a failed bind-account login. It restores the saved user listener, shows a toast with the
 * error text and then starts the bind login again on the manager's activity.
 */
package com.lanvelor.fnsdk.core;

import android.widget.Toast;

class BindLoginFailedThread extends Thread
{
	final SsjjFNTempManager$1 owner;
	private final String errorMessage;

	BindLoginFailedThread(SsjjFNTempManager$1 owner, String errorMessage)
	{
		this.owner = owner;
		this.errorMessage = errorMessage;
	}

	public void run()
	{
		SsjjFNSDK.getInstance().setUserListener(this.owner.manager.savedUserListener);
		Toast.makeText(this.owner.manager.activity, "绑定帐号登录失败：" + this.errorMessage, 0).show();
		this.owner.manager.startBindLogin(this.owner.manager.activity);
	}
}

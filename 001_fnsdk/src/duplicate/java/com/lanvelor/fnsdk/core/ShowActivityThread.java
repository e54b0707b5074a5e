/*
 * When run, asks the owner's manager to show the bind dialog through showBindDialogOnDelay on the
 * activity given at construction.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;

class ShowActivityThread extends Thread
{
	final SsjjFNTempManager$7 owner;
	private final Activity hostActivity;

	ShowActivityThread(SsjjFNTempManager$7 owner, Activity hostActivity)
	{
		this.owner = owner;
		this.hostActivity = hostActivity;
	}

	public void run()
	{
		this.owner.manager.showBindDialogOnDelay(this.hostActivity);
	}
}

/*
 * Restores the user listener saved on the owner's manager, then shows a short toast saying the
 * binding was cancelled.
 */
package com.lanvelor.fnsdk.core;

import android.widget.Toast;

class BindCancelledThread extends Thread
{
  final SsjjFNTempManager$1 owner;

  BindCancelledThread(SsjjFNTempManager$1 owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    SsjjFNSDK.getInstance().setUserListener(this.owner.manager.savedUserListener);
    Toast.makeText(this.owner.manager.activity, "绑定取消", 0).show();
  }
}

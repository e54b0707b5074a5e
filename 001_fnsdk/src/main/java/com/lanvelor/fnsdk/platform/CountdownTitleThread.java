/*
 * Runnable posted on each countdown tick; it rewrites the dialog title with the seconds left, read
 * from the parent countdown.
 */
package com.lanvelor.fnsdk.platform;

import android.app.AlertDialog;

class CountdownTitleThread extends Thread {
    
    final CountdownThread parentThread;
    private final AlertDialog dialog;
    
    CountdownTitleThread(CountdownThread parent, AlertDialog dialog) {
       super();
       this.parentThread = parent;
       this.dialog = dialog;
    }
    
    @Override
    public void run() {
       if (this.dialog.isShowing()) {
          // +1 because the parent decrements before posting: remainingSeconds 2 shows "3", and 0
          // shows "1".
          this.dialog.setTitle("初始化接口 " + (this.parentThread.remainingSeconds + 1) + " 秒后自动 初始化成功");
       }
    }
 }

/*
 * Final countdown step, run on the UI thread: it closes the dialog, shows a success toast and
 * notifies the init listener.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;

class DismissDialogThread extends Thread {
    
    final CountdownThread parentThread;
    private final AlertDialog dialog;
    private final Activity activity;
    private final SsjjFNInitListener listener;
    
    DismissDialogThread(CountdownThread parent, AlertDialog dialog, Activity activity, SsjjFNInitListener listener) {
       super();
       this.parentThread = parent;
       this.dialog = dialog;
       this.activity = activity;
       this.listener = listener;
    }
    
    @Override
    public void run() {
       // If the dialog was already closed elsewhere, nothing happens, so onSucceed fires at most
       // once from here and not at all in that case.
       if (this.dialog.isShowing()) {
          this.dialog.dismiss();
          // 0 is the value of Toast.LENGTH_SHORT.
          Toast.makeText(this.activity, "初始化成功", 0).show();
          if (this.listener != null) {
             this.listener.onSucceed();
          }
        }

    }
 }

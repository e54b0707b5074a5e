/*
 * Background countdown that ticks once per second from 3. Each tick posts a CountdownTitleThread
 * to the UI thread to refresh the dialog title. At the end it posts a DismissDialogThread that
 * closes the dialog and reports success. Those two objects are used as Runnables, not started, and
 * read remainingSeconds back from this object.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;

class CountdownThread extends Thread {
    
    final Object initListenerAdapter;
    int remainingSeconds;
    private final Activity activity;
    private final AlertDialog dialog;
    private final SsjjFNInitListener listener;
    
    CountdownThread(Object owner, Activity activity, AlertDialog dialog, SsjjFNInitListener listener) {
       super();
       this.initListenerAdapter = owner;
       this.remainingSeconds = 3;
       this.activity = activity;
       this.dialog = dialog;
       this.listener = listener;
    }
    
    @Override
    public void run() {
       int seconds = this.remainingSeconds;

       // remainingSeconds goes 3→2→1→0, with a one-second sleep after each title update, so
       // dismissal comes about three seconds after start. An interrupt is only printed and the
       // loop carries on.
       while(seconds > 0) {
          --seconds;
          this.remainingSeconds = seconds;
          this.activity.runOnUiThread(new CountdownTitleThread(this, this.dialog));
           
          try {
             Thread.sleep(1000L);
          } catch (InterruptedException e) {
             e.printStackTrace();
          }
       }

       this.activity.runOnUiThread(new DismissDialogThread(this, this.dialog, this.activity, this.listener));
    }
 }

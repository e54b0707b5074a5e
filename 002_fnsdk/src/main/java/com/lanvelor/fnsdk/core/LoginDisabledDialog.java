/*
 * Runnable that shows the login-closed notice on the UI thread: an alert with the given message
 * whose OK button reports a login failure, with that same message, to the composite adapter's user
 * listener.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class LoginDisabledDialog implements Runnable {
    
    final SsjjFNCompositeAdapter outer;

    private final Activity activity;
    private final String message;

    LoginDisabledDialog(SsjjFNCompositeAdapter outer, Activity activity, String message){
        this.outer = outer;
        this.activity = activity;
        this.message = message;
    }

    public void run(){
        AlertDialog.Builder builder = SsjjFNUtility.getDialogBuilder(activity);
        builder.setTitle("登录提示");
        builder.setMessage(message);
        builder
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    private final String text = message;

                    public void onClick(DialogInterface arg0, int arg1) {

                        // The listener is read from the adapter when OK is tapped, not when the
                        // dialog is built, so a listener set in between is the one called.
                        if (outer.userListener != null) {
                            outer.userListener.onLoginFailed(text);
                        }
                    }
                });
        builder.create().show();
    }
}

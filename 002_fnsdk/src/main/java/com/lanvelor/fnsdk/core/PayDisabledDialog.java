/*
 * Runnable that shows the pay-closed notice on the UI thread: an alert with the given message
 * whose OK button reports the refused payment, with that same message, to the pay listener given
 * at construction.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;

class PayDisabledDialog implements Runnable {

    final SsjjFNCompositeAdapter outer;

    private final Activity activity;
    private final String message;
    private final SsjjFNPayListener listener;

    PayDisabledDialog(SsjjFNCompositeAdapter outer, Activity activity, String message, SsjjFNPayListener listener) {
        this.outer = outer;
        this.activity = activity;
        this.message = message;
        this.listener = listener;
    }

    public void run() {
        AlertDialog.Builder builder = SsjjFNUtility.getDialogBuilder(activity);
        builder.setTitle("充值提示");
        builder.setMessage(message);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            private final SsjjFNPayListener payListener = listener;
            private final String text = message;

            public void onClick(DialogInterface arg0, int arg1) {
                // With a null listener, OK only closes the dialog and no failure callback is made,
                // so the caller hears nothing of the refusal.
                if (payListener != null) {
                    payListener.onFailed(text);
                }
            }
        });

        builder.create().show();
    }

}

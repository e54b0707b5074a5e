/*
 * Base class for full-screen SDK pages hosted in a dialog from SdkDialog.getDialog. The
 * constructor wires back presses and dismissal to overridable hooks. It wraps the subclass's
 * content view in a FrameLayout and sets it as the dialog content. After dismissal the dialog
 * reference is cleared, so show, hide and dismiss become no-ops from then on.
 */
package com.lanvelor.fnsdk.core.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * SDK 页面底基类
 */
public abstract class SdkDialogTemplate {

    /**
     * Null after onDismissed runs; each public method checks for that.
     */
    protected Dialog dialog = null;

    public SdkDialogTemplate(Context context) {
        // Supplying a listener means back never cancels the dialog by default. It only calls
        // onBackPressed, which is empty here.
        dialog = SdkDialog.getDialog(context, new SdkDialog.BackPressedListener() {

            @Override
            public void onBackPressed2() {
                SdkDialogTemplate.this.onBackPressed();
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkDialogTemplate.this.onDismissed();
            }

        });

        // Re-applies MATCH_PARENT sizing each time the window gains focus, so the page stays full
        // screen after focus returns.
        FrameLayout container = new FrameLayout(context) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if (hasWindowFocus && dialog != null && dialog.getWindow() != null) {
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.MATCH_PARENT;
                    dialog.getWindow().setAttributes(params);
                }
            }
        };

        // Both abstract builders run inside this constructor, before the subclass's own field
        // initializers and constructor body. Implementations must not depend on subclass fields.
        // Returning null leaves the container empty.
        View contentView = buildContentView(context);
        if (contentView != null) {
            container.addView(contentView, buildLayoutParams(context));
        }

        dialog.setContentView(container);
    }
    
    protected abstract View buildContentView(Context context);
    
    protected abstract FrameLayout.LayoutParams buildLayoutParams(Context context);
    
    /**
     * Runs from the dismiss listener. Once it runs, this object cannot be shown again.
     */
    protected void onDismissed() {
        if (dialog != null) {
            if (dialog.isShowing()) 
                dialog.dismiss();
            dialog = null;
        }
    }
    
    protected void onBackPressed() {
        
    }
    
    public void show() {
        if (dialog != null) dialog.show();
    }
    
    public void hide() {
        // hide keeps the dialog and its reference, so show can bring it back, unlike dismiss.
        if (dialog != null && dialog.isShowing()) dialog.hide();
    }
    
    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
    
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

}

/*
 * Builds a borderless, full-screen, transparent Dialog whose window fills the screen. Back presses
 * go to an optional listener instead of the default cancel. Callers add content afterwards, which
 * keeps the no-title request ahead of setContentView.
 */
package com.lanvelor.fnsdk.core.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SdkDialog {
    
    /**
     * Package-private; when passed to getDialog, it replaces the dialog's default back behaviour
     * entirely.
     */
    interface BackPressedListener {
        void onBackPressed2();
    }
    
    public static Dialog getDialog(Context context) {
        return getDialog(context, null);
    }
    

    public static Dialog getDialog(Context context, final BackPressedListener backPressedListener) {
        int themeResId = 0;
        int gravity = Gravity.CENTER;

        final Dialog mDialog = new Dialog(context, themeResId) {

            @Override
            public void onBackPressed() {
                // With no listener, back cancels the dialog as usual. With one, only the listener
                // runs and the dialog stays open unless it closes itself.
                if (backPressedListener == null) {
                    super.onBackPressed();
                } else {
                    backPressedListener.onBackPressed2();
                }
            }

        };

        Window window = mDialog.getWindow();
        // dialog不要标题
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must come before any content is set. This method sets no content,
        // so callers must not call requestWindowFeature themselves after adding views.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (themeResId > 0) {
            Context dialogContext = mDialog.getContext();
            dialogContext.setTheme(themeResId);
        }

        // MATCH_PARENT on both sides, no margins or weights and full opacity make the window cover
        // the whole screen.
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        winParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        winParams.gravity = gravity;// 所在屏幕的中间
        winParams.horizontalMargin = 0;
        winParams.verticalMargin = 0;
        winParams.horizontalWeight = 0;
        winParams.verticalWeight = 0;
        winParams.alpha = 1;
        window.setAttributes(winParams);
        window.setBackgroundDrawable(null);

        mDialog.onWindowAttributesChanged(winParams);
        // dialog区域外也能点击是否取消dialog,如需点击区域
        mDialog.setCanceledOnTouchOutside(true);
        // Clearing the decor view's colour and padding removes the default dialog frame, so the
        // content view's own bounds are what show.
        View decorView = window.getDecorView();
        decorView.setBackgroundColor(Color.TRANSPARENT);
        decorView.setPadding(0, 0, 0, 0);

        return mDialog;
    }

}

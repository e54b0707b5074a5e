/*
 * Builds a centred tip box with a title, a message and either one button or two, on top of the
 * full-screen FNDialog. During the base constructor the inflate() hook creates a ViewTip and
 * centres it in a full-screen RelativeLayout, at a width of 380 in landscape or 340 in portrait
 * passed through ScreenUtil.dpiToPx. The constructor body then applies the button mode and routes
 * all three buttons to one listener. The chainable setters write into the ViewTip and do nothing
 * once it has been released. Subclasses react to clicks by overriding the three click hooks, and a
 * back press dismisses the dialog.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

/**
 * 提示界面
 */
public class FNDialogTip extends FNDialog {

    /**
     * Values for buttonMode; how each mode is shown is decided by ViewTip.setMode.
     */
    public static final int mode_single_button = 0;
    public static final int mode_two_button = 1;
    /**
     * Has no initializer, so the value that inflate() assigns during the super constructor is not
     * overwritten when this class's field initializers run.
     */
    private ViewTip tipView;

    public FNDialogTip(Context context, int buttonMode) {
        super(context);

        // tipView is already set here because inflate() ran inside super(context), and
        // clickListener is ready because field initializers have run by this point.
        if (tipView != null) {
            tipView.setMode(buttonMode);
            tipView.leftButton.setOnClickListener(clickListener);
            tipView.rightButton.setOnClickListener(clickListener);
            tipView.singleButton.setOnClickListener(clickListener);
        }
    }

    /**
     * 设置左按钮文案
     */
    public FNDialogTip setLeftButtonText(String buttonText) {
        if (tipView != null) {
            tipView.leftButton.setText(buttonText);
        }
        return this;
    }

    /**
     * 设置右按钮文案
     */
    public FNDialogTip setRightButtonText(String buttonText) {
        if (tipView != null) {
            tipView.rightButton.setText(buttonText);
        }
        return this;
    }

    /**
     * 设置单按钮文案
     */
    public FNDialogTip setSingleButtonText(String buttonText) {
        if (tipView != null) {
            tipView.singleButton.setText(buttonText);
        }
        return this;
    }

    /**
     * 设置标题
     */
    public FNDialogTip setTitle(String title) {
        if (tipView != null) {
            tipView.titleView.setTitleText(title);
        }
        return this;
    }

    /**
     * 设置提示内容
     */
    public FNDialogTip setMsg(String msg) {
        if (tipView != null) {
            tipView.msgView.setText(msg);
        }
        return this;
    }

    /**
     * 设置提示内容
     */
    public FNDialogTip setMsgSpan(SpannableString msg) {
        if (tipView != null) {
            tipView.msgView.setText(msg);
        }
        return this;
    }



    @Override
    protected int getResId() {
        // Zero makes the base class skip inflating a layout resource, leaving inflate() to build
        // the view.
        return 0;
    }

    @Override
    protected void inflate() {
        RelativeLayout relativeAll = new RelativeLayout(context); //全屏布局
        ViewTip tipBg = new ViewTip(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.width = ScreenUtil.dpiToPx(ScreenUtil.isLandscape() ? 380 : 340);
        relativeAll.addView(tipBg.getView(), params);
        tipView = tipBg;
        view = relativeAll;
    }

    @Override
    protected void onBackPressed() {
        dismiss();
    }

    @Override
    protected void release() {
        super.release();
        // After dismissal tipView is cleared, so every setter becomes a no-op and the instance
        // cannot be filled again.
        if(tipView != null) {
            tipView.release();
            tipView = null;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons are told apart by reference identity against the current tipView.
            if (v == tipView.leftButton) {
                onLeftClick();
            } else if (v == tipView.rightButton) {
                onRightClick();
            } else if (v == tipView.singleButton) {
                onSingleClick();
            }
        }
    };

    /**
     * Empty by default, so a button without an override does nothing, and does not even close the
     * dialog.
     */
    protected void onLeftClick(){}

    protected void onRightClick(){}

    protected void onSingleClick(){}

}

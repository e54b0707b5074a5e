/*
 * Builds a simple message dialog with a title, a message and, below it, either one full-width
 * button or two side-by-side buttons. The constructor lays out all three buttons, then calls
 * setMode with currentMode's default of 0, so a new instance starts in single-button mode. The
 * widgets are public fields, and callers set texts and listeners on them directly. setMode only
 * swaps which buttons are visible.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class ViewTip extends ViewBase {

    private RelativeLayout rootLayout;

    private int titleId = 12013;
    private int msgId = 12014;
    private int leftButtonId = 12015;
    private int rightButtonId = 12016;
    private int singleButtonId = 12017;

    public ViewTitle titleView;
    public TextView msgView;
    public Button leftButton;
    public Button rightButton;
    public Button singleButton;

    public static final int mode_single_button = 0;
    public static final int mode_two_button = 1;

    /**
     * Defaults to 0, which is mode_single_button, and is read once by the constructor.
     */
    private int currentMode;

    public ViewTip(Context context) {
        super(context);

        initLayout();
        setMode(currentMode);

    }

    private void initLayout() {
        rootLayout = new RelativeLayout(context);
         rootLayout.setBackgroundColor(ViewTheme.colorBackground);
        rootLayout.setPadding(ScreenUtil.dpiToPx(16), ScreenUtil
                .dpiToPx(6), ScreenUtil.dpiToPx(16), ScreenUtil.dpiToPx(12));

        titleView = new ViewTitle(context);
        titleView.setId(titleId);
        LayoutParams lpTitle = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rootLayout.addView(titleView.getView(), lpTitle);

        msgView = new TextView(context);
        msgView.setId(msgId);
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextMain));
        msgView.setTextColor(ViewTheme.colorTextMain);
        LayoutParams lpMsg = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpMsg.addRule(RelativeLayout.BELOW, titleId);
        lpMsg.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(10), 0,
                0);
        rootLayout.addView(msgView, lpMsg);

        initButtons();

    }

    private void initButtons() {

        leftButton = ViewBase.newConfirmButton(context, "", ViewTheme.sizeTextBigButton);
        leftButton.setId(leftButtonId);

        LayoutParams lpLeftButton = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpLeftButton.width = ScreenUtil.isLandscape() ? ScreenUtil.dpiToPx(168) : ScreenUtil.dpiToPx(150);
        lpLeftButton.height = ScreenUtil.dpiToPx(50);
        lpLeftButton.setMargins(0, ScreenUtil.dpiToPx(30), 0, 0);
        // The left button has no horizontal rule, so it sits at the left edge below the message,
        // 30dp down.
        lpLeftButton.addRule(RelativeLayout.BELOW, msgId);
        rootLayout.addView(leftButton, lpLeftButton);

        rightButton = ViewBase.newConfirmButton(context, "", ViewTheme.sizeTextBigButton);
        rightButton.setId(rightButtonId);

        LayoutParams lpRightButton = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpRightButton.width = ScreenUtil.isLandscape() ? ScreenUtil.dpiToPx(168) : ScreenUtil.dpiToPx(150);
        lpRightButton.height = ScreenUtil.dpiToPx(50);
        lpRightButton.setMargins(0, ScreenUtil.dpiToPx(30), 0, 0);
        lpRightButton.addRule(RelativeLayout.BELOW, msgId);
        lpRightButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        rootLayout.addView(rightButton, lpRightButton);

        // The single button occupies the same row as the two side buttons but stretches to full
        // width. setMode keeps only one of these sets visible, so they do not overlap.
        singleButton = ViewBase.newConfirmButton(context, "", ViewTheme.sizeTextBigButton);
        singleButton.setId(singleButtonId);
        LayoutParams lpSingleButton = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpSingleButton.height = ScreenUtil.dpiToPx(50);
        lpSingleButton.setMargins(0, ScreenUtil.dpiToPx(30), 0, 0);
        lpSingleButton.addRule(RelativeLayout.BELOW, msgId);
        rootLayout.addView(singleButton, lpSingleButton);
        // Hidden here, but the constructor's setMode(currentMode) call makes it visible again.
        singleButton.setVisibility(View.GONE);

    }

    @Override
    public View getView() {
        return rootLayout;
    }

    /**
     * Any value other than the two constants is ignored, and currentMode and the visibilities stay
     * as they were.
     */
    public void setMode(int mode) {

        if (mode == mode_single_button) {
            currentMode = mode;
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            singleButton.setVisibility(View.VISIBLE);
        } else if (mode == mode_two_button) {
            currentMode = mode;
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            singleButton.setVisibility(View.GONE);
        }
    }

}

/*
 * Draws a horizontal bar made of two weighted segments inside a LinearLayout, with a centered
 * TextView stacked over it by the FrameLayout root. setProgress splits a total weight of 100
 * between the two segments. It swaps their rounded backgrounds at the ends of the range and on the
 * first step away from an end, using the stored progress to detect that step.
 * ViewUpdate.setProgress filters values to 0..100 before calling in.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class ViewUpdateProgress extends ViewBase {

    private FrameLayout rootLayout;

    // 上层
    private LinearLayout barLayout;
    private View progressBar;
    /**
     * restBar is added to barLayout first, so it is the left segment and progressBar the right
     * one.
     */
    private View restBar;

    // 中文本
    private TextView progressText;

    /**
     * Last value passed to setProgress; it starts at 0 and is read inside setProgress before being
     * overwritten.
     */
    private int progress;

    public ViewUpdateProgress(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        rootLayout = new FrameLayout(context);

        initBar();
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(barLayout, barParams);

        progressText = new TextView(context);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(ViewTheme.sizeTextMain));
        progressText.setTextColor(ViewTheme.colorBackground);
        progressText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams progressTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The FrameLayout stacks this label over barLayout, centered on both axes.
        progressTextParams.gravity = Gravity.CENTER;
        rootLayout.addView(progressText, progressTextParams);
    }

    private void initBar() {
        barLayout = new LinearLayout(context);
        barLayout.setOrientation(LinearLayout.HORIZONTAL);

        restBar = new View(context);
        LinearLayout.LayoutParams restParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        restParams.weight = 1;
        restParams.height = ScreenUtil.dpiToPx(36);
        restParams.gravity = Gravity.CENTER_VERTICAL;
        barLayout.addView(restBar, restParams);

        progressBar = new View(context);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.weight = 0;
        progressParams.height = ScreenUtil.dpiToPx(36);
        progressParams.gravity = Gravity.CENTER_VERTICAL;
        barLayout.addView(progressBar, progressParams);

    }

    @Override
    public View getView() {
        return rootLayout;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int aProgress) {
        // The two weights always sum to 100: for example, 30 gives progressBar 30 and restBar 70.
        int progressWeight = aProgress, restWeight = 100 - aProgress;
        LinearLayout.LayoutParams pParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        pParams.weight = progressWeight;
        LinearLayout.LayoutParams rParams = (LinearLayout.LayoutParams) restBar.getLayoutParams();
        rParams.weight = restWeight;

        // Setting the params back triggers a new layout pass with the changed weights.
        progressBar.setLayoutParams(pParams);
        restBar.setLayoutParams(rParams);

        // At 0 and at 100 one segment gets all four corners rounded by 4dp. The eight radii are
        // x/y pairs for top-left, top-right, bottom-right and bottom-left.
        if(aProgress == 0) {
            int r = ScreenUtil.dpiToPx(4);
            GradientDrawable radioDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-2500135, -2500135});
            radioDefault.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
            progressBar.setBackgroundDrawable(radioDefault);
        } else if(aProgress == 100) {
            int r = ScreenUtil.dpiToPx(4);
            GradientDrawable radioDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ViewTheme.colorPrimary, ViewTheme.colorPrimary});
            radioDefault.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
            restBar.setBackgroundDrawable(radioDefault);
        } else if(progress == 0 || progress == 100) {
            int r = ScreenUtil.dpiToPx(4);
            GradientDrawable radioDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ViewTheme.colorPrimary, ViewTheme.colorPrimary});
            radioDefault.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
            restBar.setBackgroundDrawable(radioDefault);

            GradientDrawable radioDefault1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-2500135, -2500135});
            radioDefault1.setCornerRadii(new float[]{0, 0, r, r, r, r, 0, 0});
            progressBar.setBackgroundDrawable(radioDefault1);
        }

        // Stored after the branches so the check above still sees the previous value.
        progress = aProgress;
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }
}

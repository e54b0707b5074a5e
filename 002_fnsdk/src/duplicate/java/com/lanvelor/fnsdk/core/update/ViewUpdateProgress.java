/*
 * Builds an update progress bar: two 36 dp bars in a horizontal LinearLayout, with a centered
 * TextView laid over them in the FrameLayout that getView returns. setProgress resizes the bars by
 * rewriting their layout weights. It swaps in rounded GradientDrawable backgrounds and keeps the
 * last value in the progress field to know when the split look is needed.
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

    private FrameLayout root;
    private LinearLayout barLayout;
    private View trackView;
    private View progressView;
    private TextView progressText;

    /**
     * Last value given to setProgress. It starts at 0, so the first call with a value from 1 to 99
     * installs the split-corner backgrounds.
     */
    private int progress;

    public ViewUpdateProgress(Context context) {
        super(context);

        initRoot();
    }

    private void initRoot() {
        root = new FrameLayout(context);

        initBars();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        root.addView(barLayout, layoutParams);

        progressText = new TextView(context);
        // ViewTheme.sizeTextMain is converted from dp to pixels here and passed with the pixel
        // unit, so TextView applies no further scaling.
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(ViewTheme.sizeTextMain));
        progressText.setTextColor(ViewTheme.colorBackground);
        progressText.setGravity(Gravity.CENTER);
        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        root.addView(progressText, layoutParams);
    }

    private void initBars() {
        barLayout = new LinearLayout(context);
        barLayout.setOrientation(LinearLayout.HORIZONTAL);

        trackView = new View(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both bars are MATCH_PARENT wide, so LinearLayout spreads the negative leftover width by
        // weight and each bar ends up sized by the other one's weight. With weights 1 and 0 the
        // track is 0 px and the progress view fills the bar until setProgress runs.
        layoutParams.weight = 1.0f;
        layoutParams.height = ScreenUtil.dpiToPx(36);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        barLayout.addView(trackView, layoutParams);

        progressView = new View(context);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 0f;
        layoutParams.height = ScreenUtil.dpiToPx(36);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        barLayout.addView(progressView, layoutParams);

    }

    @Override
    public View getView() {
        return root;
    }

    /**
     * Expects progress from 0 to 100. Because of the MATCH_PARENT weighting, the track width comes
     * out as progress percent and the progress view takes the rest: for 30, weights 70 and 30 give
     * a 30% track and a 70% grey remainder.
     */
    public void setProgress(int progress) {
        int trackWeight = 100 - progress;
        int progressWeight = progress;
        LinearLayout.LayoutParams progressLayout = (LinearLayout.LayoutParams) progressView.getLayoutParams();
        progressLayout.weight = progressWeight;
        LinearLayout.LayoutParams trackLayout = (LinearLayout.LayoutParams) trackView.getLayoutParams();
        trackLayout.weight = trackWeight;

        progressView.setLayoutParams(progressLayout);
        trackView.setLayoutParams(trackLayout);

        // At 0 only the grey view is visible and gets all four corners rounded. At 100 only the
        // primary-colored track is visible and gets the same.
        if(progress == 0) {
            int radius = ScreenUtil.dpiToPx(4.0f);
            GradientDrawable progressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFD9D9D9, 0xFFD9D9D9});
            progressDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            progressView.setBackgroundDrawable(progressDrawable);
        } else if(progress == 100) {
            int radius = ScreenUtil.dpiToPx(4.0f);
            GradientDrawable trackDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ViewTheme.colorPrimary, ViewTheme.colorPrimary});
            trackDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            trackView.setBackgroundDrawable(trackDrawable);
        } else if(this.progress == 0 || this.progress == 100){
            int radius = ScreenUtil.dpiToPx(4.0f);
            GradientDrawable trackDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ViewTheme.colorPrimary, ViewTheme.colorPrimary});
            // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // the track rounds only its left corners and the grey view below only its right ones.
            trackDrawable.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
            trackView.setBackgroundDrawable(trackDrawable);

            GradientDrawable progressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFD9D9D9, 0xFFD9D9D9});
            progressDrawable.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
            progressView.setBackgroundDrawable(progressDrawable);
        }

        // Stored after the drawable choice, because the branch above needs the previous value.
        this.progress = progress;
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }
}

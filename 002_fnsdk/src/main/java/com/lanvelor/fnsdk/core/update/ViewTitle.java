/*
 * Draws a dialog header: a title label at the top and, 10dp below it, a full-width 6dp rounded bar
 * in the primary theme colour. The constructor builds both views through initViews. The setters
 * only change the label's text, colour or listeners.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class ViewTitle extends ViewBase {
    RelativeLayout rootLayout;

    private int titleTextId = 10005;
    private int dividerId = 10010;

    private TextView titleText;
    private View divider;

    public ViewTitle(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {

        rootLayout = new RelativeLayout(context);
        titleText = new TextView(context);
        titleText.setId(titleTextId);

        // Gives the label a colour that changes with its state, so a press on a clickable title
        // shows feedback. setTitleColor replaces this list with one fixed colour.
        ColorStateList csl = ScreenUtil.createColorStateList(
                ViewTheme.colorTextMain,
                ViewTheme.colorPrimaryDark,
                ViewTheme.colorPrimaryDark);

        titleText.setTextColor(csl);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextTitle));
        titleText.setGravity(Gravity.CENTER);

        LayoutParams lpTitle = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTitle.height = ScreenUtil.dpiToPx(30);
        lpTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        lpTitle.setMargins(ScreenUtil.dpiToPx(3), 0, 0, 0);
        rootLayout.addView(titleText, lpTitle);

        divider = new View(context);
        divider.setId(dividerId);
        // A 2.5dp radius on a 6dp-high bar rounds its ends.
        int radius = ScreenUtil.dpiToPx(2.5f);
        // Both gradient stops are the same colour, so the bar is drawn as a solid fill.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                ViewTheme.colorPrimary, ViewTheme.colorPrimary});
        // The eight values are x and y radii for the four corners, all equal here.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius,
                radius, radius, radius, radius});
        divider.setBackgroundDrawable(drawable);
        LayoutParams lpDivider = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpDivider.height = ScreenUtil.dpiToPx(6);
        // The bar is positioned by the label's id, so titleTextId must stay set on titleText.
        lpDivider.addRule(RelativeLayout.BELOW, titleTextId);
        lpDivider.setMargins(0, ScreenUtil.dpiToPx(10), 0, 0);
        rootLayout.addView(divider, lpDivider);

    }

    @Override
    public View getView() {
        return rootLayout;
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        titleText.setOnClickListener(listener);
    }

    public void setTitleLongClickListener(View.OnLongClickListener listener) {
        titleText.setOnLongClickListener(listener);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public void setTitleColor(int color) {
        titleText.setTextColor(color);
    }
}

/*
 * Shows a heading followed by a scrollable block of update notes, stacked in a vertical
 * LinearLayout. The notes TextView sits inside a ScrollView, so text taller than the space the
 * parent gives this view scrolls in place. Callers fill the heading with setDescTitle and the body
 * with either setHtmlDesc or setTextDesc, and links in either form respond to taps.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class ViewUpdateDesc extends ViewBase {
    private LinearLayout rootLayout;
    private TextView titleText;
    private ScrollView scrollView;
    private TextView descText;

    public ViewUpdateDesc(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextMain));
        titleText.setTextColor(ViewTheme.colorTextMain);
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTitle.height = ScreenUtil.dpiToPx(24);
        rootLayout.addView(titleText, lpTitle);

        scrollView = new ScrollView(context);
        // The vertical scrollbar stays shown instead of fading out, and no fading edge is drawn at
        // the top or bottom.
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFadingEdgeLength(0);
        descText = new TextView(context);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextMain));
        descText.setTextColor(ViewTheme.colorTextMain);
        // LinkMovementMethod makes link spans in the text respond to taps, such as anchors
        // produced by setHtmlDesc.
        descText.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout.LayoutParams lpDescText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.addView(descText, lpDescText);

        LinearLayout.LayoutParams lpScroll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpScroll.setMargins(0, ScreenUtil.dpiToPx(3), 0, 0);
        rootLayout.addView(scrollView, lpScroll);
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    /**
     * Sets the gap between the heading and the notes to interval dp, with 3dp side margins;
     * interval 8, for example, gives a top margin of dpiToPx(8). The cast holds because initViews
     * added the scroll view with LinearLayout.LayoutParams.
     */
    public void setTitleDescInterval(int interval) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(interval), ScreenUtil.dpiToPx(3), 0);
        scrollView.setLayoutParams(layoutParams);
    }

    public void setDescTitle(String title, int color) {
        titleText.setText(title);
        titleText.setTextColor(color);
    }

    public void setHtmlDesc(String desc) {
        // Html.fromHtml turns markup into styled spans, and the movement method set in initViews
        // lets links in them be tapped.
        descText.setText(Html.fromHtml(desc));
    }

    public void setTextDesc(CharSequence descStr) {
        descText.setText(descStr);
        // Installs the same link movement method that initViews set, again after the new text is
        // in place.
        descText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

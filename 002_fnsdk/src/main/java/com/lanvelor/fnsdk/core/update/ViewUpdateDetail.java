/*
 * Builds the update details panel: a padded RelativeLayout in the theme background color, holding
 * a title row that acts as a back button and a fixed-height description panel below it. Clicks on
 * the title go to onBackClick, and setHtmlDesc forwards text to the description panel.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class ViewUpdateDetail extends ViewBase {

    private ViewTitle title;
    private ViewUpdateDesc desc;
    private RelativeLayout layout;

    /**
     * Fixed view ids. The description's BELOW rule finds the title through titleId, so the title
     * must carry this same id.
     */
    private int titleId = 12003;
    private int descId = 12004;

	public ViewUpdateDetail(Context context) {
		super(context);

        buildLayout();
	}

    private void buildLayout() {
        layout = new RelativeLayout(context);

        // set bg color
        layout.setBackgroundColor(ViewTheme.colorBackground);

        layout.setPadding(ScreenUtil.dpiToPx(20),
                ScreenUtil.dpiToPx(10),
                ScreenUtil.dpiToPx(20),
                ScreenUtil.dpiToPx(10));


        // title
        title = new ViewTitle(context);
        title.setTitleText("< 返回");
        title.setId(titleId);
        title.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(title.getView(), layoutParams);

        // desc
        desc = new ViewUpdateDesc(context);
        desc.setId(descId);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Height is fixed at 206 dp, which overrides the WRAP_CONTENT given above.
        layoutParams.height = ScreenUtil.dpiToPx(206);
        layoutParams.addRule(RelativeLayout.BELOW, titleId);
        layoutParams.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(8), ScreenUtil.dpiToPx(3), 0);
        layout.addView(desc.getView(), layoutParams);
        desc.setDescTitle("更新内容：", ViewTheme.colorTextMain);
    }

    @Override
    public View getView() {
        return layout;
    }

	/**
	 * Empty hook for the title click; a subclass overrides it to act on going back.
	 */
	protected void onBackClick() {
	}

    public void setHtmlDesc(String text) {
        desc.setHtmlDesc(text);
    }
}

/*
 * Shows the update's HTML description in a centred ViewUpdateDetail panel, sized like the main
 * update dialog. Its own back button and the system back key both dismiss it.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.widget.RelativeLayout;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class FNDialogUpdateDetail extends FNDialog {

	private ViewUpdateDetail detailView;
	
	public FNDialogUpdateDetail(Context c) {
		super(c);
	}

	@Override
	protected int getResId() {
		return 0;
	}
	
	@Override
	protected void inflate() {
		RelativeLayout rootContainer = new RelativeLayout(context);
		
		// The panel's back button closes this dialog, which lets an overriding dismiss restore the
		// dialog that opened it.
		detailView = new ViewUpdateDetail(context) {
			@Override
			protected void onBackClick() {
				FNDialogUpdateDetail.this.dismiss();
			}
		};
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.width = ScreenUtil.dpiToPx(ScreenUtil.isLandscape() ? 380 : 340);
		params.height =  ScreenUtil.dpiToPx(ScreenUtil.isLandscape() ? 274 : 274);
		rootContainer.addView(detailView.getView(), params);
				
		view = rootContainer;
	}

	@Override
	protected void onBackPressed() {
		dismiss();
	}
	
	/**
	 * Does nothing if the panel has not been built yet.
	 */
	public void setDesc(String desc) {
		if (detailView != null) {
			detailView.setHtmlDesc(desc);
		}
	}

}

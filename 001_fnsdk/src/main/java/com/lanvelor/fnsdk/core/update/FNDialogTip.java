/*
 * Builds a tip dialog in code: inflate() centers a ViewTip inside a RelativeLayout, and the
 * constructor then sets one- or two-button mode and routes all three buttons to a shared listener.
 * Clicks go to empty hook methods that subclasses override. The chained setters fill in title,
 * message and button labels, and do nothing once release() has cleared the tip view.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class FNDialogTip extends FNDialog {

	/**
	 * 单个按钮
	 */
	public static final int mode_single_button = 0;
	/**
	 * 两个按钮
	 */
	public static final int mode_two_button = 1;

	private ViewTip tipView;

	public FNDialogTip(Context context, int mode) {
		super(context);
		// tipView was assigned by inflate() during super(); it has no initializer, so the value
		// survives, and buttonClickListener's initializer has already run by this point.
		if (tipView != null) {
			tipView.setMode(mode);
			tipView.leftButton.setOnClickListener(buttonClickListener);
			tipView.rightButton.setOnClickListener(buttonClickListener);
			tipView.singleButton.setOnClickListener(buttonClickListener);
		}
	}

	/**
	 * Dispatches by comparing the clicked view's identity with each button of the tip view.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == tipView.leftButton) {
				onLeftButtonClick();
			} else if (v == tipView.rightButton) {
				onRightButtonClick();
			} else if (v == tipView.singleButton) {
				onSingleButtonClick();
			}
		}
	};

	@Override
	protected int getResId() {
		return 0;
	}

	@Override
	protected void inflate() {
		RelativeLayout layout = new RelativeLayout(this.context);

		ViewTip v = new ViewTip(this.context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Width is 380 dp in landscape and 340 dp in portrait, converted to pixels; height wraps
		// the content.
		lp.width = ScreenUtil.dpiToPx(ScreenUtil.isLandscape() ? 380 : 340);
		layout.addView(v.getView(), lp);

		this.tipView = v;
		this.view = layout;
	}

	@Override
	protected void onBackPressed() {
		// Dismissing also triggers release() through the dismiss listener set up in FNDialog.
		this.dismiss();
	}

	@Override
	protected void release() {
		super.release();

		// After this, every setter below returns without effect, because tipView is null.
		if (this.tipView != null) {
			this.tipView.release();
			this.tipView = null;
		}
	}

	/**
	 * 左边按钮点击
	 */
	protected void onLeftButtonClick() {

	}

	/**
	 * 右边按钮点击
	 */
	protected void onRightButtonClick() {

	}

	/**
	 * 单个按钮点击
	 */
	protected void onSingleButtonClick() {

	}

	public FNDialogTip setLeftButtonText(String text) {
		if (this.tipView != null) {
			this.tipView.leftButton.setText(text);
		}
		return this;
	}

	public FNDialogTip setRightButtonText(String text) {
		if (this.tipView != null) {
			this.tipView.rightButton.setText(text);
		}
		return this;
	}

	public FNDialogTip setSingleButtonText(String text) {
		if (this.tipView != null) {
			this.tipView.singleButton.setText(text);
		}
		return this;
	}

	public FNDialogTip setTitle(String title) {
		if (this.tipView != null) {
			this.tipView.titleView.setTitleText(title);
		}
		return this;
	}

	public FNDialogTip setMsg(String msg) {
		if (this.tipView != null) {
			this.tipView.msgView.setText(msg);
		}
		return this;
	}

	public FNDialogTip setMsgSpan(SpannableString span) {
		if (this.tipView != null) {
			this.tipView.msgView.setText(span);
		}
		return this;
	}
}

/*
 * Base class for full-window dialogs. The constructor builds a Dialog through getDialog, then
 * wraps the subclass content in a FrameLayout and makes it the dialog's content. A subclass either
 * returns a layout resource id, which is inflated into view, or builds view itself in inflate(),
 * which runs after that inflation. Dismissing the dialog fires release(), which drops the context.
 * Two static flags, shared by every instance, choose the title bar and fullscreen settings for
 * dialogs built afterwards.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class FNDialog {

	/**
	 * Read only inside getDialog, so changing it affects dialogs constructed later, not ones that
	 * already exist.
	 */
	private static boolean fullScreen = true;
	private static boolean noTitleBar = true;

	protected Context context;
	protected Resources resources;
	protected String packageName;
	protected FrameLayout layoutAll;
	protected View view;
	protected Dialog dialog;
	protected int orientation;

	public FNDialog(Context context) {
		this.context = context;
		orientation = context.getResources().getConfiguration().orientation;
		this.resources = context.getResources();
		this.packageName = this.context.getPackageName();
		initDialog();
	}

	private void initDialog() {
		dialog = getDialog(context);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				release();
			}
		});

		initLayout();
	}

	private void initLayout() {
		// Each time the window regains focus, the dialog window is set back to match-parent width
		// and height.
		layoutAll = new FrameLayout(context) {
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				if (hasFocus && dialog != null) {
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					lp.width = LayoutParams.MATCH_PARENT;// 宽度
					lp.height = LayoutParams.MATCH_PARENT; // 高度
					dialog.getWindow().setAttributes(lp);
				}
			}
		};
		int id = this.getResId();
		// A zero id means no resource, so view stays null unless inflate() assigns it.
		if (id != 0) {
			LayoutInflater inflater = LayoutInflater.from(context);
			this.view = inflater.inflate(id, null);
		}

		// Runs inside the superclass constructor, before any subclass field initializers, so
		// subclass overrides must not depend on initialized fields.
		this.inflate();
		if (view != null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutAll.addView(view, lp);
		}

		// layoutAll is set as content even when it is empty because no view was produced.
		this.dialog.setContentView(layoutAll);
	}

	protected abstract int getResId();

	protected abstract void inflate();

	protected abstract void onBackPressed();

	protected int getDialogWindowType() {
		return WindowManager.LayoutParams.TYPE_APPLICATION;
	}

	protected Dialog getDialog(Context context) {
		// With theme 0 the Dialog takes the context's default dialog theme, and the theme > 0
		// branch below is skipped.
		int theme = 0;
		Dialog dialog = new Dialog(context, theme) {
			@Override
			public void onBackPressed() {
				FNDialog.this.onBackPressed();
			}
		};
		Window window = dialog.getWindow();

		int gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		int deviceWidth = WindowManager.LayoutParams.MATCH_PARENT;
		int deviceHeight = WindowManager.LayoutParams.MATCH_PARENT;

		if (noTitleBar) {
			// Feature 1 is Window.FEATURE_NO_TITLE and must be requested before setContentView,
			// which initLayout calls later.
			dialog.requestWindowFeature(1);// 无标题栏
		}
		// FULL
		if (fullScreen) {
			// 1024 is the FLAG_FULLSCREEN bit, passed as both value and mask.
			window.setFlags(1024, 1024);
		}

		if (theme > 0) {
			Context dialogContext = dialog.getContext();
			dialogContext.setTheme(theme);
		}

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = deviceWidth;// 宽度
		lp.height = deviceHeight; // 高度

		lp.gravity = gravity;
		lp.horizontalMargin = 0;
		lp.verticalMargin = 0;
		lp.horizontalWeight = 0;
		lp.verticalWeight = 0;
		lp.alpha = 1;
		window.setAttributes(lp);
		window.setBackgroundDrawable(null);// 设置窗口背景为透明
		dialog.onWindowAttributesChanged(lp);
		// A touch outside cancels the dialog, which dismisses it and so also fires release through
		// the dismiss listener.
		dialog.setCanceledOnTouchOutside(true);

		View v = window.getDecorView();
		v.setBackgroundColor(Color.TRANSPARENT);
		v.setPadding(0, 0, 0, 0);

		return dialog;
	}

	protected <T extends View> T findViewById(int id) {
		// Unchecked cast to the caller's type T, so a mismatch surfaces as ClassCastException at
		// the call site; returns null while view is null.
		return this.view != null ? (T) this.view.findViewById(id) : null;
	}

	/**
	 * 是否全屏显示
	 */
	public static void setFullScreen(boolean value) {
		fullScreen = value;
	}

	/**
	 * 是否不显示标题栏
	 */
	public static void setNoTitleBar(boolean value) {
		noTitleBar = value;
	}

	/**
	 * 显示
	 */
	public void show() {
		if (this.dialog != null) {
			this.dialog.show();
		}
	}

	/**
	 * 隐藏
	 */
	public void hide() {
		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				// Hiding keeps the Dialog and context, so show can bring it back; release is not
				// called.
				this.dialog.hide();
			}
		}
	}

	/**
	 * 关闭
	 */
	public void dismiss() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		// With dialog null, later show, hide and isShowing do nothing, and the focus handler skips
		// resizing.
		this.dialog = null;
	}

	/**
	 * 是否正在显示
	 */
	public boolean isShowing() {
		return (this.dialog != null && this.dialog.isShowing());
	}
	
	protected void release() {
		// Clears only the context; resources, views and layoutAll stay, so subclasses override
		// this to free their own parts.
		this.context = null;
	}
}

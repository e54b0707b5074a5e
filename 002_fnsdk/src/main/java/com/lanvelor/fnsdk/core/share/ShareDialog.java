/*
 * Builds and shows in code, without layout resources, a singleton picker dialog listing share
 * platforms, taking each row's name and icon from a ShareDialogListener. showShareTo skips the
 * dialog for an empty list, reporting onClick(null), and for a single entry, which it reports as
 * clicked at once; otherwise it wraps a 280dp white panel with title, divider and ListView in a
 * full-window transparent Dialog. A row tap asks checkShare first: true closes the dialog and
 * reports onClick, false leaves it open and records a not-installed stat against the item given to
 * setShareItem. At most one dialog is held, and each show dismisses the previous one.
 */
package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.LogUtil;

import java.util.List;

public class ShareDialog {
	private static ShareDialog instance = new ShareDialog();
	/**
	 * Holds the open dialog or null; dismissDialog nulls it on every show and every cancel.
	 */
	private Dialog dialog = null;
	/**
	 * Only used to record the not-installed stat on row taps; replaced as a whole by setShareItem.
	 */
	private FNShareItem shareItem = new FNShareItem();
	
	/**
	 * Base row height in dp, converted to pixels in the adapter and also used for the list height
	 * cap.
	 */
	private int itemHeight = 50; // in dp

	public static ShareDialog getInstance() {
		return instance;
	}
	
	private void dismissDialog() {
		if(dialog != null) {
			if(dialog.isShowing())
				dialog.dismiss();
			dialog = null;
		}
	}
	
	public void setShareItem(FNShareItem item) {
		shareItem = item;
	}
	
	public void showShareTo(final Activity activity, final List<String> shareToList, final ShareDialogListener listener) {
		// A dialog from an earlier call is closed first, even when this call then shows nothing.
		dismissDialog();
		
		if(shareToList == null || shareToList.size() == 0) {
			LogUtil.i("showShareTo, shareToList size is 0");
			if(listener != null)
				listener.onClick(null);
			return;
		}
		
		// A single platform needs no choice, so it is reported straight away, without asking
		// checkShare.
		if(shareToList.size() == 1) {
			if(listener != null)
				listener.onClick(shareToList.get(0));
			return;
		}
		
		dialog = createDialog(activity);
		dialog.setCancelable(true);

		// 内容
		View contentView = createContentView(activity, shareToList, listener);
		// Content is set only after createDialog, whose requestWindowFeature call Android accepts
		// only before any content is added.
		dialog.setContentView(contentView);

		// 按back键时触发
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The field is cleared before notifying, so the listener may open a new picker
				// from onCancel.
				dismissDialog();

				listener.onCancel();
			}
		});
		
		dialog.show();
	}
	
	private View createContentView(final Context context, List<String> shareToList, final ShareDialogListener listener) {
		int side = dpToPx(context, 20);
		
		FrameLayout rootLayout = new FrameLayout(context);
		FrameLayout.LayoutParams rootLayoutParam = new FrameLayout.LayoutParams(
				dpToPx(context, 280), FrameLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.setLayoutParams(rootLayoutParam);
		rootLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		
		// 对话框布局
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(context, 280), LinearLayout.LayoutParams.WRAP_CONTENT));
		contentLayout.setBackgroundColor(0xffffffff);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(contentLayout);

		// 标题
		TextView titleView = new TextView(context);
		titleView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 60)));
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setPadding(side, 0, side, 0);
		titleView.setTextColor(0xff3cac17);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 20));
		titleView.setText("分享到");
		contentLayout.addView(titleView);

		View divider = new View(context);
		LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 1));
		dividerParam.leftMargin = dpToPx(context, 10);
		dividerParam.rightMargin = dpToPx(context, 10);
		divider.setLayoutParams(dividerParam);
		divider.setBackgroundColor(0xffd7d7d7);
		contentLayout.addView(divider);
		
		ListView listView = new ListView(context);
		LinearLayout.LayoutParams listViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(listViewParam);
		
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// The list height is capped only past a row count that depends on orientation: landscape
		// beyond 4 rows gets 4*50+25+15 = 240dp, portrait beyond 8 rows gets 8*50+25+15 = 440dp,
		// so half of the next row shows; shorter lists wrap their content.
		if(screenWidth > screenHeight) {
			if(shareToList.size() > 4)
				listViewParam.height = dpToPx(context, itemHeight * 4 + itemHeight / 2 + 15);
		}
		else {
			if(shareToList.size() > 8)
				listViewParam.height = dpToPx(context, itemHeight * 8 + itemHeight / 2 + 15);
		}
		
		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);
		ListAdapter adapter = new ShareListAdapter(context, shareToList, listener);
		listView.setAdapter(adapter);
		contentLayout.addView(listView);

		return rootLayout;
	}

	private class ShareListAdapter extends BaseAdapter {
		Context context;
		List<String> shareToList;
		ShareDialogListener listener;
		
		/**
		 * Pixel sizes computed once per adapter: row 50dp, extra 10dp at the top and bottom of the
		 * list, 20dp at the sides.
		 */
		int itemHeight;
		int topPadding;
		int bottomPadding;
		int sidePadding;
		
		private ShareListAdapter(Context context, List<String> shareToList, ShareDialogListener listener) {
			this.context = context;
			this.shareToList = shareToList;
			this.listener = listener;
			
			itemHeight = dpToPx(context, ShareDialog.this.itemHeight);
			topPadding = dpToPx(context, 10);
			bottomPadding = dpToPx(context, 10);
			sidePadding = dpToPx(context, 20);
		}

		@Override
		public int getCount() {
			return shareToList.size();
		}

		@Override
		public Object getItem(int i) {
			return shareToList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View v, ViewGroup viewGroup) {
			// The click listener is attached only when a row view is created; it reads the
			// platform from the view's tag, which is rewritten on every bind, so a recycled row
			// still reports its current platform.
			if (v == null) {
				v = new ShareItemView(context);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String shareTo = (String) v.getTag();

						// When checkShare is false the dialog stays open and only a not-installed
						// cancel stat is recorded for the current shareItem.
						if(listener.checkShare(shareTo)) {
							// Dismissed before onClick, so the share flow starts with the picker
							// already gone.
							dismissDialog();
							
							listener.onClick(shareTo);
						}
						else {
							if (shareItem != null) {
								ShareStat.getInstance().shareStat(context, shareItem, ShareStat.STATUS_SHARE_OUT_CANCEL_NOT_INSTALL_APP);
							}
						}
					}
				});
			}

			ShareItemView itemView = (ShareItemView) v;
			
			String shareTo = shareToList.get(position);
			itemView.setTag(shareTo);
			itemView.labelView.setText(listener.onGetName(shareTo));
			itemView.iconView.setBackgroundDrawable(new BitmapDrawable(listener.onGetIcon(shareTo)));
				
			// paddings
			itemView.getLayoutParams().height = itemHeight;
			itemView.setPadding(sidePadding, 0, sidePadding, 0);
			
			// The first row grows by topPadding and the last by bottomPadding: at density 1 the
			// first and last rows are 60px tall and the middle rows 50px.
			if(position == 0) {
				itemView.setPadding(sidePadding, itemView.getPaddingTop() + topPadding,
						sidePadding, itemView.getPaddingBottom());
				
				itemView.getLayoutParams().height = itemView.getLayoutParams().height + topPadding;
			}
			
			if(position == shareToList.size() - 1) {
				itemView.setPadding(sidePadding, itemView.getPaddingTop(), 
						sidePadding, itemView.getPaddingBottom() + bottomPadding);
				
				itemView.getLayoutParams().height = itemView.getLayoutParams().height + bottomPadding;
			}
			
			return v;
		}
	}
	
	private class ShareItemView extends LinearLayout {
		View iconView;
		TextView labelView;

		private ShareItemView(Context context) {
			super(context);

			int side = dpToPx(context, 20);
			
			// AbsListView.LayoutParams suit a ListView child, and getView relies on them being
			// present when it changes the height.
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPx(context, 54)));
			setOrientation(LinearLayout.HORIZONTAL);
			setPadding(side, 0, side, 0);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundDrawable(createStateDrawable(0xffffffff, 0xffaaaaaa));
			
			int iconSize = dpToPx(context, 36);
			iconView = new View(context);
			LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(iconSize, iconSize);
			iconView.setLayoutParams(iconParam);
			addView(iconView);

			labelView = new TextView(context);
			LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			labelView.setLayoutParams(labelParam);
			labelView.setGravity(Gravity.CENTER_VERTICAL);
			labelView.setPadding(side, 0, side, 0);
			labelView.setTextColor(0xff333333);
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 18));
			addView(labelView);
		}
	}

	/**
	 * Rounds to the nearest pixel: 20dp at density 1.5 gives 30.5, cast to 30; 1dp at density 1.5
	 * gives 2.0, so the divider is 2px.
	 */
	private int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) ((dp * scale) + 0.5f);
	}
	
	/**
	 * StateListDrawable uses the first entry that matches, so pressed comes first and the empty
	 * state set, which matches everything, comes last; disabled rows show the normal colour.
	 */
	private Drawable createStateDrawable(int nor, int pressed) {
		ColorDrawable norDrawable = new ColorDrawable(nor);
		ColorDrawable clickDrawable = new ColorDrawable(pressed);
		
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, clickDrawable);
		drawable.addState(new int[] { -android.R.attr.state_enabled }, norDrawable);  
		drawable.addState(new int[] {}, norDrawable);
		
		return drawable;
	}
	
	private Dialog createDialog(Context context) {
		// With a theme id of 0 the Dialog uses its default theme, and the setTheme branch below
		// does not run.
		int themeResId = 0;
		int gravity = Gravity.CENTER;
		
		Dialog dialog = new Dialog(context, themeResId);
		Window window = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window fills the screen with no background drawable and no decor padding, so only
		// the content view is drawn.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (themeResId > 0) {
			dialog.getContext().setTheme(themeResId);
		}

		WindowManager.LayoutParams maSkLayoutParams = window.getAttributes();
		maSkLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		maSkLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		maSkLayoutParams.gravity = gravity;
		maSkLayoutParams.horizontalMargin = 0;
		maSkLayoutParams.verticalMargin = 0;
		maSkLayoutParams.horizontalWeight = 0;
		maSkLayoutParams.verticalWeight = 0;
		maSkLayoutParams.alpha = 1.0f; // 透明度
		window.setAttributes(maSkLayoutParams);
		window.setBackgroundDrawable(null);
		dialog.onWindowAttributesChanged(maSkLayoutParams);
		dialog.setCanceledOnTouchOutside(true); // false:不能通过点击对话框的外区域来取消
		
		View content = window.getDecorView();
		content.setBackgroundColor(Color.TRANSPARENT);
		content.setPadding(0, 0, 0, 0);
		
		return dialog;
	}

	/**
	 * Supplies row names and icons and receives picker outcomes; onClick gets null when
	 * showShareTo is given an empty list.
	 */
	public interface ShareDialogListener {
		public String onGetName(String shareTo);
		
		public Bitmap onGetIcon(String shareTo);
		
		public boolean checkShare(String shareTo);
		
		public void onClick(String shareTo);

		public void onCancel();
	}
}

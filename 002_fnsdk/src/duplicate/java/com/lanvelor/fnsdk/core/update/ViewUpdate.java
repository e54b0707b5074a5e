/*
 * Builds the update dialog's content as a RelativeLayout and switches it between five download
 * states. The constructor stores the callback and calls initLayout, which creates the title, the
 * version and size labels, the description, the detail link, the speed and time labels, the
 * progress view, two bottom buttons and a browser-download link, and places each one by id-based
 * RelativeLayout rules. setMode shows or hides these widgets and relabels the buttons for the
 * current state. The shared click listener reads that same mode to choose which ViewCallBack
 * method a button tap fires. The remaining setters only push text or progress into widgets built
 * in the constructor.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class ViewUpdate extends ViewBase {

	private RelativeLayout rootLayout;

	/**
	 * Ids given to child views so that RelativeLayout rules such as BELOW and ABOVE can refer to
	 * siblings. Each id must differ from the others in rootLayout, and changing one means changing
	 * every rule that names it.
	 */
	private int titleId = 11001;
	private int versionId = 11002;
	private int sizeId = 11003;
	private int descId = 11004;
	private int detailId = 11008;
	private int speedId = 11021;
	private int leftTimeId = 11022;
	private int progressId = 11009;
	private int leftButtonId = 11012;
	private int rightButtonId = 11013;
	private int webDownloadId = 11014;

	private ViewTitle titleView;
	private TextView versionText;
	private TextView sizeText;
	private ViewUpdateDesc descView;
    private TextView webDownloadText;
    private TextView detailText;
    private TextView speedText;
    private TextView leftTimeText;
    private ViewUpdateProgress progressView;
    private Button leftButton;
    private Button rightButton;

    /**
     * Receives all user actions. It may be null, and then every click and long-click handler does
     * nothing.
     */
    private ViewCallBack callBack;

	/**
	 * One listener serves the left and right buttons, the detail text and the web-download text,
	 * and tells them apart by identity. For the buttons it picks the callback from the current
	 * mode: in mode_downloading the right button calls onClickPause, while in mode_finish it calls
	 * onClickInstall. While mode is still -1, before any setMode call, the right button does
	 * nothing.
	 */
	private OnClickListener clickListener = new OnClickListener() {

        @Override
		public void onClick(View v) {

			if (v == leftButton) {
				if (callBack != null) {
					// The left button reports a re-download only after a finished download. In
					// every other mode, including -1, it reports onClickOcs.
					if (mode == mode_finish) {
                        callBack.onClickReDown();
                    } else {
                        callBack.onClickOcs();
                    }
				}
			} else if (v == rightButton) {
				if (callBack != null) {
					if (mode == mode_beforeDownload
							|| mode == mode_pause) {
                        callBack.onClickDownload();
                    } else if (mode == mode_downloading) {
                        callBack.onClickPause();
                    } else if (mode == mode_finish) {
                        callBack.onClickInstall();
                    } else if (mode == mode_error) {
                        callBack.onClickRetryDown();
                    }
				}
			} else if (v == detailText) {
				if (callBack != null) {
                    callBack.onClickToDetail();
                }
			} else if (v == webDownloadText) {
                if (callBack != null) {
                    callBack.onClickWebDownload();
                }
            }
		}
	};

    /**
     * Returning true consumes the long press, so the title does not also deliver a normal click
     * when the finger lifts.
     */
    private OnLongClickListener titleLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (callBack != null) {
                callBack.onLongClickTitle();
            }
            return true;
        }
    };

    /**
     * Works like the title handler but for the size label. The label is GONE until setSize runs,
     * so it only receives long presses after that call.
     */
    private OnLongClickListener sizeLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (callBack != null) {
                callBack.onLongClickSize();
            }
            return true;
        }
    };

	/**
	 * State values for setMode and getMode. They are plain ints, and setMode ignores any value
	 * outside 0 to 4.
	 */
	public static final int mode_downloading = 0;
	public static final int mode_beforeDownload = 1;
	public static final int mode_pause = 2;
	public static final int mode_finish = 3;
	public static final int mode_error = 4;

	/**
	 * Starts at -1, which matches no mode, so the first setMode call always applies its widget
	 * state.
	 */
	private int mode = -1;

	public ViewUpdate(Context context, ViewCallBack callBack) {
		super(context);
		this.callBack = callBack;
		initLayout();
	}

	/**
	 * Order matters here. initButtons attaches clickListener to detailText, so initVersionAndSize,
	 * which creates detailText through initDetailAndProgress, must run before it.
	 */
	private void initLayout() {

		rootLayout = new RelativeLayout(context);
		 rootLayout.setBackgroundColor(ViewTheme.colorBackground);
		rootLayout.setPadding(ScreenUtil.dpiToPx(16), ScreenUtil
				.dpiToPx(6), ScreenUtil.dpiToPx(16), ScreenUtil
				.dpiToPx(6));

		initTitle();

		initVersionAndSize();

		initButtons();

        initWebDownload();

    }

	private void initTitle() {
		titleView = new ViewTitle(context);
		titleView.setId(titleId);
		// The title starts with ViewTitle's pressed-state colours, but setTitleColor below
		// replaces them with one fixed colour.
		titleView.setTitleText("更新提示");
        titleView.setTitleLongClickListener(titleLongClickListener);

		titleView.setTitleColor(ViewTheme.colorTextMain);
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.addView(titleView.getView(), lpTitle);
	}

	private void initVersionAndSize() {
		versionText = new TextView(context);
        versionText.setId(versionId);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextMain));
        versionText.setTextColor(ViewTheme.colorTextMain);
        versionText.setGravity(Gravity.CENTER);
        LayoutParams lpVersion = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The fixed 24dp height puts the version and size labels on one row of equal height, and
        // Gravity.CENTER centres their text vertically within it.
        lpVersion.height = ScreenUtil.dpiToPx(24);
        lpVersion.addRule(RelativeLayout.BELOW, titleId);
        lpVersion.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(10), 0, 0);
        rootLayout.addView(versionText, lpVersion);

        sizeText = new TextView(context);
        sizeText.setId(sizeId);
        sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextMain));
        sizeText.setTextColor(ViewTheme.colorTextMain);
        sizeText.setGravity(Gravity.CENTER);
        LayoutParams lpSize = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpSize.height = ScreenUtil.dpiToPx(24);
        lpSize.addRule(RelativeLayout.BELOW, titleId);
        // -1 is RelativeLayout.TRUE, which pins the size label to the right edge, opposite the
        // version label.
        lpSize.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        lpSize.setMargins(0, ScreenUtil.dpiToPx(10), ScreenUtil.dpiToPx(3), 0);
        // Hidden until setSize supplies a value. GONE rather than INVISIBLE means it takes no
        // space and receives no touches.
        sizeText.setVisibility(View.GONE);
        sizeText.setOnLongClickListener(sizeLongClickListener);
        rootLayout.addView(sizeText, lpSize);

        initDesc();

        initDetailAndProgress();
    }

	private void initDesc() {
		descView = new ViewUpdateDesc(context);
        descView.setId(descId);
        LayoutParams lpDesc = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The description has a fixed 120dp height, so longer text scrolls inside ViewUpdateDesc's
        // ScrollView instead of growing this view.
        lpDesc.height = ScreenUtil.dpiToPx(120);
        lpDesc.addRule(RelativeLayout.BELOW, versionId);
        lpDesc.setMargins(ScreenUtil.dpiToPx(3), 0, ScreenUtil.dpiToPx(3), 0);
        rootLayout.addView(descView.getView(), lpDesc);
    }

    private void initDetailAndProgress() {
        detailText = new TextView(context);
        detailText.setId(detailId);
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextMain));

        ColorStateList csl = ScreenUtil.createColorStateList(
                ViewTheme.colorPrimary,
                ViewTheme.colorPrimaryDark,
                ViewTheme.colorPrimaryDark);

        detailText.setTextColor(csl);
        detailText.setGravity(Gravity.CENTER);
        detailText.setText("查看更新内容");
        // Empty listener. initButtons later replaces it with clickListener, and that listener is
        // what routes taps to onClickToDetail.
        detailText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        LayoutParams lpDetail = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Sits below the version label, in the same place as the description. Every setMode branch
        // shows one of the two and sets the other GONE, so they are never visible together.
        lpDetail.addRule(RelativeLayout.BELOW, versionId);
        lpDetail.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(10), ScreenUtil.dpiToPx(3), 0);

        rootLayout.addView(detailText, lpDetail);

        // speed
        speedText = new TextView(context);
        speedText.setId(speedId);
        // The text is 6 units smaller than the main size before conversion; a main size of 16, for
        // example, gives dpiToPx(10).
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextMain - 6));
        speedText.setTextColor(ViewTheme.colorTextMain);
        speedText.setGravity(Gravity.CENTER);
        LayoutParams lpSpeed = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpSpeed.height = ScreenUtil.dpiToPx(16);
        lpSpeed.addRule(RelativeLayout.BELOW, detailId);
        lpSpeed.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(6), 0, 0);
        // INVISIBLE rather than GONE, so the row keeps its 16dp height and the progress view
        // anchored below speedText stays in place while speed and time are hidden.
        speedText.setVisibility(View.INVISIBLE);
        rootLayout.addView(speedText, lpSpeed);

        // left time
        leftTimeText = new TextView(context);
        leftTimeText.setId(leftTimeId);
        leftTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextMain - 6));
        leftTimeText.setTextColor(ViewTheme.colorTextMain);
        leftTimeText.setGravity(Gravity.CENTER);
        LayoutParams lpLeftTime = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpLeftTime.height = ScreenUtil.dpiToPx(16);
        lpLeftTime.addRule(RelativeLayout.BELOW, detailId);
        lpLeftTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpLeftTime.setMargins(0, ScreenUtil.dpiToPx(6), ScreenUtil.dpiToPx(3), 0);
        leftTimeText.setVisibility(View.INVISIBLE);
        rootLayout.addView(leftTimeText, lpLeftTime);

        // progress
        progressView = new ViewUpdateProgress(context);
        progressView.setId(progressId);

        LayoutParams lpProgress = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Anchored to the speed row rather than the detail text, so the bar always sits under the
        // speed and time labels.
        lpProgress.addRule(RelativeLayout.BELOW, speedId);
        lpProgress.setMargins(0, ScreenUtil.dpiToPx(2), 0, 0);
        rootLayout.addView(progressView.getView(), lpProgress);

    }

	private void initButtons() {

		leftButton = ViewBase.newConfirmButton(context, "", ViewTheme.sizeTextBigButton);
		leftButton.setId(leftButtonId);

		LayoutParams lpButton1 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Width is chosen once, at construction: 168dp in landscape and 150dp otherwise. Rotating
		// the device later does not resize the buttons.
		lpButton1.width = ScreenUtil.isLandscape() ? ScreenUtil.dpiToPx(168) : ScreenUtil.dpiToPx(150);
		lpButton1.height = ScreenUtil.dpiToPx(50);
		lpButton1.setMargins(0, 0, 0, ScreenUtil.dpiToPx(6));
		// Both buttons align to the parent's bottom. The left one has no horizontal rule, so it
		// stays at the left edge, while the right one adds ALIGN_PARENT_RIGHT.
		lpButton1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		rootLayout.addView(leftButton, lpButton1);

		rightButton = ViewBase.newConfirmButton(context, "", ViewTheme.sizeTextBigButton);
		rightButton.setId(rightButtonId);

		LayoutParams lpButton2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpButton2.width = ScreenUtil.isLandscape() ? ScreenUtil.dpiToPx(168) : ScreenUtil.dpiToPx(150);
		lpButton2.height = ScreenUtil.dpiToPx(50);
		lpButton2.setMargins(0, 0, 0, ScreenUtil.dpiToPx(6));
		lpButton2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		lpButton2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		rootLayout.addView(rightButton, lpButton2);

		// Routes the detail text and both buttons through the shared listener. detailText already
		// exists at this point because initVersionAndSize ran first.
		detailText.setOnClickListener(clickListener);
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);

    }

    private void initWebDownload() {

        webDownloadText = new TextView(context);
        webDownloadText.setId(webDownloadId);
        webDownloadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil
                .dpiToPx(ViewTheme.sizeTextTitle - 2));
        ColorStateList csl = ScreenUtil.createColorStateList(
                ViewTheme.colorTextOther,
                ViewTheme.colorTextOtherPress,
                ViewTheme.colorTextOtherPress);
        webDownloadText.setTextColor(csl);
        webDownloadText.setGravity(Gravity.CENTER);
        webDownloadText.setBackgroundColor(ViewTheme.colorBackground);
        webDownloadText.setText("试试用浏览器下载");
        webDownloadText.setOnClickListener(clickListener);
        // Only the mode_error branch of setMode shows this link; every other branch hides it.
        webDownloadText.setVisibility(View.GONE);
        LayoutParams lpWebDownload = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Placed just above the right button and aligned to its right edge, then moved 12dp inward
        // from that edge by the right margin.
        lpWebDownload.addRule(RelativeLayout.ABOVE, rightButtonId);
        lpWebDownload.addRule(RelativeLayout.ALIGN_RIGHT, rightButtonId);
        lpWebDownload.setMargins(0, 0, ScreenUtil.dpiToPx(12), ScreenUtil
                .dpiToPx(4));
        rootLayout.addView(webDownloadText, lpWebDownload);
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    /**
     * Applies a mode only when it differs from the current one, so repeated calls with the same
     * value leave the widgets alone. Each branch sets the visibility of the detail, speed, time,
     * progress, description and web-link views together. The screen therefore shows either the
     * description (before download and error) or the detail link with progress (downloading, pause
     * and finish). An unknown value changes nothing, mode included.
     */
    public void setMode(int mmode) {

		if (mode == mmode) {
			return;
        }
		if (mmode == mode_beforeDownload) {
			mode = mmode;
			detailText.setVisibility(View.GONE);
			speedText.setVisibility(View.INVISIBLE);
			leftTimeText.setVisibility(View.INVISIBLE);
			// Resets the bar to 0 with a waiting label. A later switch to downloading shows that
			// state until setProgress or setProgressText changes it.
			progressView.setProgress(0);
			progressView.setProgressText("等待下载...");
			progressView.setVisibility(View.GONE);
			descView.setVisibility(View.VISIBLE);
			rightButton.setText("立即下载");
            webDownloadText.setVisibility(View.GONE);
        } else if (mmode == mode_downloading) {
			mode = mmode;
			detailText.setVisibility(View.VISIBLE);
			speedText.setVisibility(View.VISIBLE);
			leftTimeText.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.VISIBLE);
			descView.setVisibility(View.GONE);
			rightButton.setText("暂停");
            webDownloadText.setVisibility(View.GONE);
        } else if (mmode == mode_pause) {
            mode = mmode;
			detailText.setVisibility(View.VISIBLE);
			speedText.setVisibility(View.INVISIBLE);
			leftTimeText.setVisibility(View.INVISIBLE);
			progressView.setVisibility(View.VISIBLE);
			descView.setVisibility(View.GONE);
			rightButton.setText("继续下载");
            webDownloadText.setVisibility(View.GONE);
        } else if (mmode == mode_finish) {
			mode = mmode;
			detailText.setVisibility(View.VISIBLE);
			speedText.setVisibility(View.INVISIBLE);
			leftTimeText.setVisibility(View.INVISIBLE);
			progressView.setVisibility(View.VISIBLE);
			descView.setVisibility(View.GONE);
			// Only this branch sets the left button's label. Other modes keep whatever this branch
			// or setLeftButtonText last set.
			leftButton.setText("重新下载");
			rightButton.setText("立即安装");
            webDownloadText.setVisibility(View.GONE);
        } else if (mmode == mode_error) {
			mode = mmode;
			detailText.setVisibility(View.GONE);
            speedText.setVisibility(View.INVISIBLE);
            leftTimeText.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.GONE);
			descView.setVisibility(View.VISIBLE);
			rightButton.setText("重试下载");
            webDownloadText.setVisibility(View.VISIBLE);
        }
	}

    public int getMode() {
        return mode;
    }

    public void setVersion(String version) {
        versionText.setText("新版本：" + version);
    }

    /**
     * The first call reveals the size label and later calls only replace its text. For example,
     * setSize("12MB") shows the fixed prefix followed by 12MB.
     */
    public void setSize(String size) {
        if (sizeText.getVisibility() == View.GONE) {
            sizeText.setVisibility(View.VISIBLE);
        }
        sizeText.setText("大小：" + size);
    }

    public void setSpeedText(String speed) {
        speedText.setText(speed);
    }

    public void setLeftTimeText(String time) {

        leftTimeText.setText(time);
    }

    public void setDescNormalTitle() {
        descView.setDescTitle("更新内容：", ViewTheme.colorTextMain);
    }

    public void setDescRemindTitle() {

        descView.setDescTitle("更新失败：", ViewTheme.colorPrimary);
    }

    public void setHtmlDesc(final String desc) {
        descView.setHtmlDesc(desc);
    }

    public void setTextDesc(CharSequence desc) {
        descView.setTextDesc(desc);
    }

    /**
     * Values outside 0 to 100 are dropped and the bar keeps its previous value, so 101 or -1
     * change nothing.
     */
    public void setProgress(int current) {
        if (current < 0 || current > 100) {
			return;
        }
        progressView.setProgress(current);
    }

    public void setProgressText(String text) {
        // Null or empty text is ignored, so the previous progress label stays.
        if (!TextUtils.isEmpty(text))
            progressView.setProgressText(text);
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    /**
     * The listener goes on the progress view's root view, the one returned by getView, not on the
     * ViewUpdateProgress object itself.
     */
    public void setProgressClickListener(View.OnClickListener listener) {
        progressView.getView().setOnClickListener(listener);
    }

    /**
     * Actions reported by the view. The mapping from mode to method lives in clickListener, so the
     * receiver learns the state from which method fires.
     */
    public static interface ViewCallBack {
        void onClickOcs();

        void onClickDownload();

        void onClickPause();

        void onClickToDetail();

        void onClickInstall();

        void onClickReDown();

        void onClickRetryDown();

        void onLongClickTitle();

        void onLongClickSize();

        void onClickWebDownload();
    }
}

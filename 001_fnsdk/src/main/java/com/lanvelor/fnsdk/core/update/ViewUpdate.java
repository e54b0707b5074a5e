/*
 * Builds an update screen as a RelativeLayout: title, version and size labels, a description
 * panel, a detail link, speed and remaining-time labels, a progress bar, two bottom buttons and a
 * browser-download link. User input is passed on to a ViewCallBack. The constructor stores the
 * callback and then builds the children in a fixed order, because initButtons attaches listeners
 * to views created earlier. setMode runs a five-state machine that toggles which children are
 * visible and relabels the buttons. The shared click listener reads the same mode field to pick
 * which callback a button press fires, while the other setters push text and progress into the
 * children during a download.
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
import android.widget.TextView;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class ViewUpdate extends ViewBase {

    /**
     * Receives every user action on this view; the same right-button press reaches a different
     * method depending on the current mode, as routed by clickListener.
     */
    public interface ViewCallBack {
        // 左按钮
        public void onClickLeftButton();
        // 下载
        public void onClickDownload();
        // 暂停
        public void onClickPause();
        // 继续下载
        public void onClickContinue();

        public void onClickToDetail();

        // 安装
        public void onClickInstall();

        // 重新下载
        public void onClickReDown();

        // 重试下载
        public void onClickRetryDown();

        // 长按更新提示title
        public void onLongClickTitle();

        // 长按大小字段
        public void onLongClickSize();

        // 浏览器下载
        public void onClickWebDownload();
    }

    /**
     * Root container returned by getView; every child is placed in it by RelativeLayout rules that
     * refer to sibling ids.
     */
    private RelativeLayout rootLayout;

    /**
     * Fixed numeric ids let rules such as BELOW, ABOVE and ALIGN_RIGHT name siblings, so each id
     * that a rule refers to must stay distinct within rootLayout.
     */
    private int titleId = 11001;
    private ViewTitle titleView;
    private int versionId = 11002;
    private TextView versionText;
    private int sizeId = 11003;
    private TextView sizeText;
    private int descId = 11004;
    private ViewUpdateDesc descView;
    private int detailId = 11008;
    private TextView detailText;
    private int speedId = 11021;
    private TextView speedText;
    private int leftTimeId = 11022;
    private TextView leftTimeText;
    private int progressId = 11009;
    private ViewUpdateProgress progressView;

    private int leftButtonId = 11012;
    private Button leftButton;
    private int rightButtonId = 11013;
    private Button rightButton;

    private int webDownloadId = 11014;
    private TextView webDownloadText;

    /**
     * Shared by leftButton, rightButton, detailText and webDownloadText, which are told apart by
     * reference. Nothing fires while callBack is null. For the right button the mode picks the
     * callback: in mode_downloading a press calls onClickPause, and in mode_pause it calls
     * onClickContinue. While mode is still -1 because setMode has not yet applied a mode, the
     * right button does nothing.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == leftButton) {
                if(callBack != null) {
                    // Only in mode_finish does setMode give the left button its own label, and
                    // there a press means re-download instead of the generic left action.
                    if(mode == mode_finish) {
                        callBack.onClickReDown();
                    } else {
                        callBack.onClickLeftButton();
                    }
                }
            } else if(v == rightButton) {
                if(callBack != null) {
                    if(mode == mode_beforeDownload) {
                        callBack.onClickDownload();
                    } else if(mode == mode_pause) {
                        callBack.onClickContinue();
                    } else if(mode == mode_downloading) {
                        callBack.onClickPause();
                    } else if(mode == mode_finish) {
                        callBack.onClickInstall();
                    } else if(mode == mode_error) {
                        callBack.onClickRetryDown();
                    }
                }
            } else if(v == detailText) {
                if(callBack != null) {
                    callBack.onClickToDetail();
                }
            } else if(v == webDownloadText) {
                if(callBack != null) {
                    callBack.onClickWebDownload();
                }
            }
        }
    };

    /**
     * Returning true consumes the long press, so no ordinary click is delivered after it;
     * sizeLongClickListener below does the same for sizeText.
     */
    private OnLongClickListener titleLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(callBack != null) {
                callBack.onLongClickTitle();
            }
            return true;
        }
    };

    private OnLongClickListener sizeLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(callBack != null) {
                callBack.onLongClickSize();
            }
            return true;
        }
    };

    private ViewCallBack callBack;

    /**
     * Values accepted by setMode; any other int matches no branch there and leaves mode unchanged.
     */
    public static final int mode_downloading = 0;
    public static final int mode_beforeDownload = 1;
    public static final int mode_pause = 2;
    public static final int mode_finish = 3;
    public static final int mode_error = 4;

    /**
     * The field starts at -1, which matches no mode, so the first setMode call always applies
     * its widget state.
     */
    private int mode = -1;

    /**
     * The callback may be null: every listener checks it before use, so the view still renders but
     * input is dropped.
     */
    public ViewUpdate(Context context, ViewCallBack aCallBack) {
        super(context);

        callBack = aCallBack;
        initLayout();
    }

    /**
     * initInfo must run before initButtons, because initButtons attaches clickListener to
     * detailText, which initInfo creates. Padding is 16dp horizontally and 6dp vertically.
     */
    private void initLayout() {
        rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundColor(ViewTheme.colorBackground);
        int margin = ScreenUtil.dpiToPx(16);
        int vMargin = ScreenUtil.dpiToPx(6);
        rootLayout.setPadding(margin, vMargin, margin, vMargin);
        initTitle();
        initInfo();
        initButtons();
        initWebDownload();
    }

    private void initTitle() {
        titleView = new ViewTitle(context);
        titleView.setId(titleId);
        titleView.setTitleText("更新提示");
        titleView.setTitleLongClickListener(titleLongClickListener);
        titleView.setTitleColor(ViewTheme.colorTextMain);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(titleView.getView(), titleParams);
    }

    /**
     * Version sits below the title at the left and size at the right of the same row; size stays
     * GONE until setSize is first called.
     */
    private void initInfo() {
        // 版本
        versionText = new TextView(context);
        versionText.setId(versionId);
        // Theme sizes are converted to pixels by ScreenUtil, so COMPLEX_UNIT_PX keeps the platform
        // from scaling the text a second time.
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(ViewTheme.sizeTextMain));
        versionText.setTextColor(ViewTheme.colorTextMain);
        versionText.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams versionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        versionParams.height = ScreenUtil.dpiToPx(24);
        versionParams.addRule(RelativeLayout.BELOW, titleId);
        versionParams.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(10), 0, 0);
        rootLayout.addView(versionText, versionParams);

        // 大小
        sizeText = new TextView(context);
        sizeText.setId(sizeId);
        sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(ViewTheme.sizeTextMain));
        sizeText.setTextColor(ViewTheme.colorTextMain);
        sizeText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sizeParams.height = ScreenUtil.dpiToPx(24);
        sizeParams.addRule(RelativeLayout.BELOW, titleId);
        sizeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        sizeParams.setMargins(0, ScreenUtil.dpiToPx(10), ScreenUtil.dpiToPx(3), 0);
        sizeText.setVisibility(View.GONE);
        sizeText.setOnLongClickListener(sizeLongClickListener);
        rootLayout.addView(sizeText, sizeParams);

        initDesc();
        initDetailAndProgress();
    }

    /**
     * The description panel and detailText both sit below the version row. Each mode that setMode
     * applies shows exactly one of them: descView in before-download and error, and detailText in
     * downloading, pause and finish.
     */
    private void initDesc() {
        descView = new ViewUpdateDesc(context);
        descView.setId(descId);

        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descParams.height = ScreenUtil.dpiToPx(120);
        descParams.addRule(RelativeLayout.BELOW, versionId);
        descParams.setMargins(ScreenUtil.dpiToPx(3), 0, ScreenUtil.dpiToPx(3), 0);
        rootLayout.addView(descView.getView(), descParams);

    }

    private void initDetailAndProgress() {
        // detail
        detailText = new TextView(context);
        detailText.setId(detailId);
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(ViewTheme.sizeTextMain));
        ColorStateList stateList = ScreenUtil.createColorStateList(ViewTheme.colorPrimary, ViewTheme.colorPrimaryDark, ViewTheme.colorPrimaryDark);
        detailText.setTextColor(stateList);
        detailText.setGravity(Gravity.CENTER);
        detailText.setText("查看更新内容");

        // Placeholder listener; initButtons later replaces it with clickListener, which is what
        // actually routes detail clicks to the callback.
        detailText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        detailParams.addRule(RelativeLayout.BELOW, versionId);
        detailParams.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(10), ScreenUtil.dpiToPx(3), 0);
        rootLayout.addView(detailText, detailParams);


        speedText = new TextView(context);
        speedText.setId(speedId);
        // Speed and remaining-time labels use the main size minus 6, applied before the
        // dp-to-pixel conversion.
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(ViewTheme.sizeTextMain - 6));
        speedText.setTextColor(ViewTheme.colorTextMain);
        speedText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams speedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        speedParams.height = ScreenUtil.dpiToPx(16);
        speedParams.addRule(RelativeLayout.BELOW, detailId);
        speedParams.setMargins(ScreenUtil.dpiToPx(3), ScreenUtil.dpiToPx(6), 0, 0);
        // INVISIBLE rather than GONE keeps this 16dp row in the layout, so the progress bar
        // anchored below speedText keeps its place when setMode hides or shows these labels.
        speedText.setVisibility(View.INVISIBLE);
        rootLayout.addView(speedText, speedParams);

        leftTimeText = new TextView(context);
        leftTimeText.setId(leftTimeId);
        leftTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(ViewTheme.sizeTextMain - 6));
        leftTimeText.setTextColor(ViewTheme.colorTextMain);
        leftTimeText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams leftTimeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftTimeParams.height = ScreenUtil.dpiToPx(16);
        leftTimeParams.addRule(RelativeLayout.BELOW, detailId);
        leftTimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        leftTimeParams.setMargins(0, ScreenUtil.dpiToPx(6), ScreenUtil.dpiToPx(3), 0);
        leftTimeText.setVisibility(View.INVISIBLE);
        rootLayout.addView(leftTimeText, leftTimeParams);

        progressView = new ViewUpdateProgress(context);
        progressView.setId(progressId);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.BELOW, speedId);
        progressParams.setMargins(0, ScreenUtil.dpiToPx(2), 0, 0);
        rootLayout.addView(progressView.getView(), progressParams);

    }

    private void initButtons() {
        leftButton = ViewBase.newConfirmButton(context, "", ViewTheme.sizeTextBigButton);
        leftButton.setId(leftButtonId);
        // 两个按钮
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Width is chosen once, at build time, from the orientation: 168dp in landscape, 150dp in
        // portrait. It is not recomputed here afterwards.
        leftParams.width = ScreenUtil.isLandscape() ? ScreenUtil.dpiToPx(168) : ScreenUtil.dpiToPx(150);
        leftParams.height = ScreenUtil.dpiToPx(50);
        leftParams.setMargins(0, 0, 0, ScreenUtil.dpiToPx(6));
        // -1 equals RelativeLayout.TRUE, pinning the button to the bottom edge. The right button
        // adds ALIGN_PARENT_RIGHT the same way, so the two buttons sit in opposite bottom corners.
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        rootLayout.addView(leftButton, leftParams);

        rightButton = ViewBase.newConfirmButton(context, "", ViewTheme.sizeTextBigButton);
        rightButton.setId(rightButtonId);
        // 两个按钮
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightParams.width = ScreenUtil.isLandscape() ? ScreenUtil.dpiToPx(168) : ScreenUtil.dpiToPx(150);
        rightParams.height = ScreenUtil.dpiToPx(50);
        rightParams.setMargins(0, 0, 0, ScreenUtil.dpiToPx(6));
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        rootLayout.addView(rightButton, rightParams);

        // Replaces the placeholder listener set in initDetailAndProgress, which is why this must
        // run after initInfo.
        detailText.setOnClickListener(clickListener);
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

    }

    /**
     * The browser-download link is shown only in mode_error. It sits above the right button with
     * its right edge aligned to it, inset 12dp. Because it is added last, it draws over earlier
     * siblings where they overlap, with the root background color behind its text.
     */
    private void initWebDownload() {
        webDownloadText = new TextView(context);
        webDownloadText.setId(webDownloadId);
        webDownloadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(ViewTheme.sizeTextTitle - 2));
        webDownloadText.setTextColor(ScreenUtil.createColorStateList(ViewTheme.colorTextOther, ViewTheme.colorTextOtherPress, ViewTheme.colorTextOtherPress));
        webDownloadText.setGravity(Gravity.CENTER);
        webDownloadText.setBackgroundColor(ViewTheme.colorBackground);
        webDownloadText.setText("试试用浏览器下载");
        webDownloadText.setOnClickListener(clickListener);
        webDownloadText.setVisibility(View.GONE);

        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        webParams.addRule(RelativeLayout.ABOVE, rightButtonId);
        webParams.addRule(RelativeLayout.ALIGN_RIGHT, rightButtonId);
        webParams.setMargins(0, 0, ScreenUtil.dpiToPx(12), ScreenUtil.dpiToPx(4));

        rootLayout.addView(webDownloadText, webParams);
    }

    @Override
    public View getView() {
        return rootLayout;
    }


    /**
     * Returns early when the mode is unchanged, so repeated calls during a download skip the
     * visibility work. Each branch assigns mode itself, so an unknown value falls through every
     * branch and changes nothing.
     */
    public void setMode(int aMode) {
        if(mode == aMode) {
            return;
        }

        if(aMode == mode_beforeDownload) {
            mode = aMode;
            detailText.setVisibility(View.GONE);
            speedText.setVisibility(View.INVISIBLE);
            leftTimeText.setVisibility(View.INVISIBLE);

            // Resets the bar directly on progressView, bypassing the 0..100 check in setProgress
            // below; this is the only mode that clears progress.
            progressView.setProgress(0);
            progressView.setProgressText("等待下载...");
            progressView.setVisibility(View.GONE);

            descView.setVisibility(View.VISIBLE);

            rightButton.setText("立即下载");

            webDownloadText.setVisibility(View.GONE);

        } else if(aMode == mode_downloading) {
            mode = aMode;
            detailText.setVisibility(View.VISIBLE);
            speedText.setVisibility(View.VISIBLE);
            leftTimeText.setVisibility(View.VISIBLE);

            progressView.setVisibility(View.VISIBLE);

            descView.setVisibility(View.GONE);

            rightButton.setText("暂停");

            webDownloadText.setVisibility(View.GONE);
        } else if(aMode == mode_pause) {
            mode = aMode;
            detailText.setVisibility(View.VISIBLE);
            speedText.setVisibility(View.INVISIBLE);
            leftTimeText.setVisibility(View.INVISIBLE);

            progressView.setVisibility(View.VISIBLE);

            descView.setVisibility(View.GONE);

            rightButton.setText("继续下载");

            webDownloadText.setVisibility(View.GONE);
        } else if(aMode == mode_finish) {
            mode = aMode;
            detailText.setVisibility(View.VISIBLE);
            speedText.setVisibility(View.INVISIBLE);
            leftTimeText.setVisibility(View.INVISIBLE);

            progressView.setVisibility(View.VISIBLE);

            descView.setVisibility(View.GONE);

            // Only this mode sets the left label; later modes keep this text until
            // setLeftButtonText changes it.
            leftButton.setText("重新下载");
            rightButton.setText("立即安装");

            webDownloadText.setVisibility(View.GONE);
        } else if(aMode == mode_error) {
            mode = aMode;
            detailText.setVisibility(View.GONE);
            speedText.setVisibility(View.INVISIBLE);
            leftTimeText.setVisibility(View.INVISIBLE);

            progressView.setVisibility(View.GONE);

            descView.setVisibility(View.VISIBLE);

            rightButton.setText("重试下载");

            // The error mode shows the description panel again, so setDescRemindTitle can be used
            // alongside it.
            webDownloadText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stays -1 until setMode applies one of the five mode constants.
     */
    public int getMode() {
        return mode;
    }

    public void setVersion(String version) {
        versionText.setText("新版本：" + version);
    }

    /**
     * The first call reveals sizeText, which initInfo leaves GONE; later calls only replace the
     * prefixed text.
     */
    public void setSize(String size) {
        if(sizeText.getVisibility() == View.GONE) {
            sizeText.setVisibility(View.VISIBLE);
        }
        sizeText.setText("大小：" + size);
    }

    /**
     * Text is stored even while the label is hidden, and it shows again once setMode returns to
     * mode_downloading.
     */
    public void setSpeedText(String aSpeed) {
        speedText.setText(aSpeed);
    }

    public void setLeftTimeText(String aLeftTime) {
        leftTimeText.setText(aLeftTime);
    }

    public void setDescNormalTitle() {
        descView.setDescTitle("更新内容：", ViewTheme.colorTextMain);
    }

    public void setDescRemindTitle() {
        descView.setDescTitle("更新失败：", ViewTheme.colorPrimary);
    }

    public void setHtmlDesc(String html) {
        descView.setHtmlDesc(html);
    }

    public void setTextDesc(CharSequence text) {
        descView.setTextDesc(text);
    }

    /**
     * Values outside 0..100 are dropped and the bar keeps its last value. For example, 101 would
     * otherwise give the rest segment a weight of -1 in ViewUpdateProgress.
     */
    public void setProgress(int progress) {
        if(progress >= 0 && progress <= 100) {
            progressView.setProgress(progress);
        }
    }

    /**
     * Reads the value cached by ViewUpdateProgress, not the current layout weights.
     */
    public int getProgress() {
        return progressView.getProgress();
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one keeps the previous label.
     */
    public void setProgressText(String text) {
        if(!TextUtils.isEmpty(text)) {
            progressView.setProgressText(text);
        }
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    /**
     * Attaches to the whole progress container, so the bar and its overlaid text share one click
     * target.
     */
    public void setProgressClickListener(OnClickListener clickListener) {
        progressView.getView().setOnClickListener(clickListener);
    }
}

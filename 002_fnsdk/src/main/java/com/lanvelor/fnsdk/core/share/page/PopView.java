/*
 * A bottom panel made of a 40 dp title bar and a 100 dp content frame laid out below it. Tapping
 * the arrow or the bar flips expanded and slides the whole view by translationY between 100 dp and
 * 0 over 500 ms, reporting the view's y to the PopListener on every frame. The done text triggers
 * onShare, and the effect text toggles showingText and reports it through isShowText. setType
 * picks the mode: TYPE_SELECT shows the arrow and caption and enables sliding, while other types
 * hide them, show the effect toggle and turn sliding off. The content frame starts GONE and
 * becomes visible on the first showPanel.
 */
package com.lanvelor.fnsdk.core.share.page;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

/**
 * 底部弹出式视图
 *
 */
public class PopView extends RelativeLayout {

    /**
     * Id given to the title bar so that the content frame's BELOW rule can refer to it.
     */
    private int barId = 11010;

    private RelativeLayout titleBar = null;

    private FrameLayout contentContainer = null;

    private ImageView arrowView;

    private TextView effectText;
    private TextView copyText;
    private TextView doneText;

    private Bitmap downBitmap;
    private Bitmap upBitmap;
    /**
     * Whether the panel is meant to be open. The click handler flips it even when animationEnabled
     * is false and no slide runs.
     */
    private boolean expanded = false;
    /**
     * State of the text-effect toggle, reported through isShowText. setType with a non-select type
     * sets it to true.
     */
    private boolean showingText = false;
    /**
     * Set by setType. While false, showPanel and hidePanel return without doing anything.
     */
    private boolean animationEnabled = true;

    /**
     * One listener is shared by the arrow, bar, effect and done views and dispatches on the
     * identity of the clicked view. The effect toggle changes only while a PopListener is set, so
     * without one its caption and state stay fixed.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == arrowView || view == titleBar) {
                if (expanded) {
                    hidePanel();
                    expanded = false;
                } else {
                    showPanel();
                    expanded = true;
                }
            } else if (view == doneText) {
                if (mPopListener != null) {
                    mPopListener.onShare();
                }
            } else if (view == effectText) {
                if (mPopListener != null) {
                    if (showingText) {
                        showingText = false;
                        effectText.setText("显示文字效果");
                    } else {
                        showingText = true;
                        effectText.setText("取消文字效果");
                    }
                    mPopListener.isShowText(showingText);
                }
            }
        }
    };

    public PopView(Context context) {
        super(context);

        initViews(context);
    }

    public PopView(Context context, AttributeSet attrs, int defStyler) {
        super(context, attrs, defStyler);

        initViews(context);
    }

    public PopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    /**
     * The bar is added first so its id exists when the panel's BELOW rule is resolved. Next come
     * the arrow, effect, copy and done texts inside the bar, and last the hidden content frame.
     * The arrow and the effect text both align left, but setType shows exactly one of them.
     */
    private void initViews(Context context) {
        downBitmap = SharePageRes.downBm;
        upBitmap = SharePageRes.upBm;
        LayoutParams barParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dpiToPx(40));


        titleBar = new RelativeLayout(context);
        titleBar.setBackgroundColor(Color.parseColor("#EDEDED"));
        titleBar.setId(barId);
        titleBar.setOnClickListener(clickListener);
        addView(titleBar, barParams);


        LayoutParams arrowViewparams = new RelativeLayout.LayoutParams(ScreenUtil.dpiToPx(30), ScreenUtil.dpiToPx(30));
        arrowViewparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        arrowViewparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        arrowView = new ImageView(context);
        arrowView.setPadding(ScreenUtil.dpiToPx(5), 0, 0, 0);
        arrowView.setOnClickListener(clickListener);
        // Starts with the up arrow, matching the collapsed state where expanded is false.
        arrowView.setImageBitmap(upBitmap);
        titleBar.addView(arrowView, arrowViewparams);

        LayoutParams effectParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        effectParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        effectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        effectText = new TextView(context);
        // The initial caption is the one the toggle shows while showingText is true, the value
        // setType forces for non-select types.
        effectText.setText("取消文字效果");
        effectText.setTextSize(16.0f);
        effectText.setPadding(ScreenUtil.dpiToPx(5), 0, 0, 0);
        effectText.setTextColor(Color.parseColor("#969696"));
        effectText.setOnClickListener(clickListener);
        titleBar.addView(effectText, effectParams);


        LayoutParams copyParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        copyParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        copyParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        copyText = new TextView(context);
        copyText.setText("分享文案");
        copyText.setTextSize(18.0f);
        copyText.setTextColor(Color.parseColor("#969696"));
        titleBar.addView(copyText, copyParams);

        LayoutParams doneParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        doneParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        doneParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        doneText = new TextView(context);
        doneText.setPadding(0, 0, ScreenUtil.spToPx(8), 0);
        doneText.setText("完成");
        doneText.setTextSize(16.0f);
        doneText.setClickable(true);
        doneText.setOnClickListener(clickListener);
        doneText.setTextColor(Color.parseColor("#969696"));
        titleBar.addView(doneText, doneParams);


        // The 100 dp height equals the slide distance used in showPanel and hidePanel.
        LayoutParams panelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dpiToPx(100));
        // Places the content frame directly under the title bar, referenced through barId.
        panelParams.addRule(RelativeLayout.BELOW, barId);

        contentContainer = new FrameLayout(context);
        contentContainer.setVisibility(GONE);
        contentContainer.setBackgroundColor(Color.WHITE);
        addView(contentContainer, panelParams);

        // Starts in select mode. Callers switch modes with setType after construction.
        setType(SharePage.TYPE_SELECT);
    }

    /**
     * Replaces any earlier content, so the frame holds a single child.
     */
    public void setContentView(View contentView) {
        contentContainer.removeAllViews();
        contentContainer.addView(contentView);
    }

    /**
     * Returns the panel height in dp, the same 100 used in initViews, not pixels. getTitleHeight
     * likewise returns the bar's 40 dp.
     */
    public int getContentViewHeight() {
        return 100;
    }

    public int getTitleHeight() {
        return 40;
    }

    /**
     * Slides down from translationY 0 to 100 dp in 500 ms and calls onHide with getY, the layout
     * top plus translation, on every frame. The arrow switches to up only on a frame whose value
     * equals the end value exactly. The content frame stays VISIBLE.
     */
    private void hidePanel() {
        if (animationEnabled) {
            final int height = ScreenUtil.dpiToPx(100);
            ValueAnimator transitionAnimator = ValueAnimator.ofFloat(0, height);
            transitionAnimator.setTarget(PopView.this);
            transitionAnimator.setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            transitionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (Float) animation.getAnimatedValue();
                    PopView.this.setTranslationY(animatedValue);
                    if (mPopListener != null) {
                        mPopListener.onHide(PopView.this.getY());
                    }
                    if (animatedValue == height) {
                        arrowView.setImageBitmap(upBitmap);
                    }
                }
            });

            transitionAnimator.start();
        }
    }

    /**
     * Makes the content visible before the slide so it is drawn while moving up from 100 dp to 0.
     * onShow is reported on every frame, and the arrow turns to down on the frame that reaches 0.
     */
    private void showPanel() {
        if (animationEnabled) {
            contentContainer.setVisibility(VISIBLE);
            final int height = ScreenUtil.dpiToPx(100);
            ValueAnimator transitionAnimator = ValueAnimator.ofFloat(height, 0);
            transitionAnimator.setTarget(PopView.this);
            transitionAnimator.setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            transitionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (Float) animation.getAnimatedValue();
                    PopView.this.setTranslationY(animatedValue);
                    if (mPopListener != null) {
                        mPopListener.onShow(PopView.this.getY());
                    }
                    if (animatedValue == 0) {
                        arrowView.setImageBitmap(downBitmap);
                    }
                }
            });

            transitionAnimator.start();
        }
    }

    /**
     * TYPE_SELECT enables sliding and shows the arrow and caption. Every other type disables
     * sliding, shows the effect toggle and forces showingText to true, without touching the
     * caption or notifying the listener.
     */
    public void setType(int type) {
        if (type == SharePage.TYPE_SELECT) {
            animationEnabled = true;
            effectText.setVisibility(GONE);
            copyText.setVisibility(VISIBLE);
            arrowView.setVisibility(VISIBLE);
        } else {
            animationEnabled = false;
            effectText.setVisibility(VISIBLE);
            copyText.setVisibility(GONE);
            arrowView.setVisibility(GONE);
            showingText = true;
        }
    }

    public void release() {
    }
    /**
     * Read on every click and animation frame. While it is null, all of these events are dropped.
     */
    public PopListener mPopListener = null;

    public void setPopListener(PopListener popListener) {
        this.mPopListener = popListener;
    }

    public interface PopListener {
        public void onShow(float height);

        public void onHide(float height);

        public void onShare();

        public void isShowText(boolean showingText);
    }
}

/*
 * Lays out the share page. A text picker panel is docked at the bottom, a drag area above it holds
 * the share image and the placed texts, and a back button sits in the top-left corner. Picker
 * events add, show or hide texts in the drag area and count typed texts against a limit, while
 * panel height changes rescale the drag area. The share and back actions are forwarded to the
 * SharePageListener that SharePage installs. configs holds the preset styles plus typed texts
 * inserted at its front, while configTexts keeps only the preset texts so the two kinds can be
 * told apart.
 */
package com.lanvelor.fnsdk.core.share.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Share page
 */
public class SharePageView extends RelativeLayout {

    // control button
    ImageView backButton;

    // listener
    private SharePageListener pageListener = null;

    private List<SharePageConfig> configs;

    private float titleHeight;
    private List<String> configTexts;
    private float dragViewWidth;


    /**
     * Count of typed texts currently accepted. customTextLimit is the maximum; it stays 0 until
     * setCustomTextCount is called, and with 0 every typed text is refused.
     */
    private int customTextCount;
    private int customTextLimit = 0;


    private DragView dragView;
    private SelectTextView selectTextView;
    private PopView popView;


    private Bitmap backBitmap;
    /**
     * Set only in random mode, to the text shown first. onChange compares against it, and nothing
     * here reassigns it afterwards.
     */
    private SharePageConfig currentConfig = null;

    /**
     * Initial config.
     */
    public SharePageView(Context context, List<SharePageConfig> configs, int type) {
        super(context);
        customTextCount = 0;
        initViews(context, configs, type);
    }

    /**
     * Initial views.
     */
    private void initViews(Context context, List<SharePageConfig> configs, int type) {
        this.configs = configs;
        // Filled before any typed text exists, so configTexts.contains later separates preset
        // texts from typed ones.
        this.configTexts = new ArrayList<String>();
        for (SharePageConfig config : configs) {
            configTexts.add(config.text);
        }
        // Taken from the static resources, which SharePageRes.init must already have loaded.
        backBitmap = SharePageRes.backBm;

        // text list view
        final RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        plp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        selectTextView = new SelectTextView(context);
        selectTextView.setSelectTextListener(selectTextListener);
        selectTextView.addTests(configTexts);

        popView = new PopView(context);
        popView.setContentView(selectTextView);
        popView.setId(11001);
        popView.setPopListener(popListener);
        popView.setType(type);
        titleHeight = ScreenUtil.dpiToPx(popView.getTitleHeight());

        addView(popView, plp);

        // drag view
        final RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        dlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // The bottom margin adds the panel's title height so that the drag area ends above the
        // title bar.
        dlp.setMargins(ScreenUtil.dpiToPx(40.0f), ScreenUtil.dpiToPx(10.0f), ScreenUtil.dpiToPx(40.0f), ScreenUtil.dpiToPx(5.0f) + (int) titleHeight);

        // The starting text is an empty string when there are no configs, the first config in
        // select mode, or a random copy in random mode.
        if (configs.size() == 0) {
            dragView = new DragView(context, "");
        } else {
            if (type == SharePage.TYPE_SELECT) {
                dragView = new DragView(context, this.configs.get(0));
            } else if (type == SharePage.TYPE_RANDOM) {
                currentConfig = randomConfig();
                dragView = new DragView(context, currentConfig);
            }
        }
        dragView.setType(type);
        // The width is known only after layout, so it is read 10 ms later. Until then it is 0, and
        // a panel-driven scale pivots on the left edge.
        dragView.postDelayed(new Runnable() {

            @Override
            public void run() {
                dragViewWidth = dragView.getWidth();
            }
        }, 10);
        dragView.setDragViewListener(dragViewListener);
        addView(dragView, dlp);

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                ScreenUtil.dpiToPx(40.0f), ScreenUtil.dpiToPx(40.0f));
        clp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        backButton = new ImageView(context);
        backButton.setImageBitmap(backBitmap);
        backButton.setPadding(ScreenUtil.dpiToPx(5.0f), ScreenUtil.dpiToPx(5.0f), 0, 0);
        backButton.setOnClickListener(backClickListener);
        addView(backButton, clp);
    }

    public void release() {
        dragView.release();
        selectTextView.release();
        popView.release();
    }

    public void setType(int type) {
        dragView.setType(type);
        popView.setType(type);
    }

    /**
     * 限制自定义文本的数量
     */
    public void setCustomTextCount(int count) {
        // Sets the maximum number of typed texts; the running count is kept separately in
        // customTextCount.
        this.customTextLimit = count;
    }

    public void addText(SharePageConfig config) {
        dragView.addText(config);
    }

    public void addText(String text) {
        dragView.addText(text);
    }

    public void setBackground(Bitmap bg) {
        Drawable bd = new BitmapDrawable(bg);
        setBackgroundDrawable(bd);
    }

    public void setShareImage(Bitmap share) {
        dragView.setBackground(share);
    }

    /**
     * Clears the drag area's selection, then scales its drawing cache to the full screen size
     * whatever the area's own shape. For example, a 1000x1500 area becomes 1080x1920 on such a
     * screen. The drawing cache stays enabled afterwards.
     */
    public Bitmap genShareImage() {
        dragView.clearSelect();
        dragView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createScaledBitmap(dragView.getDrawingCache(),
                ScreenUtil.getScreenWidth(),
                ScreenUtil.getScreenHeight(), true);
        return bitmap;
    }

    public void setSharePageListener(SharePageListener listener) {
        this.pageListener = listener;
    }

    private SelectTextView.SelectTextListener selectTextListener = new SelectTextView.SelectTextListener() {

        @Override
        public void onSelected(int index, String text) {
            // Only texts missing from configTexts, which are the typed ones, count against the
            // limit. At the limit the row is unselected again and nothing is placed.
            if (!configTexts.contains(text)) {
                if (customTextCount < customTextLimit) {
                    customTextCount++;
                } else {
                    showToast("最多添加自定义文本不能超过" + customTextLimit + "条哟~");
                    selectTextView.unselect(text);
                    return;
                }
            }
            // index is used directly as a position in configs, whose front holds the typed texts.
            SharePageConfig config = configs.get(index);
            // A text already in the drag area is shown again rather than added a second time.
            if (!dragView.showText(text)) {
                dragView.addText(config);
            }
        }

        @Override
        public void onUnselected(int index, String text) {
            // Hiding always happens, but only a typed text frees a slot in the count.
            dragView.hideText(text);
            if (!configTexts.contains(text)) {
                customTextCount--;
            }
        }

        @Override
        public void onInputBefore(String text) {
        }

        @Override
        public void onInputAfter(String text) {
        }

        @Override
        public void onInputComplete(String text) {
            // A typed text borrows the style of a random existing config, or size 20, black,
            // normal when there is none. randomConfig returns a copy, so setting its text leaves
            // the source entry untouched.
            selectTextView.addText(text, 1);
            SharePageConfig config;
            if (configs.isEmpty()) {
                config = new SharePageConfig();
                config.size = 20;
                config.color = Color.BLACK;
                config.style = "normal";
            } else {
                config = randomConfig();
            }
            config.text = text;
            // The config is inserted at the front before the limit check, so it stays in configs
            // even when the limit keeps it off the drag area.
            configs.add(0, config);
            if (customTextCount < customTextLimit) {
                customTextCount++;
            } else {
                showToast("最多添加自定义文本不能超过" + customTextLimit + "条哟~");
                selectTextView.unselect(text);
                return;
            }
            dragView.addText(config);
        }
    };

    DragView.DragViewListener dragViewListener = new DragView.DragViewListener() {

        @Override
        public void onDelete(String text) {
            if (!selectTextView.unselect(text)) {
                customTextCount--;
            }
        }

        @Override
        public void onChange(float x, float y) {
            // Only random mode sets currentConfig, so in select mode this does nothing.
            if (currentConfig != null) {
                // without another text the loop below would never end
                boolean hasOtherText = false;
                for (SharePageConfig item : configs) {
                    if (!currentConfig.text.equals(item.text)) {
                        hasOtherText = true;
                        break;
                    }
                }
                if (!hasOtherText) {
                    return;
                }
                SharePageConfig config;
                // Draws random configs until one with different text appears. With texts A, A, B
                // and current A, each draw has a one-in-three chance to end the loop. The new text
                // is then placed at the given x and y.
                do {
                    config = randomConfig();
                } while (currentConfig.text.equals(config.text));
                dragView.addText(config, x, y);
            }
        }
    };

    private PopView.PopListener popListener = new PopView.PopListener() {

        @Override
        public void onShow(float height) {
            // Shrinks the drag area to fit above the panel, pivoting at the top centre. For
            // example, a 1000 px page with a 100 px title and a reported 450 px gives scale 0.5.
            float scale = height
                    / (getHeight() - titleHeight);
            dragView.setPivotX(dragViewWidth / 2);
            dragView.setPivotY(0);
            dragView.setScaleX(scale);
            dragView.setScaleY(scale);
        }

        @Override
        public void onHide(float height) {
            // Uses the same formula as onShow, so a reported height equal to the page height minus
            // the title restores scale 1.
            float scale = height
                    / (getHeight() - titleHeight);
            dragView.setPivotX(dragViewWidth / 2);
            dragView.setPivotY(0);
            dragView.setScaleX(scale);
            dragView.setScaleY(scale);
        }

        @Override
        public void onShare() {
            if (pageListener != null) {
                // Passes the texts now in the drag area. SharePage does not read this list; it
                // saves the rendered image instead.
                pageListener.onShare(dragView.getShareTexts());
            }
        }

        @Override
        public void isShowText(boolean isShow) {
            if (isShow) {
                dragView.showText(null);
            } else {
                dragView.hideText(null);
            }
        }
    };

    /**
     * 随机获取文本内容
     */
    private SharePageConfig randomConfig() {
        // Returns a copy of a random entry. configs must not be empty, because Random.nextInt
        // throws IllegalArgumentException for a bound of 0. initViews and onInputComplete check
        // for an empty list first, and onChange runs only when currentConfig was drawn from a
        // non-empty list.
        Random random = new Random();
        int ran = random.nextInt(configs.size());
        SharePageConfig config = configs.get(ran);
        final SharePageConfig tmp = new SharePageConfig();
        tmp.text = config.text;
        tmp.size = config.size;
        tmp.color = config.color;
        tmp.font = config.font;
        tmp.style = config.style;

        return tmp;
    }

    private OnClickListener backClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                if (pageListener != null) {
                    pageListener.onBack();
                }
            }
        }
    };

    private Toast toast;

    /**
     * Reuses a single Toast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * onShare receives the placed texts when the panel's share action fires, and onBack fires from
     * the top-left button.
     */
    public interface SharePageListener {

        void onShare(List<String> configs);

        void onBack();

    }

}

/*
 * Hosts text stickers over a background bitmap. Each text is drawn into an ARGB bitmap by
 * createPaint and createBitmap, wrapped in a StickerView child, and tracked twice: in a map keyed
 * by text and in an ordered list. The list order decides where new stickers go. addText walks it
 * to the first moved sticker and steps the new one diagonally by 20 dp per index. Removing or
 * hiding a sticker also drops every later entry from that list. Sticker delete and change
 * callbacks remove the sticker and then forward to the DragViewListener. The type passed to
 * setType decides whether existing and new stickers accept changes.
 */
package com.lanvelor.fnsdk.core.share.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import com.lanvelor.fnsdk.core.share.process.ShareManager;
import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 拖拽操作视图
 *
 */
public class DragView extends FrameLayout {
    /**
     * Placement order of text stickers. addText inserts at its computed index, and removal or
     * hiding cuts the list from a sticker's position to the end, so the list can hold fewer
     * entries than stickerMap.
     */
    List<StickerView> stickers;
    /**
     * Keyed by sticker text. Adding the same text again replaces the older map entry, while both
     * views stay children of this layout.
     */
    private Map<String, StickerView> stickerMap;
    float offsetX = 0;
    float offsetY = 0;

    public interface DragViewListener {
        public void onDelete(String text);

        public void onChange(float offsetX, float offsetY);
    }

    /**
     * Current layout mode. Only SharePage.TYPE_RANDOM enables sticker changes, and addText reads
     * this field so that stickers added later follow the current mode.
     */
    int type = 0;

    private DragViewListener listener = null;

    public DragView(Context context, String text) {
        super(context);

        // Default styling: 20 dp black text with the default typeface. "normal" matches none of
        // the style keywords in createPaint.
        SharePageConfig item = new SharePageConfig();
        item.text = text;
        item.size = 20;
        item.color = Color.BLACK;
        item.font = "";
        item.style = "normal";
        initViews(context, item);
    }

    public DragView(Context context, SharePageConfig item) {
        super(context);

        initViews(context, item);
    }

    private void initViews(Context context, SharePageConfig item) {
        stickerMap = new HashMap<String, StickerView>();
        stickers = new ArrayList<StickerView>();

        addText(item);
    }

    /**
     * Every other method reads these collections, so this must be the last call on the view.
     */
    public void release() {
        stickerMap = null;
        stickers = null;
    }

    /**
     * Width is the tight text bounds plus 10 dp, half on each side. Height is the font's full
     * top-to-bottom extent rather than the tight bounds. For example, bounds 100 px wide with a 20
     * px space give a 120 px bitmap, and the text starts at x = 10.
     */
    private Bitmap createBitmap(SharePageConfig item) {
        Rect rect = new Rect();
        Paint paint = createPaint(item, rect);

        FontMetrics fontMetrics = paint.getFontMetrics();
        int space = ScreenUtil.dpiToPx(10);
        int width = rect.width() + space;
        int height = rect.height();

        Bitmap bmp = Bitmap.createBitmap(width, (int) (fontMetrics.bottom - fontMetrics.top),
                Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        paint.setAntiAlias(true);
        // The baseline is placed at the tight-bounds height, and space / 2 spreads the extra width
        // evenly left and right.
        canvas.drawText(item.text, space / 2, height, paint);
        return bmp;
    }

    /**
     * Builds the paint from item and also fills rect with the text's tight bounds, which
     * createBitmap uses for sizing. The typeface and style flags are set before getTextBounds, so
     * the measurement includes bold, skew and font.
     */
    private Paint createPaint(SharePageConfig item, Rect rect) {
        Paint paint = new Paint();
        paint.setColor(item.color);
        paint.setTextSize(ScreenUtil.dpiToPx(item.size));
        paint.setAntiAlias(true);

        // A font accepted by ShareManager.isUrl is loaded from the local file that getFilePath
        // maps it to. Any other non-blank value is used as a family name. On an exception the
        // trace is printed and the default typeface is kept.
        try {
            if (ShareManager.isUrl(item.font)) {
                paint.setTypeface(Typeface.createFromFile(ShareManager.getFilePath(getContext(), item.font)));
            } else if (item.font != null && item.font.trim().length() > 0) {
                paint.setTypeface(Typeface.create(item.font, Typeface.NORMAL));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keywords match case-insensitively as substrings, so "Bold Italic" applies both. Italic
        // is simulated with a -0.5 horizontal skew.
        if (item.style != null && item.style.trim().length() > 0) {
            String style = item.style.toLowerCase();
            if (style.contains("bold")) {
                paint.setFakeBoldText(true);
            }
            if (style.contains("italic")) {
                paint.setTextSkewX(-0.5f);
            }
            if (style.contains("underline")) {
                paint.setUnderlineText(true);
            }
            if (style.contains("strikethrough")) {
                paint.setStrikeThruText(true);
            }
        }

        paint.getTextBounds(item.text, 0, item.text.length(), rect);
        return paint;
    }

    /**
     * Stores the mode for future addText calls and pushes the enable flag to every sticker
     * currently in the map.
     */
    public void setType(int type) {
        this.type = type;

        boolean enable = type == SharePage.TYPE_RANDOM;
        Set<String> keys = stickerMap.keySet();
        for (String key : keys) {
            stickerMap.get(key).enableChange(enable);
        }
    }

    /**
     * Empty text is ignored. When x or y is 0, index becomes the position of the first moved
     * sticker, or the list size if none has moved, and both coordinates become index × 20 dp. For
     * example, two unmoved stickers followed by a moved one give index 2: the new sticker lands at
     * 40 dp, 40 dp and is inserted before the moved one. With explicit coordinates, index stays 0
     * and the sticker goes to the head of the list.
     */
    public void addText(final SharePageConfig item, float x, float y) {
        if (item.text.equals("")) {
            return;
        }

        int index = 0;
        if (x == 0 || y == 0) {
            // stop at the first sticker that has been moved
            while (index < stickers.size()) {
                StickerView view = stickers.get(index);
                if (view.hasMoved()) {
                    break;
                }
                index++;
            }

            x = index * ScreenUtil.dpiToPx(20);
            y = index * ScreenUtil.dpiToPx(20);
        }

        Bitmap bmp = createBitmap(item);
        final StickerView stickerView = new StickerView(this.getContext(), bmp, x, y);

        // Both callbacks first take this sticker out through removeText, then notify the outer
        // listener. onChange passes the sticker's offsets through unchanged.
        stickerView.setStickerViewListener(new StickerView.StickerViewListener() {
            @Override
            public void onDelete() {
                removeText(item.text, stickerView);
                if (listener != null) {
                    listener.onDelete(item.text);
                }
            }

            @Override
            public void onChange(float offsetX, float offsetY) {
                removeText(item.text, stickerView);
                if (listener != null) {
                    listener.onChange(offsetX, offsetY);
                }
            }
        });
        if (type == SharePage.TYPE_RANDOM) {
            stickerView.enableChange(true);
        }

        // Becomes a child, a map entry and a list entry at index, so later addText calls count it
        // when choosing a position.
        this.addView(stickerView);
        stickerMap.put(item.text, stickerView);
        stickers.add(index, stickerView);
    }

    public void addText(SharePageConfig item) {
        addText(item, 0f, 0f);
    }

    public void addText(final String text) {
        SharePageConfig item = new SharePageConfig();
        item.text = text;
        item.size = 20;
        item.color = Color.BLACK;
        item.font = "";
        item.style = "normal";
        addText(item);
    }

    /**
     * Image stickers are only added as children. They stay out of the map and list, so setType,
     * the text methods and getShareTexts never reach them.
     */
    public void addImage(String url) {
        StickerView stickerView = new StickerView(this.getContext(), url);
        addView(stickerView);
    }

    /**
     * Removes the map entry, then cuts the list from this sticker's position to its end. Stickers
     * listed after it leave the placement order too, but remain on screen. If the sticker is not
     * in the list, indexOf gives -1 and the list is untouched. The view itself is removed from the
     * layout 100 ms later through the view's message queue.
     */
    public void removeText(String text, final StickerView stickerView) {
        stickerMap.remove(text);
        List<StickerView> deleteViews = new ArrayList<StickerView>();
        int index = stickers.indexOf(stickerView);
        while (index != -1 && index < stickers.size()) {
            deleteViews.add(stickers.get(index));
            index++;
        }
        stickers.removeAll(deleteViews);
        try {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DragView.this.removeView(stickerView);
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the sticker up by text before handing it to the two-argument form.
     */
    public void removeText(String text) {
        StickerView stickerView = stickerMap.get(text);

        removeText(text, stickerView);
    }

    /**
     * A null text shows every mapped sticker and returns false. Otherwise the method returns
     * whether a sticker with that text existed and was shown.
     */
    public boolean showText(String text) {
        if (text == null) {
            for (String key : stickerMap.keySet()) {
                stickerMap.get(key).show();
            }
            return false;
        } else {
            if (stickerMap.containsKey(text)) {
                stickerMap.get(text).show();
                return true;
            }
            return false;
        }
    }

    /**
     * Hides the sticker and cuts the list from its position onward, as removeText does. It keeps
     * the map entry and the child view, so showText can bring it back, while placement no longer
     * counts it.
     */
    public void hideText(String text, final StickerView stickerView) {
        stickerView.hide();

        List<StickerView> hideViews = new ArrayList<StickerView>();
        int index = stickers.indexOf(stickerView);
        while (index != -1 && index < stickers.size()) {
            hideViews.add(stickers.get(index));
            index++;
        }
        stickers.removeAll(hideViews);
    }

    /**
     * Null hides every mapped sticker and leaves the list unchanged.
     */
    public void hideText(String text) {
        if (text == null) {
            for (String key : stickerMap.keySet()) {
                stickerMap.get(key).hide();
            }
            return;
        }

        StickerView stickerView = stickerMap.get(text);

        hideText(text, stickerView);
    }

    public void clearSelect() {
        Set<String> keys = stickerMap.keySet();
        for (String key : keys) {
            stickerMap.get(key).setIsSelected(false);
        }
    }

    /**
     * One entry per distinct text, in HashMap iteration order rather than insertion order.
     */
    public List<String> getShareTexts() {
        List<String> list = new ArrayList<String>();
        Set<String> keys = stickerMap.keySet();
        for (String key : keys) {
            list.add(key);
        }
        return list;
    }

    /**
     * The bitmap becomes the background, drawn behind all sticker children.
     */
    public void setBackground(Bitmap bg) {
        super.setBackgroundDrawable(new BitmapDrawable(bg));
    }

    public void setDragViewListener(DragViewListener listener) {
        this.listener = listener;
    }

}

/*
 * Loads the bitmaps the share page draws for its buttons and check marks into static fields shared
 * by every SharePageView. SharePageView reads backBm while it is built, so init has to run first;
 * SharePage calls init at the start of each merge. Each image is looked up first in the
 * shareui_custom asset folder and then in shareui. If both lookups fail, a bitmap is drawn from a
 * short text label, so after init every field holds a bitmap.
 */
package com.lanvelor.fnsdk.core.share.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lanvelor.fnsdk.core.update.util.AssetsLoader;
import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class SharePageRes {
    public static Bitmap downBm;
    public static Bitmap upBm;
    public static Bitmap backBm;
    public static Bitmap controlBm;
    public static Bitmap selectedBm;
    public static Bitmap unselectedBm;
    public static Bitmap pressBtnBm;
    public static Bitmap normalBtnBm;
    public static Bitmap deleteBm;

    private static boolean mInit = false;

    /**
     * Initial res.
     */
    public static void init(Context context) {
        // mInit is set only after all nine fields are assigned. Later calls return at once, even
        // when a different Context is passed.
        if (!mInit) {
            backBm = AssetsLoader.loadBitmap(context, "fnres/shareui_custom/fnsdk_share_btn_back.png");
            if(backBm == null) {
                backBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_btn_back.png");
                if(backBm == null) {
                    backBm = createTextBitmap("返回", Color.BLACK, 14);
                }
            }

            downBm = AssetsLoader.loadBitmap(context, "fnres/shareui_custom/fnsdk_share_btn_down.png");
            if(downBm == null) {
                downBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_btn_down.png");
                if(downBm == null) {
                    downBm = createTextBitmap(" ↓ ", Color.BLACK, 10);
                }
            }

            upBm = AssetsLoader.loadBitmap(context, "fnres/shareui_custom/fnsdk_share_btn_up.png");
            if(upBm == null) {
                upBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_btn_up.png");
                if(upBm == null) {
                    upBm = createTextBitmap(" ↑ ", Color.BLACK, 10);
                }
            }

            selectedBm = AssetsLoader.loadBitmap(context, "fnres/shareui_custom/fnsdk_share_selected.png");
            if(selectedBm == null) {
                selectedBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_selected.png");
                if(selectedBm == null) {
                    // The check-mark fallback is drawn 2 dp lower than the other labels by way of
                    // the extra offset.
                    selectedBm = createTextBitmapWithOffset("√", Color.BLACK, 10, ScreenUtil.dpiToPx(2f));
                }
            }

            unselectedBm = AssetsLoader.loadBitmap(context, "fnres/shareui_custom/fnsdk_share_not_selected.png");
            if(unselectedBm == null) {
                unselectedBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_not_selected.png");
                if(unselectedBm == null) {
                    // The unselected fallback draws a single space, which gives a bitmap of normal
                    // label height with nothing visible.
                    unselectedBm = createTextBitmap(" ", Color.BLACK, 10);
                }
            }

            pressBtnBm = AssetsLoader.loadBitmap(context, "fnres/shareui_custom/fnsdk_share_btn_confirm_press.png");
            if(pressBtnBm == null) {
                pressBtnBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_btn_confirm_press.png");
                if(pressBtnBm == null) {
                    // The two confirm fallbacks differ only in colour, so the pressed and normal
                    // states stay distinguishable without image assets.
                    pressBtnBm = createTextBitmap("确定", Color.parseColor("#FF7F24"), 14);
                }
            }

            normalBtnBm = AssetsLoader.loadBitmap(context, "fnres/shareui_custom/fnsdk_share_btn_confirm_normal.png");
            if(normalBtnBm == null) {
                normalBtnBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_btn_confirm_normal.png");
                if(normalBtnBm == null) {
                    normalBtnBm = createTextBitmap("确定", Color.parseColor("#8C8C8C"), 14);
                }
            }

            // The delete and rotate images have no override in shareui_custom, so only the default
            // folder and the text fallback are tried.
            deleteBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_delete.png");
            if(deleteBm == null) {
                deleteBm = createTextBitmap("删除", Color.BLACK, 14);
            }

            controlBm = AssetsLoader.loadBitmap(context, "fnres/shareui/fnsdk_share_rotate.png");
            if(controlBm == null) {
                controlBm = createTextBitmap("更换", Color.RED, 16);
            }
            mInit = true;
        }
    }

    /**
     * Same as the offset variant with no extra vertical shift.
     */
    private static Bitmap createTextBitmap(String text, int color, int textSize) {
        return createTextBitmapWithOffset(text, color, textSize, 0);
    }

    /**
     * The bitmap is as wide as the text's measured bounds plus 10 dp, and as tall as the font's
     * full line height (bottom minus top). The text is drawn 5 dp in from the left, with its
     * baseline at the glyph bounds' height plus offySize. For example, with bounds 40x20 px and 10
     * dp equal to 20 px, the bitmap is 60 px wide, the text starts at x=10 and the baseline is at
     * y=20. The textSize argument is in dp and is converted before measuring.
     */
    private static Bitmap createTextBitmapWithOffset(String text, int color, int textSize, int offySize) {
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(ScreenUtil.dpiToPx(textSize));
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int px = ScreenUtil.dpiToPx(10.0f);
        Bitmap bitmap = Bitmap.createBitmap(bounds.width() + px,
                (int) (fm.bottom - fm.top),
                Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawText(text, px / 2, bounds.height() + offySize, textPaint);
        return bitmap;
    }
}

/*
 * Shows a full-screen, non-cancelable splash dialog built from up to two image layers that appear
 * one after the other, then dismisses it after their combined delay. Image names are resolved to
 * drawables from resources or assets. They are packed with sizes, scale types, backgrounds and
 * per-layer delays into SsjjFNSplashParams, turned into a FrameLayout by buildSplashLayout, and
 * handed to showSplashDialog(View,int). The dialog, its inner layout and the time it was shown
 * live in static fields, so one splash exists at a time, and every show path first force-hides the
 * previous one. hideSplashDialogAfterMinDelay lets callers close early, but only once the minimum
 * display time has passed.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class SsjjFNSplashManager {

    /**
     * The splash currently on screen. A scheduled hide acts only while this still refers to the
     * dialog it was posted for.
     */
    private static Dialog splashDialog = null;
    /**
     * Outer layer of the last built splash. Its children are removed when the dialog is
     * force-hidden.
     */
    private static FrameLayout splashLayout = null;
    /**
     * Copied into all three background slots by the SsjjFNSplashParams constructor at construction
     * time. A later setDefaultBackgroundDrawable call therefore affects only params created after
     * it.
     */
    private static Drawable defaultBackground = new ColorDrawable(0xFFFDFDFD);
    /**
     * Set right after a dialog is shown and compared against minDelayMs by
     * hideSplashDialogAfterMinDelay. It stays 0 until the first show.
     */
    private static long shownAtMillis = 0;
    private static int minDelayMs = 5000;

    /**
     * Produces a title-less, fullscreen-flagged dialog sized to the display's pixel width and
     * height, centred, with no margins, full opacity and no window animations.
     * requestWindowFeature is called here, before showSplashDialog(View,int) sets the content
     * view.
     */
    private static Dialog createSplashDialog(Context context) {
        int theme = 0;
        Dialog dialog = new Dialog(context, theme);

        // 无标题
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 设置主题
        if (theme > 0) {
            dialog.getContext().setTheme(theme);
        }

        // 设置Dialog属性
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        lp.height = context.getResources().getDisplayMetrics().heightPixels;
        lp.gravity = Gravity.CENTER;
        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        lp.horizontalWeight = 0;
        lp.verticalWeight = 0;
        lp.alpha = 1.0f;
        window.setAttributes(lp);
        // A null window background together with the transparent, unpadded decor view lets only
        // the content layers draw, edge to edge.
        window.setBackgroundDrawable(null);
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);

        View decorView = window.getDecorView();
        decorView.setBackgroundColor(Color.TRANSPARENT);
        decorView.setPadding(0, 0, 0, 0);

        // 禁用动画
        window.setWindowAnimations(0);

        return dialog;
    }

    /**
     * A null drawable is ignored, so the previous default stays in effect.
     */
    public static void setDefaultBackgroundDrawable(Drawable drawable) {
        if (drawable != null) {
            SsjjFNSplashManager.defaultBackground = drawable;
        }
    }

    /**
     * Only values above 1500 are accepted. For example, setMinDelay(1000) leaves the minimum at
     * its current value, 5000 by default.
     */
    public static void setMinDelay(int millis) {
        if (millis > 1500) {
            minDelayMs = millis;
        }
    }

    /**
     * Hides only when strictly more than minDelayMs has elapsed since the last show; otherwise it
     * does nothing and the delayed hide posted by showSplashDialog still closes the dialog later.
     * Example: shown 3000 ms ago with the default 5000 gives no effect. If no splash was ever
     * shown, shownAtMillis is 0, the elapsed time is huge and the force-hide runs as a no-op.
     */
    public static void hideSplashDialogAfterMinDelay() {
        long duration = System.currentTimeMillis() - shownAtMillis;
        if (duration > minDelayMs) {
            hideSplashDialogForce();
        }
    }

    private static void hideSplashDialogScheduled() {
        hideSplashDialogForce();
    }

    /**
     * Acts only on a dialog that exists and is showing; one that is not showing stays in the
     * field. The layout's children are removed and the field cleared before the dialog is
     * dismissed.
     */
    public static void hideSplashDialogForce() {
        if (splashDialog != null && splashDialog.isShowing()) {
            if (splashLayout != null) {
                splashLayout.removeAllViews();
                splashLayout = null;
            }
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    /**
     * 先显示平台图片，再显示 Ssjj 的 logo
     *
     * @param context
     * @param logoPic1       平台图片的 drawable 资源名
     * @param bigPicBackDraw 平台图片层的背景
     * @param bigPicWidthDp  平台图片的宽高，单位：dp
     * @param delay1         单位：毫秒
     * @param delay2         单位：毫秒
     */
    public static void showSplashDialogLogoPlatFirst(Context context, String logoPic1,
                                                     Drawable bigPicBackDraw, int bigPicWidthDp, int delay1, int delay2) {
        // Puts the platform image in layer 1 for delay1 and the Ssjj logo in layer 2 for delay2,
        // so the platform image is shown first. bigPicWidthDp sets both width and height, giving a
        // square image box.
        SsjjFNSplashParams params = getSplashParamsForSsjj2(context, delay2);
        params.drawableName1 = logoPic1;
        params.drawableBg1 = bigPicBackDraw;
        params.delayMs1 = delay1;
        params.scaleType1 = ImageView.ScaleType.FIT_CENTER;
        params.widthPx1 = dp2px(context, bigPicWidthDp);
        params.heightPx1 = dp2px(context, bigPicWidthDp);
        showSplashDialog(context, params);
    }

    /**
     * Layer 1 gets the Ssjj logo in a 280 dp square box. Layer 2 keeps the constructor defaults
     * and has no drawable name, so showSplashDialog finds nothing for it and the logo is shown
     * alone unless the caller fills layer 2.
     */
    public static SsjjFNSplashParams getSplashParamsForSsjj1(Context context, int delaySsjj) {
        SsjjFNSplashParams params = new SsjjFNSplashParams(context);
        params.drawableName1 = "splash_logo_ssjj";
        params.scaleType1 = ImageView.ScaleType.FIT_CENTER;
        params.widthPx1 = dp2px(context, 280);
        params.heightPx1 = dp2px(context, 280);
        params.delayMs1 = delaySsjj;
        return params;
    }

    /**
     * Mirror of getSplashParamsForSsjj1: the logo goes into layer 2 and layer 1 is left for the
     * caller to fill.
     */
    public static SsjjFNSplashParams getSplashParamsForSsjj2(Context context, int delaySsjj) {
        SsjjFNSplashParams params = new SsjjFNSplashParams(context);
        params.drawableName2 = "splash_logo_ssjj";
        params.scaleType2 = ImageView.ScaleType.FIT_CENTER;
        params.widthPx2 = dp2px(context, 280);
        params.heightPx2 = dp2px(context, 280);
        params.delayMs2 = delaySsjj;
        return params;
    }

    /**
     * Only layer 1 resolves, so buildSplashLayout zeroes delayMs2 and the splash stays for delay
     * ms.
     */
    public static void showSplashDialogSsjjJust(Context context, int delay) {
        showSplashDialog(context, getSplashParamsForSsjj1(context, delay));
    }

    /**
     * The Ssjj logo is shown first for delayFirst, then logoSsjj2 in a square bigPicWidthDp box
     * over bigPicBackDraw for delaySsjj2.
     */
    public static void showSplashDialogLogoSsjjFirst(Context context, String logoSsjj2,
                                                     Drawable bigPicBackDraw, int bigPicWidthDp, int delaySsjj2, int delayFirst) {
        SsjjFNSplashParams params = getSplashParamsForSsjj1(context, delayFirst);
        params.drawableName2 = logoSsjj2;
        params.drawableBg2 = bigPicBackDraw;
        params.delayMs2 = delaySsjj2;
        params.scaleType2 = ImageView.ScaleType.FIT_CENTER;
        params.widthPx2 = dp2px(context, bigPicWidthDp);
        params.heightPx2 = dp2px(context, bigPicWidthDp);
        showSplashDialog(context, params);
    }

    /**
     * The platform image keeps the constructor's full-screen size and CENTER_CROP, unlike the logo
     * variants' FIT_CENTER boxes.
     */
    public static void showSplashDialogImagePlatFirst(Context context, String imagePlat,
                                                      int delayMs1, int delayMs2) {
        SsjjFNSplashParams params = getSplashParamsForSsjj2(context, delayMs2);
        params.drawableName1 = imagePlat;
        params.delayMs1 = delayMs1;
        showSplashDialog(context, params);
    }

    public static void showSplashDialogImageSsjjFirst(Context context, String imageSsjj2,
                                                      int delaySsjj2, int delay1) {
        SsjjFNSplashParams params = getSplashParamsForSsjj1(context, delay1);
        params.drawableName2 = imageSsjj2;
        params.delayMs2 = delaySsjj2;
        showSplashDialog(context, params);
    }

    /**
     * Names are looked up only as drawable resources here, not as assets. When neither name
     * resolves, nothing is shown, but any previous splash has already been hidden.
     */
    public static void showSplashDialog(Context context, SsjjFNSplashParams params) {
        // 关闭/移除 之前的 启动界面
        hideSplashDialogForce();

        if (context == null || params == null) {
            return;
        }

        Drawable background1 = loadDrawableFromResources(context, params.drawableName1);
        Drawable background2 = loadDrawableFromResources(context, params.drawableName2);

        if (background1 == null && background2 == null) {
            return;
        }
        buildSplashLayout(context, params, background1, background2);
    }

    /**
     * Nesting is outer frame, then layoutSsjj over drawableBg, holding ivPlat2 (second image) and
     * then layoutImage (first image over drawableBg1). layoutImage is added last, so it covers the
     * second image until it fades out or is hidden. Every full-size layer uses the display height
     * minus the status bar height.
     */
    private static void buildSplashLayout(Context context, SsjjFNSplashParams params,
                                          Drawable first, Drawable second) {
        FrameLayout framelayout = new FrameLayout(context);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-1, -1);
        flp.width = context.getResources().getDisplayMetrics().widthPixels;
        flp.height = context.getResources().getDisplayMetrics().heightPixels - getStatusBarHeight(context);

        // 其次是大背景
        FrameLayout layoutSsjj = new FrameLayout(context);
        FrameLayout.LayoutParams bigBackParams = new FrameLayout.LayoutParams(-1, -1);
        bigBackParams.width = context.getResources().getDisplayMetrics().widthPixels;
        bigBackParams.height = context.getResources().getDisplayMetrics().heightPixels - getStatusBarHeight(context);
        layoutSsjj.setBackgroundDrawable(params.drawableBg);
        layoutSsjj.setLayoutParams(bigBackParams);
        // Stored so that hideSplashDialogForce can clear this layer's children.
        splashLayout = layoutSsjj;
        framelayout.addView(layoutSsjj);

        // 在第一层渲染
        ImageView ivLogo = new ImageView(context);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(-1, -1);
        logoParams.width = params.widthPx1;
        logoParams.height = params.heightPx1;
        logoParams.gravity = Gravity.CENTER;
        ivLogo.setLayoutParams(logoParams);
        ivLogo.setScaleType(params.scaleType1);
        ivLogo.setImageDrawable(first);

        final FrameLayout layoutImage = new FrameLayout(context);
        FrameLayout.LayoutParams splashParams = new FrameLayout.LayoutParams(-1, -1);
        splashParams.width = context.getResources().getDisplayMetrics().widthPixels;
        splashParams.height = context.getResources().getDisplayMetrics().heightPixels - getStatusBarHeight(context);
        layoutImage.setBackgroundDrawable(params.drawableBg1);
        layoutImage.setLayoutParams(splashParams);
        layoutImage.addView(ivLogo);

        // 二层的图片
        ImageView ivPlat2 = new ImageView(context);
        FrameLayout.LayoutParams logoParams2 = new FrameLayout.LayoutParams(-1, -1);
        logoParams2.width = params.widthPx2;
        logoParams2.height = params.heightPx2;
        logoParams2.gravity = Gravity.CENTER;
        ivPlat2.setLayoutParams(logoParams2);
        ivPlat2.setScaleType(params.scaleType2);
        ivPlat2.setImageDrawable(second);
        ivPlat2.setBackgroundDrawable(params.drawableBg2);
        layoutSsjj.addView(ivPlat2);

        // Added after ivPlat2 so that the first image layer draws on top of the second.
        layoutSsjj.addView(layoutImage);

        // With no first image, layer 1 is hidden and its time dropped, so the total equals
        // delayMs2.
        if (first == null) {// 如果没有配置飞鸟的图片
            params.delayMs1 = 0;
            layoutImage.setVisibility(View.GONE);
        } else if (second == null) {// 只有第一张图片
            params.delayMs2 = 0;
        } else if (first != null && second != null) {// 配置一个动画
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setStartOffset(params.delayMs1);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posting defers the visibility change to the view's message queue instead of
                    // running it inside the animation callback.
                    layoutImage.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutImage.setVisibility(View.GONE);
                        }
                    });
                }
            });
            layoutImage.startAnimation(alphaAnimation);
        }
        // A zero delay hides its layer even when the image loaded, for example when a caller
        // passes 0.
        if (params.delayMs1 == 0) {
            layoutImage.setVisibility(View.GONE);
        }
        if (params.delayMs2 == 0) {
            ivPlat2.setVisibility(View.GONE);
        }
        // The dialog's lifetime is the sum of both layer delays; showSplashDialog(View,int) clamps
        // it.
        showSplashDialog(framelayout, params.delayMs1 + params.delayMs2);
    }

    /**
     * 显示启动界面
     *
     * @param view
     * @param delay 单位：毫秒
     */
    public static void showSplashDialog(View view, int delay) {
        // Any earlier splash is dismissed first. A null view then shows nothing.
        hideSplashDialogForce();

        if (view == null) {
            return;
        }

        // A non-positive delay becomes 500 ms and anything above 10000 ms is capped. Example: 2000
        // + 12000 = 14000 becomes 10000.
        if (delay <= 0) {
            delay = 500;
        }

        if (delay > 10 * 1000) { // 最高10秒
            delay = 10 * 1000;
        }

        // The view is detached from any earlier parent because a view can have only one parent
        // when it becomes the dialog's content.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        // 设置开屏
        splashDialog = createSplashDialog(view.getContext());
        // The back key cannot close the splash; only the delayed hide or an explicit hide call
        // does.
        splashDialog.setCancelable(false);
        splashDialog.setContentView(view);
        splashDialog.show();

        // 延时隐藏启动页
        final Dialog shownDialog = splashDialog;
        view.postDelayed(new Thread() {
            @Override
            public void run() {
                if (SsjjFNSplashManager.splashDialog == shownDialog) {
                    SsjjFNSplashManager.hideSplashDialogScheduled();
                }
            }
        }, delay);

        // Recorded after show() for hideSplashDialogAfterMinDelay.
        shownAtMillis = System.currentTimeMillis();
    }

    /**
     * 根据名字获取 Drawable 对象
     *
     * @param context
     * @param name    drawable名字，先从资源文件中查找，找不到时从 assets 中加载
     * @return
     */
    public static Drawable getDrawable(Context context, String name) {
        // Example: "splash.png" is first tried as resource "splash", and then the full
        // "splash.png" as an asset path. A null name returns null.
        Drawable drawable = null;

        if (name == null || name.trim().length() < 0) {
            return drawable;
        }

        String resName = name;
        int idx = name.indexOf(".");
        if (idx >= 0) {
            resName = name.substring(0, idx);
        }

        drawable = loadDrawableFromResources(context, resName);
        if (drawable == null) {
            name = name + "";
            drawable = loadDrawableFromAssets(context, name);
        }
        return drawable;
    }

    /**
     * 从资源文件加载drawable
     *
     * @param context
     * @param name
     * @return
     */
    private static Drawable loadDrawableFromResources(Context context, String name) {
        Drawable drawable = null;
        try {
            if (name == null || name.trim().length() < 0) {
                return null;
            }

            // getIdentifier returns 0 for an unknown name, which leaves the result null. Any
            // exception is printed and also yields null.
            int resId = context.getResources().getIdentifier(name, "drawable",
                    context.getPackageName());
            if (resId != 0) {
                drawable = context.getResources().getDrawable(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * 从 Assets 加载 Drawable
     *
     * @param context
     * @param assetFilePath
     * @return
     */
    private static Drawable loadDrawableFromAssets(Context context, String assetFilePath) {
        Drawable drawable = null;
        InputStream ins = null;
        try {
            // An IOException, such as a missing asset, yields null. The stream is closed
            // afterwards whether or not decoding succeeded.
            ins = context.getResources().getAssets().open(assetFilePath);
            drawable = decodeDrawable(context, ins);
        } catch (IOException e) {

        }
        if (ins != null) {
            try {
                ins.close();
            } catch (IOException e) {
            }
        }
        return drawable;
    }

    /**
     * A bitmap carrying a nine-patch chunk becomes a NinePatchDrawable using the padding that
     * decodeStream wrote into rect; otherwise it becomes a plain BitmapDrawable.
     */
    private static Drawable decodeDrawable(Context context, InputStream ins) {
        Bitmap bmp = null;

        Rect rect = new Rect();
        bmp = BitmapFactory.decodeStream(ins, rect, null);
        byte[] chunk = bmp.getNinePatchChunk();

        Drawable drawable;
        if (chunk == null) {
            drawable = new BitmapDrawable(bmp);
        } else {
            drawable = new NinePatchDrawable(context.getResources(), bmp, chunk, rect, null);
        }
        return drawable;
    }

    /**
     * Rounds to nearest by adding 0.5 before truncating. Example: 25 dp at density 1.5 gives 37.5
     * + 0.5 = 38 px.
     */
    public static int dp2px(Context context, float dpValue) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float scale = dm.density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 判断当前窗口是否设置 WindowManager.LayoutParams.FLAG_FULLSCREEN 。
     */
    public static boolean isFullScreen(Context context) {
        // A context that is not an Activity always counts as not fullscreen.
        if (context instanceof Activity) {
            return (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        }
        return false;
    }

    /**
     * 获取状态栏的高度
     */
    public static int getStatusBarHeight(Context context) {
        // Measured only for a non-fullscreen Activity, as the top of its visible display frame. A
        // top of 0 falls back to 25 dp. Every other context gets 0, so full-size layers use the
        // whole display height.
        if (!isFullScreen(context) && (context instanceof Activity)) {
            Rect rect = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = rect.top;
            if (statusBarHeight == 0) {
                statusBarHeight = SsjjFNSplashManager.dp2px(context, 25);
            }
            return statusBarHeight;
        }
        return 0;
    }

    /**
     * 从 assets 的 fnres 目录加载开屏图片并显示
     *
     * @param context
     */
    public static void showSplash(Context context) {
        // Defaults: 2500 ms for the platform image, 2000 ms for the Ssjj image, and 3000 ms when
        // only one of them exists.
        showSplash(context, 2500, 2000, 3000);
    }

    /**
     * 从 assets 的 fnres 目录加载开屏图片并显示
     *
     * @param context
     */
    public static void showSplash(Context context, int delay1, int delay2, int irrelevantDelay) {
        // 关闭之前的开屏介绍
        hideSplashDialogForce();

        if (context == null) {
            return;
        }

        // Each fixed asset path is tried with ".jpg" first, then ".png".
        String splashPlat = "fnres/splash_fn_plat";
        String splashSsjj = "fnres/splash_fn_ssjj";

        Drawable logoPlat = loadDrawableFromAssets(context, splashPlat + ".jpg");
        Drawable logoSsjj = loadDrawableFromAssets(context, splashSsjj + ".jpg");

        if (logoPlat == null) {
            logoPlat = loadDrawableFromAssets(context, splashPlat + ".png");
        }

        if (logoSsjj == null) {
            logoSsjj = loadDrawableFromAssets(context, splashSsjj + ".png");
        }

        if (logoPlat == null && logoSsjj == null) {
            return;
        }

        // 若飞鸟开屏或是自己开屏为空，则只执行另一个
        if (logoPlat == null) {
            delay1 = 0;
            delay2 = irrelevantDelay;
        }

        if (logoSsjj == null) {
            delay1 = irrelevantDelay;
            delay2 = 0;
        }

        // The already loaded drawables go straight to buildSplashLayout, so the empty names are
        // never resolved. Sizes stay full-screen with CENTER_CROP.
        SsjjFNSplashParams params = new SsjjFNSplashParams(context);
        params.drawableName1 = "";
        params.drawableName2 = "";
        params.delayMs1 = delay1;
        params.delayMs2 = delay2;
        buildSplashLayout(context, params, logoPlat, logoSsjj);
    }

    /**
     * Mutable settings for the two layers. Index 1 is the first-shown, upper layer and index 2 the
     * lower one; drawableBg is the background behind both.
     */
    public static class SsjjFNSplashParams {
        public int widthPx1, heightPx1;
        public int widthPx2, heightPx2;
        public Drawable drawableBg1; // background of the first image layer
        public Drawable drawableBg; // background
        public Drawable drawableBg2; // background of the second image
        public String drawableName1;    // name of logo
        public String drawableName2;
        public ImageView.ScaleType scaleType1;
        public ImageView.ScaleType scaleType2;
        public int delayMs1, delayMs2;

        public SsjjFNSplashParams(Context context) {
            widthPx1 = context.getResources().getDisplayMetrics().widthPixels;
            heightPx1 = context.getResources().getDisplayMetrics().heightPixels - getStatusBarHeight(context);

            widthPx2 = context.getResources().getDisplayMetrics().widthPixels;
            heightPx2 = context.getResources().getDisplayMetrics().heightPixels - getStatusBarHeight(context);

            drawableBg = SsjjFNSplashManager.defaultBackground;

            drawableBg1 = SsjjFNSplashManager.defaultBackground;
            drawableBg2 = SsjjFNSplashManager.defaultBackground;

            scaleType1 = ImageView.ScaleType.CENTER_CROP;
            scaleType2 = ImageView.ScaleType.CENTER_CROP;

            // With these defaults, a splash showing both layers lasts 3000 ms.
            delayMs1 = 2000;
            delayMs2 = 1000;
        }
    }

}

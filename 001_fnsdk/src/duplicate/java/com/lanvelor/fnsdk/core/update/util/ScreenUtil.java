/*
 * Caches the display size and density from the first non-null context given to init, and uses them
 * to convert between dp, sp and pixels. It also checks the current orientation and builds a color
 * list for the pressed, focused and normal states.
 */
package com.lanvelor.fnsdk.core.update.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;

public class ScreenUtil {
    /**
     * These defaults stay in place until init runs, so any conversion made before init uses
     * density 2 and scale density 1.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int densityDpi = 1;
    public static float density = 2;
    public static float scaleDensity = 1;

    private static Context appContext = null;

    //初始化
    public static void init(Context context) {
        // Only the first call with a non-null context takes effect, and later calls keep that
        // first snapshot even after the screen rotates.
        if (context == null || appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        densityDpi = dm.densityDpi;
        density = dm.density;
        scaleDensity = dm.scaledDensity;
    }

    public static int dpiToPx(float dpi) {
        // Adding 0.5 before truncating rounds to the nearest pixel: with density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dpi * density + 0.5f);
    }

    public static int pxToDpi(float px) {
        return (int) (px / density + 0.5f);
    }

    public static int spToPx(float sp) {
        return (int) (sp * scaleDensity + 0.5f);
    }

    public static int pxToSp(float px) {
        return (int) (px / scaleDensity + 0.5f);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 是否横屏
     *
     * @return 宽大于高时为 true
     */
    public static boolean isLandscape() {
        // Reads the metrics live through appContext, so unlike screenWidth it follows rotation;
        // init must have run first because appContext starts as null.
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        if (dm.widthPixels > dm.heightPixels)
            return true;
        return false;
    }

    public static ColorStateList createColorStateList(int normal, int pressed, int focused) {
        int[] colors = new int[]{pressed, focused, normal, focused, normal};
        // ColorStateList uses the first state set that matches, so the order matters: an enabled
        // pressed view gets pressed, a disabled focused view gets focused, and the empty last set
        // catches everything else as normal.
        int[][] states = new int[5][];
        states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
        states[2] = new int[]{android.R.attr.state_enabled};
        states[3] = new int[]{android.R.attr.state_focused};
        states[4] = new int[]{};
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }
}

/*
 * Cutout adapter that sets notch flags on the window through a reflectively found Window method,
 * and detects a notch from a system property. Its reported size is the screen's shorter side by
 * the status bar height. Failures in the reflective steps are swallowed, leaving the window
 * unchanged or the answer false.
 */
package com.lanvelor.fnsdk.core.util.cutout;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Window;

import com.lanvelor.fnsdk.core.LogUtil;

import java.lang.reflect.Method;

class XiaomiCutoutAdapter extends AbsFNCutoutAdapter{

    @Override
    public void adaptCutout(Activity activity) {
        try {
            // Looked up on Window by reflection. If the method is absent, the exception is
            // swallowed and no flags are added.
            Method addExtraFlags = Window.class.getMethod("addExtraFlags", int.class);
            int FLAG_NOTCH_SUPPORT = 0x00000100;
            int FLAG_NOTCH_PORTRAIT = 0x00000200;
            int FLAG_NOTCH_LANDSCAPE = 0x00000400;
            // Combining the three flags gives 0x700, which enables notch use in both portrait and
            // landscape in a single call.
            int flags = FLAG_NOTCH_SUPPORT | FLAG_NOTCH_PORTRAIT | FLAG_NOTCH_LANDSCAPE;
            addExtraFlags.invoke(activity.getWindow(), flags);
        } catch (Exception e) {

        }

    }

    @Override
    public boolean hasCutout(Activity activity) {
        boolean ret = false;
        try {
            // Reads the integer property "ro.miui.notch" through the hidden SystemProperties
            // class, defaulting to 0. Only the exact value 1 counts as a notch.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            //参数类型
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = int.class;
            Method getInt = SystemProperties.getDeclaredMethod("getInt", paramTypes);
            //参数
            Object[] params = new Object[2];
            params[0] = "ro.miui.notch";
            params[1] = 0;
            int hasNotch = (int) getInt.invoke(null, params);
            if (hasNotch == 1) {
                ret = true;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    @Override
    public int[] getCutoutSize(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

        int statusBarHeight = 0;
        int widthPixels = 0;

        // A square screen counts as portrait, because the difference must be strictly positive.
        boolean isLandscape = displayMetrics.widthPixels - displayMetrics.heightPixels > 0;
        LogUtil.i("isLandscape ? " + isLandscape);

        // Takes the shorter side as the cutout width. For example, 2340 × 1080 in landscape gives
        // 1080. The height is the status bar height.
        widthPixels = isLandscape ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        statusBarHeight = getStatusBarHeight(activity);

        LogUtil.i("width: " + widthPixels);
        LogUtil.i("height: " + statusBarHeight);
        return new int[]{widthPixels, statusBarHeight};
    }
}

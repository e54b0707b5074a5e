/*
 * Fallback cutout adapter built on the platform cutout API, reached mostly through reflection.
 * adaptCutout sets the window's cutout mode. hasCutout reports by API level alone. getCutoutSize
 * measures the first cutout rectangle from the root window insets. Every failure is swallowed, so
 * unsupported devices just get zero sizes or no change.
 */
package com.lanvelor.fnsdk.core.util.cutout;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.lanvelor.fnsdk.core.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

class DefaultCutoutAdapter extends AbsFNCutoutAdapter {

    @Override
    public void adaptCutout(Activity activity) {
        try {
            WindowManager.LayoutParams l = activity.getWindow().getAttributes();
            // The field is read reflectively; where it does not exist, the Throwable catch leaves
            // the window unchanged.
            Field layoutInDisplayCutoutMode = l.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            layoutInDisplayCutoutMode.setAccessible(true);
            // 啟用劉海屏
            layoutInDisplayCutoutMode.set(l, 1);
            // The modified attributes only take effect once written back to the window.
            activity.getWindow().setAttributes(l);
        }catch (Throwable e){}

    }

    @Override
    public boolean hasCutout(Activity activity) {
        // True on any device at API 28 or above, whether or not it really has a cutout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            return true;
        }

        return false;
    }

    @Override
    public int[] getCutoutSize(Activity activity) {
        // Stays {0, 0} on any early return or failure.
        int[] size = new int[2];

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = activity.getWindow().getDecorView();

                // Null until the view is attached to a window, so calling this before the window
                // is shown gives {0, 0}.
                WindowInsets insets = decorView.getRootWindowInsets();
                if (insets == null) return size;

                Method method = WindowInsets.class.getDeclaredMethod("getDisplayCutout");
                Object displayCutout = method.invoke(insets);
                if (displayCutout == null) return size;

                Class<?> displayCutoutCls = Class.forName("android.view.DisplayCutout");
                method = displayCutoutCls.getDeclaredMethod("getBoundingRects");
                List<Rect> rects = (List<Rect>)method.invoke(displayCutout);
                if (rects == null || rects.size() == 0) return size;

                // Only the first bounding rectangle is measured. Example: left 400, right 680, top
                // 0, bottom 80 gives {280, 80}.
                Rect rect = rects.get(0);
                size[0] = Math.abs(rect.left - rect.right);
                size[1] = Math.abs(rect.top - rect.bottom);
            }
        }catch (Throwable e){

        }

        LogUtil.i("width: " + size[0]);
        LogUtil.i("height: " + size[1]);
        return size;
    }
}

/*
 * Cutout adapter that asks a vendor feature class whether a notch exists and reports a fixed notch
 * size. adaptCutout changes nothing.
 */
package com.lanvelor.fnsdk.core.util.cutout;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Method;

class VivoCutoutAdapter extends AbsFNCutoutAdapter {

    @Override
    public void adaptCutout(Activity activity) {
    }

    @Override
    public boolean hasCutout(Activity activity) {
        boolean ret = false;
        try {
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            // Static call with a null receiver and the argument 32. Any failure, such as the class
            // being absent, yields false.
            ret = (boolean) method.invoke(null, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int[] getCutoutSize(Activity activity) {

        // Fixed 100 dp by 27 dp. At density 3.0 this gives {300, 81}.
        return new int[] {
                dpToPx(activity, 100),
                dpToPx(activity, 27)
        };
    }

    /**
     * dp 转换 px
     *
     * @param context 上下文
     * @param value   数值
     * @return int px
     */
    private int dpToPx(Context context, float value) {
        // Adding 0.5 before truncating rounds to the nearest pixel, so 27 dp at density 2.75 is
        // 74.25, which becomes 74.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

/*
 * Cutout adapter that uses vendor classes loaded by name to set a window flag, query whether a
 * notch exists and read its size. When those classes are absent, each method prints the exception
 * and falls back to doing nothing, false, or {0, 0}.
 */
package com.lanvelor.fnsdk.core.util.cutout;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.lanvelor.fnsdk.core.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class HuaweiCutoutAdapter extends AbsFNCutoutAdapter{

    @Override
    public void adaptCutout(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        try {
            // Wraps the window's current LayoutParams in the vendor helper, then adds the flag
            // value through it.
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(lp);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasCutout(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            // Loaded through the activity's class loader. The Class object itself is passed as the
            // invoke receiver.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int[] getCutoutSize(Activity activity) {
        // Kept if the vendor call fails, so the logs below read 0 and 0.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // Returns whatever array the vendor method gives, read as width then height.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.i("width: " + ret[0]);
        LogUtil.i("height: " + ret[1]);

        return ret;
    }
}

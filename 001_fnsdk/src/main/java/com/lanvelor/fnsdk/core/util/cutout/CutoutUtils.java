/*
 * Chooses a cutout adapter from the device manufacturer string and reports which screen edge a
 * cutout sits on for the current display rotation. Callers would typically create one adapter and
 * then use its hasCutout, getCutoutSize and adaptCutout methods.
 */
package com.lanvelor.fnsdk.core.util.cutout;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;

import com.lanvelor.fnsdk.core.LogUtil;

public class CutoutUtils {

    public static AbsFNCutoutAdapter createCutoutAdapter(String manufacturer) {

        LogUtil.i("Manufacturer is " + manufacturer);

        AbsFNCutoutAdapter cutoutAdapter = null;

        // A null or empty manufacturer gets the default adapter.
        if (TextUtils.isEmpty(manufacturer)) {
            cutoutAdapter = new DefaultCutoutAdapter();
        } else {
            // Matching is a case-sensitive substring test tried in a fixed order: Huawei, Xiaomi,
            // OPPO, vivo. The first hit wins, and anything else gets the default adapter.
            if (manufacturer.contains("Huawei")) {
                // 华为
                cutoutAdapter = new HuaweiCutoutAdapter();
            } else if (manufacturer.contains("Xiaomi")) {
                // 小米
                cutoutAdapter = new XiaomiCutoutAdapter();
            } else if (manufacturer.contains("OPPO")) {
                // OPPO
                cutoutAdapter = new OppoCutoutAdapter();
            } else if (manufacturer.contains("vivo")) {
                // vivo
                cutoutAdapter = new VivoCutoutAdapter();
            } else {
                // 其他
                cutoutAdapter = new DefaultCutoutAdapter();
            }
        }
        return cutoutAdapter;
    }

    public static AbsFNCutoutAdapter createCutoutAdapter() {
        String manufacturer = Build.MANUFACTURER;  // 制造厂商
        return createCutoutAdapter(manufacturer);
    }

    // 获取手机旋转方向
    public static String getCutoutDirection(Activity context) {

        // Maps rotation to the edge the cutout faces: 0 gives "top", 90 "left", 180 "bottom" and
        // 270 "right".
        Display defaultDisplay = context.getWindowManager().getDefaultDisplay();
        // Returned when the rotation matches none of the four cases.
        String ref = "left";

        switch (defaultDisplay.getRotation()) {
            case Surface.ROTATION_180:
                ref = "bottom";
                break;
            case Surface.ROTATION_90:
                ref = "left";
                break;
            case Surface.ROTATION_270:
                ref = "right";
                break;
            case Surface.ROTATION_0:
                ref = "top";
                break;
        }
        return ref;
    }

}

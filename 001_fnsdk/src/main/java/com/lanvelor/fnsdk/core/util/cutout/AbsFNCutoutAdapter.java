/*
 * Subclasses supply all notch handling; only the status-bar height has shared code.
 */
package com.lanvelor.fnsdk.core.util.cutout;

import android.app.Activity;

/**
 * 刘海屏适配，各厂商一个实现，由 CutoutUtils 按厂商选出
 */
public abstract class AbsFNCutoutAdapter {

    public abstract void adaptCutout(Activity activity);

    public abstract boolean hasCutout(Activity activity);

    /**
     * @return {宽, 高}，单位 px
     */
    public abstract int[] getCutoutSize(Activity activity);

    /**
     * 状态栏高度，单位 px，取不到时为 0
     */
    public int getStatusBarHeight(Activity activity) {
        // getIdentifier gives 0 when the framework has no such dimension, so the method returns 0
        // instead of failing.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}

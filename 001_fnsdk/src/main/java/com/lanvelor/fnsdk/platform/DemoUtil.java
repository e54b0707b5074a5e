/*
 * Static demo helpers: dp/px conversion using the system display density, and a dialog builder
 * that cannot be cancelled.
 */
package com.lanvelor.fnsdk.platform;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class DemoUtil {
    /**
     * 将dp值转换为px值
     */
    public static int dpToPx(float dp) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel before the int cast truncates. For example, 10dp
        // at density 2.75 gives 27.5+0.5, which becomes 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 将px值转换为dp值
     */
    public static int pxToDp(int px) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    @SuppressLint("NewApi")
    public static AlertDialog.Builder getDialog(Context context) {
        AlertDialog.Builder b;
        // API 11 is the first level with the themed Builder constructor; older devices get the
        // default theme.
        if (Build.VERSION.SDK_INT >= 11)
            b = new AlertDialog.Builder(context,
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        else {
            b = new AlertDialog.Builder(context);
        }

        // Not cancellable, so back or an outside tap cannot close the dialog.
        b.setCancelable(false);
        return b;
    }

    public static void save(String str) {
    }
}

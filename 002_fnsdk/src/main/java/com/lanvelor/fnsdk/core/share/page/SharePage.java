/*
 * Shows a dialog in which the player places share texts over an image, then saves the result as a
 * JPEG. mergeTextToImage checks the request parameters and copies the configs. It then builds a
 * SharePageView and wraps it in a dialog from createDialog. The view's listener calls saveBitmap,
 * reports to the caller's callback and dismisses the dialog. The single instance has no fields, so
 * nothing carries over between calls except the bitmaps SharePageRes has already loaded.
 */
package com.lanvelor.fnsdk.core.share.page;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 合成图片
 */
public class SharePage {
    /**
     * Values accepted for the "type" parameter. They are passed to SharePageView, which starts
     * from the first config for TYPE_SELECT and from a random copy for TYPE_RANDOM.
     */
    public static final int TYPE_SELECT = 0x0000;
    public static final int TYPE_RANDOM = 0x0001;

    private static SharePage instance = null;

    private SharePage() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SharePage getInstance() {
        if (instance == null) {
            instance = new SharePage();
        }
        return instance;
    }

    /**
     * 合成图片，显示dialog
     */
    public void mergeTextToImage(final Context context, final SsjjFNParams para, final SsjjFNListener callback, List<SharePageConfig> configs) {
        // Builds and shows the share dialog. Result codes are 1 for bad input (reported before any
        // dialog exists) or when the image cannot be saved, 0 after saving the image, and 2 when
        // the back button is pressed. Page
        // resources load once per process.
        SharePageRes.init(context);
        // ScreenUtil has to be initialised before the dp-to-px conversions below and inside
        // SharePageView.
        ScreenUtil.init(context);

        // The view inserts typed texts into its own list, so it works on copies and the caller's
        // list and config objects stay unchanged.
        final ArrayList<SharePageConfig> shareConfigs = new ArrayList<SharePageConfig>(configs.size());
        copyConfigs(configs, shareConfigs);

        final Bitmap bg;
        final Bitmap image;

        //验证参数
        String shareBgPath = para.get("shareBgPath");
        // Both paths must be present and must decode to bitmaps. decodeFile returns null for a
        // missing or unreadable file, and that case is reported like a bad path.
        if (shareBgPath == null) {
            String errorMsg = "shareBgPath 字段不能为空";
            LogUtil.e(errorMsg);
            if (callback != null) {
                callback.onCallback(1, errorMsg, new SsjjFNParams());
            }
            return;
        }
        bg = BitmapFactory.decodeFile(shareBgPath);
        if (bg == null) {
            String errorMsg = "shareBgPath 不是有效的图片文件路径";
            LogUtil.e(errorMsg);
            if (callback != null) {
                callback.onCallback(1, errorMsg, new SsjjFNParams());
            }
            return;
        }

        String shareImagePath = para.get("shareImagePath");
        if (shareImagePath == null) {
            String errorMsg = "shareImagePath 字段不能为空";
            LogUtil.e(errorMsg);
            if (callback != null) {
                callback.onCallback(1, errorMsg, new SsjjFNParams());
            }
            return;
        }
        image = BitmapFactory.decodeFile(shareImagePath);
        if (image == null) {
            String errorMsg = "shareImagePath 不是有效的图片文件路径";
            LogUtil.e(errorMsg);
            if (callback != null) {
                callback.onCallback(1, errorMsg, new SsjjFNParams());
            }
            return;
        }

        // maxTextCount becomes the limit on typed texts. A missing or non-numeric value keeps the
        // default of 5, and "3" allows three.
        int maxCount = 5;
        try {
            maxCount = Integer.parseInt(para.get("maxTextCount"));
        } catch (Exception e) {
        }
        // A missing or unparseable type silently keeps TYPE_SELECT. A number other than 0 or 1,
        // such as 7, is rejected with code 1 before the view is built.
        int type = TYPE_SELECT;
        try {
            type = Integer.parseInt(para.get("type"));
            if (type == TYPE_SELECT || type == TYPE_RANDOM) {

            } else {
                String errorMsg = "非法分享文案类型type：" + type;
                LogUtil.e(errorMsg);
                if (callback != null) {
                    callback.onCallback(1, errorMsg, new SsjjFNParams());
                }
                return;
            }
        } catch (Exception e) {
        }

        final SharePageView shareView = new SharePageView(context, shareConfigs, type);
        shareView.setCustomTextCount(maxCount);
        shareView.setShareImage(image);
        if (bg != null) {
            shareView.setBackground(bg);
        }

        // dialogW and dialogH are dp values. If either is missing or unparseable, both sizes stay
        // 0 and createDialog makes the window fill its parent. For example, 300 by 200 dp becomes
        // 600 by 400 px on a screen where ScreenUtil maps one dp to two px.
        Integer dlgW = 0;
        Integer dlgH = 0;
        try {
            final int w = Integer.parseInt(para.get("dialogW"));
            final int h = Integer.parseInt(para.get("dialogH"));
            dlgW = ScreenUtil.dpiToPx(w);
            dlgH = ScreenUtil.dpiToPx(h);
            if (dlgW == null || dlgH == null) {
                dlgW = dlgH = 0;
            }
        } catch (Exception e) {
        }
        LogUtil.i("dlgW:" + dlgW + ", dlgH:" + dlgH);
        final Dialog dialog = createDialog(context, shareView, dlgW.intValue(), dlgH.intValue());

        // The listener is installed after the dialog exists so that both callbacks can dismiss it.
        shareView.setSharePageListener(new SharePageView.SharePageListener() {
            @Override
            public void onShare(List<String> configs) {
                if (callback != null) {
                    Bitmap shareMap = shareView.genShareImage();
                    String shareSavePath = para.get("savePath");
                    // A missing, blank or "null" savePath falls back to a file under the external
                    // storage root named from the game id and the current milliseconds, so
                    // separate shares get separate files.
                    if (!isValidPath(shareSavePath)) {
                        shareSavePath = Environment.getExternalStorageDirectory() + "/game_share/p"
                                + FNInfo.getFNGid() + "_" + System.currentTimeMillis() + ".jpg";
                    }
                    if (saveBitmap(shareSavePath, shareMap) == null) {
                        String errorMsg = "分享图片保存失败";
                        LogUtil.e(errorMsg);
                        callback.onCallback(1, errorMsg, new SsjjFNParams());
                        dialog.dismiss();
                        return;
                    }
                    // On success the written path goes back to the caller under the key savePath.
                    SsjjFNParams fnParams = new SsjjFNParams();
                    fnParams.add("savePath", shareSavePath);
                    callback.onCallback(0, "", fnParams);

                    dialog.dismiss();
                }
            }

            @Override
            public void onBack() {
                if (callback != null) {
                    callback.onCallback(2, "", new SsjjFNParams());
                    dialog.dismiss();
                }
            }
        });

        // Touching outside also closes the dialog, and that path calls neither listener method, so
        // the callback receives nothing in that case.
        dialog.show();
    }

    /**
     * 保存图片
     */
    private String saveBitmap(String fullPath, Bitmap mBitmap) {
        // Returns null and writes nothing for an unusable path or a null bitmap. An IOException is
        // printed, and null is returned.
        if (!isValidPath(fullPath)) {
            return null;
        }

        if (mBitmap == null) {
            return null;
        }


        // Missing parent directories are created first. A failed mkdirs is not checked, but
        // opening the stream then throws FileNotFoundException, an IOException, so null is still
        // returned. The JPEG is written at quality 100 and replaces any existing file content.
        try {
            File f = new File(fullPath);
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();

            }

            if (!f.exists()) {
                f.createNewFile();

            }

            FileOutputStream fOut = new FileOutputStream(f);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return fullPath;
    }

    /**
     * Builds an untitled dialog with the full-screen flag whose window has no background or decor
     * padding, so the view's own background fills it.
     */
    private Dialog createDialog(Context context, View view, int width, int height) {
        Dialog dialog = new Dialog(context);
        final Window window = dialog.getWindow();
        // Android requires the title feature to be requested before setContentView and throws if
        // it is requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final WindowManager.LayoutParams lp = window.getAttributes();
        // A requested size is used only if both sides are positive and fit on the screen,
        // otherwise the window fills its parent. For example, 600x400 on a 1080x1920 screen is
        // kept, while 1200x400 falls back to fill.
        if (width > 0 && height > 0) {
            if (width <= ScreenUtil.getScreenWidth()
                    && height <= ScreenUtil.getScreenHeight()) {
                lp.width = width;
                lp.height = height;
            } else {
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
                lp.height = WindowManager.LayoutParams.FILL_PARENT;
            }

        } else {
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.FILL_PARENT;
        }
        lp.gravity = Gravity.CENTER;
        lp.horizontalMargin = 0.0f;
        lp.verticalMargin = 0.0f;
        lp.horizontalWeight = 0.0f;
        lp.verticalWeight = 0.0f;
        lp.alpha = 1.0f;
        window.setAttributes(lp);
        window.setBackgroundDrawable(null);
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        final View v = window.getDecorView();
        v.setBackgroundColor(0);
        v.setPadding(0, 0, 0, 0);
        return dialog;
    }

    /**
     * Rejects null, empty and whitespace-only paths, and the literal text null in any letter case.
     */
    private boolean isValidPath(String path) {
        return path != null && path.trim().length() > 0 && !"null".equalsIgnoreCase(path);
    }

    /**
     * Copies the five fields into new objects appended in source order.
     */
    private void copyConfigs(List<SharePageConfig> srcConfigs, List<SharePageConfig> shareConfigs) {
        for (SharePageConfig config : srcConfigs) {
            final SharePageConfig tmp = new SharePageConfig();
            tmp.text = config.text;
            tmp.size = config.size;
            tmp.color = config.color;
            tmp.font = config.font;
            tmp.style = config.style;
            shareConfigs.add(tmp);
        }
    }
}

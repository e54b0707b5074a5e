/*
 * Drives the in-game update flow: checkUpdate validates its arguments, stores the listener, checks
 * the network, then asks FNUpdateModel for update info and routes each result code to a listener
 * callback. When an update exists, the FNDownloadItem carried in the result picks the path: an
 * already downloaded APK leads to the install prompt, otherwise to the FNDialogUpdate download
 * dialog. The install, redownload and exit-confirm tips link to each other through their
 * overrides, and cancellations end in listener callbacks. The singleton's listener and dialog
 * fields are shared by all these dialogs and replaced on each checkUpdate or new download dialog.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.StatManager;
import com.lanvelor.fnsdk.core.TLog;
import com.lanvelor.fnsdk.core.UpdateUtil;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public class FNUpdateManager {
    /**
     * Holds the current download dialog; showForceUpdateDialog replaces it and the redownload
     * confirmation uses it to start downloading.
     */
    private  FNDialogUpdate dialog;
    /**
     * Set on every checkUpdate, so dialog callbacks report to the most recent caller's listener.
     */
    private  SsjjFNUpdateListener listener;

    private static FNUpdateManager instance = null;

    /**
     * Created lazily on first call; the class lock keeps concurrent first calls from building two
     * instances.
     */
    public static FNUpdateManager getInstance() {
        if (instance == null) {
            synchronized (FNUpdateManager.class) {
                if (instance == null)
                    instance = new FNUpdateManager();
            }
        }

        return instance;
    }

    /**
     * 更新接口;异常回调;<br>
     * 在界面中调用，该方法会弹出一个页面，显示下载进度<br>
     * 出现异常时会回传带有错误信息的字符串
     */
    public  void checkUpdate(final Activity activity, final SsjjFNUpdateListener updateListener){
        if (activity == null|| updateListener == null) {
            Log.e("fnsdk", "activity or updateListener is null");
            return;
        }
        if(! (activity instanceof Activity)){
            Log.e("fnsdk", "activity param is not instanceof Activity");
            return;
        }
        
        // Stored before the network check so dialogs opened later, outside this method, can still
        // reach it.
        this.listener = updateListener;

        if(! SsjjFNUtility.checkNet2(activity.getApplicationContext())){
            updateListener.onNetWorkError();
            return;
        }

        StatManager.getInstance().sendAllEvent(activity);

        FNUpdateModel model = new FNUpdateModel();
        model.getUpdateInfo(activity.getApplicationContext(), new SsjjFNListener() {
            @Override
            public void onCallback(int code, String msg, SsjjFNParams params3) {

                //检测到更新
                if (code == FNUpdateModel.CODE_CHECK_HAS_UPDATE) {

                    if (params3 == null) {
                        msg = "接口data参数为空";
                        Log.e("fnsdk", "获取更新信息失败，msg: "+ msg);
                        updateListener.onException(msg);
                        return;
                    }

                    // The cast holds because FNDownloadItem stored itself under this key when it
                    // was built.
                    final FNDownloadItem downItem = (FNDownloadItem) params3.getObj(FNDownloadItem.PARAM_KEY_ITEM);

                    if(downItem == null){
                        msg = "请原样回传data参数";
                        Log.e("fnsdk", "获取更新信息失败，msg: "+ msg);
                        updateListener.onException(msg);
                        return;
                    }
                    
                    // An APK already at the item's fixed path means an earlier download finished,
                    // so the user is offered installation instead of a new download.
                    if(downItem.isApkExists()){
                        showInstallDialog(activity,downItem);
                    }else{
                        showForceUpdateDialog(activity,downItem);
                    }
                }
                //未检测到更新
                else if (code == FNUpdateModel.CODE_CHECK_NO_UPDATE) {
                    updateListener.onNotNewVersion();
                }
                //检测更新失败
                else if (code == FNUpdateModel.CODE_CHECK_UPDATE_FAILED) {
                    updateListener.onCheckVersionFailure();
                }
                //检测更新异常
                else if (code == FNUpdateModel.CODE_CHECK_UPDATE_EXCEPTION) {
                    // A null message is passed on as an empty string.
                    if(msg == null)
                        msg = "";
                    
                    updateListener.onException(msg);
                }
            }
        });
    }

    private void showInstallDialog(final Activity activity, final FNDownloadItem item){

        StatManager.getInstance().recordEvent(activity, "fn_update", "show", "dialog_install");

        ScreenUtil.init(activity);

        // Going by the button labels set below, initDialog handles the left "重新下载" button and
        // initLayout the right "立即安装" button, while back opens an exit confirmation.
        final FNDialogTip tip = new FNDialogTip(activity, 1) {
            @Override
            protected void onBackPressed() {
                showExitDialog(activity,item,this); // 弹出退出确认对话框
            }

            @Override
            protected void initDialog() {
                dismiss();                
                StatManager.getInstance().recordEvent(context, "fn_update", "click", "redownload");

                showRedownloadDialog(activity,item);
            }

            @Override
            protected void initLayout() {
                TLog.log(118, "2");
                StatManager.getInstance().recordEvent(context, "fn_update", "click", "install");
                StatManager.getInstance().recordEvent(context, "fn_update", "show", "activity_install");

                UpdateUtil.installApk(context,item.apkPath);
            }
        };

        String msg = "　　您有最新版本更新包，请立即安装，一起来体验最新游戏内容吧~\n\n";
        String tips = "（安装过程无需耗费流量）";

        SpannableString span = new SpannableString(msg+tips);
        // Only the trailing tips text is tinted with the hint colour: the span runs from the end
        // of msg to the end of the combined string.
        span.setSpan(new ForegroundColorSpan(ViewTheme.colorTextHint), msg.length(), msg.length()+tips.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        tip.setTitle("提示")
               .setMsgSpan(span)
               .setLeftButtonText("重新下载")
               .setRightButtonText("立即安装");

        tip.show();
    }

    private void showRedownloadDialog(final Activity activity, final FNDownloadItem item){

        ScreenUtil.init(activity);

        final FNDialogTip tip = new FNDialogTip(activity, 1) {
            // Back is ignored, so the user must choose one of the two buttons.
            @Override
            protected void onBackPressed() {
               // nothing
            }

            @Override
            protected void initDialog() {
                dismiss();
                showInstallDialog(activity,item);
            }

            @Override
            protected void initLayout() {
                // Files are deleted before the download dialog is built, so it starts from nothing
                // and a later isApkExists check no longer finds the old package.
                item.deleteFiles();
                dismiss();
                showForceUpdateDialog(activity,item);

                // showForceUpdateDialog has just assigned dialog, so the download begins at once
                // without another tap.
                if (dialog != null){
                    dialog.checkNetAndDownload(activity);
                }
            }
        };

        String msg = "　　";

        String tmp = "您确定要删除缓存包并且重新下载吗？";
        msg += tmp;
        tip.setTitle("提示")
                .setMsg(msg)
                .setLeftButtonText("返回")
                .setRightButtonText("确定");

        tip.show();
    }

    private void showForceUpdateDialog(final Activity activity,final FNDownloadItem downItem){
        if(downItem == null){
            Log.e("fnsdk","显示强制更新接口时，downItem为null");
            return;
        }

        ScreenUtil.init(activity);

        // Any previous download dialog is closed and dropped first, so only one is shown and held.
        dismissDialog();

        // Each override turns a dialog event into a listener call, and every such call is guarded
        // against a null listener.
        dialog = new FNDialogUpdate(activity,downItem) {
            @Override
            protected void onUpdateCancelled() {
                StatManager.getInstance().sendAllEvent(activity);
                if(listener !=null)
                    listener.onCancelForceUpdate();
            }

            @Override
            protected void onExitGame() {
                StatManager.getInstance().sendAllEvent(activity);
                if(listener !=null)
                    listener.onCancelNormalUpdate();
            }

            @Override
            protected void onSdUnavailable() {
                if(listener !=null)
                    listener.onNotSDCard();
            }

            @Override
            protected void initDialog() {
                super.initDialog();
                if (listener != null) {
                    // Reported after the base setup has run.
                    listener.onForceUpdateLoading();
                }
            }

            @Override
            protected void release() {
                super.release();
            }
        };
        dialog.show();
    }

    private void showExitDialog(final Activity activity, final FNDownloadItem item, final FNDialogTip parentTip){
        if (parentTip == null){
            return;
        }

        String msg = "";

        // Only the exact string "1" counts; because FNDownloadItem defaults a missing field to
        // "1", an absent flag is treated as forced.
        final boolean forceUpdate = "1".equals(item.forceUpdate);
        String exitText = forceUpdate?"退出游戏":"退出更新";

        // hide keeps the parent tip alive so "返回安装" can show it again, while the confirm path
        // dismisses it for good.
        parentTip.hide();

        FNDialogTip tip = new FNDialogTip(activity, 1) {
            @Override
            protected void onBackPressed() {
                // nothing
            }

            @Override
            protected void initDialog() {
                // 这里实际是点击左边按钮时回调
                dismiss();
                parentTip.show();
            }

            @Override
            protected void initLayout() {
                // 这里实际是点击右边按钮时回调
                dismiss();
                parentTip.dismiss();

                // The cancel callback chosen below matches the forced flag computed above.
                StatManager.getInstance().sendAllEvent(activity);
                if(listener !=null){
                    if (forceUpdate){
                        listener.onCancelForceUpdate();
                    }
                    else {
                        listener.onCancelNormalUpdate();
                    }
                }
            }
        };

        String tmp = "终止更新将直接"+exitText+"，是否"+exitText+"？";
        msg += tmp;
        tip.setTitle("提示")
                .setMsg("　　"+msg)
                .setLeftButtonText("返回安装")
                .setRightButtonText(exitText);

        tip.show();
    }

    private void dismissDialog(){
        if(dialog !=null){
            if(dialog.isShowing())
                dialog.dismiss();

            // Cleared so later null checks, such as the one in the redownload confirmation, see no
            // dialog.
            dialog =null;
        }
    }
}

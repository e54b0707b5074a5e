/*
 * Runs an in-app update dialog for one FNDownloadItem: it shows the version, size and description,
 * starts, pauses and resumes the download through an AbsUpdateModel, and installs the APK it
 * produces. ViewUpdate reports clicks back through the ViewCallBack methods, which pass network
 * and storage checks before calling the model. The model reports back through downloadListener,
 * which moves the view between its before-download, downloading, pause, error and finish modes.
 * Each FNDialogTip and detail dialog hides this dialog and shows it again when closed. The empty
 * protected methods are hooks a subclass overrides to react to success, failure, loading and
 * cancellation.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.CommentHandler;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.StatManager;
import com.lanvelor.fnsdk.core.TLog;
import com.lanvelor.fnsdk.core.UpdateUtil;
import com.lanvelor.fnsdk.core.update.util.ScreenUtil;
import com.lanvelor.fnsdk.core.util.ApkUtil;

import java.io.File;
import java.io.IOException;

public class FNDialogUpdate extends FNDialog implements ViewUpdate.ViewCallBack {
    private FNDownloadItem downloadItem;
    private AbsUpdateModel updateModel;
    private ViewUpdate viewUpdate;
    /**
     * Set when the item already has data on disk but its size is still unknown, so the
     * asynchronous size query can fill in the initial progress once it arrives.
     */
    private boolean progressPending;
    /**
     * Makes onForceUpdateLoading or onNormalUpdateLoading fire at most once for this dialog; only
     * setModel clears it.
     */
    private boolean loadingShown;

    /**
     * Hook run after the user confirms leaving a normal update from the exit tip; empty here.
     */
    protected void onCancelNormalUpdate() {
    }

    protected void onCancelForceUpdate() {
    }

    /**
     * setModel must run before loadTotalSize, which casts updateModel to FNUpdateModel to query
     * the size. loadTotalSize runs before initDialog so that a size already stored on the item is
     * shown at once. Several handlers cast the context to Activity, so it must be one.
     */
    public FNDialogUpdate(Context context, FNDownloadItem item, AbsUpdateModel model) {
        super(context);

        downloadItem = item;
        setModel(model, item.channelFlag);

        loadTotalSize(context);
        initDialog();
        StatManager.getInstance().recordEvent(context, "fn_update", "show", "dialog_update");
    }

    private void setModel(AbsUpdateModel model, boolean isChannel) {
        updateModel = model;
        updateModel.setStarted(isChannel);
        progressPending = false;
        loadingShown = false;
    }

    @Override
    protected int getResId() {
        return 0;
    }

    @Override
    protected void inflate() {
        // Wraps the ViewUpdate view in a RelativeLayout, centred both ways, 380 wide in landscape
        // and 340 in portrait and 274 high, each passed through ScreenUtil.dpiToPx.
        RelativeLayout root = new RelativeLayout(context);
        viewUpdate = new ViewUpdate(context, this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.width = ScreenUtil.dpiToPx(ScreenUtil.isLandscape() ? 380 : 340);
        layoutParams.height = ScreenUtil.dpiToPx(ScreenUtil.isLandscape() ? 274 : 274);
        root.addView(viewUpdate.getView(), layoutParams);

        view = root;
    }

    /**
     * Fills the view from downloadItem and uses viewUpdate without a null check, so inflate must
     * already have run. The download listener runs it again after a failed patch download to
     * redraw the view for the full package.
     */
    private void initDialog() {
        viewUpdate.setVersion(downloadItem.getVersion());
        if (totalSize > 0) {
            viewUpdate.setSize(UpdateUtil.getStringSize(totalSize));
        }
        // An item with data already on disk opens in pause mode. With a known size the bar shows
        // the stored progress; otherwise progressPending defers that to the size callback.
        if (downloadItem.isDownloaded()) { // 需要区分是已经下载完毕，还是暂停的
            viewUpdate.setMode(ViewUpdate.mode_pause);
            viewUpdate.setProgressText("已暂停");
            viewUpdate.setHtmlDesc(downloadItem.getUpdateDesc());
            viewUpdate.setDescNormalTitle();

            if (totalSize > 0) {
                initLayout();
            } else {
                progressPending = true;
            }

        } else {
            viewUpdate.setMode(ViewUpdate.mode_beforeDownload);
            viewUpdate.setHtmlDesc(downloadItem.getUpdateDesc());
            viewUpdate.setDescNormalTitle();

        }
        refreshLeftButtonText();
    }

    @Override
    protected void onBackPressed() {
        showExitTip();
    }

    @Override
    protected void release() {
        // Clears the model's download before the base class releases the dialog.
        if (updateModel != null) {
            updateModel.clearDownload();
        }
        super.release();
    }

    /**
     * Package size shown in the dialog; 0 means not known yet, and then the size text and the
     * initial progress are skipped.
     */
    private int totalSize;

    /**
     * Uses the size stored on the item when it is positive. Outside patch mode it otherwise asks
     * FNUpdateModel for the size of the download URL, and the callback may arrive after
     * initDialog. In patch mode totalSize stays 0 until the first progress report supplies it.
     */
    private void loadTotalSize(final Context context) {
        if (downloadItem != null) {
            int size = (int) downloadItem.getTotalSize();
            if (size > 0) {
                totalSize = size;
            } else if (!downloadItem.isPatchMode()) { // 差分模式没有检测size
                ((FNUpdateModel) updateModel).getDownloadSize(context.getApplicationContext(), downloadItem.getDownloadUrl(), new SsjjFNListener() {

                    @Override
                    public void onCallback(int code, String errMsg, SsjjFNParams obj) {
                        if (code == FNUpdateModel.CODE_GET_SIZE_SUCCESS) {
                            totalSize = (Integer) obj.getObj("size");
                            if (viewUpdate != null) {
                                viewUpdate.setSize(UpdateUtil.getStringSize(totalSize));
                                // initDialog deferred the progress because the size was missing;
                                // apply it now.
                                if (progressPending) {
                                    initLayout();
                                }
                            }
                        } else if (code == FNUpdateModel.CODE_GET_SIZE_FAILURE) {
                        }
                    }
                });
            }
        }
    }

    private void initLayout() {
        if (viewUpdate != null && totalSize > 0) {
            // Truncated percentage of data already on disk: 3,000,000 of 12,000,000 gives 0.25 ×
            // 100 = 25.
            int progress = (int) (downloadItem.getHadDownloadedSize() / (float) totalSize * 100);
            viewUpdate.setProgress(progress);
        }
    }

    /**
     * A missing item counts as a normal update.
     */
    private boolean isForceUpdate() {
        return downloadItem != null && downloadItem.isForceUpdate();
    }

    /**
     * Hooks, all empty here. onUpdateFinishSuccess runs after the installer is launched, the two
     * failure hooks from showErrorMessage, the loading hooks from showDownloadingState,
     * onNotSDCard from startDownload and onRetryUpdate after a retry click.
     */
    protected void onUpdateFinishSuccess() {
    }

    protected void onUpdateFinishFail(String errmsg) {
    }

    protected void onUpdatingFail(String errmsg) {
    }

    protected void onForceUpdateLoading() {
    }

    protected void onNormalUpdateLoading() {
    }

    protected void onNotSDCard() {
    }

    protected void onRetryUpdate() {
    }

    @Override
    public void onClickLeftButton() {
        StatManager.getInstance().recordEvent(context, "fn_update", "click", "show_ocs");
        // The default 2 stays when btnType is null or not a number, so such items open customer
        // service.
        int type = 2;
        try {
            type = Integer.parseInt(downloadItem.btnType);

        } catch (Exception e) {

        }

        TLog.log(117, downloadItem.btnText);

        boolean isNeedOcs = false;
        // Type 1 shows the exit tip. Type 3 opens jumpLink and falls back to customer service if
        // that fails. Type 2 or any other value opens customer service directly.
        switch (type) {
        case 1:
            showExitTip();
            break;
        case 3:
            boolean isOk = UpdateUtil.openUrl((Activity) context, downloadItem.jumpLink);
            if (!isOk) {
                isNeedOcs = true;
            }

            break;
        case 2:
        default: {
            TLog.log(117, "联系客服");
            UpdateUtil.newOpenOcsQQ((Activity) context, downloadItem.jumpLink);
        }

        }

        if (isNeedOcs) {
            UpdateUtil.newOpenOcsQQ((Activity) context, downloadItem.jumpLink);
        }
    }

    @Override
    public void onClickDownload() {
        StatManager.getInstance().recordEvent(context, "fn_update", "click", "download");
        checkNetAndDownload((Activity) context);
    }

    @Override
    public void onClickContinue() {
        TLog.log(145, "");
        checkNetAndDownload((Activity) context);
    }

    private long lastTime;
    private int lastSize;
    private long downloadSpeed;

    @Override
    public void onClickPause() {
        if (viewUpdate != null) {
            // downloadSpeed is a per-millisecond figure, so × 1000 / 1024 gives per second divided
            // by 1024; for example 1024 logs as 1000.
            TLog.log(144, viewUpdate.getProgress() + "%" + "," + downloadSpeed * 1000L / 1024L);
        }
        pauseDownload();
    }

    @Override
    public void onClickInstall() {
        TLog.log(118, "1");
        StatManager.getInstance().recordEvent(context, "fn_update", "click", "install");
        UpdateUtil.installApk(context, downloadItem.getApkPath());
    }

    @Override
    public void onClickReDown() {
        StatManager.getInstance().recordEvent(context, "fn_update", "click", "redownload");
        showRedownloadTip();
    }

    @Override
    public void onClickToDetail() {
        TLog.log(141, "");
        StatManager.getInstance().recordEvent(context, "fn_update", "click", "show_detail");
        showUpdateDetail();
    }

    @Override
    public void onClickRetryDown() {
        if (viewUpdate != null) {
            TLog.log(147, viewUpdate.getProgress() + "");
        }
        StatManager.getInstance().recordEvent(context, "fn_update", "click", "retrydownload");
        checkNetAndDownload((Activity) context);
        onRetryUpdate();
    }

    @Override
    public void onLongClickTitle() {
        showLongPressTip();
    }

    @Override
    public void onLongClickSize() {
        // 长按复制包链接
        if (downloadItem != null && !downloadItem.isPatchMode() && !TextUtils.isEmpty(downloadItem.getDownloadUrl())) {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(downloadItem.getDownloadUrl());
            Toast.makeText(context, "安装包下载链接已复制到粘贴板： " + downloadItem.getDownloadUrl(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClickWebDownload() {
        TLog.log(154, "");
        // Nothing opens in patch mode. Otherwise the URL goes to whatever app handles ACTION_VIEW,
        // and exceptions such as a missing handler are printed and ignored.
        if (downloadItem.isPatchMode()) {
            return;
        }
        try {
            Uri uri = Uri.parse(downloadItem.getDownloadUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no network it shows an error and stops. On a connection other than Wi-Fi the
     * mobile-data tip asks first, and its confirm button calls startDownload directly. On Wi-Fi
     * the download starts at once.
     */
    public void checkNetAndDownload(Activity context) {
        if (!SsjjFNUtility.checkNet2(context.getApplicationContext())) {
            // false marks this as a failure during download, so onUpdatingFail is the hook that
            // runs.
            showErrorMessage("已经断开网络！", false);
            return;
        }
        if (!UpdateUtil.isWifi(context.getApplicationContext())) {
            showMobileNetTip();
        } else {
            startDownload();
        }
    }

    private void startDownload() {
        // Free space is compared with the item's remaining size only when SD storage is available,
        // and a shortfall shows the full-storage tip and aborts. Without SD storage the
        // onNotSDCard hook runs and the download still starts.
        if (UpdateUtil.checkSD(context)) {
            if (!UpdateUtil.isSDStorageEnough(downloadItem.getRemainingSize())) { // sd卡空间不足，不提示checkNet
                showSdCardFullTip();
                return;
            }
        } else {
            onNotSDCard();
        }

        // downloadListener receives every progress and result callback for this download.
        updateModel.startDownload(context.getApplicationContext(), downloadItem, downloadListener);
        showDownloadingState();
    }

    private void pauseDownload() {
        updateModel.stopDownload();
        if (viewUpdate != null) {
            viewUpdate.setMode(ViewUpdate.mode_pause);
            viewUpdate.setProgressText("已暂停");
        }
    }

    private void clearDownloadModel() {
        if (updateModel != null) {
            updateModel.clearDownload();
        }
    }

    private void showDownloadingState() {
        // Resets lastTime so the first speed sample measures from the start of this download.
        lastTime = System.currentTimeMillis();

        if (viewUpdate != null) {
            viewUpdate.setMode(ViewUpdate.mode_downloading);
            viewUpdate.setProgressText("等待下载...");
            viewUpdate.setSpeedText("");
            viewUpdate.setLeftTimeText("");
        }
        if (loadingShown) {
            return;
        }
        if (isForceUpdate()) {
            onForceUpdateLoading();
        } else {
            onNormalUpdateLoading();
        }
        loadingShown = true;
    }

    private void onDownloadFinish() {

    }

    /**
     * An empty message is replaced by the default network text, and every message gets a two
     * full-width-space indent. isFileBad chooses the hook: true for a finished file that cannot be
     * used, false for a failure during download. The hook runs even when viewUpdate is null.
     */
    private void showErrorMessage(String message, boolean isFileBad) {
        if (viewUpdate != null) {
            viewUpdate.setMode(ViewUpdate.mode_error);
            if (TextUtils.isEmpty(message))
                message = "下载已中断，请检查您的网络，尝试重新下载。";
            message = "　　" + message;
            viewUpdate.setTextDesc(message);
            viewUpdate.setDescRemindTitle();

        }

        if (isFileBad) {
            onUpdateFinishFail(message);
        } else {
            onUpdatingFail(message);
        }
    }

    /**
     * Values arrive as objects and are parsed through their string form. The local totalsize is
     * this report's total. It fills the totalSize field only while that is still 0, as in patch
     * mode or after a failed size query.
     */
    private void updateDownloadProgress(SsjjFNParams params) {
        if (viewUpdate != null) {
            viewUpdate.setMode(ViewUpdate.mode_downloading);
            int progress = Integer.parseInt(params.getObj(UpdateConfig.PARAM_KEY_PROGRESS) + "");
            int curSize = Integer.parseInt(params.getObj(UpdateConfig.PARAM_KEY_CURSIZE) + "");
            int totalsize = Integer.parseInt(params.getObj(UpdateConfig.PARAM_KEY_TOTALSIZE) + "");
            if (totalSize == 0) {
                totalSize = totalsize;
                if (viewUpdate != null) {
                    viewUpdate.setSize(UpdateUtil.getStringSize(totalSize));
                }
            }
            viewUpdate.setProgress(progress);

            String curSizeString = UpdateUtil.getStringSize(curSize);
            String totalSizeString = UpdateUtil.getStringSize(totalsize);

            // The formatted strings are compared, so once the remaining part is too small to
            // change the displayed size, the processing text shows and the speed update is
            // skipped.
            if (TextUtils.equals(curSizeString, totalSizeString)) {
                viewUpdate.setProgressText("下载完成，处理中...");
                viewUpdate.setSpeedText("");
                viewUpdate.setLeftTimeText("");
            } else {
                viewUpdate.setProgressText("下载中 (" + curSizeString + "/" + totalSizeString + ")");
                updateDownloadSpeed(curSize, totalsize);
            }
            LogUtil.i("progess is " + progress + " curSize is " + curSize + " totalsize is " + totalsize);

        }
    }

    /**
     * Speed is the size gained since the last sample divided by the elapsed milliseconds, in
     * integer division. Example: 1,000,000 to 1,512,000 in 500 ms gives 1024, shown as
     * getStringSize(1,024,000)/s, and (10,000,000 − 1,512,000) / 1024 = 8289 goes to
     * getTimeLeftStr. A gain smaller than the elapsed milliseconds gives 0 and leaves the texts
     * unchanged.
     */
    private void updateDownloadSpeed(int currSize, int totalSize) {
        int speed = 0;
        long currTime = System.currentTimeMillis();
        if (lastSize != currSize && currTime != lastTime) {
            speed = (int) ((currSize - lastSize) / (currTime - lastTime));
            lastSize = currSize;
            lastTime = currTime;
        }
        // Seeds a baseline when no earlier sample exists, so the next call has something to
        // measure against.
        if (lastTime == 0) {
            lastTime = currTime;
        }
        if (lastSize == 0) {
            lastSize = currSize;
        }
        if (speed > 0) {
            downloadSpeed = speed;
            // The remaining size divided by a per-millisecond speed gives milliseconds.
            int timeLeft = (totalSize - currSize) / speed;

            if (viewUpdate != null) {
                viewUpdate.setSpeedText("下载速度：" + UpdateUtil.getStringSize(speed * 1000) + "/s");
                viewUpdate.setLeftTimeText("剩余时间：" + UpdateUtil.getTimeLeftStr(timeLeft));
            }
        }
    }

    private void refreshLeftButtonText() {
        // Uses the default customer-service label when the item has no button text.
        if (!TextUtils.isEmpty(downloadItem.btnText)) {
            viewUpdate.setLeftButtonText(downloadItem.btnText);

        } else {
            viewUpdate.setLeftButtonText("联系客服");
        }
    }

    /**
     * Checks and finishes the downloaded file in this order: existence, MD5, channel comment,
     * rename, install. The MD5 check runs only when updateMode is 0 and the expected hash is
     * longer than 10 characters; it is skipped if the computed hash is empty, and it ignores case.
     * It must come before updateApkComment, which rewrites the temp file and could change its
     * hash.
     */
    private void onDownloadComplete(SsjjFNParams params) {
        String tempFilePath = params.get(UpdateConfig.PARAM_KEY_DOWNLOAD_FILE);
        File tempFile = new File(tempFilePath);
        if (!tempFile.exists()) {
            showErrorMessage("下载文件不存在！", true);
            return;
        }
        final String filePath = downloadItem.getApkPath();
        String md5 = downloadItem.getMd5();
        if (md5 != null && md5.length() > 10) {
            if (updateModel.updateMode == 0) {
                String finalMd5 = SsjjFNUtility.md5(tempFile);
                if (finalMd5 != null && finalMd5.trim().length() > 0) {
                    if (!md5.equalsIgnoreCase(finalMd5)) {
                        Toast.makeText(context, "下载成功，但校验失败，请重新下载", Toast.LENGTH_LONG).show();
                        String errorMsg = "下载成功，但md5校验失败, size = " + tempFile.length() + "B, url = " + params.get(UpdateConfig.PARAM_KEY_DOWNLOAD_URL);
                        StatManager.getInstance().sendEvent(context, "fn_update", "error", "download_error#" + errorMsg);

                        // A mismatched file is removed from the cache and the bar is reset to 0,
                        // so the next attempt starts over.
                        downloadItem.clearCache();
                        if (viewUpdate != null) {
                            showErrorMessage("下载文件校验失败，为了您的下载安全，请您重新下载。", true);
                            viewUpdate.setProgress(0);
                        }
                        return;
                    }
                }

            }
        }
        // For channel items the comment read from the running app's APK is written onto the new
        // file before it is moved into place.
        if (downloadItem.channelFlag) {
            boolean isComplete = updateApkComment(ApkUtil.getSrcApkPath(context), tempFilePath);
            if (!isComplete) {
                LogUtil.i("覆盖渠道号失败");
                showErrorMessage("下载文件处理失败，为了您的安全，请您重新下载", true);
                return;
            }
        }

        // The file moves to the item's APK path; the installer is launched only after this
        // succeeds.
        boolean isSuccess = tempFile.renameTo(new File(filePath));
        LogUtil.i("rename to: " + filePath + " -> " + isSuccess);

        if (!isSuccess) {
            String errorMsg = "下载成功，但重命名失败 url = " + params.get(UpdateConfig.PARAM_KEY_DOWNLOAD_URL);
            StatManager.getInstance().sendEvent(context, "fn_update", "error", "download_error#" + errorMsg);

            if (viewUpdate != null) {
                showErrorMessage("下载文件重命名失败，请重试下载。", true);
            }
            return;
        }

        if (viewUpdate != null) {
            viewUpdate.setMode(ViewUpdate.mode_finish);
            viewUpdate.setProgress(100);
            viewUpdate.setProgressText("下载完成");
            // In finish mode, tapping the progress bar launches the installer again.
            viewUpdate.setProgressClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UpdateUtil.installApk(context, filePath);
                }
            });
        }

        if (updateModel != null) {
            TLog.log(150, updateModel.getSpendTime(context) + "");
        }
        StatManager.getInstance().recordEvent(context, "fn_update", "show", "activity_install");
        UpdateUtil.installApk(context, filePath);
        onUpdateFinishSuccess();
    }

    /**
     * Reads the comment from the source APK, treating a missing one as empty, and writes it to the
     * temp file. Any IOException returns false, and the caller then shows an error.
     */
    private boolean updateApkComment(String srcApkPath, String tempFilePath) {
        try {
            LogUtil.i("Update comment");
            byte[] comment = CommentHandler.readComment(new File(srcApkPath));
            if (comment == null) {
                comment = new byte[0];
            }
            CommentHandler.updateComment(new File(tempFilePath), comment);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The one listener passed to every startDownload call. Failure, cancel and success each clear
     * the model afterwards, except a patch failure on Wi-Fi, which starts a full download instead.
     */
    private SsjjFNListener downloadListener = new SsjjFNListener() {

        @Override
        public void onCallback(int code, String errMsg, SsjjFNParams obj) {
            if (code == UpdateConfig.CODE_DOWNLOADING) {
                updateDownloadProgress(obj);
            } else if (code == UpdateConfig.CODE_DOWNLOAD_FAILURE) {
                LogUtil.i("Update failed, type=" + updateModel.updateMode);
                LogUtil.e(errMsg);

                String errMessage = errMsg;
                // A failed patch download (updateMode 1) falls back to the full package. Patch
                // mode is switched off, totalSize is reloaded from the item, the view is redrawn
                // and a fresh FNUpdateModel replaces the old one. On Wi-Fi the download restarts
                // at once with no error shown; otherwise the error asks the user to download
                // again.
                if (updateModel.updateMode == 1) {
                    downloadItem.setPatchMode(0); // 下载整包
                    totalSize = (int) downloadItem.getTotalSize(); // 整包的大小要重新获取
                    initDialog();

                    updateModel.clearDownload();
                    updateModel = new FNUpdateModel(); // 整包更新，将差分模式标志为NORMAL
                    if (SsjjFNUtility.isConnectedToWifi(context)) {
                        LogUtil.i("Smart update failed, start normal update...");
                        String msg = "差分更新失败：" + errMsg + "\n自动切换到整包更新";
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        startDownload();
                        return;
                    }
                    LogUtil.i("Smart update failed, But is not connected to wifi, show err msg");
                    errMessage = "差分更新失败：" + errMsg + "\n请点击重新下载使用整包更新";
                }

                showErrorMessage(errMessage, false);
                clearDownloadModel();
            } else if (code == UpdateConfig.CODE_DOWNLOAD_CANCEL) {
                onDownloadFinish();
                clearDownloadModel();
            } else if (code == UpdateConfig.CODE_DOWNLOAD_SUCCESS) {
                onDownloadComplete(obj);
                clearDownloadModel();
            }
        }
    };

    private void showUpdateDetail() {
        // Hides this dialog while the detail dialog is open; dismissing the detail shows this one
        // again.
        hide();
        FNDialogUpdateDetail detail = new FNDialogUpdateDetail(context) {
            @Override
            public void dismiss() {
                super.dismiss();
                FNDialogUpdate.this.show();
            }
        };
        detail.setDesc(downloadItem.getUpdateDesc());
        detail.show();
    }

    /**
     * Logs the progress with a marker for the mode: -1 error, -2 pause, 0 before download,
     * otherwise speed / 1024 per second. It records whether a download was running before stopping
     * it, so returning to the update can resume it through checkNetAndDownload.
     */
    private void showExitTip() {
        if (viewUpdate != null) {
            if (viewUpdate.getMode() == ViewUpdate.mode_error) {
                TLog.log(148, viewUpdate.getProgress() + "%" + "," + "-1");
            } else if (viewUpdate.getMode() == ViewUpdate.mode_pause) {
                TLog.log(148, viewUpdate.getProgress() + "%" + "," + "-2");
            } else if (viewUpdate.getMode() == ViewUpdate.mode_beforeDownload) {
                TLog.log(148, viewUpdate.getProgress() + "%" + "," + "0");
            } else {
                TLog.log(148, viewUpdate.getProgress() + "%" + "," + downloadSpeed * 1000 / 1024 + "");
            }
        }
        final boolean isDownloading = updateModel.isDownloading();
        updateModel.stopDownload();
        hide();

        String leftButton = "";
        // A complete, valid file turns the left button into install; otherwise it resumes.
        if (downloadItem.isFileValid(false)) {
            leftButton = "立即安装";
        } else {
            leftButton = "继续下载";
        }

        String rightButton = "";
        if (isForceUpdate()) {
            rightButton = "退出游戏";
        } else {
            rightButton = "退出更新";
        }

        FNDialogTip tip = new FNDialogTip(context, 1) {
            @Override
            protected void onBackPressed() {
                TLog.log(149, "");
                dismiss();
                FNDialogUpdate.this.show();
                if (isDownloading) {
                    checkNetAndDownload((Activity) context);
                }
            }

            @Override
            protected void onLeftButtonClick() {
                if (downloadItem.isFileValid(false)) {
                    TLog.log(118, "1");
                    UpdateUtil.installApk(context, downloadItem.getApkPath());
                } else {
                    TLog.log(149, "");
                    dismiss();
                    FNDialogUpdate.this.show();
                    if (isDownloading) {
                        checkNetAndDownload((Activity) context);
                    }
                }
            }

            @Override
            protected void onRightButtonClick() {
                // Closes both dialogs and calls the cancel hook that matches a forced or normal
                // update.
                dismiss();
                FNDialogUpdate.this.dismiss();
                if (isForceUpdate()) {
                    onCancelForceUpdate();
                } else {
                    onCancelNormalUpdate();

                }
            }
        };

        // The message repeats the right-button action, the exit-game wording for a forced update
        // and the exit-update wording otherwise.
        String info = "终止更新将直接" + rightButton + "，是否" + rightButton + "？";
        tip.setTitle("提示").setMsg("　　" + info).setLeftButtonText(leftButton).setRightButtonText(rightButton);
        tip.show();
    }

    private void showRedownloadTip() {
        hide();
        FNDialogTip tip = new FNDialogTip(context, 1) {
            @Override
            protected void onBackPressed() {
                TLog.log(153, "");
                dismiss();
                FNDialogUpdate.this.show();
            }

            @Override
            protected void onLeftButtonClick() {
                TLog.log(153, "");
                dismiss();
                FNDialogUpdate.this.show();
            }

            @Override
            protected void onRightButtonClick() {
                TLog.log(152, "");
                downloadItem.clearCache();
                dismiss();
                FNDialogUpdate.this.show();
                viewUpdate.setProgress(0);
                viewUpdate.setMode(ViewUpdate.mode_beforeDownload);
                refreshLeftButtonText();
                checkNetAndDownload((Activity) context);
            }
        };

        String info = "您确定要删除缓存包并且重新下载吗？";
        tip.setTitle("提示").setMsg("　　" + info).setLeftButtonText("返回").setRightButtonText("确定");
        tip.show();
    }

    private void showMobileNetTip() {
        TLog.log(142, "");
        hide();
        FNDialogTip tip = new FNDialogTip(context, 1) {
            @Override
            protected void onBackPressed() {
                StatManager.getInstance().recordEvent(context, "fn_update", "click", "mobile_exit");
                dismiss();
                FNDialogUpdate.this.show();
            }

            @Override
            protected void onLeftButtonClick() {
                StatManager.getInstance().recordEvent(context, "fn_update", "click", "mobile_exit");
                dismiss();
                FNDialogUpdate.this.show();
            }

            @Override
            protected void onRightButtonClick() {
                TLog.log(143, "");
                StatManager.getInstance().recordEvent(context, "fn_update", "click", "mobile_download");
                dismiss();
                FNDialogUpdate.this.show();
                startDownload();
            }
        };

        // When the size is unknown the tip shows the fixed text "50M".
        String size = totalSize <= 0 ? "50M" : UpdateUtil.getStringSize(totalSize);
        String info = "您目前正在使用流量下载，更新包大小为" + size + "，是否继续下载？";
        tip.setTitle("提示").setMsg("　　" + info).setLeftButtonText("取消").setRightButtonText("继续下载");
        tip.show();
    }

    private void showLongPressTip() {
        // Stops any running download while the tip is up. Cancelling resumes it with startDownload
        // and skips the network check. Confirming clears the cache and resets the view without
        // restarting.
        final boolean isDownloading = updateModel.isDownloading();
        updateModel.stopDownload();
        hide();
        FNDialogTip tip = new FNDialogTip(context, 1) {
            @Override
            protected void onBackPressed() {
                TLog.log(153, "");
                dismiss();
                FNDialogUpdate.this.show();
                if (isDownloading) {
                    startDownload();
                }
            }

            @Override
            protected void onLeftButtonClick() {
                TLog.log(153, "");
                dismiss();
                FNDialogUpdate.this.show();
                if (isDownloading) {
                    startDownload();
                }
            }

            @Override
            protected void onRightButtonClick() {
                TLog.log(152, "");
                dismiss();
                FNDialogUpdate.this.show();
                downloadItem.clearCache();
                viewUpdate.setMode(ViewUpdate.mode_beforeDownload);
                viewUpdate.setHtmlDesc(downloadItem.getUpdateDesc());
                viewUpdate.setDescNormalTitle();
                refreshLeftButtonText();
            }
        };

        String info = "长按标题可以触发该删除提示。您确定要删除下载缓存包，重新下载吗？";
        tip.setTitle("提示").setMsg("　　" + info).setLeftButtonText("取消").setRightButtonText("确定");
        tip.show();
    }

    private void showSdCardFullTip() {
        // Every way of closing this tip just returns to the update dialog, with the download not
        // started.
        hide();
        FNDialogTip tip = new FNDialogTip(context, 1) {
            @Override
            protected void onBackPressed() {
                dismiss();
                FNDialogUpdate.this.show();
            }

            @Override
            protected void onLeftButtonClick() {
                dismiss();
                FNDialogUpdate.this.show();

            }

            @Override
            protected void onRightButtonClick() {
                dismiss();
                FNDialogUpdate.this.show();
            }
        };

        String size = totalSize <= 0 ? "50M" : UpdateUtil.getStringSize(totalSize);
        String info = "您手机的SD卡容量不足。当前更新包的大小是" + size + "，请您预留出足够的SD卡容量。";
        tip.setTitle("提示").setMsg("　　" + info).setLeftButtonText("返回").setRightButtonText("确定");
        tip.show();
    }

}

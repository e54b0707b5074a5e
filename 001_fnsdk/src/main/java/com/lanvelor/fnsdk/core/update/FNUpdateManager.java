/*
 * Checks whether a newer app package is available and drives the user through installing or
 * downloading it. A background task sends the game, channel and device parameters to the update
 * URL and turns the reply into an internal code plus an FNDownloadItem. checkUpdate maps that code
 * to the public status constants and reports it to the caller's listener. When an update exists,
 * it shows either an install prompt for a valid cached package or the download dialog. The
 * singleton keeps the caller's listener, the one live update dialog, a paused flag and the pending
 * task, so later dialog events reach the listener stored by the most recent checkUpdate. The host
 * activity forwards onPause and onResume so that time spent in the background while the dialog is
 * open gets logged.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.RefUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.StatManager;
import com.lanvelor.fnsdk.core.TLog;
import com.lanvelor.fnsdk.core.UpdateUtil;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.core.update.util.ScreenUtil;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

/**
 * 更新接口包装类
 */
public class FNUpdateManager {
    /**
     * Public status codes, passed as the first argument of the caller's listener. A
     * CHECK_UPDATE_FAIL callback also carries a PARAM_CODE value that gives the finer reason: -2,
     * -3 or -4.
     */
    public static final int NO_UPDATE                = 1;    // 无更新
    public static final int CHECK_UPDATE_FAIL        = -1;    // 检查更新失败

    /**
     * Keys in the params of a CHECK_UPDATE_FAIL callback. PARAM_CODE holds one of the
     * CHECK_UPDATE_FAIL_* values as a string, for example "-2".
     */
    public static final String PARAM_CODE               = "param_code";     // 失败错误码
    public static final String PARAM_MSG                = "param_msg";     // 失败错误消息

    public static final int CHECK_UPDATE_FAIL_NO_NET    = -2;     // 无网络
    public static final int CHECK_UPDATE_FAIL_EXCEPTION = -3;    // 更新发生异常
    public static final int CHECK_UPDATE_FAIL_NET_ERROR = -4;     // 请求更新接口出错

    public static final int UPDATING_FAIL               = -6;     // 更新过程中出错
    public static final int UPDATE_FINISH_FAIL          = -7;     // 更新完成时失败

    /**
     * Keys in the params sent with HAS_NORMAL_UPDATE or HAS_FORCE_UPDATE. Every value is a string,
     * and a value is an empty string when the item's field is empty.
     */
    public static final String PARAM_URL = "url";               // 安装包地址
    public static final String PARAM_DESC = "desc";             // 更新描述
    public static final String PARAM_SIZE = "size";             // 安装包总大小
    public static final String PARAM_FORCE = "isForce";         // 是否强制更新
    public static final String PARAM_MD5 = "md5";               // md5值
    public static final String PARAM_VERSION = "version";       // 版本号

    public static final int HAS_NORMAL_UPDATE        = 3;    // 有非强制更新
    public static final int HAS_FORCE_UPDATE         = 4;    // 有强制更新

    public static final int START_NORMAL_UPDATE      = 5;    // 开始非强制更新
    public static final int START_FORCE_UPDATE       = 6;    // 开始强制更新

    public static final int CANCEL_NORMAL_UPDATE     = 7;    // 用户取消非强制更新
    public static final int CANCEL_FORCE_UPDATE      = 8;    // 用户取消强制更新

    public static final int UPDATE_FAIL_CONTINUE     = 9;    // 更新失败，重新下载
    public static final int UPDATE_FINISH_SUCCESS    = 10;   // 更新完成并成功

    public static final int CHECK_UPDATE_NO_SD       = 11;   // 手机没有SD卡，不能更新

    /**
     * Internal codes passed from UpdateInfoTask to the checkUpdate callback, separate from the
     * public codes. They map as follows: 0 gives HAS_*_UPDATE, 1 gives NO_UPDATE, and 2 or 11 give
     * CHECK_UPDATE_FAIL. These fields are not final, so reassigning one changes the mapping on
     * both sides.
     */
    public static int CODE_CHECK_HAS_UPDATE     = 0;
    public static int CODE_CHECK_NO_UPDATE      = 1;
    public static int CODE_CHECK_UPDATE_FAILED  = 2;

    public static int CODE_CHECK_UPDATE_EXCEPTION = 11;

    private static FNUpdateManager instance = null;

    /**
     * Creates the shared manager on the first call and returns the same instance afterwards. Every
     * caller therefore shares the stored listener, dialog and task.
     */
    public static FNUpdateManager getInstance() {
        if (instance == null) {
            synchronized (FNUpdateManager.class) {
                if (instance == null) {
                    instance = new FNUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Entry point of the update flow, meant to be called on the main thread. When forceNormal is
     * true, the item's patch mode is reset to 0 before any dialog opens, so showForceUpdateDialog
     * picks its model from the reset mode.
     */
    public void checkUpdate(final Activity activity, final boolean forceNormal, final SsjjFNListener listener) {
        ScreenUtil.init(activity);
        if (activity == null || listener == null) {
            LogUtil.e("checkUpdate err: activity or updateListener is null");
            return;
        }
        if (!(activity instanceof Activity)) {
            LogUtil.e("checkUpdate err: activity param is not instanceof Activity");
            return;
        }

        // Demo 适配器存在时交由其处理更新检查
        try {
            // If the demo adapter class is present, the check is handed by reflection to the SDK's
            // adapter, and nothing below runs. If the class is absent, Class.forName throws, and
            // the empty catch lets the normal check go ahead.
            Class fnAdapterClass = Class.forName("com.lanvelor.fnsdk.platform.FNAdapterDemo");
            if (fnAdapterClass != null) {
                SsjjFNSDK sdk = SsjjFNSDK.getInstance();
                RefUtil.invoke(sdk.getSsjjFNAdapter(), "checkUpdate", new Class[]{Activity.class, SsjjFNListener.class}, new Object[]{activity, listener});
                return;
            }
        } catch (Exception e) {
        }

        // Stored before any async work because the dialog hooks read this field rather than the
        // parameter. A later checkUpdate replaces it, so events from earlier dialogs then go to
        // the newer listener.
        this.listener = listener;
        // With no network the check fails at once, reporting CHECK_UPDATE_FAIL with PARAM_CODE
        // "-2", and no request is sent.
        if (!SsjjFNUtility.checkNet2(activity.getApplicationContext())) {
            TLog.log(112, "onNetWorkError");
            String msg = "没有连接网络";
            SsjjFNParams params = new SsjjFNParams();
            params.put(FNUpdateManager.PARAM_CODE, "" + CHECK_UPDATE_FAIL_NO_NET);
            params.put(FNUpdateManager.PARAM_MSG, msg);
            listener.onCallback(CHECK_UPDATE_FAIL, msg, params);
            return;
        }

        // Sends the recorded stat events before the update request starts.
        StatManager.getInstance().sendAllEvent(activity);
        // This callback is reached from onPostExecute, so it runs on the main thread and can show
        // dialogs.
        getUpdateInfo(activity.getApplicationContext(), new SsjjFNListener() {
            @Override
            public void onCallback(int code, String msg, SsjjFNParams data) {
                // An update exists, but the item must arrive intact under "item". If data or the
                // item is missing, the failure is reported with PARAM_CODE "-3" instead.
                if (code == CODE_CHECK_HAS_UPDATE) {
                    if (data == null) {
                        msg = "接口data参数为空";
                        Log.e("fnsdk", "获取更新信息失败，msg: " + msg);
                        TLog.log(112, "onException " + msg);
                        SsjjFNParams params = new SsjjFNParams();
                        params.put(FNUpdateManager.PARAM_CODE, "" + CHECK_UPDATE_FAIL_EXCEPTION);
                        params.put(FNUpdateManager.PARAM_MSG, msg);
                        listener.onCallback(CHECK_UPDATE_FAIL, msg, params);
                        return;
                    }

                    FNDownloadItem down = (FNDownloadItem) data.getObj("item");
                    if (down == null) {
                        msg = "请原样回传data参数";
                        Log.e("fnsdk", "获取更新信息失败，msg: " + msg);
                        TLog.log(112, "onException " + msg);
                        SsjjFNParams params = new SsjjFNParams();
                        params.put(FNUpdateManager.PARAM_CODE, "" + CHECK_UPDATE_FAIL_EXCEPTION);
                        params.put(FNUpdateManager.PARAM_MSG, msg);
                        listener.onCallback(CHECK_UPDATE_FAIL, msg, params);
                        return;
                    }

                    // Runs before isFileValid and before the dialog is built, so both see the
                    // reset patch mode.
                    if (forceNormal) {
                        LogUtil.i("Foces to use normal update");
                        down.setPatchMode(0);
                    }

                    // If a package already on disk passes isFileValid(true), the user is offered
                    // installation directly. Otherwise the download dialog opens. In both cases
                    // the availability callback below fires afterwards.
                    if (down.isFileValid(true)) {
                        showInstallDialog(activity, down);
                    } else {
                        showForceUpdateDialog(activity, down);
                    }

                    TLog.log(140, "" + down.isForceUpdate());
                    if (listener != null) {
                        SsjjFNParams params = new SsjjFNParams();

                        String url = down.getDownloadUrl();
                        String desc = down.getUpdateDesc();
                        // Building the value by concatenation always gives digits; for example, a
                        // total size of 1048576 gives "1048576".
                        String size = "" + down.getTotalSize();
                        String force = "" + down.isForceUpdate();
                        String md5 = down.getMd5();
                        String version = down.getVersion();

                        params.put(FNUpdateManager.PARAM_URL, TextUtils.isEmpty(url) ? "" : url);
                        params.put(FNUpdateManager.PARAM_DESC, TextUtils.isEmpty(desc) ? "" : desc);
                        params.put(FNUpdateManager.PARAM_SIZE, TextUtils.isEmpty(size) ? "" : size);
                        // force is the text "true" or "false".
                        params.put(FNUpdateManager.PARAM_FORCE, "" + force);
                        params.put(FNUpdateManager.PARAM_MD5,  TextUtils.isEmpty(md5) ? "" : md5);
                        params.put(FNUpdateManager.PARAM_VERSION, TextUtils.isEmpty(version) ? "" : version);

                        // For example, a forced item yields status 4 (HAS_FORCE_UPDATE) with six
                        // string params, while a normal item yields status 3.
                        listener.onCallback(down.isForceUpdate() ? HAS_FORCE_UPDATE : HAS_NORMAL_UPDATE, "", params);
                    }
                    return;
                }

                // When there is no update, any previously saved package file is checked and
                // deleted before NO_UPDATE (1) is reported with empty params.
                if (code == CODE_CHECK_NO_UPDATE) {
                    TLog.log(110, "");

                    // 删除老文件
                    FNSmartUpdateMgr.getInstance().checkAndDeleteSaveFile(activity);

                    listener.onCallback(NO_UPDATE, "", new SsjjFNParams());
                    return;
                }

                // Code 2 comes from an exception during the request. It is reported as
                // CHECK_UPDATE_FAIL with PARAM_CODE "-4" and the exception text as the message.
                if (code == CODE_CHECK_UPDATE_FAILED) {
                    if (msg == null) {
                        msg = "";
                    }
                    TLog.log(112, "onCheckVersionFailure " + msg);
                    SsjjFNParams params = new SsjjFNParams();
                    params.put(FNUpdateManager.PARAM_CODE, "" + CHECK_UPDATE_FAIL_NET_ERROR);
                    params.put(FNUpdateManager.PARAM_MSG, msg);
                    listener.onCallback(CHECK_UPDATE_FAIL, msg, params);
                    return;
                }

                // Code 11 comes from an empty or non-JSON reply. It is reported as
                // CHECK_UPDATE_FAIL with PARAM_CODE "-3".
                if (code == CODE_CHECK_UPDATE_EXCEPTION) {
                    if (msg == null) {
                        msg = "";
                    }
                    TLog.log(112, "onException " + msg);
                    SsjjFNParams params = new SsjjFNParams();
                    params.put(FNUpdateManager.PARAM_CODE, "" + CHECK_UPDATE_FAIL_EXCEPTION);
                    params.put(FNUpdateManager.PARAM_MSG, msg);
                    listener.onCallback(CHECK_UPDATE_FAIL, msg, params);
                    return;
                }
            }
        });
    }

    /**
     * The single live update dialog. showForceUpdateDialog replaces it, and dismissDialog clears
     * it. dialogPaused is set only when onPause finds this dialog showing.
     */
    private FNDialogUpdate dialog;
    private boolean dialogPaused = false;
    private SsjjFNListener listener;

    /**
     * Install prompt for a cached package. The left button dismisses it and asks for confirmation
     * before redownloading. The right button installs from getApkPath() and leaves the prompt
     * open. Back opens the exit confirmation, passing this prompt in as the parent to return to.
     */
    private void showInstallDialog(final Activity activity, final FNDownloadItem down) {
        StatManager.getInstance().recordEvent(activity, "fn_update", "show", "dialog_install");

        FNDialogTip tip = new FNDialogTip(activity, 1) {
            @Override
            protected void onLeftButtonClick() {
                dismiss();
                StatManager.getInstance().recordEvent(context, "fn_update", "click", "redownload");
                showRedownloadDialog(activity, down);
            }

            @Override
            protected void onRightButtonClick() {
                TLog.log(118, "2");

                StatManager.getInstance().recordEvent(context, "fn_update", "click", "install");
                StatManager.getInstance().recordEvent(context, "fn_update", "show", "activity_install");
                UpdateUtil.installApk(context, down.getApkPath());
            }

            @Override
            protected void onBackPressed() {
                showExitDialog(activity, down, this);
            }
        };

        // Two ideographic spaces (U+3000) act as a paragraph indent. They are counted in the span
        // offsets below.
        String indent = "\u3000\u3000";
        String message = "您有最新版本更新包，请立即安装，一起来体验最新游戏内容吧~\n\n";
        String hintText = "（安装过程无需耗费流量）";
        String info = indent + message + hintText;

        SpannableString ss = new SpannableString(info);
        // Only hintText gets the hint colour. indent has 2 chars and message has 31 (including
        // the two newlines), so the span covers [33, 45), the 12 chars of hintText.
        ss.setSpan(new ForegroundColorSpan(ViewTheme.colorTextHint), indent.length() + message.length(), info.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        tip.setTitle("提示")
            .setMsgSpan(ss)
            .setLeftButtonText("重新下载")
            .setRightButtonText("立即安装");
        tip.show();
    }

    /**
     * Confirmation before discarding the cached package. "Back" returns to the install prompt.
     * "Confirm" clears the cache, opens the update dialog and starts the download immediately. The
     * back-key override only logs.
     */
    private void showRedownloadDialog(final Activity activity, final FNDownloadItem down) {
        FNDialogTip tip = new FNDialogTip(activity, 1) {
            @Override
            protected void onLeftButtonClick() {
                TLog.log(153, "");

                dismiss();
                showInstallDialog(activity, down);
            }

            @Override
            protected void onRightButtonClick() {
                TLog.log(152, "");

                down.clearCache();
                dismiss();

                showForceUpdateDialog(activity, down);

                // The null check covers the case where showForceUpdateDialog returned early
                // without creating a dialog.
                if (FNUpdateManager.this.dialog != null) {
                    FNUpdateManager.this.dialog.checkNetAndDownload(activity);
                }
            }

            @Override
            protected void onBackPressed() {
                TLog.log(153, "");
            }
        };

        String indent = "\u3000\u3000";
        String msg = "您确定要删除缓存包并且重新下载吗？";
        String info = indent + msg;

        tip.setTitle("提示")
            .setMsg(info)
            .setLeftButtonText("返回")
            .setRightButtonText("确定");
        tip.show();
    }

    /**
     * The previous update dialog is dismissed first, so only one is ever live. Each overridden
     * hook calls super first, then logs and reports the matching public code to the stored
     * listener. For example, cancelling a forced update reports CANCEL_FORCE_UPDATE (8).
     */
    private void showForceUpdateDialog(final Activity activity, FNDownloadItem down) {
        if (down == null) {
            Log.e("fnsdk", "显示强制更新接口时，downItem为null");
            return;
        }

        dismissDialog();

        boolean smartUpdate = down.isPatchMode();
        LogUtil.i("Is smart update ? " + smartUpdate);

        // Patch mode selects FNSmartUpdateModel; otherwise FNUpdateModel is used. forceNormal in
        // checkUpdate influences this choice through setPatchMode(0).
        AbsUpdateModel model = smartUpdate ? new FNSmartUpdateModel() : new FNUpdateModel();
        dialog = new FNDialogUpdate(activity, down, model) {
            @Override
            protected void onCancelNormalUpdate() {
                super.onCancelNormalUpdate();

                TLog.log(116, "");
                StatManager.getInstance().sendAllEvent(activity);

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(CANCEL_NORMAL_UPDATE, "", new SsjjFNParams());
                }
            }

            @Override
            protected void onCancelForceUpdate() {
                super.onCancelForceUpdate();

                TLog.log(114, "");
                StatManager.getInstance().sendAllEvent(activity);

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(CANCEL_FORCE_UPDATE, "", new SsjjFNParams());
                }
            }

            @Override
            protected void onForceUpdateLoading() {
                super.onForceUpdateLoading();
                TLog.log(113, "");

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(START_FORCE_UPDATE, "", new SsjjFNParams());
                }
            }

            @Override
            protected void onNormalUpdateLoading() {
                super.onNormalUpdateLoading();
                TLog.log(115, "");

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(START_NORMAL_UPDATE, "", new SsjjFNParams());
                }
            }

            @Override
            protected void onNotSDCard() {
                super.onNotSDCard();
                TLog.log(157, "onNotSDCard");

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(CHECK_UPDATE_NO_SD, "没有SD卡", new SsjjFNParams());
                }
            }

            @Override
            protected void onUpdatingFail(String desc) {
                super.onUpdatingFail(desc);
                TLog.log(146, desc);

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(UPDATING_FAIL, desc, new SsjjFNParams());
                }
            }

            @Override
            protected void onUpdateFinishFail(String desc) {
                super.onUpdateFinishFail(desc);
                TLog.log(151, desc);

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(UPDATE_FINISH_FAIL, desc, new SsjjFNParams());
                }
            }

            @Override
            protected void onUpdateFinishSuccess() {
                super.onUpdateFinishSuccess();

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(UPDATE_FINISH_SUCCESS, "", new SsjjFNParams());
                }
            }

            @Override
            protected void onRetryUpdate() {
                super.onRetryUpdate();

                if (FNUpdateManager.this.listener != null) {
                    FNUpdateManager.this.listener.onCallback(UPDATE_FAIL_CONTINUE, "", new SsjjFNParams());
                }
            }

            @Override
            protected void release() {
                super.release();
            }
        };
        dialog.show();
    }

    /**
     * The parent prompt is hidden, not dismissed, so "return to install" can show it again.
     * Confirming dismisses both dialogs, sends stats, and reports CANCEL_FORCE_UPDATE (8) or
     * CANCEL_NORMAL_UPDATE (7), depending on isForceUpdate. down must be non-null because it is
     * read without a check.
     */
    private void showExitDialog(final Activity activity, final FNDownloadItem down, final FNDialogTip parentTip) {
        if (parentTip == null) {
            return;
        }

        String indent = "\u3000\u3000";
        String msg = "";
        final boolean forceUpdate = down.isForceUpdate();
        // ext sets both the message and the right button label. A forced update offers to quit the
        // game, and a normal update offers to quit the update.
        final String ext = forceUpdate ? "退出游戏" : "退出更新";
        msg = "终止更新将直接" + ext + "，是否" + ext + "？";

        msg = indent + msg;

        parentTip.hide();

        FNDialogTip tip = new FNDialogTip(activity, 1) {
            @Override
            protected void onLeftButtonClick() {
                dismiss();
                parentTip.show();
            }

            @Override
            protected void onRightButtonClick() {
                dismiss();
                parentTip.dismiss();

                StatManager.getInstance().sendAllEvent(activity);

                if (FNUpdateManager.this.listener != null) {
                    if (forceUpdate) {
                        FNUpdateManager.this.listener.onCallback(CANCEL_FORCE_UPDATE, "", new SsjjFNParams());
                    } else {
                        FNUpdateManager.this.listener.onCallback(CANCEL_NORMAL_UPDATE, "", new SsjjFNParams());
                    }
                }
            }

            // Overridden with an empty body, so the back key does not run the base class's
            // handling for this dialog.
            @Override
            protected void onBackPressed() {

            }
        };

        tip.setTitle("提示")
            .setMsg(msg)
            .setLeftButtonText("返回安装")
            .setRightButtonText(ext);
        tip.show();
    }

    /**
     * Dismisses the dialog only if it is showing, but always drops the reference, so dialog is
     * null afterwards.
     */
    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Logs a resume only if onPause recorded the dialog as visible and it is still showing. The
     * flag is then cleared on every resume.
     */
    public void onResume() {
        if (dialog != null && dialog.isShowing() && dialogPaused) {
            TLog.log(156, "");
        }
        dialogPaused = false;
    }

    /**
     * Marks a pause only while the update dialog is visible, so onResume logs only pauses that
     * interrupted the dialog.
     */
    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialogPaused = true;
            TLog.log(155, "");
        }
    }

    /** 获取版本更新信息 */
    private UpdateInfoTask updateInfoTask = null;
    /**
     * Starting a new request first cancels any pending one. Setting the cancelled flag makes that
     * task's handleResult return without a callback, so a stale reply cannot reach the old
     * listener.
     */
    public void getUpdateInfo(Context context, SsjjFNListener listener) {
        if (updateInfoTask != null) {
            updateInfoTask.cancelled = true;
            updateInfoTask.cancel(true);
            updateInfoTask = null;
        }

        updateInfoTask = new UpdateInfoTask(context, listener);
        // The empty argument array does not matter, because the request uses the task's own url
        // and params.
        SsjjFNLogManager.execAsyncTask(updateInfoTask, new String[0]);
    }

    /** 请求更新信息 */
    private class UpdateInfoTask extends AsyncTask<String, String, String> {
        Context context;
        boolean cancelled = false;
        SsjjFNListener listener;
        /**
         * Fixed when the task is created. Each new task reads SsjjFNLang.URL_UPDATE again.
         */
        String url = SsjjFNLang.URL_UPDATE;
        SsjjFNParameters params;
        String errorMsg = null;

        /**
         * Builds the query parameters on the calling thread when the task is created. The
         * smart-update parameters are added later, in the background.
         */
        private UpdateInfoTask(Context context, SsjjFNListener listener) {
            this.context = context;
            this.listener = listener;
            this.params = new SsjjFNParameters();

            // 游戏客户端id
            this.params.add("client_id", SsjjFNLogManager.fnGameId);
            // 平台fnpid
            this.params.add("fnpid", SsjjFNLogManager.fnPlatId);
            // 游戏包名
            this.params.add("pkg_name", context.getPackageName());
            // 游戏版本号名称
            this.params.add("app_version", SsjjFNLogManager.getInstance().getAppVersion());
            // 游戏渠道
            this.params.add("channel", SsjjFNLogManager.getInstance().getChannel());
            this.params.add("channelSy", SsjjFNLogManager.getInstance().getSyChannel());
            this.params.add("did", SsjjFNLogManager.getInstance().getmDid());

            // 添加额外参数，一起带到服务端
            String keyExtra = SsjjFNLogManager.getInstance().getCustomUpdateKey();
            String valueExtra = SsjjFNLogManager.getInstance().getCustomUpdateValue();
            // The custom pair is sent only when both the key and the value are non-empty.
            // Otherwise neither is added.
            if (keyExtra != null && keyExtra.length() > 0 && valueExtra != null && valueExtra.length() > 0) {
                this.params.add(keyExtra, valueExtra);
            }

            // 添加参数
            SsjjFNLogManager.getInstance().fillParam(params);

            // 渠道投放参数
            params.add("cid", ChannelEnv.cid);
            params.add("oid", ChannelEnv.oid);
            params.add("aid", ChannelEnv.aid);
            params.add("ssrc", ChannelEnv.ssrc);
            params.add("skwid", ChannelEnv.skwid);
            params.add("projectId", ChannelEnv.projectId);
            params.add("loginType", ChannelEnv.loginType);
        }

        protected String requestUpdateInfo(String... urls) {
            String responseStr = null;
            try {
                // Any exception from adding the smart-update parameters or from the request sets
                // errorMsg and leaves the result null. handleResult then reports code 2.
                FNSmartUpdateMgr.getInstance().fillSmartUpdateParams(context, params);
                responseStr = SsjjFNUtility.openUrl(context, url, "GET", params);
            } catch (Exception e) {
                e.printStackTrace();
                // For example, an exception with the message "timeout" gives "exception:timeout".
                errorMsg = e == null ? "exception" : "exception:" + e.getMessage();
            }
            return responseStr;
        }

        /**
         * Steps run in order: a cancelled task does nothing, errorMsg gives code 2, an empty reply
         * or a reply not starting with "{" gives code 11, and anything else is parsed into an
         * FNDownloadItem.
         */
        protected void handleResult(String response) {
            if (cancelled) {
                return;
            }

            if (errorMsg != null) {
                if (listener != null) {
                    listener.onCallback(CODE_CHECK_UPDATE_FAILED, errorMsg, null);
                }
                return;
            }

            try {
                // fullpath is used only in the error messages and stat events below.
                String fullpath = SsjjFNUtility.toUrl(response, params);
                if (response == null || response.trim().length() == 0) {
                    errorMsg = "更新接口错误，返回空#" + SsjjFNUtility.getNM(context) + "#：" + fullpath;
                    LogUtil.e(errorMsg);

                    StatManager.getInstance().sendEvent(context, "fn_update", "error", "check_update_error#" + errorMsg);

                    if (listener != null) {
                        listener.onCallback(CODE_CHECK_UPDATE_EXCEPTION, errorMsg, null);
                    }
                    return;
                }

                // A reply starting with "<!DOCTYPE", or with anything other than "{", is treated
                // as an HTML page. For example, "[]" is rejected here.
                if (response != null && (response.trim().startsWith("<!DOCTYPE") || !response.trim().startsWith("{"))) {
                    errorMsg =  "更新接口错误，返回html页面#" + SsjjFNUtility.getNM(context) + "#：" + fullpath + "\n\n" + response;
                    LogUtil.e(errorMsg);

                    StatManager.getInstance().sendEvent(context, "fn_update", "error", "check_update_error#" + errorMsg);

                    if (listener != null) {
                        listener.onCallback(CODE_CHECK_UPDATE_EXCEPTION, errorMsg, null);
                    }
                    return;
                }
            } catch (Exception e) {
                // An exception during these checks is only printed, and processing falls through
                // to parsing the reply.
                e.printStackTrace();
            }

            // Defaults to no update. The item is always attached under "item", but savePath is
            // added only when hasNewVersion is true. So an up-to-date reply yields code 1 with the
            // item and no savePath.
            int resultCode = CODE_CHECK_NO_UPDATE;
            String errMsg = "";
            FNDownloadItem downItem = new FNDownloadItem(context, response);

            SsjjFNParams data = new SsjjFNParams();
            if (downItem.hasNewVersion()) {
                resultCode = CODE_CHECK_HAS_UPDATE;
                data.put("savePath", downItem.getApkPath());
            }
            data.putObj("item", downItem);

            if (listener != null) {
                listener.onCallback(resultCode, errMsg, data);
            }
        }

        /**
         * Runs on the main thread once doInBackground returns, and is not called for a cancelled
         * task.
         */
        protected void onPostExecute(String response) {
            handleResult(response);
        }

        @Override
        protected String doInBackground(String... params) {
            return requestUpdateInfo(params);
        }
    }
}

/*
 * Runs the system permission prompt for PermissionMgr and reports the outcome back to it.
 * PermissionMgr starts this activity with a request code and the permissions still missing.
 * handleIntent asks the system for them, and onRequestPermissionsResult splits the answers into
 * granted and denied. After a denial, if the pending GrantHelper wants it, a GrantDialog offers to
 * open the app's settings page, and onResume re-checks the denied list when the user returns. The
 * result paths end in dispatchGranted or dispatchDenied with the same request code, mostly
 * followed by finish.
 */
package com.lanvelor.fnsdk.core.util.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanvelor.fnsdk.core.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FNGrantActivity extends Activity {

    /**
     * Permissions the system reported as denied for the current request; rebuilt on each result
     * and trimmed in onResume as the user enables them in settings.
     */
    private ArrayList<String> deniedPermissions;
    private boolean waitingForSettings = false;//打开设置页面
    /**
     * Request code saved when the settings page is opened, so onResume can dispatch to the right
     * pending request; -1 means none.
     */
    private int requestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate so they apply before any content
        // is attached to the window.
        setupWindow();// 隐藏标题栏
        hideSystemUi();// 隐藏系统栏
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system recreated this activity; the original request is not
        // resumed and the activity just closes.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            //被回收后重建时直接关闭
            finish();
        }
    }

    /**
     * 隐藏标题栏
     */
    protected void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 隐藏系统栏
     */
    @SuppressLint("NewApi")
    protected void hideSystemUi() {
        try {
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
                getWindow().getDecorView().setSystemUiVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT >= 19) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Acts only when the user returns from the settings page opened by the dialog:
        // onRequestPermissionsResult filled deniedPermissions, and onSettingsClicked set
        // requestCode and waitingForSettings.
        if (waitingForSettings && deniedPermissions != null && deniedPermissions.size() > 0
                && requestCode != -1) {
            // Cleared first so a later resume does not dispatch the same request again.
            waitingForSettings = false;
            LogUtil.i("##onResume before settings, denied permissions size: " + deniedPermissions.size());
            List<String> grantedPermissions = new LinkedList<String>();
            for (String perm : deniedPermissions) {
                // Re-checks each previously denied permission; for example, if two were denied and
                // one was enabled in settings, one remains and onDenied receives just that one.
                if (PermissionMgr.getInstance().checkSelfPermission(this, perm)) {
                    grantedPermissions.add(perm);
                }
            }
            deniedPermissions.removeAll(grantedPermissions);
            LogUtil.i("##onResume after settings, denied permissions size: " + deniedPermissions.size());

            if (deniedPermissions.size() > 0) {
                PermissionMgr.getInstance().dispatchDenied(requestCode, deniedPermissions.toArray(new String[deniedPermissions.size()]));
            } else {
                PermissionMgr.getInstance().dispatchGranted(requestCode);
            }

            finish();
        }
    }

    /**
     * Reads the request built by PermissionMgr.requestViaActivity; the extra keys must match the
     * ones it writes.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }

        try {
            int requestCode = intent.getIntExtra("requestCode", -1);
            ArrayList<String> permissions = intent.getStringArrayListExtra("requestPermission");

            if (permissions != null && permissions.size() != 0) {
                LogUtil.i("Start request permissions...");
                String[] requestPermissions = permissions.toArray(new String[permissions.size()]);
                // The answer arrives in onRequestPermissionsResult with the same request code.
                PermissionMgr.getInstance().requestPermissionsNow(this, requestPermissions, requestCode);
            } else {
                // Nothing to ask for, so the pending request is reported as granted straight away.
                PermissionMgr.getInstance().dispatchGranted(requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }


    /**
     * grantResults runs parallel to permissions, so index i gives the outcome for permissions[i];
     * every non-granted entry goes into deniedPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.i("Hook request result, requestCode=" + requestCode);
        if (deniedPermissions != null) {
            deniedPermissions.clear();
        }

        deniedPermissions = new ArrayList<String>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(perm);
            }
        }

        if (deniedPermissions.size() > 0) {
            // The helper registered for this code decides whether to show the settings dialog; if
            // it is gone or declines, the denial is dispatched at once.
            GrantHelper bean = PermissionMgr.getInstance().getPendingHelper(requestCode);
            if (bean != null && bean.needShowCustomRequestDialog()) {
                LogUtil.i("Show custom request permission dialog");
                showCustomDialog(requestCode, bean, deniedPermissions.toArray(new String[deniedPermissions.size()]));
            } else {
                PermissionMgr.getInstance().dispatchDenied(requestCode, deniedPermissions.toArray(new String[deniedPermissions.size()]));
                finish();
            }
        } else {
            PermissionMgr.getInstance().dispatchGranted(requestCode);
            finish();
        }


    }

    /**
     * Starts from built-in title, message and button texts and replaces each one the helper
     * returns as non-empty; cancel dispatches the denial, while settings opens the settings page
     * and leaves onResume to report.
     */
    private void showCustomDialog(final int requestCode, GrantHelper bean, final String[] permissions) {

        String mTitle = "权限申请";
        String mContent = "为保证游戏正常运行，请开启相应权限，否则可能会影响游戏的正常运行。";
        String negativeText = "取消";
        String okText = "去设置";

        if (bean != null) {
            if (!TextUtils.isEmpty(bean.title(permissions)))
                mTitle = bean.title(permissions);
            if (!TextUtils.isEmpty(bean.rationale(permissions)))
                mContent = bean.rationale(permissions);
            if (!TextUtils.isEmpty(bean.btnCancel()))
                negativeText = bean.btnCancel();
            if (!TextUtils.isEmpty(bean.btnOk()))
                okText = bean.btnOk();
        }

        GrantDialog  dialog = new GrantDialog(this) {
            @Override
            void onCancelClicked() {
                dismiss();
                PermissionMgr.getInstance().dispatchDenied(requestCode, permissions);
                FNGrantActivity.this.finish();
            }

            @Override
            void onSettingsClicked() {
                dismiss();
                // Saved on the activity so onResume can dispatch to this request after the
                // settings page closes.
                FNGrantActivity.this.requestCode = requestCode;

                waitingForSettings = openAppSettings(FNGrantActivity.this);

                // If the settings page could not be opened there is nothing to wait for, so the
                // denial is reported now.
                if (!waitingForSettings) {
                    PermissionMgr.getInstance().dispatchDenied(requestCode, permissions);
                    FNGrantActivity.this.finish();
                }
            }
        };
        dialog.title(mTitle).message(mContent).btnCancel(negativeText).btnOk(okText).show();

    }

    @Override
    public void finish() {
        // Disables the closing animation, matching the zero transition PermissionMgr applies when
        // it starts this activity.
        overridePendingTransition(0, 0);
        super.finish();
    }


    /**
     * 打开应用程序详情设置界面
     *
     * @param context 上下文环境
     */
    private boolean openAppSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}

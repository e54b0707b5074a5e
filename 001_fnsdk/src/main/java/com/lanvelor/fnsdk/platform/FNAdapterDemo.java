/*
 * Simulates a platform SDK for testing. Each adapter call logs its name, and login, payment, init,
 * update and exit show a dialog whose buttons let a tester choose which callback the game
 * receives. init must run first: it stores the activity that many later toasts and dialogs use,
 * rebuilds the set of SsjjFNAdapter method names by reflection, and clears the on-disk test log.
 * log sends every call to logcat, while writeLog keeps only calls whose first word is an adapter
 * method name and adds them to both the test file and logBuffer, which the exit dialog shows.
 * createUser builds the chosen test user and saves its index in shared preferences for the next
 * login's quick button.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.update.FNUpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk适配器示例
 */
public class FNAdapterDemo extends SsjjFNAdapter {

    /**
     * Test log directory on external storage; logFileName is appended directly, so the trailing
     * slash is needed to form the path of test.0 inside it.
     */
    private final String logDir = Environment.getExternalStorageDirectory().toString() + "/fnsdk/test/";
    private final String logFileName = "test.0";
    /**
     * Lines recorded by writeLog during this run, shown by showPlatformExitDialog; init replaces
     * it so each init starts an empty record.
     */
    private StringBuilder logBuffer = new StringBuilder(1024);

    /**
     * Names of public SsjjFNAdapter methods, filled by loadAdapterMethodNames in init; while the
     * set is empty, writeLog records nothing.
     */
    private Set<String> adapterMethodNames = new HashSet<>();
    /**
     * The two-entry initial values are replaced by the static block below before any instance
     * exists.
     */
    static String[] userNames = new String[]{"fn_user_01", "fn_user_02"};
    private static String[] userIds = new String[]{"fnuid0001", "fnuid0002"};

    static {
        // Builds 200 parallel test accounts where index i gives the name and uid, e.g. i = 0 gives
        // fn_user_01 and fnuid0001, and i = 99 gives fn_user_100 and fnuid0100, since %02d only
        // pads and never truncates. Both arrays must keep the same length because createUser
        // indexes them together.
        int size = 200;
        userNames = new String[size];
        userIds = new String[size];
        for (int i = 0; i < size; i++) {
            userNames[i] = String.format("fn_user_%02d", i + 1);
            userIds[i] = String.format("fnuid%04d", i + 1);
        }

    }

    /**
     * Set only inside init's UI runnable; many methods below toast or build dialogs with this
     * field rather than their argument, so they rely on init having run.
     */
    Activity activity;

    SsjjFNUserListener userListener;
    /**
     * Uid of the last chosen or reported user, passed along in the server, role and level reports.
     */
    String currentUid;

    FNAdapterDemo() {

        // Copies the demo ids into FNConfig; createUser later puts fn_platformId and fn_gameId
        // into each user's ext JSON.
        FNConfig.fn_gameId = FNConfigDemo.fn_gameId;
        FNConfig.fn_platformId = FNConfigDemo.fn_platformId;
        FNConfig.fn_platformTag = FNConfigDemo.fn_platformTag;
    }

    /**
     * 是否支持这个方法
     */
    @Override
    public boolean isSurportFunc(String funcTag) {
        //支持切换用户:support switch user;
        //支持注销:support logout;
        //支持用户中心:support user center;
        //支持游戏中心:support game center;
        //支持浮点:support float bar;
        //支持隐藏浮点:support hide float bar;
        //支持论坛:support bbs;
        //支持退出对话框:support show exit dialog;
        boolean supported = isIn(funcTag, SsjjFNTag.FUNC_switchUser,
                SsjjFNTag.FUNC_logout, SsjjFNTag.FUNC_showUserCenter, SsjjFNTag.FUNC_showGameCenter,
                SsjjFNTag.FUNC_showFloatBar, SsjjFNTag.FUNC_hideFloatBar, SsjjFNTag.FUNC_showBBS,
                SsjjFNTag.FUNC_showPlatformExitDialog);
        // The result comes from isIn over the eight tags listed above. Because writeLog keeps the
        // text before the first space, the file line for this call reads isSurportFunc(tag) with
        // the tag included.
        log("isSurportFunc(" + funcTag + ") = " + supported);
        return supported;
    }

    @Override
    public boolean invoke(final Activity activity, String funcName, SsjjFNParams params, SsjjFNListener listener) {
        // Passes named calls to the base adapter unchanged.
        return super.invoke(activity, funcName, params, listener);
    }

    @Override
    public void init(Activity activity, SsjjFNInitListener listener) {
        // Order matters: the buffer is replaced and the method-name set is rebuilt (which deletes
        // the log file) before the first log call, so init becomes the first line of a fresh file
        // and of the new buffer.
        logBuffer = new StringBuilder(2048);//每次初始化，清空buffer
        loadAdapterMethodNames(activity);
        // The separator line is not an adapter method name, so it reaches logcat only.
        log("============================");
        log("init");

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Stored inside the UI runnable; if init is called off the UI thread, calls made
                // before this runnable runs still see the previous or null activity.
                FNAdapterDemo.this.activity = activity;

                SsjjFNLogManager.getInstance().logAppOpen(activity);

                AlertDialog.Builder dialog = DemoUtil.getDialog(activity);
                dialog.setTitle("初始化接口 init();");
                dialog.setMessage("\n初始化\n" );
                dialog.setPositiveButton("初始化成功", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "初始化成功", Toast.LENGTH_SHORT).show();
                        // Success and failure both dismiss first; with a null listener only the
                        // toast appears.
                        if (listener != null) {
                            listener.onSucceed();
                        }
                    }

                });
                dialog.setNegativeButton("初始化失败", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "初始化失败", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onFailed("");
                        }
                    }
                });
                AlertDialog dialog2 = dialog.create();
                dialog2.show();

                // Started with the dialog just shown and the same listener the buttons notify; the
                // first argument is this Runnable, not the adapter.
                new CountdownThread(this, activity, dialog2, listener).start();

            }
        });

    }

    @Override
    public void login(final Activity activity) {
        log("login");
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 日志记录：开启登录操作
                SsjjFNLogManager.getInstance().logBeforeLogin();

                AlertDialog.Builder dialog = DemoUtil.getDialog(activity);
                dialog.setTitle("登录接口 login();");
                // Picking a name index builds that user, records its uid and reports success;
                // createUser also saves the index for next time's quick-login button.
                dialog.setItems(userNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                        SsjjFNUser user = createUser(activity, which);
                        currentUid = user.uid;
                        if (userListener != null) {
                            userListener.onLoginSucceed(user);
                        }
                    }
                });
                dialog.setNegativeButton("登录失败", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                        if (userListener != null) {
                            userListener.onLoginFailed("登录失败");
                        }
                    }
                });
                // Here the positive button is the cancel path and the negative button the failure
                // path; each reports through the userListener set by setUserListener.
                dialog.setPositiveButton("登录取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "登录取消", Toast.LENGTH_SHORT).show();
                        if (userListener != null) {
                            userListener.onLoginCancel();
                        }
                    }

                });

                // Reads the index saved by the last createUser, defaulting to 0 (fn_user_01), for
                // the quick-login neutral button.
                SharedPreferences preferences = activity.getSharedPreferences("fntest", Context.MODE_PRIVATE);
                int which = preferences.getInt("name_which", 0);
                // Building the user here also writes the same index back to preferences, and this
                // user object is reused if the neutral button is pressed.
                SsjjFNUser user = createUser(activity, which);

                dialog.setNeutralButton("登陆账号：\n" + user.name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                        currentUid = user.uid;
                        if (userListener != null) {
                            userListener.onLoginSucceed(user);
                        }
                    }
                });

                dialog.create().show();
            }
        });
    }

    /**
     * 创建测试用户，并记住本次选择的账号
     */
    final SsjjFNUser createUser(Activity activity, int which) {
        // which must be within 0 to 199, the size of both arrays, or the lookup throws.
        String name = userNames[which];
        String uid = userIds[which];
        JSONObject ext = new JSONObject();
        try {
            ext.put("uid", uid);
            ext.put("name", name);

            // token: 登录认证信息
            String token = SsjjFNUtility.md5(uid + name);
            // The token is the MD5 of uid followed by name, e.g. for index 0 the input string is
            // fnuid0001fn_user_01.
            ext.put("token", token);
            ext.put("fnpid", FNConfig.fn_platformId);
            ext.put("fngid", FNConfig.fn_gameId);

        } catch (JSONException e) {
            // A JSON error is only printed; the user is still returned with whatever fields were
            // already added.
            e.printStackTrace();
        }
        SsjjFNUser user = new SsjjFNUser();
        user.uid = uid;
        user.name = name;
        // ext carries uid, name, token and both config ids as one JSON string.
        user.ext = ext.toString();

        SharedPreferences preferences = activity.getSharedPreferences("fntest", Context.MODE_PRIVATE);
        // commit writes synchronously, so the saved index is in place when the next login reads
        // it.
        preferences.edit().putInt("name_which", which).commit();
        return user;
    }

    @Override
    public void switchUser(final Activity activity) {
        // Unlike login and pay, this builds the dialog directly without runOnUiThread, so callers
        // must already be on the UI thread.
        log("switchUser");

        AlertDialog.Builder dialog = DemoUtil.getDialog(activity);
        dialog.setTitle("切换帐号接口 switchUser();");
        dialog.setItems(userNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(activity, "切换帐号并登录成功", Toast.LENGTH_SHORT).show();

                SsjjFNUser user = createUser(activity, which);
                currentUid = user.uid;
                // Only a list selection reaches the listener, through onSwitchUser; the failure
                // and cancel buttons just toast.
                if (userListener != null) {
                    userListener.onSwitchUser(user);
                }
            }
        });
        dialog.setNegativeButton("切换失败", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(activity, "切换失败执行，无回调", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setNeutralButton("切换取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(activity, "切换取消执行，无回调", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.create().show();
    }

    @Override
    public void setUserListener(SsjjFNUserListener userListener) {
        log("setUserListener");
        // Holds a single listener: a later call replaces the earlier one, and login, switchUser
        // and logout notify whichever listener is set when the button is pressed.
        this.userListener = userListener;
    }

    @Override
    public void pay(final Activity activity, SsjjFNProduct product, final SsjjFNPayListener listener) {
        // The product text follows a space, so writeLog records only the word pay for this call.
        log("pay " + product);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder dialog = DemoUtil.getDialog(activity);
                dialog.setTitle("充值接口 pay();");
                // Concatenation turns a null product into the text null; a single leading newline
                // is dropped so the message does not open with a blank line.
                String message = product + "";
                if (message.charAt(0) == '\n') {
                    message = message.substring(1);
                }
                dialog.setMessage(message);
                // The three buttons map to onSucceed, to onFailed with an empty reason and to
                // onCancel; the listener may be null.
                dialog.setPositiveButton("充值成功", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "充值成功", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onSucceed();
                        }
                    }
                });
                dialog.setNegativeButton("充值失败", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "充值失败", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onFailed("");
                        }
                    }
                });
                dialog.setNeutralButton("充值取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(activity, "充值取消", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });

                dialog.create().show();
            }
        });
    }

    @Override
    public void showBBS(Activity activity) {
        log("showBBS");

        // Uses the activity stored by init, not the argument; the other show and hide methods
        // below do the same.
        Toast.makeText(this.activity, "打开论坛", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void logLoginFinish(String uid) {
        log("logLoginFinish");
        String message = "";
        message = message + "uid = " + uid;
        log(message);
        // Fills currentUid only when no user was picked through a dialog, so a uid chosen by login
        // or switchUser takes precedence over the reported one.
        if (currentUid == null || currentUid.equals("")) {
            currentUid = uid;
        }
        Toast.makeText(activity, "登录成功日志\n" + message, Toast.LENGTH_SHORT).show();

        // 登录结果上报
        SsjjFNLogManager.getInstance().logLoginFinish(uid);
    }

    @Override
    public void logSelectServer(String roleLevel, String userName, String serverId) {
        log("logSelectServer");
        String message = "";
        message = message + "\nroleLevel = " + roleLevel;
        message = message + "\nuserName = " + userName;
        message = message + "\nserverId = " + serverId;
        // Each field starts with a newline, so log tags every line in logcat, while writeLog skips
        // this message because its first word is not a method name; only the earlier
        // logSelectServer line is recorded.
        log(message);

        // Toasts and then reports; the report also carries currentUid, so it reflects the last
        // login rather than any argument.
        Toast.makeText(activity, "选服成功日志\n" + message, Toast.LENGTH_SHORT).show();

        // 选服结果上报
        SsjjFNLogManager.getInstance().logSelectServer(roleLevel, currentUid, userName, serverId);
    }

    @Override
    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
        log("logCreateRole");
        String message = "";
        message = message + "\nroleId = " + roleId;
        message = message + "\nroleName = " + roleName;
        message = message + "\nserverId = " + serverId;
        message = message + "\nserverName = " + serverName;
        log(message);

        // The report sends roleName, currentUid and serverId; roleId and serverName appear only in
        // the log and the toast.
        Toast.makeText(activity, "创建角色日志\n" + message, Toast.LENGTH_SHORT).show();

        // 创建角色结果上报
        SsjjFNLogManager.getInstance().logCreateRole(roleName, currentUid, serverId);
    }

    @Override
    public void logRoleLevel(String roleLevel, String serverId) {
        log("logRoleLevel");
        String message = "";
        message = message + "\nroleLevel = " + roleLevel;
        message = message + "\nserverId = " + serverId;
        log(message);

        // Reported with currentUid as the user.
        Toast.makeText(activity, "角色升级日志\n" + message, Toast.LENGTH_SHORT).show();

        // 角色升级结果上报
        SsjjFNLogManager.getInstance().logRoleLevel(roleLevel, currentUid, serverId);
    }

    @Override
    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        // All five fields go into one line, yet writeLog records only logEnterGame; this method
        // toasts but sends no SsjjFNLogManager report.
        log("logEnterGame " + roleId + ", " + roleName + ", " + roleLevel + ", " + serverId + ", " + serverName);
        String message = "";
        message = message + "\nroleId = " + roleId;
        message = message + "\nroleName = " + roleName;
        message = message + "\nroleLevel = " + roleLevel;
        message = message + "\nserverId = " + serverId;
        message = message + "\nserverName = " + serverName;
        log(message);

        Toast.makeText(activity, "进入游戏日志\n" + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void logout(Activity activity) {
        log("logout");

        // Toasts with the stored activity and then calls onLogout; currentUid is left unchanged.
        Toast.makeText(this.activity, "注销", Toast.LENGTH_SHORT).show();
        if (userListener != null) {
            userListener.onLogout();
        }
    }

    @Override
    public void showUserCenter(Activity activity) {
        log("showUserCenter");

        Toast.makeText(this.activity, "打开个人中心", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showGameCenter(Activity activity) {
        log("showGameCenter");

        Toast.makeText(this.activity, "打开游戏中心", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showFloatBar(Activity activity) {
        log("showFloatBar");

        Toast.makeText(this.activity, "显示悬浮窗", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideFloatBar(Activity activity) {
        log("hideFloatBar");

        Toast.makeText(this.activity, "隐藏悬浮窗", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void exit(SsjjFNExitListener listener) {
        log("exit");
        // Completes synchronously: onCompleted is called right after the toast.
        Toast.makeText(activity, "退出释放sdk资源", Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public void showPlatformExitDialog(final SsjjFNExitDialogListener listener) {
        log("showPlatformExitDialog");
        AlertDialog.Builder dialog = DemoUtil.getDialog(activity);
        dialog.setTitle("退出对话框接口 showPlatformExitDialog();");

        // Shows every line recorded since the last init, so the tester can see which adapter calls
        // this run made.
        String rawMessage = "本次运行调用到的接口：\n" + logBuffer;
        SpannableString message = new SpannableString(rawMessage);
        // AbsoluteSizeSpan with dip set to true applies 12 dp text across the whole message, from
        // index 0 to its length.
        message.setSpan(new AbsoluteSizeSpan(12, true), 0, rawMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.setMessage(message);

        dialog.setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(activity, "确定退出", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onExit();
                }
            }
        });
        dialog.setNegativeButton("取消退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(activity, "取消退出", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog.create().show();
    }

    /**
     * Not an override. It simulates update-check results by sending the chosen FNUpdateManager
     * code to a generic listener, with an empty message and fresh params each time.
     */
    public void checkUpdate(Activity activity, final SsjjFNListener listener) {
        log("checkUpdate");

        AlertDialog.Builder dialog = DemoUtil.getDialog(this.activity);
        dialog.setTitle("更新接口 checkUpdate;");

        // Item order must match the switch below: index 0 maps to CANCEL_FORCE_UPDATE, and so on
        // up to index 10 for START_FORCE_UPDATE.
        String[] items = {"取消强更（必接）", "取消非强更（非必接）",
                "下载成功，更新成功（非必接）", "检查新版本失败！（非必接）", "下载过程中失败！（非必接）",
                "下载过程失败后，再次下载。（非必接）", "下载成功后，apk解析失败!（非必接）",
                "弹出非强更页面（非必接）", "弹出强更页面（非必接）",
                "点击下载按钮，开始非强更下载（非必接）", "点击下载按钮，开始强更下载（非必接）"};
        // The positive button covers the no-update result, which is outside the list.
        dialog.setPositiveButton("onNotNewVersion 无新版本",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onCallback(FNUpdateManager.NO_UPDATE, "", new SsjjFNParams());
                    }
                });
        dialog.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With a null listener, a selection only dismisses the dialog.
                if (listener == null) {
                    return;
                }

                switch (which) {
                    case 0: {
                        listener.onCallback(FNUpdateManager.CANCEL_FORCE_UPDATE, "", new SsjjFNParams());
                        break;
                    }
                    case 1: {
                        listener.onCallback(FNUpdateManager.CANCEL_NORMAL_UPDATE, "", new SsjjFNParams());
                        break;
                    }
                    case 2: {
                        listener.onCallback(FNUpdateManager.UPDATE_FINISH_SUCCESS, "", new SsjjFNParams());
                        break;
                    }
                    case 3: {
                        listener.onCallback(FNUpdateManager.CHECK_UPDATE_FAIL, "", new SsjjFNParams());
                        break;
                    }
                    case 4: {
                        listener.onCallback(FNUpdateManager.UPDATING_FAIL, "", new SsjjFNParams());
                        break;
                    }
                    case 5: {
                        listener.onCallback(FNUpdateManager.UPDATE_FAIL_CONTINUE, "", new SsjjFNParams());
                        break;
                    }
                    case 6: {
                        listener.onCallback(FNUpdateManager.UPDATE_FINISH_FAIL, "", new SsjjFNParams());
                        break;
                    }
                    case 7: {
                        listener.onCallback(FNUpdateManager.HAS_NORMAL_UPDATE, "", new SsjjFNParams());
                        break;
                    }
                    case 8: {
                        listener.onCallback(FNUpdateManager.HAS_FORCE_UPDATE, "", new SsjjFNParams());
                        break;
                    }
                    case 9: {
                        listener.onCallback(FNUpdateManager.START_NORMAL_UPDATE, "", new SsjjFNParams());
                        break;
                    }
                    case 10: {
                        listener.onCallback(FNUpdateManager.START_FORCE_UPDATE, "", new SsjjFNParams());
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        dialog.create().show();
    }

    @Override
    public void checkAndUpdateVersion(final Activity activity, final SsjjFNUpdateListener listener) {
        log("checkAndUpdateVersion");

        AlertDialog.Builder dialog = DemoUtil.getDialog(this.activity);
        dialog.setTitle("更新接口 checkAndUpdateVersion();");

        // Eight items at indices 0 to 7, each mapped by the switch below to one
        // SsjjFNUpdateListener callback; onException gets an empty message.
        String[] items = {"onCancelForceUpdate 取消强制更新", "onCancelNormalUpdate 取消非强制更新", "onForceUpdateLoading 正在强制更新",
                "onNormalUpdateLoading 正在非强制更新", "onCheckVersionFailure 检查更新失败", "onNetWorkError 网络错误",
                "onException 更新异常", "onNotSDCard 无SD卡"};
        dialog.setPositiveButton("onNotNewVersion 无新版本",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onNotNewVersion();
                    }
                });
        dialog.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener == null) {
                    return;
                }

                switch (which) {
                    case 0: {
                        listener.onCancelForceUpdate();
                        break;
                    }
                    case 1: {
                        listener.onCancelNormalUpdate();
                        break;
                    }
                    case 2: {
                        listener.onForceUpdateLoading();
                        break;
                    }
                    case 3: {
                        listener.onNormalUpdateLoading();
                        break;
                    }
                    case 4: {
                        listener.onCheckVersionFailure();
                        break;
                    }
                    case 5: {
                        listener.onNetWorkError();
                        break;
                    }
                    case 6: {
                        listener.onException("");
                        break;
                    }
                    case 7: {
                        listener.onNotSDCard();
                        break;
                    }
                    case 9: {
                        listener.onNotNewVersion();
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        dialog.create().show();
    }

    @Override
    public void onStart() {
        // The lifecycle hooks only log, but their names are public adapter methods, so each call
        // is also written to the test file and the buffer.
        log("onStart");
    }

    @Override
    public void onRestart() {
        log("onRestart");
    }

    @Override
    public void onResume() {
        log("onResume");
    }

    @Override
    public void onPause() {
        log("onPause");
    }

    @Override
    public void onStop() {
        log("onStop");
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
    }

    @Override
    public void onNewIntent(Intent intent) {
        log("onNewIntent");
    }


    void log(String message) {
        // writeLog receives the raw message first, before newlines are rewritten. Each embedded
        // newline then gets the prefix again, e.g. a newline followed by roleId = 1 becomes a
        // newline followed by fnsdk: [demo]: roleId = 1, so every logcat line stays tagged.
        writeLog(message);
        // A null message is shown as the text null in logcat.
        if (message == null) {
            message = "null";
        } else {
            message = message.replace("\n", "\nfnsdk: [demo]: ");
        }
        Log.i("fnsdk", "fnsdk: [demo]: " + message);
    }

    // 只记录适配器接口的调用，追加到测试文件并保存到本次运行的记录中
    void writeLog(String message) {
        // Keeps the first space-separated word, then checks the part before any parenthesis. For
        // example, pay followed by product text becomes pay, and isSurportFunc(tag) = true is
        // recorded as isSurportFunc(tag) after matching isSurportFunc.
        message = message.split(" ")[0];
        boolean isAdapterMethod = adapterMethodNames.contains(message.split("\\(")[0]);
        if (isAdapterMethod) {
            {
                File dir = new File(logDir);
                // The directory and file are created on demand, so the first call after
                // deleteLogFile starts a new file.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(logDir + logFileName);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String current = "";

                try {
                    FileInputStream fin = new FileInputStream(file);
                    // available() on the file stream is taken as the whole file size, and the
                    // contents are read into one buffer and decoded as UTF-8.
                    int length = fin.available();
                    byte[] buffer = new byte[length];
                    fin.read(buffer);
                    current = new String(buffer, "utf-8");
                    fin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The h:m:s pattern gives a 12-hour time without padding or an AM/PM marker, e.g.
                // 3:05:09 in the afternoon is written 3:5:9.
                SimpleDateFormat sdf = new SimpleDateFormat("h:m:s");
                String line = sdf.format(new Date()) + " " + message + "\n";
                // The same line goes to the run buffer for the exit dialog and to the file
                // contents.
                logBuffer.append(line);
                current += line;
                try {
                    // The file is rewritten in full with its old contents plus the new line, which
                    // is how appending is done here.
                    FileOutputStream fout = new FileOutputStream(file);
                    byte[] bytes = current.getBytes("utf-8");
                    fout.write(bytes);
                    fout.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called only from loadAdapterMethodNames, so the file is cleared on each init.
     */
    private void deleteLogFile() {
        String path = logDir + logFileName;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    private void loadAdapterMethodNames(Activity activity) {
        // getMethods returns public methods including inherited ones, so Object's names are
        // removed next; matching is by name, so overloads count once.
        Method[] methods = SsjjFNAdapter.class.getMethods();
        adapterMethodNames = new HashSet<String>();
        for (Method method : methods) {
            adapterMethodNames.add(method.getName());
        }

        methods = Object.class.getMethods();
        Set<String> objectMethodNames = new HashSet<String>();
        for (Method method : methods) {
            objectMethodNames.add(method.getName());
        }
        // Removes names such as toString and equals so that messages starting with those words are
        // not recorded.
        adapterMethodNames.removeAll(objectMethodNames);

        // isIn and share are excluded by hand, so calls logged under those names are not written.
        adapterMethodNames.remove("isIn");
        adapterMethodNames.remove("share");

        // Deleting here, before init logs anything, makes each init start a fresh file.
        deleteLogFile();
    }
}

/*
 * Stands in for the game-facing adapter and fans each SDK call out to one platform adapter and to
 * plugin adapters that loadPlugins builds by reflection from a configured name list. Most
 * forwarding methods call the platform adapter first and then every plugin in list order inside
 * one try block, so an exception from one adapter skips the rest for that call. init must run
 * first: it stores the activity, reloads the plugins and initializes them once. Login and pay are
 * first checked against SsjjFNConfig and refused with a dialog when closed. logLoginFinish and
 * logEnterGame record the uid and role that later share links carry, and the role and server calls
 * warn when made before logLoginFinish.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.cz.SsjjFNDjPayManager;
import com.lanvelor.fnsdk.core.entity.LoginData;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListenerImpl;
import com.lanvelor.fnsdk.core.share.FNShare;
import com.lanvelor.fnsdk.core.share.process.ShareManager;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * 内部类，SsjjFNAdapter 主类的 代理类
 */
class SsjjFNCompositeAdapter extends SsjjFNAdapter {

    // 平台基础适配器
    private SsjjFNAdapter platformAdapter = null;

    /**
     * Sets the adapter that every forwarded call reaches before the plugins; most methods use it
     * without a null check, so it needs to be set before init and the other calls.
     */
    public void setSsjjFNAdapter(SsjjFNAdapter adapter) {
        platformAdapter = adapter;
    }

    public SsjjFNAdapter getSsjjFNAdapter() {
        return platformAdapter;
    }

    /**
     * Plugin adapters in the order their names appear in the configured list; rebuilt by each init
     * through loadPlugins and walked after the platform adapter on forwarded calls.
     */
    private final List<SsjjFNAdapter> pluginAdapters = new ArrayList<SsjjFNAdapter>();

    /**
     * Stored by init and used later by onNewIntent, exit and logEnterGame; it stays null until
     * init runs.
     */
    private Activity activity;

    /**
     * Guards initPlugins so plugins are initialized at most once per loadPlugins; loadPlugins
     * resets it to false.
     */
    private boolean pluginsLoaded = false;

    /**
     * init calls this from both platform init callbacks and again right after the platform init
     * call returns. The flag is set before the loop, so whichever call comes first initializes the
     * plugins and the later ones return at once; a plugin whose init throws is printed and the
     * loop moves on to the next one.
     */
    private void initPlugins(Activity activity) {
        if (pluginsLoaded) return;

        pluginsLoaded = true;

        for (final SsjjFNAdapter plugin : pluginAdapters) {

            try {
                plugin.init(activity, new SsjjFNInitListener() {
                    @Override
                    public void onSucceed() {

                    }

                    @Override
                    public void onFailed(String msg) {
                        // Plugin init failures are only logged with the plugin's name; they are
                        // not passed to the caller's init listener.
                        TLog.log(102, plugin.platformName + ":" + msg);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the plugin list. The string resource fn_plugin_tool_list is read first, and the
     * assets file is read only when the resource gives no items. Entries are split on "|", e.g.
     * "a|b" loads com.lanvelor.fnsdk.tool.a.FNToolAdapter and com.lanvelor.fnsdk.tool.b.FNToolAdapter.
     */
    private void loadPlugins(Activity activity) {
        // Clearing both the list and the flag lets a repeated init rebuild the plugins from
        // scratch and initialize them again.
        pluginAdapters.clear();
        pluginsLoaded = false;

        String[] items = null;
        try {
            // 优先从 string 里读取列表
            int id = SsjjFNUtility.getStringId(activity, "fn_plugin_tool_list");
            // A non-positive id or a blank string leaves items null, so the assets list is tried
            // next.
            if (id > 0) {
                String str = activity.getText(id).toString();
                if (str.trim().length() > 0) items = str.split("\\|");
            }

            // 再从 assets 下读取列表
            if (items == null || items.length == 0) {
                String tool_file = "fnres/fn_plugin_tool.list"; // assets 目录下的文件
                String str = SsjjFNUtility.readTextFromAssets(activity, tool_file);
                if (str != null && str.trim().length() > 0) {
                    items = str.split("\\|");
                }
            }

        } catch (Exception e) {
            LogUtil.e("plugin tool err: " + e.getMessage());
        }

        // Names are used exactly as split, so spaces or line breaks around a separator stay part
        // of the class name; a name whose class fails to load or construct is logged and skipped
        // while the rest still load.
        if (items != null && items.length > 0) {
            for (String item : items) {
                String className = "com.lanvelor.fnsdk.tool." + item + ".FNToolAdapter";
                try {
                    Class<?> cls = Class.forName(className);
                    Constructor<?> cons = cls.getConstructor();
                    SsjjFNAdapter adapter = (SsjjFNAdapter) cons.newInstance();
                    // The adapter is added before its id is read, so if reading FNToolConfig
                    // throws it stays in the list but is not registered with SsjjFNCfg2.
                    pluginAdapters.add(adapter);

                    adapter.platformName = item;
                    adapter.platformId = (String) RefUtil.getStaticField("com.lanvelor.fnsdk.tool." + item + ".FNToolConfig", "fn_pluginId");

                    // Registers the plugin with SsjjFNCfg2 under the id taken from the static
                    // field fn_pluginId of its FNToolConfig class.
                    SsjjFNCfg2.getInstance().add(adapter.platformId, adapter);

                } catch (Exception e) {
                    LogUtil.e("plugin tool err: " + e.getMessage());
                    LogUtil.e("plugin tool not fount: " + className);
                }
            }
        }
    }

    /**
     * Order matters: SsjjFNCfg2 is initialized before plugins register with it, plugins are loaded
     * before the platform init so its callbacks can initialize them, and getCfg runs last. The
     * caller's listener follows only the platform adapter's result, and the time since startTime
     * is logged at the callback and at the end.
     */
    @Override
    public void init(final Activity activity, final SsjjFNInitListener listener) {
        LogUtil.log("init, lang = " + SsjjFNLang.TAG + "  sdkVersion = " + "3.1.2.0");
        this.activity = activity;

        final long startTime = System.currentTimeMillis();

        SsjjFNCfg2.getInstance().init(activity);

        loadPlugins(activity);

        if (platformAdapter != null) {
            platformAdapter.init(activity, new SsjjFNInitListener() {

                @Override
                public void onSucceed() {
                    TLog.log(100, "");

                    // If the platform init calls back synchronously, plugins are initialized here
                    // first; otherwise the call after the platform init does it and this one
                    // returns at once.
                    initPlugins(activity);

                    LogUtil.log("init cb succ " + (System.currentTimeMillis() - startTime) + "ms");

                    if (listener != null) {
                        listener.onSucceed();
                    }
                }

                @Override
                public void onFailed(String msg) {
                    initPlugins(activity);

                    LogUtil.log("init cb fail " + (System.currentTimeMillis() - startTime) + "ms " + msg);
                    TLog.log(101, msg);

                    if (listener != null) {
                        listener.onFailed(msg);
                    }
                }
            });
        }

        FNShare.getInstance().init(this.activity);

        // Plugins are initialized here even when the platform init has not yet reported back.
        initPlugins(activity);

        SsjjFNCfg2.getInstance().getCfg();

        LogUtil.log("plat init end " + (System.currentTimeMillis() - startTime) + "ms");
    }

    @Override
    public void onStart() {
        LogUtil.log("onStart");

        // onlineState is set to 1 in onStart, onResume and onRestart, and to 2 in onStop. onPause
        // leaves it unchanged.
        SsjjFNLogManager.getInstance().onlineState = SsjjFNLogManager.STATE_FOREGROUND;
        // Platform adapter, then plugins, then FNShare; the other lifecycle methods below keep the
        // same order, and an exception from any of them skips the ones after it.
        try {
            platformAdapter.onStart();
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onStart();
            }

            FNShare.getInstance().onStart();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        LogUtil.log("onResume");
        SsjjFNLogManager.getInstance().onlineState = SsjjFNLogManager.STATE_FOREGROUND;
        try {
            platformAdapter.onResume();
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onResume();
            }

            FNShare.getInstance().onResume();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRestart() {
        LogUtil.log("onRestart");
        SsjjFNLogManager.getInstance().onlineState = SsjjFNLogManager.STATE_FOREGROUND;
        try {
            platformAdapter.onRestart();
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onRestart();
            }

            FNShare.getInstance().onRestart();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        LogUtil.log("onPause");

        try {
            platformAdapter.onPause();
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onPause();
            }

            FNShare.getInstance().onPause();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        LogUtil.log("onStop");
        SsjjFNLogManager.getInstance().onlineState = SsjjFNLogManager.STATE_BACKGROUND;
        try {
            platformAdapter.onStop();
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onStop();
            }

            FNShare.getInstance().onStop();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.log("onDestroy");
        try {
            platformAdapter.onDestroy();
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onDestroy();
            }

            FNShare.getInstance().onDestroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.log("onNewIntent, " + intent);
        try {
            platformAdapter.onNewIntent(intent);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onNewIntent(intent);
            }

            FNShare.getInstance().onNewIntent(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // In its own try so the share link is posted even if forwarding the intent failed;
        // loginData stays null until logEnterGame has run.
        try {
            ShareManager.getInstance().postLink(activity, intent, loginData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.log("onSaveInstanceState, " + outState);
        // Unlike the other lifecycle calls, FNShare does not receive this one.
        try {
            platformAdapter.onSaveInstanceState(outState);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onSaveInstanceState(outState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Reset by login and set by logLoginFinish; checkLoginFinished only logs when it is false and
	 * never blocks a call.
	 */
	private boolean loginFinished = false;

    @Override
    public void login(final Activity activity) {
        LogUtil.log("login");
        loginFinished = false;

        // 走配置，如果登录被关闭，则返回错误提示
        try {
            // When the config reports login closed, the event is sent, the notice dialog is posted
            // to the UI thread and no adapter's login runs; the caller learns of it through
            // onLoginFailed once OK is tapped. A failure while reading the config is printed and
            // login goes ahead.
            if (SsjjFNConfig.getInstance().isDisabled(1)) {
                {
                    SsjjFNLogManager.getInstance().sendEvent(activity, SsjjFNLogManager.fnPlatId, "close_login", "");
                }

                String msg = "亲，系统维护，登录暂时关闭哦~~";
                // A configured non-blank message replaces the default notice.
                if (SsjjFNConfig.getInstance().loginItem.msg != null && SsjjFNConfig.getInstance().loginItem.msg.trim().length() > 0) {
                    msg = SsjjFNConfig.getInstance().loginItem.msg + "";
                }

                LogUtil.i("login close, " + msg);

                activity.runOnUiThread(new LoginDisabledDialog(this, activity, msg));
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside any try, so an exception from the platform adapter, or a missing one, ends login
        // here and reaches the caller.
        platformAdapter.login(activity);

        for (SsjjFNAdapter adapter : pluginAdapters) {
            adapter.login(activity);
        }
    }

    @Override
    public void switchUser(Activity activity) {
        LogUtil.log("switchUser");
        try {
            platformAdapter.switchUser(activity);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.switchUser(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logout(Activity activity) {
        LogUtil.log("logout");
        try {
            // The temp manager is logged out first, so its state is cleared even when an adapter's
            // logout then throws.
            SsjjFNTempManager.getInstance().logout();

            platformAdapter.logout(activity);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.logout(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out only the adapters and leaves SsjjFNTempManager untouched; with no try block, an
     * exception from any adapter goes to the caller.
     */
    protected void logoutAdapters(Activity activity) {
        LogUtil.i("logout adapter only");
        platformAdapter.logout(activity);
        for (SsjjFNAdapter adapter : pluginAdapters) {
            adapter.logout(activity);
        }
    }

    /**
     * Wrapper built by setUserListener; LoginDisabledDialog reads it when its OK button is tapped,
     * and getUserListener falls back to it.
     */
    SsjjFNUserListener userListener = null;

    @Override
    public void setUserListener(SsjjFNUserListener listener) {
        LogUtil.log("setUserListener");
		
        // Plugins get the listener only if init has already loaded them; a later init clears and
        // reloads the list without passing the listener on.
        userListener = new SsjjFNUserListenerImpl(listener);

        // 平台适配器收到包装后的监听器，插件收到原监听器
        platformAdapter.setUserListener(userListener);
        for (SsjjFNAdapter adapter : pluginAdapters) {
            adapter.setUserListener(listener);
        }
    }

    @Override
    public SsjjFNUserListener getUserListener() {
        LogUtil.i("getUserListener");
        // The platform adapter's own listener wins; the wrapper is returned only when the platform
        // adapter returns null.
        SsjjFNUserListener listener = platformAdapter.getUserListener();
        return listener != null ? listener : userListener;
    }

    @Override
    public void setOauthData(Activity activity, String oauthData) {
        // The raw oauth data goes to the log only when LogUtil.isLog() is on.
        LogUtil.log("setOauthData" + (LogUtil.isLog() ? (": " + oauthData) : ""));
        try {
            // The three managers get the data before any adapter, so they are updated even if an
            // adapter then throws.
            SsjjFNTempManager.getInstance().onSetOauthData(activity, oauthData);
            SsjjFNLogManager.getInstance().onSetOauthData(activity, oauthData);

            SsjjFNDjPayManager.getInstance().onSetOauthData(activity, oauthData);

            platformAdapter.setOauthData(activity, oauthData);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.setOauthData(activity, oauthData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilt by each logEnterGame and attached to share links in onNewIntent and logEnterGame.
     */
    private LoginData loginData = null;

    /**
     * Set by logLoginFinish; it stays empty until then, so a logEnterGame before it records an
     * empty uid.
     */
    private String uid = "";

    @Override
    public void pay(final Activity activity, SsjjFNProduct product, final SsjjFNPayListener listener) {
        LogUtil.i("pay, " + product);

        try {
            // Gates run in this order: pay closed for the product's server, SsjjFNTempManager
            // refusing pay, null product, invalid uid; each stops the call before any adapter is
            // reached. A failure in the closed-pay check is printed and the payment goes on.
            if (SsjjFNConfig.getInstance().isDisabled(2)) {
                if (isServerInList(SsjjFNConfig.getInstance().payItem.servers, product.serverId)) {
                    showPayDisabled(activity, listener);

                    return;
                } else {
                    // 非关闭充值的区，允许充值
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This refusal only shows the bind dialog; the pay listener is not called on this path.
        if (!SsjjFNTempManager.getInstance().checkCanPay()) { // 判断是否允许充值
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SsjjFNTempManager.getInstance().showBindWhenPayDialog(activity);
                }
            });

            return;
        }

        if (product == null) {
            String msg = "productInfo 为 null";
            LogUtil.e(msg);
            if (listener != null) {
                listener.onFailed(msg);
            }
            return;
        }

        // uid 无效时不允许充值
        if (product.uid == null
                || product.uid.trim().length() == 0
                || "0".equalsIgnoreCase(product.uid)) {

            // Rejects a uid that is null, blank after trimming, or "0" in any case; the user sees
            // a toast and the listener gets the same message.
            final String msg = SsjjFNLang.MSG_UID_IS_INVAILID + ", 值为：" + product.uid;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });

            LogUtil.e(msg);
            if (listener != null) {
                listener.onFailed(msg);
            }

            return;
        }


        if (product.price == null || product.price.trim().length() == 0) {
            // The default is written into the caller's own product object.
            product.price = "0"; // 未设置价格时默认为 0
        }

        // When conversion yields a different id, a copy carries it, so the caller's product keeps
        // its original id; a null productId is never replaced.
        String newProductId = SsjjFNProductIdConvertManager.getInstance().convert(activity, product.productId);
        if (product.productId != null && !product.productId.equals(newProductId)) {
            SsjjFNProduct newProduct = new SsjjFNProduct(product);
            newProduct.productId = newProductId;
            product = newProduct;
        }

        // Every adapter receives the same listener, so any of them may report to it.
        platformAdapter.pay(activity, product, listener);
        for (SsjjFNAdapter adapter : pluginAdapters) {
            adapter.pay(activity, product, listener);
        }
    }

    /**
     * Decides whether the closed-pay switch covers a server: true for a null serverId, a null or
     * blank list, or "all" in any case; otherwise the list is split on "|" and matched
     * case-insensitively without trimming. Example: servers "s1|S2" gives true for "s2" and false
     * for "s3" or " s2".
     */
    private boolean isServerInList(String servers, String serverId) {
        if (serverId == null || servers == null || servers.trim().length() <= 0) {
            return true;
        }

        if ("all".equalsIgnoreCase(servers)) {
            return true;
        }

        String[] items = servers.split("\\|");
        for (String item : items) {
            if (serverId.equalsIgnoreCase(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The dialog is posted to the UI thread, so the listener's onFailed runs only after the user
     * taps OK. The close event goes through StatManager here, while the login path sends its event
     * through SsjjFNLogManager.
     */
    private void showPayDisabled(final Activity activity, final SsjjFNPayListener listener) {

        {
            StatManager.getInstance().sendEvent(activity, SsjjFNLogManager.fnPlatId, "pay_disable", "");
        }

        String msg = "亲，系统维护，充值暂时关闭哦~~";
        if (SsjjFNConfig.getInstance().payItem.msg != null && SsjjFNConfig.getInstance().payItem.msg.trim().length() > 0) {
            msg = SsjjFNConfig.getInstance().payItem.msg + "";
        }

        LogUtil.i("pay close, " + msg);

        activity.runOnUiThread(new PayDisabledDialog(this, activity, msg , listener));
    }

    @Override
    public void showUserCenter(Activity activity) {
        LogUtil.log("showUserCenter");
        try {
            platformAdapter.showUserCenter(activity);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.showUserCenter(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showGameCenter(Activity activity) {
        LogUtil.log("showGameCenter");
        try {
            platformAdapter.showGameCenter(activity);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.showGameCenter(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showFloatBar(Activity activity) {
        LogUtil.log("showFloatBar");
        try {
            platformAdapter.showFloatBar(activity);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.showFloatBar(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideFloatBar(Activity activity) {
        LogUtil.log("hideFloatBar");
        try {
            platformAdapter.hideFloatBar(activity);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.hideFloatBar(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void exit(SsjjFNExitListener listener) {
        LogUtil.log("exit");
        try {
            // The temp manager is released before the adapters' exit, and FNShare and SsjjFNCfg2
            // after it; an exception from an adapter skips those later releases.
            SsjjFNTempManager.getInstance().release();

            platformAdapter.exit(listener);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.exit(listener);
            }

            FNShare.getInstance().release(activity);

            SsjjFNCfg2.getInstance().release();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.log("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        try {
            // 读取图片
            if (FNImagePicker.getInstance().onActivityResult(requestCode, resultCode, data)) {
                return;
            }

            // 分发参数
            platformAdapter.onActivityResult(requestCode, resultCode, data);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.onActivityResult(requestCode, resultCode, data);
            }

            FNShare.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isSurportFunc(String strFlag) {
        // True when the platform adapter or any plugin supports the flag; with no platform adapter
        // the answer is false even if a plugin supports it.
        if(platformAdapter == null) {
            return false;
        }

        boolean supported = platformAdapter.isSurportFunc(strFlag);
        if(!supported) {
            for (SsjjFNAdapter adapter : pluginAdapters) {
                supported = adapter.isSurportFunc(strFlag);
                if(supported) {
                    return true;
                }
            }
        }else {
            return true;
        }

        return supported;
    }

    @Override
    public boolean invoke(Activity activity, String funcName, SsjjFNParams params, SsjjFNListener listener) {
        // Platform adapter first, then plugins in order until one returns true. Each call has its
        // own try catching Throwable, so a throwing adapter counts as not processed and the next
        // one is still asked.
        boolean processed = false;
        try {
            processed = platformAdapter.invoke(activity, funcName, params, listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!processed) {
            for (SsjjFNAdapter adapter : pluginAdapters) {
                try {
                    processed = adapter.invoke(activity, funcName, params, listener);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (processed) break;
            }
        }

        return processed;
    }

    // 检查 logLoginFinish 调用顺序
    private void checkLoginFinished(String apiName) {
        // Only logs an error; the calling method carries on either way.
        if (!loginFinished) {
            LogUtil.e("调用错误：" + apiName + "() 接口调用顺序错误！请在 logLoginFinish(uid) 之后再调用！");
        }
    }

    @Override
    public void logLoginFinish(String uid) {
        // Kept for the LoginData that logEnterGame builds.
        this.uid = uid;
        loginFinished = true;

        // The uid is printed only when it is null or shorter than 3 characters after trimming:
        // "ab" is logged in full, while "abc" logs just the call name.
        if (uid != null && uid.trim().length() >= 3) {
            LogUtil.log("logLoginFinish");
        } else {
            LogUtil.log("logLoginFinish(" + uid + ")");
        }

        try {
            platformAdapter.logLoginFinish(uid);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.logLoginFinish(uid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logSelectServer(String roleLevel, String userName, String serverId) {
        // Warns, without blocking, when logLoginFinish has not been called since the last login
        // call.
        checkLoginFinished("logSelectServer");
        LogUtil.log("logSelectServer");
        String msg = "";
        msg += "roleLevel = " + roleLevel;
        msg += "\nuserName = " + userName;
        msg += "\nserverId = " + serverId;

        LogUtil.i(msg);

        try {
        	
            platformAdapter.logSelectServer(roleLevel, userName, serverId);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.logSelectServer(roleLevel, userName, serverId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
        checkLoginFinished("logCreateRole");
        LogUtil.log("logCreateRole");
        String msg = "";
        msg += "roleId = " + roleId;
        msg += "\nroleName = " + roleName;
        msg += "\nserverId = " + serverId;
        msg += "\nserverName = " + serverName;

        LogUtil.i(msg);
        try {
         
            platformAdapter.logCreateRole(roleId, roleName, serverId, serverName);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.logCreateRole(roleId, roleName, serverId, serverName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void logRoleLevel(String roleLevel, String serverId) {
        checkLoginFinished("logRoleLevel");
        LogUtil.log("logRoleLevel");
        String msg = "";
        msg += "roleLevel = " + roleLevel;
        msg += "\nserverId = " + serverId;
        LogUtil.i(msg);

        try {
            platformAdapter.logRoleLevel(roleLevel, serverId);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.logRoleLevel(roleLevel, serverId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        checkLoginFinished("logEnterGame");
        LogUtil.log("logEnterGame");
        String msg = "";
        msg += "roleId = " + roleId;
        msg += "\nroleName = " + roleName;
        msg += "\nroleLevel = " + roleLevel;
        msg += "\nserverId = " + serverId;
        msg += "\nserverName = " + serverName;
        LogUtil.i(msg);

        {
            // A fresh LoginData on each call, so share links carry the latest role; the uid is the
            // one from the last logLoginFinish.
            loginData = new LoginData();
            loginData.uid = uid;
            loginData.roleId = roleId;
            loginData.roleName = roleName;
            loginData.roleLevel = roleLevel;
            loginData.serverId = serverId;
            loginData.serverName = serverName;
        }

        try {
            // SsjjFNLogManager records the role before the adapters; here a null platform adapter
            // is skipped and the plugins still get the call.
            SsjjFNLogManager.getInstance().logEnterGame(roleId, roleName, roleLevel, serverId, serverName);

            if(platformAdapter != null) {
                platformAdapter.logEnterGame(roleId, roleName, roleLevel, serverId, serverName);
            }
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.logEnterGame(roleId, roleName, roleLevel, serverId, serverName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A separate try so the share link is posted even if the logging above threw; with no
            // stored activity a null intent is passed.
            ShareManager.getInstance().postLink(activity, activity == null ? null : activity.getIntent(), loginData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {
        LogUtil.log("showPlatformExitDialog");
        try {
            // The same exit-dialog listener goes to every adapter.
            platformAdapter.showPlatformExitDialog(listener);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.showPlatformExitDialog(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkAndUpdateVersion(final Activity activity, final SsjjFNUpdateListener listener) {
        LogUtil.log("checkAndUpdateVersion");

        // Wraps the caller's listener so each callback logs a TLog code and is then forwarded when
        // the listener is non-null; several failure callbacks share one code and are told apart by
        // their text.
        final SsjjFNUpdateListener wrapper = new SsjjFNUpdateListener() {

            @Override
            public void onNotNewVersion() {
                TLog.log(110, "");

                if (listener != null) {
                    listener.onNotNewVersion();
                }

            }

            @Override
            public void onNotSDCard() {
                TLog.log(112, "onNotSDCard");
                if (listener != null) {
                    listener.onNotSDCard();
                }
            }

            @Override
            public void onForceUpdateLoading() {
                TLog.log(113, "");
                if (listener != null) {
                    listener.onForceUpdateLoading();
                }
            }

            @Override
            public void onCancelForceUpdate() {
                TLog.log(114, "");
                if (listener != null) {
                    listener.onCancelForceUpdate();
                }
            }

            @Override
            public void onNormalUpdateLoading() {
                TLog.log(115, "");
                if (listener != null) {
                    listener.onNormalUpdateLoading();
                }
            }

            @Override
            public void onCancelNormalUpdate() {
                TLog.log(116, "");
                if (listener != null) {
                    listener.onCancelNormalUpdate();
                }
            }

            @Override
            public void onCheckVersionFailure() {
                TLog.log(112, "onCheckVersionFailure");
                if (listener != null) {
                    listener.onCheckVersionFailure();
                }
            }

            @Override
            public void onNetWorkError() {
                TLog.log(112, "onNetWorkError");
                if (listener != null) {
                    listener.onNetWorkError();
                }
            }

            @Override
            public void onException(String msg) {
                TLog.log(112, "onException " + msg);
                if (listener != null) {
                    listener.onException(msg);
                }
            }

        };

        // The Thread is used only as a Runnable: runOnUiThread runs its run() on the UI thread and
        // no new thread is started. Every adapter gets the same wrapper, so the caller's listener
        // can hear from more than one adapter.
        activity.runOnUiThread(new Thread() {

            @Override
            public void run() {
                try {
                    platformAdapter.checkAndUpdateVersion(activity, wrapper);
                    for (SsjjFNAdapter adapter : pluginAdapters) {
                        adapter.checkAndUpdateVersion(activity, wrapper);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void showBBS(Activity activity) {
        LogUtil.log("showBBS");
        try {
            // Forwarded like the other UI calls: platform adapter first, then each plugin.
            platformAdapter.showBBS(activity);
            for (SsjjFNAdapter adapter : pluginAdapters) {
                adapter.showBBS(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Defines the base class that each platform channel extends to plug its own login, payment,
 * logging and exit flows into the SDK. Subclasses must implement the core calls: init, login,
 * setUserListener, pay, the log methods, exit and isSurportFunc. Every other hook defaults to a
 * no-op, to null or to false, so a channel overrides only what it supports. The one concrete
 * behaviour is the version check, which relays update events from SsjjFNUpdateManager to the
 * caller's listener.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.platform.FNConfig;

public abstract class SsjjFNAdapter {
    /**
     * Both identifiers start as empty strings rather than null, so subclasses can use them without
     * null checks.
     */
    protected String platformId = "";
    protected String platformName = "";

    /**
     * Returns true when s matches any entry of ss, ignoring case. For example, isIn("Pay",
     * "login", "PAY") is true. Null entries in ss never match, because equalsIgnoreCase(null) is
     * false.
     */
    public final boolean isIn(String s, String... ss) {
        boolean b = false;

        // A null or whitespace-only s is never considered a member, even if ss contains a blank
        // entry.
        if (s == null || s.trim().length() <= 0) {
            return b;
        }

        if (ss == null || ss.length <= 0) {
            return b;
        }

        for (String s1 : ss) {
            if (s.equalsIgnoreCase(s1)) {
                return true;
            }
        }

        return b;
    }

    public abstract boolean isSurportFunc(String funcName);

    /**
     * The default returns false, meaning the channel did not handle funcName. Subclasses that
     * support extra functions override this and return true for those they handle.
     */
    public boolean invoke(Activity activity, String funcName, SsjjFNParams params, SsjjFNListener listener) {
        return false;
    }

    public abstract void init(Activity activity, SsjjFNInitListener listener);

    public abstract void login(Activity activity);

    public abstract void setUserListener(SsjjFNUserListener listener);

    /**
     * The base returns null, so callers must handle a channel that does not expose its user
     * listener.
     */
    public SsjjFNUserListener getUserListener() {
        return null;
    }

    public void switchUser(Activity activity) {

    }

    public void logout(Activity activity) {

    }

    public void setOauthData(Activity activity, String loginResult) {

    }


    public abstract void pay(Activity activity, SsjjFNProduct product, SsjjFNPayListener listener);

    /**
     * Does nothing when listener is null, because every update event would be forwarded to it.
     */
    public void checkAndUpdateVersion(final Activity activity, final SsjjFNUpdateListener listener) {
        Log.i("fnsdk", "fnsdk: fn, checkAndUpdateVersion");
        if (listener == null) {
            Log.i("fnsdk", "fnsdk: ### updateListener is null!");
            return;
        }

        // A new manager is created on each call. The game id and platform id are read from static
        // fields at call time, so they must be set before the check runs.
        SsjjFNUpdateManager mUpdate = new SsjjFNUpdateManager();
        // The anonymous listener logs each event and forwards it unchanged to the caller's
        // listener.
        mUpdate.checkUpdateInfo(activity, FNConfig.fn_gameId, SsjjFNLogManager.fnPlatId, new SsjjFNUpdateListener() {
            @Override
            public void onNotSDCard() {
                Log.i("fnsdk", "fnsdk: onNotSDCard");
                listener.onNotSDCard();
            }

            @Override
            public void onNotNewVersion() {
                Log.i("fnsdk", "fnsdk: onNotNewVersion");
                listener.onNotNewVersion();
            }

            @Override
            public void onNormalUpdateLoading() {
                Log.i("fnsdk", "fnsdk: onNormalUpdateLoading");
                listener.onNormalUpdateLoading();
            }

            @Override
            public void onNetWorkError() {
                Log.i("fnsdk", "fnsdk: onNetWorkError");
                listener.onNetWorkError();
            }

            @Override
            public void onForceUpdateLoading() {
                Log.i("fnsdk", "fnsdk: onForceUpdateLoading");
                listener.onForceUpdateLoading();
            }

            @Override
            public void onException(String errorMsg) {
                Log.i("fnsdk", "fnsdk: onException，" + errorMsg);
                listener.onException(errorMsg);
            }

            @Override
            public void onCheckVersionFailure() {
                Log.i("fnsdk", "fnsdk: onCheckVersionFailure");
                listener.onCheckVersionFailure();
            }

            @Override
            public void onCancelNormalUpdate() {
                Log.i("fnsdk", "fnsdk: onCancelNormalUpdate");
                listener.onCancelNormalUpdate();
            }

            @Override
            public void onCancelForceUpdate() {
                Log.i("fnsdk", "fnsdk: onCancelForceUpdate");
                listener.onCancelForceUpdate();
            }
        });
    }

    public abstract void logLoginFinish(String sdkUserId);

    public abstract void logSelectServer(String serverId, String serverName, String sdkUserId);

    public abstract void logCreateRole(String sdkRoleId, String sdkRoleName, String serverId, String sdkUserId);

    public void logEnterGame(String roleId, String roleName, String roleBalance, String vipLevel, String sdkRoleId) {

    }

    public abstract void logRoleLevel(String roleId, String roleLevel);

    public abstract void exit(SsjjFNExitListener listener);

    public void showBBS(Activity activity) {

    }

    public void showUserCenter(Activity activity) {

    }

    public void showGameCenter(Activity activity) {
    }

    public void showFloatBar(Activity activity) {

    }

    public void hideFloatBar(Activity activity) {

    }

    public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {

    }

    public void share(Activity activity) {

    }

    /**
     * The lifecycle hooks below are meant to be called from the matching Activity callbacks. By
     * default they do nothing.
     */
    public void onStart() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onRestart() {
    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }
}

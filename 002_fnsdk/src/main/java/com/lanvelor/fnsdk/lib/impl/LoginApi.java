/*
 * Bridges account actions to SsjjFNSDK: login, logout, account switching, handing over oauth data
 * and receiving login state. login only starts the flow and answers 1 at once. The real outcome
 * arrives through the listener that setCallbackLoginState installs, so that method must be called
 * with a callback for login results to reach the game. logout and switchUser derive their result
 * from whether the channel reports the function as supported.
 */
package com.lanvelor.fnsdk.lib.impl;

import android.app.Activity;

import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

/**
 * 登录相关接口
 */
public class LoginApi extends ApiClass {

    /**
     * 登录
     */
    public void login(FNParam param, final FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        SsjjFNSDK.getInstance().login(activity);

        //这里只是回调已启动登录，正式登录成功及取消的回调在 setCallbackLoginState 方法中
        if(back!=null)back.onBack(1,"succ",param);
    }

    /**
     * 注销，不影响回调
     */
    public void logout(FNParam param, FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        SsjjFNSDK.getInstance().logout(activity);

        //处理结果回调
        boolean support = SsjjFNSDK.getInstance().isSurportFunc("logout");
        // The call is made first either way; the support check only decides whether back hears 1
        // with succ or -1 with not support.
        if(back!=null)back.onBack(support ? 1 : -1, support ? "succ" : "not support", param);
    }

    /**
     * 切换账号
     */
    public void switchUser(FNParam param, FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        SsjjFNSDK.getInstance().switchUser(activity);

        //处理结果回调
        boolean support = SsjjFNSDK.getInstance().isSurportFunc("switchUser");
        if(back!=null)back.onBack(support ? 1 : -1, support ? "succ" : "not support", param);
    }

    /**
     * 设置账号信息
     */
    public void setOauthData(FNParam param, FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        String oauthData = param.get("data");
        // The oauth string is looked up under data, then oauthData, then oauth; if all three are
        // absent, null is passed to the channel.
        if(oauthData==null) oauthData = param.get("oauthData");
        if(oauthData==null) oauthData = param.get("oauth");

        SsjjFNSDK.getInstance().setOauthData(activity, oauthData);

        if(back!=null)back.onBack(1,"succ",param);
    }

    /**
     * 回调登录状态
     */
    public void setCallbackLoginState(final FNParam param, final FNBack back) {
        // A null back clears the listener instead of installing one, so no login events are
        // forwarded after that.
        if(back==null) {
            SsjjFNSDK.getInstance().setUserListener(null);
            return;
        }

        // The listener maps each event to a code for back: 1 for login success, -1 for login
        // failure, -2 for cancel, 3 for account switch, 5 for logout and 6 for a logout error.
        SsjjFNSDK.getInstance().setUserListener(new SsjjFNUserListener() {
            @Override
            public void onLogoutException(String msg) {
                back.onBack(6, msg, null);
            }

            @Override
            public void onLogout() {
                back.onBack(5, "logout succ", null);
            }

            @Override
            public void onLoginSucceed(SsjjFNUser user) {
                FNParam res = new FNParam();
                // A null user still yields a success callback, with an empty FNParam instead of
                // uid, name and ext.
                if(user!=null){
                    res.put("uid", user.uid);
                    res.put("name", user.name);
                    res.put("ext", user.ext);
                }
                back.onBack(1, "login succ", res);
            }

            @Override
            public void onSwitchUser(SsjjFNUser user) {
                FNParam res = new FNParam();
                if(user!=null){
                    res.put("uid", user.uid);
                    res.put("name", user.name);
                    res.put("ext", user.ext);
                }
                back.onBack(3, "switch succ", res);
            }

            @Override
            public void onLoginFailed(String msg) {
                back.onBack(-1, msg, null);
            }

            @Override
            public void onLoginCancel() {
                back.onBack(-2, "login cancel", null);
            }
        });
    }

}

/*
 * Forwards user-center, game-center, forum and float-bar requests to the matching SsjjFNSDK
 * method, using the Activity taken from param. Each method answers back with code 1, succ and the
 * unchanged param straight after the call. The callback therefore reports only that the request
 * was passed on, not what the channel did with it.
 */
package com.lanvelor.fnsdk.lib.impl;

import android.app.Activity;

import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

/**
 * 用户中心相关接口
 */
public class CenterApi extends ApiClass {

    /**
     * FNSDK.getActivity reads the Activity from param, and every method below repeats this
     * pattern.
     */
    public void showUserCenter(FNParam param, FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        SsjjFNSDK.getInstance().showUserCenter(activity);

        if(back!=null)back.onBack(1,"succ",param);
    }

    public void showGameCenter(FNParam param, FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        SsjjFNSDK.getInstance().showGameCenter(activity);

        if(back!=null)back.onBack(1,"succ",param);
    }

    public void showBBS(FNParam param, FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        SsjjFNSDK.getInstance().showBBS(activity);

        if(back!=null)back.onBack(1,"succ",param);
    }

    public void showFloatBar(FNParam param, FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        SsjjFNSDK.getInstance().showFloatBar(activity);

        if(back!=null)back.onBack(1,"succ",param);
    }

    public void hideFloatBar(FNParam param, FNBack back) {
        Activity activity = FNSDK.getActivity(param);
        SsjjFNSDK.getInstance().hideFloatBar(activity);

        if(back!=null)back.onBack(1,"succ",param);
    }
}

/*
 * Unity player activity that starts FNSDK with itself as the activity and passes each lifecycle
 * event on to FNSDK. Each event also goes to ChatKit, but only when chatKitPresent and uiPresent
 * are both true. onSdkBack lets a subclass react to the init outcome.
 */
package com.lanvelor.fnsdk.unity.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.lanvelor.chat.sdk.kit.ChatKit;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNCode;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.unity3d.player.UnityPlayerActivity;

/**
 * 提供此 Activity，用于导出供 U3D 使用
 */
public class FNUnityActivity extends UnityPlayerActivity {

    /**
     * Set in onCreate. If touching the ChatKit class throws, this becomes false.
     */
    private boolean chatKitPresent = false; //判断是否集成ChatKit sdk
    /**
     * Class.forName either returns a class or throws, so this is true only when loading that class
     * fails.
     */
    private boolean uiPresent = false;  //未集成fnchat-ui插件时为true

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            chatKitPresent = ChatKit.class != null;
        } catch (Throwable e) {
            chatKitPresent = false;
        }

        try {
            uiPresent = Class.forName("com.lanvelor.fnsdk.tool.fnchatui.FNToolAdapter") == null;
        } catch (Throwable e) {
            uiPresent = true;
        }

        // 初始化 FNSDK
        FNParam param = new FNParam();
        // The activity goes under the "activity" key, the first key that
        // FNSDK.getActivity(FNParam) looks up.
        param.putObj("activity", this);
        FNSDKUnity.init(param, new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam param) {
                if(FNCode.isSucc(code)) {
                }
                // Called for every outcome, not only success, so subclasses must check the code
                // themselves.
                onSdkBack(code, msg, param);
            }
        });
    }

    /**
     * 初始化完成的回调
     */
    protected void onSdkBack(int code, String msg, FNParam param) {}


    @Override
    protected void onNewIntent(Intent intent) {
        // Every lifecycle method follows the same order: the Unity super call first, then FNSDK,
        // then ChatKit when it is enabled.
        super.onNewIntent(intent);
        FNSDK.onNewIntent(intent);

        if (chatKitPresent && uiPresent)
            ChatKit.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FNSDK.onActivityResult(requestCode, resultCode, data);

        if (chatKitPresent && uiPresent)
            ChatKit.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FNSDK.onStart();

        if (chatKitPresent && uiPresent)
            ChatKit.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        FNSDK.onRestart();

        if (chatKitPresent && uiPresent)
            ChatKit.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FNSDK.onResume();

        if (chatKitPresent && uiPresent)
            ChatKit.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FNSDK.onPause();

        if (chatKitPresent && uiPresent)
            ChatKit.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FNSDK.onStop();

        if (chatKitPresent && uiPresent)
            ChatKit.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FNSDK.onDestroy();

        if (chatKitPresent && uiPresent)
            ChatKit.onDestroy();
    }

}

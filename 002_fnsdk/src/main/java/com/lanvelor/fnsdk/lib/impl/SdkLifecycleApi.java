/*
 * Wraps the SsjjFNSDK singleton's lifecycle (init, exit, version update and exit dialog) and turns
 * each listener event into an FNBack code. Init stores its outcome in shared fields (initCode,
 * initMessage, initParam). A second listener registered through setCallbackInitState gets that
 * result by a delayed replay if init has already finished, or by a delayed post when init
 * completes. After init succeeds or fails, function tags the underlying SDK does not support are
 * removed from the ApiDispatcher's manager before any callback runs.
 */
package com.lanvelor.fnsdk.lib.impl;

import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

/** 生命周期相关接口 */
public class SdkLifecycleApi extends ApiClass {

    /**
     * Param of the latest init call; it is passed back when the result is replayed to the stored
     * listener.
     */
    private FNParam initParam = null;

	/** 初始化sdk
	 * @param callback : 初始化回调,可能的值:
	 *          -1  失败
	 *          1  成功
	 * **/
	public void init(final FNParam param, final FNBack callback)
	{
        // 重置初始化回调参数值
        initCode = -99;
        // Resetting before starting init makes a listener registered during this init wait for its
        // outcome instead of getting a replay of an earlier one.
        initMessage = "not init";
        initParam = param;

        SsjjFNSDK.getInstance().init(FNSDK.getActivity(param), new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                // Runs before initCode changes and before any callback, so code reacting to the
                // result already sees the trimmed support list.
                removeUnsupportedFuncs();
                initCode = 1;
                initMessage = "succ";
                if(callback != null) {
                    callback.onBack(1, "succ", param);
                }
                // The stored listener is checked now and read again inside the Runnable, so a
                // listener cleared during the 100 delay is skipped and a replaced one is the one
                // called.
                if (SdkLifecycleApi.this.callback != null) {
                    FNSDK.post(new Runnable() {
                        public void run() {
                            FNBack cb = SdkLifecycleApi.this.callback;
                            if (cb != null) {
                                cb.onBack(1, "succ", param);
                            }
                        }
                    }, 100);
                }
            }

            @Override
            public void onFailed(final String msg) {
                // Failure also prunes unsupported functions, so the support list is trimmed
                // whatever the outcome.
                removeUnsupportedFuncs();
                initCode = -1;
                initMessage = msg;
                if(callback != null) {
                    callback.onBack(-1, msg, param);
                }
                if (SdkLifecycleApi.this.callback != null) {
                    FNSDK.post(new Runnable() {
                        public void run() {
                            FNBack cb = SdkLifecycleApi.this.callback;
                            if (cb != null) {
                                cb.onBack(-1, msg, param);
                            }
                        }
                    }, 100);
                }
            }
        });
	}

    // 移除渠道sdk不支持的功能
    protected static void removeUnsupportedFuncs() {
        // Eight optional function tags; each one the SDK reports as unsupported is removed from
        // the dispatcher's API manager, and the rest are left as they are.
        String[] funcs = new String[] {
                SsjjFNTag.FUNC_switchUser,
                SsjjFNTag.FUNC_logout,
                SsjjFNTag.FUNC_showBBS,
                SsjjFNTag.FUNC_showFloatBar,
                SsjjFNTag.FUNC_hideFloatBar,
                SsjjFNTag.FUNC_showGameCenter,
                SsjjFNTag.FUNC_showUserCenter,
                SsjjFNTag.FUNC_showPlatformExitDialog
        };
        for (String func : funcs) {
            if (!SsjjFNSDK.getInstance().isSurportFunc(func)) {
                ApiDispatcher.getInstance().getApiManager().removeSupport(func);
            }
        }
    }

    /**
     * -99 means no init result yet; 1 and -1 match the init callback codes.
     */
    int initCode = -99;
    /**
     * Single listener slot: a later setCallbackInitState call overwrites it, and passing null
     * stops the delayed init notifications.
     */
    FNBack callback = null;
    String initMessage = "not init";

    // 如果init已有结果,将延迟发送一个回调;之后init完成时也会回调
    public void setCallbackInitState(FNParam param, final FNBack callback) {
        this.callback = callback;
        if (callback != null) {
            // Before init has a result nothing is posted; the listener is then reached only by the
            // post in init's success or failure handler.
            if (initCode != -99) {
                FNSDK.post(new Runnable() {
                    public void run() {
                        // initCode, initMessage and initParam are read when the Runnable runs, not
                        // when it is posted, so a re-init in between can deliver its values,
                        // including the -99 reset.
                        callback.onBack(initCode, initMessage, initParam);
                    }
                }, 100);
            }
        }
    }

	/** 释放sdk */
	public void release(FNParam param, final FNBack callback)
	{
		// The callback fires only once the SDK reports exit completed, and always with code 1.
		SsjjFNSDK.getInstance().exit(new SsjjFNExitListener() {
            @Override
            public void onCompleted() {
                if(callback != null) {
                    callback.onBack(1, "succ", null);
                }
            }
        });
	}

	public void checkAndUpdateVersion(FNParam param, final FNBack callback){

        // Update events map to codes: 1 no update; 5 and 6 normal and forced update started; 7 and
        // 8 those updates cancelled. Every error event sends -1 and differs only by message.
        SsjjFNSDK.getInstance().checkAndUpdateVersion(FNSDK.getActivity(param), new SsjjFNUpdateListener() {
            @Override
            public void onNotNewVersion() {
                if(callback != null) {
                    callback.onBack(1, "no update", null);
                }
            }

            @Override
            public void onNormalUpdateLoading() {
                // 普通更新
                if(callback != null) {
                    callback.onBack(5, "start normal update", null);
                }
            }

            @Override
            public void onForceUpdateLoading() {
                // 强制更新
                if(callback != null) {
                    callback.onBack(6, "start force update", null);
                }
            }
            @Override
            public void onCancelNormalUpdate() {
                // 取消普通更新
                if(callback != null) {
                    callback.onBack(7, "cancel normal update", null);
                }
            }

            @Override
            public void onCancelForceUpdate() {
                // 取消强制更新
                if(callback != null) {
                    callback.onBack(8, "cancel force update", null);
                }
            }

            @Override
            public void onNotSDCard() {
                // 无sdcard
                if(callback != null) {
                    callback.onBack(-1, "no sdcard", null);
                }
            }
            @Override
            public void onNetWorkError() {
                // 网络错误
                if(callback != null) {
                    callback.onBack(-1, "net error", null);
                }
            }
            @Override
            public void onException(String msg) {
                if(callback != null) {
                    // The SDK's message is appended, e.g. "timeout" gives "update exception:
                    // timeout".
                    callback.onBack(-1, "update exception: "+msg, null);
                }
            }
            @Override
            public void onCheckVersionFailure() {
                if(callback != null) {
                    callback.onBack(-1, "check update fail", null);
                }
            }
        });
    }

    /** 调用框架内置的退出dialog,玩家选择确定后进行退出,选择取消则取消退出操作
     *      param: 不传递参数
     *      callback: 回调,可能的值:
     *          1   确定退出游戏
     *          -2  点击取消按钮
     *          2   不支持平台退出框,需显示自定义退出框
     */
    public void showExitDialog(FNParam param, final FNBack callback) {

        // The SDK is asked directly, not the dispatcher's list that removeUnsupportedFuncs may
        // already have trimmed of this tag.
        boolean support = SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_showPlatformExitDialog);
        if (support) {
            SsjjFNSDK.getInstance().showPlatformExitDialog(new SsjjFNExitDialogListener() {
                @Override
                public void onExit() {
                    if (callback != null) {
                        callback.onBack(1, "exit app", null);
                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onBack(-2, "cancel exit", null);
                    }
                }
            });
        }
        else {
            // Code 2 is sent at once with no dialog shown, telling the caller to show its own.
            if (callback != null) {
                callback.onBack(2, "show custom exit dialog", null);
            }
        }
    }

}

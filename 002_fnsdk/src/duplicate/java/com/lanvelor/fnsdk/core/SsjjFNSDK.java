/*
 * Builds the single SDK entry point that runs the whole startup sequence and routes named function
 * calls. Init first clears shared config, temp and product-id state. It then creates the platform
 * adapter by reflection from a fixed class name and gives it to the composite base class. After
 * the base init it sets up the special-API layer with that same adapter. Invoke and isSurportFunc
 * ask SsjjFNFuncDispatcher first and use the base class only when the dispatcher does not handle
 * the name.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;

import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;

public class SsjjFNSDK extends SsjjFNCompositeAdapter {
    public static final String VERSION = "3.1.2.0";
    private static SsjjFNSDK instance = null;

    /**
     * Lazily created singleton; the private constructor makes this the only way to get an
     * instance.
     */
    public static SsjjFNSDK getInstance() {
        if (instance == null) {
            instance = new SsjjFNSDK();
        }

        return instance;
    }

    private SsjjFNSDK() {
    }

    @Override
    public void init(Activity context, SsjjFNInitListener listener) {
        long start = System.currentTimeMillis();

        SsjjFNAdapter adapter = null;

        String clazzName = "com.lanvelor.fnsdk.platform.FNAdapter";

        // These resets run before the adapter is created, so a repeated init starts from cleared
        // state; the product-id reset makes the next convert reload its list.
        SsjjFNConfig.getInstance().resetState();
        SsjjFNTempManager.getInstance().reset();
        SsjjFNProductIdConvertManager.getInstance().reset();
        EnvConfig.init();

        SsjjFNSdkHelper.getInstance().beforeInit(context);

        SsjjFNLogManager.getInstance().prepare(context);

        // 通过反射创建具体SDK的对象
        try {
            // Needs a public no-arg constructor on the platform class; if lookup or construction
            // throws, the trace is printed and adapter stays null, and that null is what gets
            // registered below.
            adapter = (SsjjFNAdapter) Class.forName(clazzName).getConstructor()
                    .newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            new IllegalArgumentException("not found " + clazzName);
        }

        // Registered before super.init and before SsjjFNSpecial.init, which receives this same
        // adapter instance.
        setSsjjFNAdapter(adapter);

        // 调用SDK的init
        super.init(context, listener);

        // 处理特殊接口
        SsjjFNSpecial.getInstance().init(context, adapter);

        SsjjFNTempManager.getInstance().init(context);

        SsjjFNSdkHelper.getInstance().afterInit(context);

        long end = System.currentTimeMillis();
        // Logs the wall-clock time of the whole init sequence, for example start 1000 and end 1250
        // logs "init end, 250ms".
        LogUtil.i("init end, " + (end - start) + "ms");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base destroy so the splash dialog is force-hidden whatever the base did.
        SsjjFNSplashManager.hideSplashDialogForce();
    }

    @Override
    public boolean isSurportFunc(String funcName) {
        // The dispatcher's own function table wins; the base adapter is only asked when it reports
        // false.
        boolean found = SsjjFNFuncDispatcher.isSupported(funcName);
        if (found == false) {
            found = super.isSurportFunc(funcName);
        }

        return found;
    }

    @Override
    public boolean invoke(Activity context, String funcName,
            SsjjFNParams params, SsjjFNListener listener) {
        LogUtil.i("SsjjFNSDK.invoke -> " + funcName);

        // Returns true when the dispatcher handled the call; the base invoke is tried only on
        // false.
        boolean isSuccess = SsjjFNFuncDispatcher.dispatch(context, funcName, params,
                listener);
        if (isSuccess == false) {
            isSuccess = super.invoke(context, funcName, params, listener);
        }

        if (isSuccess == false) {
            // Unsupported names get callback code 1 with this message and null data; a null
            // listener just skips the callback.
            String strErr = "不支持此方法：" + funcName;
            LogUtil.i(strErr);
            if (listener != null) {
                listener.onCallback(1,
                        strErr, null);
            }
        }

        return isSuccess;
    }

}

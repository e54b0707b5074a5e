package com.lanvelor.fnsdk.lib.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lanvelor.fnsdk.lib.impl.ApiDispatcher;

/**
 * SDK 接口类
 */
public class FNSDK {

    /**
     * 版本号
     */
    public static final String VERSION = "3.1.2.0";

    /**
     * 获取版本号
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Created when FNSDK is first loaded, and shared by every static entry point below.
     */
    private static ApiDispatcher impl = ApiDispatcher.getInstance();


    /**
     * 初始化 SDK
     * <pre>
     * 建议在Activity onCreate方法中调用
     * FNSDK.init(param, new FNBack() {
     *   public void onBack(int code, String msg, FNParam data){
     *       // code 为状态码，参考FNCode类
     *       // msg 为消息
     *       // data 当前具体数据
     *   }
     * })
     * </pre>
     * @param param param 参数
     * @param back 回调
     */
    public static void init(FNParam param, FNBack back) {
        try {
            // Takes "activity", then "context", from param, falling back to the activity kept from
            // an earlier init.
            Activity activity = getActivity(param);
            if(activity == null) {
                back.onBack(FNCode.FAIL, "参数缺少activity，请先设置 param.putObj(\"activity\", MainActivity.this)", param);
                return;
            }
            // Stored before impl.init, so getActivity(), getContext() and runOnUiThread() work
            // during and after init.
            FNSDK.activity = activity;

            impl.init(activity, param, back);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放 SDK
     */
    public static void release(FNParam param, FNBack back) {
        // Unlike the other entry points, release is not wrapped, so its exceptions reach the
        // caller.
        impl.release(param, back);
    }

    /**
     * 是否支持一个指定 api
     * @param api api 名称
     * @return 是否支持
     */
    public static boolean isSupport(String api) {
        try {
            return impl.isSupported(api);
        }catch (Throwable e) {
            e.printStackTrace();
        }

        // Also false when the check itself throws.
        return false;
    }

    /**
     * 调用指定 api
     * @param api api 名称
     * @return 返回结果，不同 api 返回的结果类型不一样
     */
    public static Object invoke(String api) {
        return invoke(api, null, null);
    }

    /**
     * 调用指定 api
     * @param api api 名称
     * @param data 数据
     * @return 返回结果，不同 api 返回的结果类型不一样
     */
    public static Object invoke(String api, FNParam data) {
        return invoke(api, data, null);
    }

    /**
     * <pre>
     * 调用指定 api
     * FNSDK.invoke(api, param, new FNBack() {
     *   public void onBack(int code, String msg, FNParam data){
     *       // code 为状态码，参考FNCode类
     *       // msg 为消息
     *       // data 当前具体数据
     *   }
     * })
     * </pre>
     * @param api api 名称
     * @param data 数据
     * @param back 回调
     * @return 返回结果，不同 api 返回的结果类型不一样
     */
    public static Object invoke(String api, FNParam data, FNBack back) {
        try {
            return impl.invoke2(api, data, back);
        }catch (Throwable e) {
            e.printStackTrace();
        }

        // Null both when the api returns nothing and when it throws; the caller cannot tell these
        // apart.
        return null;
    }

    /**
     * 当前 Activity 回调方法，用于一些特殊处理，强烈建议重写此方法，以保证功能正常
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            impl.onActivityResult2(requestCode, resultCode, data);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前 Activity 回调方法，用于一些特殊处理，强烈建议重写此方法，以保证功能正常
     * @param intent intent
     */
    public static void onNewIntent(Intent intent) {
        try {
            impl.onNewIntent2(intent);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前 Activity 回调方法，用于一些特殊处理，强烈建议重写此方法，以保证功能正常
     */
    public static void onResume() {
        try {
            impl.onResume2();
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前 Activity 回调方法，用于一些特殊处理，强烈建议重写此方法，以保证功能正常
     */
    public static void onStart() {
        try {
            impl.onStart2();
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前 Activity 回调方法，用于一些特殊处理，强烈建议重写此方法，以保证功能正常
     */
    public static void onRestart() {
        try {
            impl.onRestart2();
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前 Activity 回调方法，用于一些特殊处理，强烈建议重写此方法，以保证功能正常
     */
    public static void onPause() {
        try {
            impl.onPause2();
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前 Activity 回调方法，用于一些特殊处理，强烈建议重写此方法，以保证功能正常
     */
    public static void onStop() {
        try {
            impl.onStop2();
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前 Activity 回调方法，用于一些特殊处理，强烈建议重写此方法，以保证功能正常
     */
    public static void onDestroy() {
        try {
            impl.onDestroy2();
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前 Activity
     * @return 当前 Activity
     */
    public static Activity getActivity() {
        return activity;
    }

    /**
     * 获取 Context
     */
    public static Context getContext() {
        return activity;
    }

    /**
     * 获取参数中使用的 Activity 对象
     * @param param param
     * @return 参数中使用的 Activity 对象
     */
    public static Activity getActivity(FNParam param) {
        // Only an Activity instance is accepted. The "activity" key wins over "context", and the
        // result is null if neither key holds one and init has not stored one.
        if(param != null) {
            Object act = param.getObj("activity");
            if(act != null && act instanceof Activity)
                return (Activity)act;

            act = param.getObj("context");
            if(act != null && act instanceof Activity)
                return (Activity)act;
        }

        return getActivity();
    }

    /**
     * 获取参数中使用的 Context 对象
     * @param param param
     * @return 参数中使用的 Context 对象
     */
    public static Context getContext(FNParam param) {
        // The order here is the reverse of getActivity(param): "context" wins over "activity", and
        // any Context, not only an Activity, is accepted.
        if(param != null) {
            Object act = param.getObj("context");
            if(act != null && act instanceof Context)
                return (Context)act;

            act = param.getObj("activity");
            if(act != null && act instanceof Context)
                return (Context)act;
        }

        return getActivity();
    }

    private static Activity activity = null;

    /**
     * new Handler() binds to the Looper of the thread that first loads FNSDK, so that thread must
     * have one, normally the main thread.
     */
    private static Handler handler = new Handler();

    /**
     * 不要在 Runnable 中直接使用耗时操作，以免阻塞线程
     * @param runnable 定义一个 Runnable
     */
    public static void runOnUiThread(final Runnable runnable) {
        // Before a successful init no activity is stored, so the runnable is dropped without
        // running.
        if(activity == null || runnable == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions are printed here so a failing task does not crash the UI thread.
                try {
                    runnable.run();
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 通过 handler 执行 Runnable，不延迟
     */
    public static void post(Runnable runnable) {
        post(runnable, 0);
    }

    /**
     * <pre>
     * 通过 handler 执行 Runnable
     * 不要在 Runnable 中直接使用耗时操作，以免阻塞线程
     * </pre>
     * @param runnable 定义一个 Runnable
     * @param delayMillis 延迟 delayMillis 毫秒后才开始执行
     */
    public static void post(final Runnable runnable, long delayMillis) {
        if(runnable == null)
            return;

        Runnable runnable2 = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        // A zero or negative delay posts at once.
        if(delayMillis <= 0)
            handler.post(runnable2);
        else
            handler.postDelayed(runnable2, delayMillis);
    }

}

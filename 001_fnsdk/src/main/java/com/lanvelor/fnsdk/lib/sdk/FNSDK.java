/*
 * Static facade that forwards SDK calls to the single ApiDispatcher and keeps the current
 * Activity. init gets an Activity from the params, stores it and hands off to initApis. isSupport,
 * invoke and the lifecycle hooks then use that same dispatcher. Nearly every forwarder catches any
 * Throwable, prints it and returns a neutral value (false or null), so dispatcher errors do not
 * reach the game; release is the one call not wrapped. Helpers run work on the UI thread through
 * the stored Activity or through a Handler created at class load.
 */
package com.lanvelor.fnsdk.lib.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lanvelor.fnsdk.lib.impl.ApiDispatcher;

/**
 * 飞鸟统一SDK
 */
public class FNSDK {
    /** 版本号 */
    public final static String VERSION = "3.1.6.7";
    
    /**
     * Obtained once when the class loads; every static method shares this dispatcher.
     */
    private static ApiDispatcher impl = ApiDispatcher.getInstance();
    
    /**
     * Set only by init. It stays null until init succeeds, so until then getActivity and
     * getContext return null and runOnUiThread does nothing.
     */
    private static Activity currentActivity = null;
    
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class. post
     * therefore targets the main thread only if FNSDK is first touched there.
     */
    private static Handler mainHandler = new Handler();
    
    /** 获取版本号 */
    public static String getVersion() {
        return VERSION;
    }
    
    /**
     * 初始化
     * 
     * @param params FNParam : <br>
     *               activity: 当前Activity <br>
     * 
     * @param listener FNBack : <p>
     *                 
     * FNBack.onBack : <br>
     *      code=-1 : 缺少activity <br>
     */
    public static void init(FNParam params, FNBack listener) {
        // Everything is guarded, so an exception from initApis or from a null listener is only
        // printed and no callback follows.
        try {
            Activity activity = getActivity(params);
            // getActivity(params) falls back to the stored activity, so this is null only when the
            // params carry no Activity under either key and no earlier init stored one.
            if (activity == null) {
                listener.onBack(-1, "参数缺少activity，请先设置 param.putObj(\"activity\", MainActivity.this)", params);
                return;
            }
            // Stored before initApis so that code running during initialization can already read
            // it through getActivity().
            currentActivity = activity;
            
            impl.initApis(activity, params, listener);
            
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 释放 FNSDK
     */
    public static void release(FNParam params, FNBack listener) {
        // Not wrapped like the other forwarders, so any exception from release reaches the caller.
        impl.release(params, listener);
    }
    
    /** 判断是否支持某个API */
    public static boolean isSupport(String tag) {
        try {
            return impl.isSupport(tag);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /** 直接调用某个API */
    public static Object invoke(String tag) {
        // The shorter invoke overloads pass null for a missing param or listener.
        return invoke(tag, null, null);
    }
        
    /** 直接调用某个API (tag, param) */
    public static Object invoke(String tag, FNParam param) {
        return invoke(tag, param, null);
    }

    /** 直接调用某个API (tag, param, listener) */
    public static Object invoke(String tag, FNParam param, FNBack listener) {
        try {
            // A failure returns null, which the caller cannot tell apart from an API that
            // legitimately returns null.
            return impl.invokeFunc(tag, param, listener);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /** Activity.onActivityResult */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each lifecycle hook forwards to its dispatcher counterpart and prints, rather than
            // rethrows, any failure.
            impl.onActivityResult2(requestCode, resultCode, data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Activity.onNewIntent */
    public static void onNewIntent(Intent newIntent) {
        try {
            impl.onNewIntent2(newIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Activity.onResume */
    public static void onResume() {
        try {
            impl.onResume2();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Activity.onStart */
    public static void onStart() {
        try {
            impl.onStart2();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Activity.onRestart */
    public static void onRestart() {
        try {
            impl.onRestart2();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Activity.onPause */
    public static void onPause() {
        try {
            impl.onPause2();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Activity.onStop */
    public static void onStop() {
        try {
            impl.onStop2();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Activity.onDestroy */
    public static void onDestroy() {
        try {
            impl.onDestroy2();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 获取当前 Activity
     */
    public static Activity getActivity() {
        return currentActivity;
    }
    
    /**
     * 获取当前Context
     */
    public static Context getContext() {
        // An Activity is a Context, so this returns the stored activity, or null before init.
        return getActivity();
    }

    /**
     * 获取 Activity
     */
    public static Activity getActivity(FNParam param) {
        // Checks "activity" first, then "context", accepting only Activity instances. For example,
        // an Application context stored under "context" is skipped, and the stored activity is
        // returned instead.
        if (param != null) {
            Object obj = param.getObj("activity");
            if (obj != null && obj instanceof Activity) {
                return (Activity) obj;
            }
            
            obj = param.getObj("context");
            if (obj != null && obj instanceof Activity) {
                return (Activity) obj;
            }
        }
        
        return getActivity();
    }
    
    /**
     * 获取 Context
     */
    public static Context getContext(FNParam param) {
        if (param != null) {
            // Uses the reverse key order, "context" first, and accepts any Context, so a
            // non-Activity context is returned here.
            Object obj = param.getObj("context");
            if (obj != null && obj instanceof Context) {
                return (Context) obj;
            }
            
            obj = param.getObj("activity");
            if (obj != null && obj instanceof Context) {
                return (Context) obj;
            }
        }
        
        return getContext();
    }
    
    /** 主线程运行 */
    public static void runOnUiThread(final Runnable run) {
        // The task is silently dropped when no activity is stored or run is null; exceptions
        // inside it are printed.
        if (currentActivity != null && run != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        run.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    
    /** 通过 Handler 运行 */
    public static void post(Runnable run) {
        post(run, 0);
    }
    
    /** 通过 Handler 运行, delay>0 时延迟运行 */
    public static void post(final Runnable run, long delay) {
        if (run == null) {
            return;
        }
        
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    run.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        
        // post(run) passes 0, so it is posted at once; any delay of zero or below behaves the same
        // way.
        if (delay <= 0) {
            mainHandler.post(r);
        } else {
            mainHandler.postDelayed(r, delay);
        }
    }
}

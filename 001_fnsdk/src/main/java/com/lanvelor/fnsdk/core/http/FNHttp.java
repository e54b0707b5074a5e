/*
 * Entry point and shared plumbing for the HTTP helpers: create() hands out a String-typed
 * processor, and processors use postToMain for listener callbacks, runInBackground for the request
 * itself and doRequest to unpack a request into the retrying wrapper.
 */
package com.lanvelor.fnsdk.core.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvelor.fnsdk.core.SsjjFNException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 一个简单易用的http请求工具类
 */
public class FNHttp {
    
    /**
     * Result codes stored in a response's code field; isSucc compares against SUCC.
     */
    public static final int SUCC = 1;
    public static final int FAIL = -1;
    
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String DELETE = "DELETE";
    
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread.
     */
    private final static Handler mainHandler;
    private final static Executor executor;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        // At most five requests run at once; further tasks queue until a thread frees up.
        executor = Executors.newFixedThreadPool(5);
    }

    private FNHttp() {
    }
    
    static String doRequest(Context ctx, FNHttpRequest request) throws SsjjFNException {
        return FNHttpWrapper.requestWithRetry(ctx, 
                request.url, 
                request.method, 
                request.params, 
                request.fileName,
                request.filePath,
                request.connTimeout, 
                request.readTimeout);
    }
    
    static void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
    
    static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }
    
    /**
     * 创建一个http请求处理器
     */
    public static FNHttpProcessor<String> create() {
        return new FNHttpProcessor<String>();
    }

}

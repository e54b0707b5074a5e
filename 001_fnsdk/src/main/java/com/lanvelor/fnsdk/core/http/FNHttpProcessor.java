/*
 * Fluent builder that fills one FNHttpRequest and a set of listeners, then runs them in order when
 * exec is called. exec posts to the main thread to fire onStart, then queues a RequestTask on the
 * shared pool. The task calls beforeRequest, checks the url, performs the request, passes the
 * result through an after-request listener if one is set, and posts the final response back to the
 * main thread. Setters return this so calls chain, except the typed afterRequestAsync, which
 * returns a new processor.
 */
package com.lanvelor.fnsdk.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.SsjjFNException;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * http请求处理器
 */
public class FNHttpProcessor<T> {
    
    /**
     * Listeners are optional; each null one is skipped.
     */
    private FNHttpOnStartListener onStartListener;
    private FNHttpBeforeRequestListener beforeRequestListener;
    private FNHttpAfterRequestListener afterRequestListener;
    private FNHttpOnResponseListener onResponseListener;
    
    private FNHttpAfterRequestListenerType<T> afterRequestListenerType;
    private FNHttpOnResponseListenerType<T> onResponseListenerType;
    
    /**
     * Shared by reference with any processor made by the typed afterRequestAsync, so settings
     * applied through either one affect both.
     */
    private FNHttpRequest request;
    
    FNHttpProcessor() {
        request = new FNHttpRequest();
    }
    
    /**
     * 设置请求的url
     */
    public FNHttpProcessor<T> url(String url) {
        request.url(url);
        return this;
    }
    
    /**
     * 设置请求类型
     */
    public FNHttpProcessor<T> method(String method) {
        request.method(method);
        return this;
    }
    
    /**
     * 添加请求的参数
     */
    public FNHttpProcessor<T> addParam(String name, String value) {
        request.addParam(name, value);
        return this;
    }
    
    /**
     * 添加请求的参数
     */
    public FNHttpProcessor<T> addParam(JSONObject params) {
        request.addParam(params);
        return this;
    }
    
    /**
     * 添加请求的参数
     */
    public FNHttpProcessor<T> addParam(String json) {
        request.addParam(json);
        return this;
    }
    
    /**
     * 添加请求的参数
     */
    public FNHttpProcessor<T> addParam(Map<String, String> params) {
        request.addParam(params);
        return this;
    }
    
    /**
     * 添加请求的文件
     */
    public FNHttpProcessor<T> addFile(String fileName, String filePath) {
        request.addFile(fileName, filePath);
        return this;
    }
    
    /**
     * 添加请求的文件
     */
    public FNHttpProcessor<T> addFile(File file) {
        request.addFile(file);
        return this;
    }
    
    /**
     * 设置连接超时
     */
    public FNHttpProcessor<T> connTimeout(int timeout) {
        request.connTimeout(timeout);
        return this;
    }
    
    /**
     * 设置读取超时
     */
    public FNHttpProcessor<T> readTimeout(int timeout) {
        request.readTimeout(timeout);
        return this;
    }
    
    /**
     * 开始请求时回调
     */
    public FNHttpProcessor<T> onStart(FNHttpOnStartListener listener) {
        this.onStartListener = listener;
        return this;
    }

    /**
     * 请求之前回调（新线程中）
     */
    public FNHttpProcessor<T> beforeRequestAsync(final FNHttpBeforeRequestListener listener) {
        this.beforeRequestListener = listener;
        return this;
    }
    
    /**
     * 请求结束时回调（新线程中）
     */
    public FNHttpProcessor<T> afterRequestAsync(FNHttpAfterRequestListener listener) {
        this.afterRequestListener = listener;
        return this;
    }
    
    /**
     * 请求结束时回调（新线程中）
     */
    public <N> FNHttpProcessor<N> afterRequestAsync(FNHttpAfterRequestListenerType<N> listener) {
        // The copy takes every listener except onResponseListenerType, whose type parameter cannot
        // carry over, so a typed onResponse must be set on the returned processor, after this
        // call.
        FNHttpProcessor<N> processor = new FNHttpProcessor<N>();
        processor.request = this.request;
        processor.onStartListener = this.onStartListener;
        processor.beforeRequestListener = this.beforeRequestListener;
        processor.afterRequestListener = this.afterRequestListener;
        processor.onResponseListener = this.onResponseListener;
        processor.afterRequestListenerType = listener;
        
        return processor;
    }
    
    /**
     * 请求结束时回调
     */
    public FNHttpProcessor<T> onResponse(FNHttpOnResponseListener listener) {
        this.onResponseListener = listener;
        return this;
    }
    
    /**
     * 请求结束时回调
     */
    public FNHttpProcessor<T> onResponse(FNHttpOnResponseListenerType<T> listener) {
        // Only called when a typed after-request listener is set, no untyped one is set, and it
        // returns a non-null response.
        this.onResponseListenerType = listener;
        return this;
    }
    
    /**
     * 异步执行http请求
     */
    public void exec(final Context context) {
        // Posting even when already on the main thread means onStart runs after exec returns; the
        // request is queued only after onStart finishes.
        FNHttp.postToMain(new Runnable() {
            @Override
            public void run() {
                if (onStartListener != null) {
                    onStartListener.onStart(request);
                }

                FNHttp.runInBackground(new RequestTask(context));
            }
        });
    }
    
    /**
     * Runs on the pool thread and blocks through every retry in FNHttpWrapper before returning.
     */
    private FNHttpResponse executeRequest(Context context) {
        String resp = null;
        String errMsg = "";

        try {
            resp = FNHttp.doRequest(context, request);

        } catch (SsjjFNException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        }

        final FNHttpResponse response = new FNHttpResponse(request);
        // An empty or null body counts as failure even without an exception, in which case errMsg
        // stays empty and msg ends after the colon.
        if (!TextUtils.isEmpty(resp)) {
            response.code = FNHttp.SUCC;
            response.msg = "success";
            response.data = resp;

        } else {
            response.code = FNHttp.FAIL;
            response.msg = "The network request failed: " + errMsg;
        }
        
        return response;
    }
    
    private void notifyResponse(final FNHttpResponse response) {
        // Without a listener nothing is posted and the response is dropped.
        if (this.onResponseListener == null) {
            return;
        }

        FNHttp.postToMain(new Runnable() {
            @Override
            public void run() {
                onResponseListener.onResponse(response);
            }
        });
    }
    
    private void notifyResponseType(final FNHttpResponseType<T> response) {
        if (this.onResponseListenerType == null) {
            return;
        }

        FNHttp.postToMain(new Runnable() {
            @Override
            public void run() {
                onResponseListenerType.onResponse(response);
            }
        });
    }
    
    private class RequestTask implements Runnable {
        
        private Context context;
        
        RequestTask(Context context) {
            this.context = context;
        }
        
        private void process() {
            // Runs before the url check, so this listener may still set or change the url.
            if (beforeRequestListener != null) {
                beforeRequestListener.beforeRequest(request);
            }

            if (TextUtils.isEmpty(request.url)) {
                // Thrown on the pool thread, so no response listener is called for this request.
                throw new IllegalStateException("The url of request can not be null");
            }

            FNHttpResponse resp = executeRequest(context);
            // The untyped after-listener wins if both kinds are set; a null return from either
            // suppresses delivery, and with neither set the raw response goes to the untyped
            // onResponse.
            if (afterRequestListener != null) {
                FNHttpResponse r = afterRequestListener.afterRequest(resp);
                if (r != null) {
                    notifyResponse(r);
                }
                
            } else if (afterRequestListenerType != null) {
                FNHttpResponseType<T> r = afterRequestListenerType.afterRequest(resp);
                if (r != null) {
                    notifyResponseType(r);
                }
                
            } else {
                notifyResponse(resp);
            }
        }

        @Override
        public void run() {
            process();
        }
    }

}

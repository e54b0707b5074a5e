/*
 * Turns an SDK callback into a JSON message for Unity. The constructor keeps the api name and the
 * request's "_id_" value. Later, onBack builds an FNUnityResult, tags it with the api, the id and,
 * when set, the keep flag, and sends it through whatever holder the invoker has at that moment.
 * Without a registered holder the result is only logged and dropped.
 */
package com.lanvelor.fnsdk.unity.core;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;

/**
 * 返回回调，用于实现 java 回调 u3d 的 C# 方法
 */
public class FNUnityBack implements FNBack {

    /**
     * 转换后数据结构，id 键值
     */
    public static final String KEY_ID = "_id_";
    /**
     * 转换后数据结构，api 键值
     */
    public static final String KEY_API = "_api_";
    /**
     * 转换后数据结构，回调类型，是否是一次性调用
     */
    public static final String KEY_KEEP = "_keep_";

    private String api;
    private String requestId;
    private boolean keep;   // 是否允许多次调用

    private FNUnityInvoker invoker = null;

    public FNUnityBack(String api, FNParam requestData) {
        this.api = api;

        // id：数据请求唯一标识
        if(requestData != null) {
            // The Unity side sent this id, and it is echoed back under the same key so the reply
            // can be matched to its request. It stays null when requestData is null.
            requestId = requestData.get(KEY_ID);
        }
    }

    /**
     * 设置是否允许多次调用，否则只允许调用一次
     *
     * @param keep false-只允许调用一次，其他-可允许多次调用
     */
    public void setKeep(boolean keep) {
        this.keep = keep;
    }

    protected void setInvoker(FNUnityInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void onBack(int code, String msg, FNParam data) {
        FNUnityResult result = new FNUnityResult(code, msg, data);
        result.put(KEY_API, api);
        result.put(KEY_ID, requestId);

        // The "_keep_" key is added only when keep is true, so one-shot callbacks carry no keep
        // field at all.
        if(keep)
            result.put(KEY_KEEP, keep + "");

        // The holder is read at send time, so a setCallbackDefault registration made after this
        // callback was created still takes effect.
        FNUnityInvoker.UnityBackHolder unityBackHolder = invoker == null ? null : invoker.getHolder();
        if(unityBackHolder != null) {
            String json = result.toJson();
            LogUtil.i("onBack to u3d: " + json);
            unityBackHolder.send(json);
        }else {
            LogUtil.i("onBack to u3d cancel, not found " + api);
        }
    }

}

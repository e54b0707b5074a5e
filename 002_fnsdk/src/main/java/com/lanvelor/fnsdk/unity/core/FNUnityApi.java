package com.lanvelor.fnsdk.unity.core;

import com.lanvelor.fnsdk.lib.core.FNEntity;
import com.lanvelor.fnsdk.lib.sdk.FNParam;

import java.util.List;

import org.json.JSONArray;

/**
 * 支持 U3D 的插件需继承此类
 */
public abstract class FNUnityApi {

    /**
     * 设置默认接收回调的方法和 GameObject
     *
     * @param callbackMethod 要接收回调的GameObject对象中的方法名，原型如：void OnBack(string msg)
     * @param callbackGameObject unity场景中要接收回调的GameObject名称
     * @return 返回 true
     */
    public final boolean setCallbackDefault(String callbackMethod, String callbackGameObject) {
        // Always returns true, even when register rejects a blank name and the earlier target
        // stays in place.
        invoker.register(callbackMethod, callbackGameObject);
        return true;
    }

    /**
     * One invoker per API object, shared by every callback it creates, so registering again
     * redirects callbacks that are still pending.
     */
    private FNUnityInvoker invoker = new FNUnityInvoker();

    /**
     * 是否支持指定的 api
     * @param api api
     * @return 是否支持，true-支持
     */
    abstract public boolean isSupport(String api);

    /**
     * 调用指定 api
     *
     * @param api api 名
     * @param jsonParam json 格式的参数
     * @return json 或空值
     */
    abstract public String invoke(String api, String jsonParam);

    /**
     * The callback reads the invoker's target when it fires, not when it is created.
     */
    protected FNUnityBack createUnityBack(String api, FNParam param) {
        FNUnityBack callback =  new FNUnityBack(api, param);
        callback.setInvoker(invoker);
        return callback;
    }

    /**
     * 转成 json string
     */
    protected String listToJSONArrayString(List list) {
        JSONArray array = listToJSONArray(list);
        return array == null ? null : array.toString();
    }

    /**
     * 转成 json array
     */
    protected JSONArray listToJSONArray(List list) {
        // A null list gives null, while an empty list gives an empty array.
        if(list == null)
            return null;

        if(list.size() == 0)
            return new JSONArray();

        JSONArray array = new JSONArray();

        for (Object item : list) {
            // Null elements are skipped, so the array can be shorter than the list; nested lists
            // are converted recursively.
            if(item != null) {
                if(item instanceof List) {
                    array.put(listToJSONArray((List)item));
                }else {
                    Object obj = onPutObjectToJSONArray(item);
                    array.put(obj);
                }
            }
        }
        return array;
    }

    /**
     * 重新定义此方法可重新定义转换规则
     */
    protected Object onPutObjectToJSONArray(Object value) {
        // FNEntity 转成 JSONObject 对象
        if(value instanceof FNEntity)
            return ((FNEntity) value).toJsonObject();
        // Other values go in as they are, for JSONArray to handle.
        return value;
    }
}

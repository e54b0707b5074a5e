/*
 * Parameter map with a reserved "_result_" key for a call's result. The String constructor parses
 * JSON into the map and stores unparseable text as the result instead.
 */
package com.lanvelor.fnsdk.lib.sdk;

import com.lanvelor.fnsdk.lib.core.FNEntity;

import org.json.JSONObject;

/**
 * 参数类
 */
public class FNParam extends FNEntity {

    /**
     * 结果键值
     */
    public static final String KEY_RESULT = "_result_";

    public FNParam() {
    }

    public FNParam(String jsonString) {
        // A null or empty string leaves the map empty.
        if(jsonString != null && jsonString.length() > 0) {
            try {
                fromJson(new JSONObject(jsonString));
            } catch (Exception e) {
                // Text that is not a JSON object is kept whole as the result, so for input "abc",
                // getResult() returns "abc".
                putResult(jsonString);
            }
        }
    }

    public FNParam(FNParam param) {
        // A null source gives an empty param rather than an error.
        if(param != null)
            copyFrom(param);
    }

    /**
     * 保存字符串结果
     */
    public void putResult(String result) {
        put(KEY_RESULT, result);
    }

    /**
     * 保存其他类型的结果
     */
    public void putResultObj(Object result) {
        putObj(KEY_RESULT, result);
    }

    /**
     * 获取字符串结果
     */
    public String getResult(){
        return get(KEY_RESULT);
    }

    /**
     * 获取结果，defValue 为默认值
     */
    public <T> T getResult(T defValue) {
        return get(KEY_RESULT, defValue);
    }

    /**
     * 获取其他类型的结果
     */
    public Object getResultObj() {
        return getObj(KEY_RESULT);
    }

}

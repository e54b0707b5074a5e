/*
 * Result object for Unity. It holds a status code, a message and a data param in public fields,
 * and FNUnityBack fills it and turns it into JSON.
 */
package com.lanvelor.fnsdk.unity.core;

import com.lanvelor.fnsdk.lib.sdk.FNParam;

/**
 * unity 输入输出结果
 */
public class FNUnityResult extends FNParam {

    public FNUnityResult() {
    }

    public FNUnityResult(String json) {
        fromJson(json);
    }

    public FNUnityResult(int code, String msg, FNParam param) {
        this.code = code;
        this.msg = msg;
        this.data = param;
    }

    public int code;
    public String msg;
    public FNParam data;
}

package com.lanvelor.fnsdk.lib.sdk;

/**
 * 返回回调
 */
public interface FNBack {

    /**
     * 返回回调
     * @param code 状态码，参考 FNCode 类
     * @param msg 返回消息
     * @param param 结果对象
     */
    void onBack(int code, String msg, FNParam param);

}

package com.lanvelor.fnsdk.unity.sdk;

import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;

/**
 * FNCustom U3D 接口类，用于导出 U3D
 */
public class FNCustomUnity {

    /**
     * 初始化 FNCustom，成功后可使用其他接口
     * @param param param
     * @param back back
     */
    public static void init(FNParam param, FNBack back) {
        // Static so Unity can call it through the class alone, with every call delegated to
        // CustomApi.getInstance().
        CustomApi.getInstance().init(param, back);
    }

    /**
     * 是否支持 api
     *
     * @param api api 名称
     */
    public static boolean isSupport(String api) {
        return CustomApi.getInstance().isSupport(api);
    }

    /**
     * 调用 api
     *
     * @param api api 名称
     * @param jsonParam json 格式的参数
     * @return json
     */
    public static String invoke(String api, String jsonParam) {
        return CustomApi.getInstance().invoke(api, jsonParam);
    }

    /**
     * 保存回调方法和回调方法所在的 GameObject
     *
     * @param method 接收回调的方法名，原型如：void OnBack(string msg)
     * @param gameObject 接收回调方法名此方法的 GameObject
     * @return 返回 true
     */
    public static boolean setCallbackDefault(String method, String gameObject) {
        // Callback replies are sent to the GameObject method set here.
        return CustomApi.getInstance().setCallbackDefault(method, gameObject);
    }

}

package com.lanvelor.fnsdk.unity.sdk;

import com.lanvelor.chat.sdk.kit.ChatBack;
import com.lanvelor.chat.sdk.kit.ChatParam;

/**
 * FNChatKit U3D 接口类，用于导出 U3D
 */
public class FNChatUnity {

    /**
     * 初始化 FNChatKit，成功后可使用其他接口
     * @param param param
     * @param back back
     */
    public static void init(ChatParam param, ChatBack back) {
        // Static so Unity can call it through the class alone. The outcome of init arrives only
        // through back.
        ChatUnityApi.getInstance().init(param, back);
    }

    /**
     * 是否支持 api
     *
     * @param api api 名称
     */
    public static boolean isSupport(String api) {
        // False when ChatKit is absent or api is null or empty.
        return ChatUnityApi.getInstance().isSupport(api);
    }

    /**
     * 调用 api
     *
     * @param api api 名称
     * @param jsonParam json 格式的参数
     * @return json
     */
    public static String invoke(String api, String jsonParam) {
        return ChatUnityApi.getInstance().invoke(api, jsonParam);
    }

    /**
     * 保存回调方法和回调方法所在的 GameObject
     *
     * @param method 接收回调的方法名，原型如：void OnBack(string msg)
     * @param gameObject 接收回调方法名此方法的 GameObject
     * @return 返回 true
     */
    public static boolean setCallbackDefault(String method, String gameObject) {
        // This target is shared by every chat callback. It always returns true, even when blank
        // names are rejected.
        return ChatUnityApi.getInstance().setCallbackDefault(method, gameObject);
    }

}

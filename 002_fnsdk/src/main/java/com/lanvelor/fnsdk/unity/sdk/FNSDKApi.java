/*
 * Bridges Unity calls to the static FNSDK entry points through one shared instance. init forwards
 * to FNSDK.init and relays the outcome to both the caller's callback and a Unity callback built
 * for "init". invoke parses the body into an FNParam and swaps activity or context markers for the
 * current activity. It builds a Unity callback, calls FNSDK.invoke and returns that result as a
 * string.
 */
package com.lanvelor.fnsdk.unity.sdk;

import com.lanvelor.fnsdk.lib.core.FNEntity;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.lanvelor.fnsdk.unity.core.FNUnityApi;
import com.lanvelor.fnsdk.unity.core.FNUnityBack;

import java.util.List;

final class FNSDKApi extends FNUnityApi {
    private static FNSDKApi instance = new FNSDKApi();
    private FNSDKApi() { }
    protected static FNSDKApi getInstance() {
        return instance;
    }

    public void init(FNParam param, FNBack back) {
        // Built before FNSDK.init so the anonymous callback below can capture it as an effectively
        // final local.
        FNUnityBack unityBack = this.createUnityBack("init", param);
        FNSDK.init(param, new FNBack() {
            @Override
            public void onBack(int code, String message, FNParam param) {
                // The caller's back runs first, then the Unity callback, both with the same code,
                // message and param.
                if (back != null) back.onBack(code, message, param);
                ((FNBack) unityBack).onBack(code, message, param);
            }
        });
    }

    @Override
    public boolean isSupport(String funcName) {
        return FNSDK.isSupport(funcName);
    }

    @Override
    public String invoke(String funcName, String body) {
        if (funcName == null || funcName.isEmpty()) return null;
        FNParam param = new FNParam(body);
        // Either a string or an object already under the key triggers replacement with the current
        // activity.
        if (param.get("activity") != null
                || param.getObj("activity") != null) {
            param.putObj("activity", FNSDK.getActivity());
        }

        if (param.get("context") != null
                || param.getObj("context") != null) {
            param.putObj("context", FNSDK.getActivity());
        }

        FNUnityBack back = this.createUnityBack(funcName, param);
        // The callback is kept when "_keep_" is true (default false) or when the name starts with
        // "setcallback" in any case.
        boolean keep = param.get("_keep_", false);
        if (funcName.toLowerCase().startsWith("setcallback")) keep = true;
        if (keep) back.setKeep(true);

        Object result = FNSDK.invoke(funcName, param, back);
        return this.toResultString(result);
    }

    /**
     * Null stays null, a List becomes a JSON array string, an FNEntity its own JSON, and anything
     * else toString().
     */
    private String toResultString(Object result) {
        String ret = null;
        if (result != null) {
            if (result instanceof List) {
                ret = this.listToJSONArrayString((List<?>) result);
            } else if (result instanceof FNEntity) {
                ret = ((FNEntity) result).toJson();
            } else {
                ret = result.toString();
            }
        }
        return ret;
    }

}

/*
 * Routes named calls from Unity to the classes that init registers in an ApiClassManager. init
 * resets the manager and registers the classes named in the param. It then dispatches "init" to
 * them. invoke parses a JSON-style body into an FNParam and attaches a Unity callback. It
 * dispatches through the same manager and turns the returned object into a string. The
 * registrations live in the single shared instance.
 */
package com.lanvelor.fnsdk.unity.sdk;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.lib.core.ApiClassManager;
import com.lanvelor.fnsdk.lib.core.FNEntity;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.lanvelor.fnsdk.unity.core.FNUnityApi;
import com.lanvelor.fnsdk.unity.core.FNUnityBack;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class CustomApi extends FNUnityApi {
    private static CustomApi instance = new CustomApi();
    private final ApiClassManager manager = new ApiClassManager();
    private CustomApi() { }
    protected static CustomApi getInstance() {
        return instance;
    }

    public void init(FNParam param, FNBack back) {
        if (LogUtil.isLog()) LogUtil.i("FNCustom.invoke init " + param);
        // Reset runs before registration, so the classes added below are registered after it and
        // are not undone by it.
        manager.reset();
        if (param != null) {
            Set<Map.Entry<String, String>> set = param.map().entrySet();
            if (set != null) {
                // every key starting with "apiclass" names a class to register
                for (Map.Entry<String, String> e : set) {
                    // The match ignores case, so keys such as "ApiClass1" and "apiclassPay" both
                    // register their value.
                    if (e.getKey().toLowerCase().startsWith("apiclass")) {
                        manager.add(e.getValue());
                    }
                }
            }
        }
        // Registered classes get their own "init" call. Its callback is empty, so their reply and
        // any not-supported report are dropped here.
        dispatch("init", param, new FNBack() {
            @Override
            public void onBack(int code, String message, FNParam param) {
            }
        });
        // The caller always receives code 1 with the original param, whatever the dispatch above
        // produced.
        if (back != null) back.onBack(1, "succ", param);
    }
    /**
     * Returns null in two cases. One is an unsupported funcName, where back, if given, gets code
     * -1 and a message naming the function. The other is when the handler itself returns null.
     */
    private Object dispatch(String funcName, FNParam param, FNBack back) {
        if (LogUtil.isLog()) LogUtil.i("FNCustom.invoke " + funcName + " " + param);
        boolean isdone = false;
        Object result = null;
        if (manager.isSupport(funcName)) {
            result = manager.invoke(funcName, param, back);
            isdone = true;
        }
        if (!isdone && back != null) {
            back.onBack(-1, "FNCustom不支持: " + funcName, param);
        }
        return result;
    }

    @Override
    public boolean isSupport(String funcName) {
        return manager.isSupport(funcName);
    }

    @Override
    public String invoke(String funcName, String body) {
        if (funcName == null || funcName.isEmpty()) return null;
        FNParam param = new FNParam(body);
        // A string under "activity" or "context" acts only as a marker and is replaced by the
        // current activity object before dispatch.
        if (param.get("activity") != null) param.putObj("activity", FNSDK.getActivity());
        if (param.get("context") != null) param.putObj("context", FNSDK.getActivity());

        FNUnityBack back = this.createUnityBack(funcName, param);
        boolean keep = param.get("_keep_", false);
        // Names starting with "setcallback" in any case always keep their callback. Other calls
        // keep it only when "_keep_" is true, which defaults to false.
        if (funcName.toLowerCase().startsWith("setcallback")) keep = true;
        if (keep) back.setKeep(true);

        Object result = dispatch(funcName, param, back);
        return toResultString(result);
    }

    /**
     * Lists become a JSON array string, FNEntity values their own JSON, and anything else
     * toString(). A null result stays null, so an unsupported function hands null back to Unity.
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

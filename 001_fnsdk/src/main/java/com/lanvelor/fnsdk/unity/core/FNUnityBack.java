/*
 * Relays an SDK call's outcome back to Unity. Each onBack wraps the code, message and params in a
 * result tagged with the API name, the caller's callback id and, when set, the keep flag. It then
 * serializes the result to JSON and sends it through the invoker's holder. If setInvoker was never
 * called, the result is dropped and only logged.
 */
package com.lanvelor.fnsdk.unity.core;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;

public class FNUnityBack implements FNBack {
	private String apiName;
	private String callbackId;
	private boolean keepAlive;

    public static final String KEY_ID = "_id_";
    public static final String KEY_API = "_api_";
    public static final String KEY_KEEP = "_keep_";
    
    private FNUnityInvoker invoker = null;
		
	/**
	 * With a null callbackParam, callbackId stays null and the result carries a null id.
	 */
	public FNUnityBack(String api, FNParam callbackParam) {
        apiName = api;
        if (callbackParam != null) {
        	callbackId = callbackParam.get(KEY_ID);
        }
	}
	
	public void setKeep(boolean keep) {
		keepAlive = keep;
	}
	
	protected void setInvoker(FNUnityInvoker invoker) {
		this.invoker = invoker;
	}
	
    @Override
    public void onBack(int code, String msg, FNParam param) {
        // The keep flag is only ever switched on here, never reset
        if (param != null && param.get(KEY_KEEP, false).booleanValue()) {
            setKeep(true);
        }

        FNUnityResult result = new FNUnityResult(code, msg, param);
        result.put(KEY_API, apiName);
        result.put(KEY_ID, callbackId);
        // The flag is written as the string "true" and is only added while keep is on.
        if (keepAlive) {
        	result.put(KEY_KEEP, keepAlive + "");
        }

        // A null invoker and an invoker without a holder both end in the cancel log, and nothing
        // is sent.
        FNUnityInvoker.UnityBackHolder holder = (invoker == null)? null : invoker.getHolder();
        if (holder != null) {
        	String val = result.toJson();
        	LogUtil.i("onBack to u3d: " + val);
        	holder.send(val);
        } else {
            LogUtil.i("onBack to u3d cancel, not found " + apiName);
        }
    }
}

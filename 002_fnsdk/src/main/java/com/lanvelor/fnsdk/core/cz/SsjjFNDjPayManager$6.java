/*
 * Fetches a user's order history and turns it into a list of params. The parent task builds and
 * sends the request in the background, and onResult gets the raw reply on the main thread. For
 * code 1 it hands sign checking and parsing to a new thread, whose outcome goes through the
 * manager's dispatchCallback, or through notifyCallback when no listener was given. The params
 * object passed in carries the parsed list under the key "list".
 */
package com.lanvelor.fnsdk.core.cz;

import android.content.Context;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SsjjFNDjPayManager$6 extends SsjjFNDjPayManager.OrderRequestTask {
	final SsjjFNDjPayManager outerManager;

	private final SsjjFNListener listener;
	private final SsjjFNParams params;

	SsjjFNDjPayManager$6(SsjjFNDjPayManager manager1, SsjjFNDjPayManager manager, Context context, Map p, SsjjFNListener listener, SsjjFNParams params) {
        // This is a qualified superclass call: the inner parent task needs manager1 as its
        // enclosing instance, and that instance supplies secretKey and stoken when the request is
        // built.
        manager1.super(context, p);
		this.outerManager = manager;
		this.listener = listener;
		this.params = params;
	}

	@Override
	public void onResult(String result) {
        String msg = "";
		try {
            final JSONObject jo = new JSONObject(result);
            int code = jo.getInt("code");
            // Only code 1 carries data and a sign. The sign is compared with an MD5 of code, msg
            // and every order's fields, taken in sorted order-id order.
            if (code == 1) {
                final String sign = jo.getString("sign");
                // 签名校验与订单解析在子线程中进行
                new Thread() {
                    @Override
					public void run() {
                        String jsonSign = outerManager.makeOrderListSign(jo);
                        boolean pass = outerManager.verifySign(sign, outerManager.secretKey, jsonSign);
                        if (!pass) {
							String msg = "sign校验失败!";
                            if (listener != null) { outerManager.dispatchCallback(1, msg, params, listener); }
                            else { outerManager.notifyCallback(1, msg, params); }
						} else {
                            fillOrderList(params, jo);
                            if (listener != null) { outerManager.dispatchCallback(0, "", params, listener); }
                            else { outerManager.notifyCallback(0, "", params); }
						}
					}
                }.start();
			} else {
				// Unlike the code-1 path, these failures go to the listener directly on the main
				// thread and are dropped when it is null.
				msg = "err code: " + code + ", msg: " + jo.getString("msg");
                if (listener != null) {
                    listener.onCallback(1, msg, params);
                }
			}
		} catch (JSONException e) {
            // When openUrl throws SsjjFNException the task result is an empty string, which fails
            // to parse and lands here.
            if (listener != null) {
                listener.onCallback(1, "", params);
            }
		}
	}

    /**
     * Keys are renamed to camelCase. If any order lacks one of the eleven fields, parsing stops
     * there and the list keeps only the orders before it.
     */
    private void fillOrderList(SsjjFNParams np, JSONObject jo) {
        List<SsjjFNParams> paramsList = new ArrayList<SsjjFNParams>();
		try {
            JSONArray orderArray = jo.getJSONArray("data");
			for (int i = 0; i < orderArray.length(); i++) {
                JSONObject data = orderArray.getJSONObject(i);
                SsjjFNParams params = new SsjjFNParams();

                params.add("orderId", data.getString("order_id"));
                params.add("gameId", data.getString("game_id"));
                params.add("serverId", data.getString("server_id"));
                params.add("fnpid", data.getString("fnpid"));
                params.add("uid", data.getString("uid"));
                params.add("payWay", data.getString("pay_way"));
                params.add("price", data.getString("amount"));
                params.add("callbackInfo", data.getString("callback_info"));
                params.add("orderStatus", data.getString("order_status"));
                params.add("fnpidRaw", data.getString("fnpidraw"));
                params.add("failedDesc", data.getString("failed_desc"));

				paramsList.add(params);
			}
        } catch (JSONException e) {
		}

        np.addObj("list", paramsList);
	}

}

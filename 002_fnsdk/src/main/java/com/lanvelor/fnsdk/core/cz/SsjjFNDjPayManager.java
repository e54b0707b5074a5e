/*
 * In-app purchase client: a singleton that stores an RSA key, starts payments, and checks,
 * confirms and lists orders against a remote service. djPayConfig must first store a non-blank
 * secretKey, because every order call returns early through isConfigured otherwise; onSetOauthData
 * supplies the stoken that history queries need. Each server call is an OrderRequestTask that
 * builds a signed GET request in the background and hands the reply to an onResult override on the
 * main thread. There, verifySign checks the reply's sign against an MD5 digest of its fields.
 * Callbacks go to the per-call listener, or through notifyCallback to the one set by
 * djSetPayResultListener, and dispatchCallback posts them to the stored Activity's UI thread.
 */
package com.lanvelor.fnsdk.core.cz;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsjjFNDjPayManager {
    /**
     * Per-order states kept in loopStates; only LOOP_STATE_START keeps a polling loop going.
     */
    final static int LOOP_STATE_START = 0x50010;
    final static int LOOP_STATE_SUCCESS = 0x50011;
    final static int LOOP_STATE_FAIL = 0x50012;
    final static int LOOP_STATE_TIMEOUT = 0x50013;

    /**
     * Maps order id to loop state for orders being polled. An entry lives from djCheckOrderLoop
     * accepting the id until the polling thread finishes, and that entry is what blocks a second
     * loop for the same id. It is written both by the polling thread and by check callbacks on the
     * main thread.
     */
    HashMap<String, Integer> loopStates = new HashMap<String, Integer>();

	private SsjjFNDjPayManager() {
	}

    public static SsjjFNDjPayManager getInstance() {
        return instance;
    }

    /**
     * Created when the class loads; the constructor is private, so getInstance always returns this
     * one object.
     */
    private static SsjjFNDjPayManager instance = new SsjjFNDjPayManager();

	/**
	 * Set by djPayConfig and passed to RSAUtils as a public key, both to encrypt request signs and
	 * to decrypt response signs.
	 */
	String secretKey;
	/**
	 * Last Activity passed to an entry point; dispatchCallback uses it to reach the UI thread.
	 */
	Activity activity;
    private SsjjFNListener listener = null;
    /**
     * Token from onSetOauthData; djGetHistoryOrders requires it, and every request adds it when it
     * is non-blank.
     */
    private String stoken;

    /**
     * 设置支付结果监听器
     *
     * @param context       上下文，Activity类型
     * @param params        参数为空
     * @param listener      用于接收接口的回调
     */
    public void djSetPayResultListener(Context context, SsjjFNParams params, SsjjFNListener listener) {
        // A null listener is logged and ignored, so an earlier registration stays in place.
        if (listener == null) {
            logError("listener is null!");
        } else {
            this.listener = listener;
        }
    }

    /**
     * Sends to the registered pay-result listener; if none was set, dispatchCallback drops the
     * call.
     */
    void notifyCallback(int code, String msg, SsjjFNParams params) {
        dispatchCallback(code, msg, params, listener);
    }

    /**
     * 购买商品
     *
     * @param context   上下文，Activity类型
     * @param params    下单所需的参数，以下参数必传:<br>productInfo:SsjjFNProduct值!
     * @param listener      用于接收接口的回调
     */
    public void djPay(final Context context, final SsjjFNParams params, final SsjjFNListener listener) {
        // The cast throws ClassCastException unless context is an Activity; djPay0 then runs on
        // that Activity's UI thread.
        activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                djPay0(context, params, listener);
            }
        });
    }

    public void djPay0(Context context, SsjjFNParams params, final SsjjFNListener listener) {
        activity = (Activity) context;

        if (!isConfigured()) return;
		if (!checkParams(params, listener)) return;

        SsjjFNProduct product = (SsjjFNProduct) params.getObj("productInfo");
        if (product == null) {
            if (listener != null) {
                listener.onCallback(1, "商品信息为空!", new SsjjFNParams());
            }
            return;
        }


        // The pay listener does nothing, so this method's callback never reports whether payment
        // succeeded or failed.
        SsjjFNSDK.getInstance().pay(
                (Activity)context,
                product, new SsjjFNPayListener() {
                    @Override
                    public void onSucceed() {
                    }

                    @Override
                    public void onFailed(String err) {
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        );

        if (listener != null) {
            // Right after pay returns, the order id held by the log manager decides the result:
            // blank gives code 1, otherwise code 0 with orderId.
            String orderId = SsjjFNLogManager.getInstance().getLastOrderIdAndClearForDJCZ();
            SsjjFNParams np = new SsjjFNParams();
            if (isBlank(orderId)) {
                listener.onCallback(1, "订单号为空!", np);
            } else {
                np.add("orderId", orderId);
                listener.onCallback(0, "创建订单号成功", np);
            }
        }
    }

    /**
     * 内购配置
     * 
     * @param context       上下文，Activity类型
     * @param params        参数，需包含 secretKey
     * @param listener      用于接收接口的回调
     */
    public void djPayConfig(Context context, SsjjFNParams params, SsjjFNListener listener) {
		activity = (Activity) context;

		if (!checkParams(params, listener)) return;

        // Stored before the blank check, so a blank value replaces an earlier key and makes
        // isConfigured fail until a valid key is set.
        secretKey = params.get("secretKey");
        if (isBlank(secretKey)) {
            if (listener != null) {
                listener.onCallback(1, "secretKey不能为空!", new SsjjFNParams());
            }
            return;
        }

        if (listener != null) {
            listener.onCallback(0, "配置成功", new SsjjFNParams());
        }
    }

    /**
     * 单机内购查询订单--循环查询模式
     *
     * @param context       上下文，Activity类型
     * @param params        以下参数必传:<br>uid:String值!<br>orderId:String值!
     * @param listener      用于接收接口的回调
     */
    public void djCheckOrderLoop(Context context, SsjjFNParams params, SsjjFNListener listener) {
		activity = (Activity) context;

       if (!isConfigured()) return;
		if (!checkParams(params, listener)) return;

		SsjjFNParams np = new SsjjFNParams();
		// When no listener is given, validation failures here fall back to the registered
		// pay-result listener, unlike in djCheckOrder.
		if (isBlank(params.get("uid"))) {
            if (listener != null) {
				listener.onCallback(1, "uid不能为空!", np);
            } else {
                notifyCallback(1, "uid不能为空!", np);
            }
			return;
		}

		final String orderId = params.get("orderId");
        if (isBlank(orderId)) {
            if (listener != null) {
				listener.onCallback(1, "orderId不能为空!", np);
            } else {
                notifyCallback(1, "orderId不能为空!", np);
            }
			return;
        }

		// A second call for an order that is already being polled is dropped with only a log line
		// and no callback.
		if (loopStates.containsKey(orderId)) {
            logInfo("the orderId is looping now, cancel access angin");
			return;
		}
		// Marked before the thread starts, so a call that arrives meanwhile is already rejected.
		loopStates.put(orderId, LOOP_STATE_START);

		long times;
		try {
			times = Integer.parseInt(params.get("timeOut"));
        } catch (Exception e) {
			times = 0;
        }
        // timeOut is read as whole minutes in the range 3 to 10. For example, "5" gives 300000 ms,
        // while "20" or text that does not parse falls back to 3 minutes, 180000 ms.
        long timeOut = (times >= 3 && times <= 10) ? times * 60 * 1000 : 3 * 60 * 1000;
		logInfo("check order loop time out is: " + timeOut);

        // np is empty here; the thread sends it with its timeout failure.
        new SsjjFNDjPayManager$3(this, context, params, timeOut, orderId, listener, np).start();
	}

    /**
     * 单机内购查询订单
     * 回调参数中 loop 为 true 时表示该订单需要继续查询。
     *
     * @param context       上下文，Activity类型
     * @param params        以下参数必传:<br>uid:String值!<br>orderId:String值!
     * @param listener      用于接收接口的回调
     */
    public void djCheckOrder(Context context, SsjjFNParams params, SsjjFNListener listener) {
        if (!isConfigured()) return;
		if (!checkParams(params, listener)) return;

		SsjjFNParams np = new SsjjFNParams();
		if (isBlank(params.get("uid"))) {
            if (listener != null) {
				listener.onCallback(1, "uid不能为空!", np);
            }
			return;
        }

		if (isBlank(params.get("orderId"))) {
            if (listener != null) {
				listener.onCallback(1, "orderId不能为空!", np);
            }
			return;
        }

		final String type = "check_order";
        // Caller params are copied in after type, and OrderRequestTask.request reads type, uid and
        // orderId from this map.
        Map<String, String> p = new HashMap<String, String>();
        p.put("type", type);
        for (String key : params.keys()) {
            p.put(key, params.get(key));
        }
        new OrderRequestTask(context, p) {

            @Override
            public void onResult(String result) {
                String msg = "";

                try {
                    JSONObject jo = new JSONObject(result);
                    int code = jo.getInt("code");
                    // Code 1 is a verified reply carrying one order; its sign covers code, msg and
                    // that order's fields (makeOrderSign type 1).
                    if (code == 1) {
                        String sign = jo.getString("sign");
                        String jsonSign = makeOrderSign(jo, 1);
                        boolean pass = verifySign(sign, secretKey, jsonSign);
                        if (!pass) {
                            logInfo("verity sign fail");
							if (listener != null) {
								listener.onCallback(1, "sign校验失败!", np);
                            }
						} else {
                            logInfo("verity sign succ");
							if (listener != null) {
								handleCheckOrderData(jo.getJSONObject("data"), listener);
                            }
						}
					} else if (code == 2) {
                        if (listener != null) {
							np.add("state", "2");
							listener.onCallback(0, "订单已确认", np);
                        }
					} else if (code == 0) {
						if (listener != null) {
							msg = "查不到该订单";
							np.add("loop", "true");
							listener.onCallback(1, msg, np);
                        }
					} else {
						if (listener != null) {
							msg = "err code: " + code + ", msg: " + jo.getString("msg");
							listener.onCallback(1, msg, np);
                            logInfo("check order fail: " + msg);
                        }
					}
				} catch (JSONException e) {
					if (listener != null) {
                        logError("no net err");

						np.add("loop", "true");
						listener.onCallback(1, e.getMessage(), np);
                    }
				}
			}

            // Both outcomes report code 0. Status "S" gives state "1" with the order fields; any
            // other status gives state "0" with failed_desc as the message. A missing field gives
            // code 1 along with whatever fields were already added.
            private void handleCheckOrderData(JSONObject data, SsjjFNListener listener) {
                SsjjFNParams params = new SsjjFNParams();
                try {
                    String msg = "";

                    String status = data.getString("order_status");
                    if (status.equals("S")) {
                        params.add("state", "1");
                        params.add("orderId", data.getString("order_id"));
                        params.add("gameId", data.getString("game_id"));
                        params.add("serverId", data.getString("server_id"));
                        params.add("fnpid", data.getString("fnpid"));
                        params.add("fnpidraw", data.getString("fnpidraw"));
                        params.add("uid", data.getString("uid"));
                        params.add("payWay", data.getString("pay_way"));
                        params.add("price", data.getString("amount"));
                        params.add("callbackInfo", data.getString("callback_info"));
					} else {
                        params.add("state", "0");
                        msg = data.getString("failed_desc");
					}

                    listener.onCallback(0, msg, params);
				} catch (Exception e) {
                    listener.onCallback(1, e.getMessage(), params);
				}
			}
        }.execute();
	}

    /**
     * 单机内购确认订单
     *
     * @param context       上下文，Activity类型
     * @param params        以下参数必传:<br>uid:String值!<br>orderId:String值!
     * @param listener      用于接收接口的回调
     */
    public void djConfirmOrder(Context context, SsjjFNParams params, SsjjFNListener listener) {
       if (!isConfigured()) return;
		if (!checkParams(params, listener)) return;

		SsjjFNParams np = new SsjjFNParams();
		if (isBlank(params.get("uid"))) {
            if (listener != null) {
				listener.onCallback(1, "uid不能为空!", np);
            }
			return;
        }

		if (isBlank(params.get("orderId"))) {
            if (listener != null) {
				listener.onCallback(1, "orderId不能为空!", np);
            }
			return;
        }

        Map<String, String> p = new HashMap<String, String>();
		// Confirm replies carry no order data, so the sign is checked against code and msg only
		// (makeOrderSign type 2).
		p.put("type", "confirm_order");
        for (String key : params.keys()) {
            p.put(key, params.get(key));
        }
        new OrderRequestTask(context, p) {
            @Override
            public void onResult(String result) {
                String msg = "";
                try {
                    JSONObject jo = new JSONObject(result);
                    int code = jo.getInt("code");
                    if (code == 1) {
                        String sign = jo.getString("sign");
                        String jsonSign = makeOrderSign(jo, 2);
                        boolean pass = verifySign(sign, secretKey, jsonSign);
                        if (!pass) {
							if (listener != null) {
								listener.onCallback(1, "sign校验失败!", np);
                            }
						} else {
							if (listener != null) {
								listener.onCallback(0, "确认订单成功", np);
                            }
						}
					} else {
						msg = "err code: " + code + ", msg: " + jo.getString("msg");
						if (listener != null) {
							listener.onCallback(1, msg, np);
                        }
					}
				} catch (JSONException e) {
					msg = "";
					if (listener != null) {
						listener.onCallback(1, msg, np);
                    }
				}
			}
        }.execute();
	}

    /**
     * 获取历史订单
     *
     * @param context       上下文，Activity类型
     * @param params        以下参数必传:<br>uid:String值!
     * @param listener      用于接收接口的回调
     */
    public void djGetHistoryOrders(Context context, SsjjFNParams params, SsjjFNListener listener) {
      if (!isConfigured()) {
          return;
      }

		if (!checkParams(params, listener)) return;

		final SsjjFNParams np = new SsjjFNParams();

		if (isBlank(params.get("uid"))) {
            if (listener != null) {
				listener.onCallback(1, "uid不能为空!", np);
            }
			return;
        }

		// History needs the stoken from onSetOauthData; it is checked before any request is built.
		if (isBlank(stoken)) {
            if (listener != null) {
				listener.onCallback(1, "请先调用 setOauthData 接口设置验证data!", np);
            }
            LogUtil.e("请先调用 setOauthData 接口设置验证data!");
			return;
        }

        Map<String, String> p = new HashMap<String, String>();
		p.put("type", "get_order");
        for (String key : params.keys()) {
            p.put(key, params.get(key));
        }

        // The manager is passed twice: first as the parent task's enclosing instance, then as the
        // object used for signing and callbacks.
        new SsjjFNDjPayManager$6(this, this, context, p, listener, np).execute();
	}

    /**
     * 辅助方法(一般玩家无需关注)
     *
     * @param activity    上下文，Activity类型
     * @param data        JSON 字符串，code 为 1 且含 ext 时从 ext 中读取 stoken
     */
	public void onSetOauthData(Activity activity, String data) {
       // Stored even when the data does not parse.
       this.activity = activity;

       try {
           JSONObject jo = new JSONObject(data);
           int code = jo.getInt("code");
           // Only code 1 with an ext object changes stoken, and other codes keep the previous
           // value. A parse failure, including a missing stoken key, clears it to empty.
           if (code == 1 && jo.has("ext")) {
               JSONObject ext = jo.getJSONObject("ext");
               stoken = ext.getString("stoken");
           }
       } catch (JSONException e) {
           LogUtil.i("get mToken fail");
           stoken = "";
       }
    }

    /**
     * 用秘钥加密字符串
     */
    private String rsaEncrypt(String data, String secretKey) {
		// Encrypts the UTF-8 bytes with the key as an RSA public key and removes all whitespace
		// from the Base64 text; returns null on any failure.
		try {
            byte[] bytes = RSAUtils.encryptByPublicKey(data.getBytes("utf-8"), secretKey);
            return Base64Utils.encode(bytes).replaceAll("\\s*", "");
        } catch (Exception e) {
			e.printStackTrace();
            return null;
		}
	}

    /**
     * 校验签名
     */
    boolean verifySign(String sign, String secretKey, String jsonSign) {
		// A null expected digest always fails; makeOrderSign and makeOrderListSign return null
		// when the reply lacks code, msg or data.
		if (jsonSign == null) return false;

		try {
            byte[] bytes = Base64Utils.decode(sign);
            // The server's sign is decrypted with the same key and decoded with the platform
            // default charset, then compared to the digest ignoring case.
            byte[] decrypt = RSAUtils.decryptByPublicKey(bytes, secretKey);
            String result = new String(decrypt);
            return jsonSign.equalsIgnoreCase(result);
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
     * 生成查询订单的签名
     */
    private String makeOrderSign(JSONObject jo, int type) {
		try {
            StringBuilder sb = new StringBuilder();
            // The digest input is code, then msg, then the order fields for type 1 only. For
            // example, code 1 and msg "ok" with type 2 hash "1ok".
            int code = jo.getInt("code");
            String msg = jo.getString("msg");
            String orderStr = "";
            if (type == 1) {
                JSONObject data = jo.getJSONObject("data");
                orderStr = concatOrderFields(data);
            }
            sb.append(code).append(msg).append(orderStr);
            String s = SsjjFNUtility.md5(sb.toString());
            return s;
        } catch (JSONException e) {
			e.printStackTrace();
            return null;
		}
	}

    /**
     * 生成查询多个订单的签名
     */
    String makeOrderListSign(JSONObject jo) {
		try {
            StringBuilder sb = new StringBuilder();
            int code = jo.getInt("code");
            String msg = jo.getString("msg");
            String orderListStr = "";
            // Same as makeOrderSign, but over every order in data, joined in order-id order.
            JSONArray data = jo.getJSONArray("data");
            orderListStr = concatSortedOrders(data);
            sb.append(code).append(msg).append(orderListStr);
            String s = SsjjFNUtility.md5(sb.toString());
            return s;
        } catch (JSONException e) {
			e.printStackTrace();
            return null;
		}
	}

    /**
     * 生成查询订单的加密字段
     */
	private String concatOrderFields(JSONObject jo) {
		// Fields are appended in alphabetical key order with no separator; if any of the eleven is
		// missing, the whole result is "".
		try {
            StringBuilder sb = new StringBuilder();
            String amount = jo.getString("amount");
            String callbackInfo = jo.getString("callback_info");
            String failedDesc = jo.getString("failed_desc");
            String fnpid = jo.getString("fnpid");
            String fnpidraw = jo.getString("fnpidraw");
            String gameId = jo.getString("game_id");
            String orderId = jo.getString("order_id");
            String orderStatus = jo.getString("order_status");
            String payWay = jo.getString("pay_way");
            String serverId = jo.getString("server_id");
            String uid = jo.getString("uid");
            sb.append(amount).append(callbackInfo).append(failedDesc)
                    .append(fnpid).append(fnpidraw).append(gameId).append(orderId)
                    .append(orderStatus).append(payWay).append(serverId)
                    .append(uid);

            String s = sb.toString();
            return s;
        } catch (Exception e) {
		}

		return "";
	}

    /**
     * 生成多个订单的加密字段，按订单号排序后拼接
     */
	private String concatSortedOrders(JSONArray ja) {
		// Orders are indexed by order_id and written out in sorted id order, so the digest does
		// not depend on the order in which the server listed them.
		if (ja == null) { return null; }

        long startTime = System.currentTimeMillis();
        StringBuilder orderStr = new StringBuilder();
		LinkedHashMap<String, JSONObject> orderList = new LinkedHashMap<String, JSONObject>();
        int len = ja.length();
        String[] orderIds = new String[len];
		// An order without order_id stops the first loop before sorting, and the result is "".
		try {
			for (int i = 0; i < len; i++) {
                JSONObject order = ja.getJSONObject(i);
                String orderId = order.getString("order_id");
                orderList.put(orderId, order);
                orderIds[i] = orderId;
            }

            // Uses plain string order, so ids "A9", "B2", "A10" sort as "A10", "A9", "B2". A
            // repeated order_id appears twice in the array but maps to its last object, which is
            // then appended twice.
            Arrays.sort(orderIds);

			for (int i = 0; i < len; i++) {
                JSONObject order = orderList.get(orderIds[i]);
                orderStr.append(concatOrderFields(order));
            }
        } catch (Exception e) {
		}

        long endTime = System.currentTimeMillis();
        logInfo("sorting " + len + " orders used time : " + (endTime - startTime) + " ms");
        return orderStr.toString();
	}

    /**
     * 判断是否调用了 djPayConfig - 内购配置接口
     */
    private boolean isConfigured() {
		// Only logs; callers then return without invoking any listener.
		if (isBlank(secretKey)) {
            LogUtil.e("请先调用 djPayConfig 接口配置参数");
                return false;
            }

		return true;
    }

    /**
     * 校验传入的参数
     */
    private boolean checkParams(SsjjFNParams params, SsjjFNListener listener) {
        // A null params object is reported to the given listener as code 1, and nothing is sent
        // when that listener is null.
        if (params == null) {
            String msg = "Params不能为空!";
            LogUtil.e(msg);
            if (listener != null) {
                listener.onCallback(1, msg, new SsjjFNParams());
            }
            return false;
        }
        return true;
    }

    /**
     * 主线程回调监听器
     */
    final void dispatchCallback(final int code, final String msg, final SsjjFNParams params, final SsjjFNListener listener) {
		// With a stored Activity the callback is posted to its UI thread; without one it runs on
		// whatever thread called this.
		if (listener == null) return;

        if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
                    listener.onCallback(code, msg, params);
                }
            });
        } else {
            listener.onCallback(code, msg, params);
		}
	}

    /**
     * 判断一个字符串是否为 null 或空字符串
     */
    private boolean isBlank(String str) {
		// Whitespace-only strings count as not blank.
		return str == null || str.equals("");
    }

	/**
	 * Non-static inner task, so request reads the manager's secretKey and stoken when it runs in
	 * the background.
	 */
	abstract class OrderRequestTask extends AsyncTask<Void, Void, String> {

        private Map<String, String> params;
        private Context context = null;
        /**
         * Endpoint for every request type; openUrl is called with GET.
         */
        String url = SsjjFNLang.URL_SINGLE_O;

        public abstract void onResult(String result);

        public OrderRequestTask(Context context, Map<String, String> p) {
            this.context = context;
            params = p;
        }

        /**
         * Called from doInBackground.
         */
        protected String request(Void... args) {
            String type = params.get("type");
            String gameId = FNInfo.getFNGid();
            String uid = params.get("uid");
            String fpid = FNInfo.getRawFNPid();
            String orderId = params.get("orderId");
            // Seconds since the epoch as text; for example, 12345678 ms gives "12345".
            String timestanmp = System.currentTimeMillis() / 1000 + "";

            orderId = (orderId == null) ? "" : orderId;
            // Joins game id, pid, uid, order id ("" when absent) and timestamp with no separator;
            // for example "g", "p", "u", none and "100" give "gpu100". Its MD5 is RSA-encrypted
            // with secretKey and sent as sign.
            String signOriStr = gameId + fpid + uid + orderId + timestanmp;
            String secureSign = SsjjFNUtility.md5(signOriStr);
            String secretKey = rsaEncrypt(secureSign, SsjjFNDjPayManager.this.secretKey);

            SsjjFNParameters p = new SsjjFNParameters();
            p.add("type", type);
            p.add("gameid", gameId);
            p.add("uid", uid);
            p.add("pid", fpid);
            p.add("time", timestanmp);
            p.add("sign", secretKey);
            if (!isBlank(orderId)) {
                p.add("order", orderId);
            }
            if (!isBlank(stoken)) {
                p.add("stoken", stoken);
            }
            // Caller params are added after the fixed fields, and the channel and device fields
            // after them.
            for (String key : params.keySet()) {
                p.add(key, params.get(key));
            }
            p.add("channel", FNInfo.getFNChannel());
            p.add("channelSy", FNInfo.getSYChannel());
            p.add("os", "android");
            p.add("appVersion", SsjjFNLogManager.getInstance().getAppVersion());
            p.add("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            p.add("device", Build.MODEL == null ? "" : Build.MODEL);
            p.add("did", SsjjFNLogManager.getInstance().getmDid());
            p.add("mno", SsjjFNLogManager.getInstance().getMno());
            p.add("nm", SsjjFNLogManager.getInstance().getNm());
			SsjjFNLogManager.getInstance().fillParam(p);

            p.add("pkgName", context == null ? "" : context.getPackageName());
            p.add("deviceType", "android");

            // If SsjjFNException is thrown, data stays "", and every onResult treats that as a
            // parse failure.
            String data = "";
            try {
                data = SsjjFNUtility.openUrl(context, url, "GET", p);
            } catch (SsjjFNException e) {
            }

            return data;
        }

        protected void deliverResult(String result) {
            onResult(result);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        @Override
        protected String doInBackground(Void... params) {
            return request(params);
        }
    }

    /**
     * Log 信息
     */
    void logInfo(String msg) {
		LogUtil.i("djpay --> " + msg);
    }

    /**
     * Log 错误信息
     */
    private void logError(String msg) {
		LogUtil.e("djpay --> " + msg);
    }
}

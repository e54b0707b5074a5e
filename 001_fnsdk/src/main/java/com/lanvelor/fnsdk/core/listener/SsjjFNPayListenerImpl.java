/*
 * Wraps a pay listener so that success, failure and cancel each become a pay event with state "1",
 * "-1" or "-2" in FNEventManager before the game's listener runs on the main thread. onStartPay
 * only reports: it turns a product into a start_pay event and calls no listener.
 */
package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;

import org.json.JSONObject;

public class SsjjFNPayListenerImpl implements SsjjFNPayListener {
	
	private SsjjFNPayListener listener;
	
	public SsjjFNPayListenerImpl(SsjjFNPayListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSucceed() {
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_PAY, FNEvent.FN_STATE_SUCC, null);

		if (listener == null) {
			LogUtil.i("SsjjFNPayListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onSucceed();
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onSucceed();
				}
			});
		}
	}
	
	@Override
	public void onFailed(final String msg) {
		// The message goes to the log only; observers get just eventName and eventState.
		LogUtil.e(msg);
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_PAY, FNEvent.FN_STATE_FAIL, null);
		
		if (listener == null) {
			LogUtil.i("SsjjFNPayListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onFailed(msg);
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onFailed(msg);
				}
			});
		}
	}
	
	@Override
	public void onCancel() {
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_PAY, FNEvent.FN_STATE_CANCEL, null);
		
		if (listener == null) {
			LogUtil.i("SsjjFNPayListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onCancel();
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
		}
	}
	
	public void onStartPay(SsjjFNProduct product) {
		// A null product sends no start_pay event at all.
		if (product == null) {
			return;
		}
		
		// The product fields sit at the top level for observers that read keys directly.
		SsjjFNParams fnParams = new SsjjFNParams();
		fnParams.put("price", product.price);
		fnParams.put("productId", product.productId);
		fnParams.put("productName", product.productName);
		fnParams.put("productDesc", product.productDesc);
		fnParams.put("productCount", product.productCount);
		fnParams.put("callbackInfo", product.callbackInfo);

		// eventData repeats the product fields and adds uid, role and serverId as one JSON string;
		// product.level is stored under roleLevel.
		JSONObject userData = new JSONObject();
		// If a put throws, the exception is swallowed, and the keys added before it are still
		// serialized into eventData.
		try {
			userData.put("price", product.price);
			userData.put("productId", product.productId);
			userData.put("productName", product.productName);
			userData.put("productDesc", product.productDesc);
			userData.put("productCount", product.productCount);
			userData.put("callbackInfo", product.callbackInfo);
			
			userData.put("uid", product.uid);
			userData.put("roleId", product.roleId);
			userData.put("roleName", product.roleName);
			userData.put("roleLevel", product.level);
			userData.put("serverId", product.serverId);
		} catch (Exception e) {}

		// notifyState then adds eventName "start_pay" and eventState "1" to these same params.
		fnParams.put("eventData", userData.toString());
		
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_START_PAY, FNEvent.FN_STATE_SUCC, fnParams);
	}
}

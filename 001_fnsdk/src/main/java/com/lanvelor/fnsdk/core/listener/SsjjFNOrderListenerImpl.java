/*
 * Wraps an order-creation listener. On completion it takes the order id from the bundle, reports
 * create_order success with it to FNEventManager, and forwards the unchanged bundle to the game's
 * listener on the main thread. An exception reports failure with no id.
 */
package com.lanvelor.fnsdk.core.listener;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNParams;

public class SsjjFNOrderListenerImpl implements SsjjFNOrderListener {
	
	private SsjjFNOrderListener listener;
	
	public SsjjFNOrderListenerImpl(SsjjFNOrderListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCompleted(final Bundle bundle) {
		SsjjFNParams params = new SsjjFNParams();
		// A null bundle or an empty orderId still fires the event, just without an orderId key.
		if (bundle != null) {
			String orderId = bundle.getString("orderId");
			// Observers see a shortened id, e.g. "A88_3" becomes "A88", while the game's listener
			// still gets the full value in the bundle.
			if (!TextUtils.isEmpty(orderId)) {
				// 只取第一个"_"之前的部分
				params.put("orderId", orderId.split("_")[0]);
			}
		}
		
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_CREATE_ORDER, FNEvent.FN_STATE_SUCC, params);

		if (listener == null) {
			LogUtil.i("SsjjFNOrderListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onCompleted(bundle);
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onCompleted(bundle);
				}
			});
		}
	}
	
	@Override
	public void onException(final SsjjFNException e) {
		LogUtil.e(e.getMessage());
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_CREATE_ORDER, FNEvent.FN_STATE_FAIL, null);

		if (listener == null) {
			LogUtil.i("SsjjFNOrderListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onException(e);
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onException(e);
				}
			});
		}
	}
}

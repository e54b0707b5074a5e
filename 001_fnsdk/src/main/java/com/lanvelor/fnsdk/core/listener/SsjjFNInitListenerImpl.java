/*
 * Wraps an init listener so that success and failure each become an init event in FNEventManager,
 * with state "1" or "-1", before the game's listener is called on the main thread.
 */
package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.LogUtil;

public class SsjjFNInitListenerImpl implements SsjjFNInitListener {
	
	private SsjjFNInitListener listener;
	
	public SsjjFNInitListenerImpl(SsjjFNInitListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSucceed() {
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_INIT, FNEvent.FN_STATE_SUCC, null);

		if (listener == null) {
			LogUtil.i("SsjjFNInitListener is null");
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
		// The failure message is only logged and not passed to observers; their params hold just
		// eventName and eventState.
		LogUtil.e(msg);
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_INIT, FNEvent.FN_STATE_FAIL, null);
		
		if (listener == null) {
			LogUtil.i("SsjjFNInitListener is null");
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
}

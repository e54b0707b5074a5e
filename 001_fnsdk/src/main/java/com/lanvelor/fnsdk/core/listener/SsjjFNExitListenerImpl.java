/*
 * Reports the exit event with success state to FNEventManager on the calling thread, then runs the
 * wrapped listener's onCompleted on the main thread, directly or by posting; a null listener is
 * only logged.
 */
package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.LogUtil;

public class SsjjFNExitListenerImpl implements SsjjFNExitListener {
	
	private SsjjFNExitListener listener;
	
	public SsjjFNExitListenerImpl(SsjjFNExitListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCompleted() {
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_EXIT, FNEvent.FN_STATE_SUCC, null);
		
		if (listener == null) {
			LogUtil.i("SsjjFNExitListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onCompleted();
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onCompleted();
				}
			});
		}
	}
}

/*
 * Forwards onCheckBind to the wrapped listener on the main thread, calling it directly when
 * already there and posting it through MainThreadUtil otherwise. Unlike the other wrappers, it
 * reports no FNEventManager event.
 */
package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.LogUtil;

public class SsjjFNCheckBindListenerImpl implements SsjjFNCheckBindListener {

	private SsjjFNCheckBindListener listener;
	
	public SsjjFNCheckBindListenerImpl(SsjjFNCheckBindListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCheckBind(final String code, final String message) {
		if (listener == null) {
			LogUtil.i("SsjjFNCheckBindListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onCheckBind(code, message);
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onCheckBind(code, message);
				}
			});
		}
	}
}

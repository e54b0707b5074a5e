/*
 * Wraps an exit-dialog listener. Each callback first reports exit_dialog to FNEventManager, with
 * state "1" for exit and "-2" for cancel, then forwards the call to the wrapped listener on the
 * main thread.
 */
package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.LogUtil;

public class SsjjFNExitDialogListenerImpl implements SsjjFNExitDialogListener {
	
	private SsjjFNExitDialogListener listener;
	
	public SsjjFNExitDialogListenerImpl(SsjjFNExitDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onExit() {
		// The event is sent on the calling thread even when the wrapped listener is null, so
		// observers learn of the choice before the game's listener runs, or without it.
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_EXIT_DIALOG, FNEvent.FN_STATE_SUCC, null);
		
		if (listener == null) {
			LogUtil.i("SsjjFNExitDialogListener is null");
			return;
		}
		
		if (MainThreadUtil.isMainThread()) { // 主线程
			listener.onExit();
		} else { // 非主线程
			MainThreadUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onExit();
				}
			});
		}
	}
	
	@Override
	public void onCancel() {
		FNEventManager.getInstance().notifyState(FNEvent.FN_EVENT_EXIT_DIALOG, FNEvent.FN_STATE_CANCEL, null);
		
		if (listener == null) {
			LogUtil.i("SsjjFNExitDialogListener is null");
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
}

/*
 * runOnMainThread always queues run on the main looper, even from the main thread; the Handler is
 * created once, under the class lock.
 */
package com.lanvelor.fnsdk.core.listener;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程工具，用于把回调切回主线程
 */
public class MainThreadUtil {

	private static Handler handler;

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static synchronized void runOnMainThread(Runnable run) {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		handler.post(run);
	}
}

/*
 * Polls the server for one order on its own thread until it gets a final reply or a time limit
 * passes. Each round calls the manager's djCheckOrder, waits on a latch for that call's callback,
 * then sleeps two seconds. It goes round again only while the order's entry in the shared
 * loopStates map is still LOOP_STATE_START.
 */
package com.lanvelor.fnsdk.core.cz;

import android.content.Context;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;

import java.util.concurrent.CountDownLatch;

class SsjjFNDjPayManager$3 extends Thread {
	final SsjjFNDjPayManager manager;

	private final Context context;
	private final SsjjFNParams params;
	private final long loopTimeout;
	private final String orderId;
	private final SsjjFNListener listener;
	/**
	 * Empty params sent with the timeout failure; djCheckOrderLoop supplies them.
	 */
	private final SsjjFNParams resultParams;

	SsjjFNDjPayManager$3(SsjjFNDjPayManager manager, Context context, SsjjFNParams params, long loopTimeout, String orderId, SsjjFNListener listener, SsjjFNParams resultParams) {
		this.manager = manager;
		this.context = context;
		this.params = params;
		this.loopTimeout = loopTimeout;
		this.orderId = orderId;
		this.listener = listener;
		this.resultParams = resultParams;
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();

		while (true) {
			final CountDownLatch latch = new CountDownLatch(1);
			manager.djCheckOrder(context, params, new SsjjFNListener() {
				@Override
				public void onCallback(int code, String msg, SsjjFNParams params) {
					if (code == 0) {
						manager.loopStates.put(orderId, SsjjFNDjPayManager.LOOP_STATE_SUCCESS);
						if (listener != null) { manager.dispatchCallback(code, msg, params, listener); }
						else { manager.notifyCallback(code, msg, params); }
					} else {
						// A failed reply marked loop=true keeps polling without notifying anyone,
						// for example an unknown order or an empty or unparseable response.
						if ("true".equalsIgnoreCase(params.get("loop"))) {
							manager.loopStates.put(orderId, SsjjFNDjPayManager.LOOP_STATE_START);
						} else {
							manager.loopStates.put(orderId, SsjjFNDjPayManager.LOOP_STATE_FAIL);
							if (listener != null) { manager.dispatchCallback(code, msg, params, listener); }
							else { manager.notifyCallback(code, msg, params); }
						}
					}

					latch.countDown();
				}
			});

			try {
				// Blocks until the callback counts down, so only one check per order is in flight
				// at a time.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Time is checked before state, so once loopTimeout has passed the order ends as
			// TIMEOUT even if this round already set another state.
			if (System.currentTimeMillis() - startTime > loopTimeout) {
				manager.loopStates.put(orderId, SsjjFNDjPayManager.LOOP_STATE_TIMEOUT);
				break;
			}

			if (manager.loopStates.get(orderId) != SsjjFNDjPayManager.LOOP_STATE_START) {
				break;
			}
		}

		manager.logInfo("check order loop end");
		if (manager.loopStates.get(orderId) == SsjjFNDjPayManager.LOOP_STATE_TIMEOUT) {
			manager.logInfo("check order time out !");
			if (listener != null) { manager.dispatchCallback(1, "查不到该订单!", resultParams, listener); }
			else { manager.notifyCallback(1, "查不到该订单!", resultParams); }
		}

		// Removing the entry lets djCheckOrderLoop accept this order id again.
		manager.loopStates.remove(orderId);
	}
}

/*
 * Receives the outcome of an order request, as a Bundle of order data or an exception.
 */
package com.lanvelor.fnsdk.core.listener;

import android.os.Bundle;

import com.lanvelor.fnsdk.core.SsjjFNException;

public interface SsjjFNOrderListener {	

	void onCompleted(Bundle orderData);
	void onException(SsjjFNException e);
}

/*
 * Defines a single callback carrying a result code, a message and optional parameters.
 */
package com.lanvelor.fnsdk.core;

public interface SsjjFNListener {
	
	void onCallback(int code, String msg, SsjjFNParams params);
}

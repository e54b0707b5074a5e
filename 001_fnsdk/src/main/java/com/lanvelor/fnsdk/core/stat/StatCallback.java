/*
 * Package-private callback that receives a boolean connected flag on each status change.
 */
package com.lanvelor.fnsdk.core.stat;

interface StatCallback {
	void onStatusChanged(boolean connected);
}

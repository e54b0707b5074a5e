/*
 * Result callbacks for a share attempt, each given the shared item.
 */
package com.lanvelor.fnsdk.core.share;

public interface FNShareListener {
	public void onSucceed(FNShareItem item);

	public void onFail(FNShareItem item, String msg);

	public void onCancel(FNShareItem item);
}

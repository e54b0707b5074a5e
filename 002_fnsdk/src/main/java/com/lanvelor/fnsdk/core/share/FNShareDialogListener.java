/*
 * Optional callbacks for the platform picker of FNShare's list share: shown, failed, tapped,
 * cancelled.
 */
package com.lanvelor.fnsdk.core.share;

public interface FNShareDialogListener {
	public void onShowSucc(FNShareItem item);

	public void onShowFail(FNShareItem item, String msg);

	public void onClickShareTo(String shareTo, FNShareItem item);

	public void onCancel(FNShareItem item);
}

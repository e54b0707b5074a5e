/*
 * Abstract base for update download strategies: subclasses start, stop and clear a download of an
 * FNDownloadItem and report its spent time, while the base keeps the update mode and a started
 * flag.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;

import com.lanvelor.fnsdk.core.SsjjFNListener;

public abstract class AbsUpdateModel {
	
	protected int updateMode = -1;
	protected boolean started = false;
	
	AbsUpdateModel(int updateMode) {
		this.updateMode = updateMode;
	}
	
	void setStarted(boolean started) {
		this.started = started;
	}

	abstract void startDownload(Context context, FNDownloadItem item, SsjjFNListener listener);

	abstract boolean isDownloading();
	
	abstract void clearDownload();
	
	abstract long getSpendTime(Context context);
	
	abstract void stopDownload();
}

/*
 * Drives an app-update dialog: it shows version, size and description in a ViewUpdate, downloads
 * the package through an FNUpdateModel, tracks progress and speed, then checks and installs the
 * result. User actions arrive through the ViewCallBack methods and pass through network, Wi-Fi,
 * SD-card and free-space checks before a download starts. Download events come back through
 * downloadListener, which updates the view and releases the model on every terminal status. Each
 * confirmation prompt first hides this dialog, shows an FNDialogTip, and every one of its handlers
 * dismisses the tip and, unless exiting, shows this dialog again.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.StatManager;
import com.lanvelor.fnsdk.core.TLog;
import com.lanvelor.fnsdk.core.UpdateUtil;
import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

import java.io.File;

public class FNDialogUpdate extends FNDialog implements ViewUpdate.ViewCallBack{

	private ViewUpdate viewUpdate;
	
	private FNDownloadItem downloadItem;
	private FNUpdateModel updateModel;
	
	/**
	 * Package size in bytes; zero or less means unknown. It is filled from the item's size field,
	 * from the asynchronous size query, or from the first progress report.
	 */
	private int fileSize;
	/**
	 * Set when a paused temp file exists but the size is still unknown, so the size-query callback
	 * knows to draw the partial progress once the size arrives.
	 */
	private boolean waitingForSize;
	/**
	 * Speed sampling state for updateSpeed: the time and byte count of the last sample. initDialog
	 * resets the time at each download start.
	 */
	private long lastSpeedTime;
	private int lastCurSize;

	public FNDialogUpdate(final Context c, FNDownloadItem item) {
		super(c);
		
		downloadItem = item;
		// The model must exist before fetchFileSize, which may use it to query the size.
		initModel();
		
		fetchFileSize(c);
		
		
		// Runs after fetchFileSize, so a size taken from the item is already in fileSize and can
		// be shown at once.
		updateViewState();
		
		
		StatManager.getInstance().recordEvent(c, "fn_update", "show", "dialog_update");
	}
	
	@Override
	protected int getResId() {
		return 0;
	}
	
	@Override
	protected void inflate() {
		RelativeLayout rootContainer = new RelativeLayout(context);
		
		viewUpdate = new ViewUpdate(context,this);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Landscape gets a 380dp wide panel and portrait 340dp; the height is 274dp in both.
		params.width = ScreenUtil.dpiToPx(ScreenUtil.isLandscape() ? 380 : 340);
		params.height = ScreenUtil.dpiToPx(ScreenUtil.isLandscape() ? 274 : 274);
		rootContainer.addView(viewUpdate.getView(), params);
		
		view = rootContainer;
	}
	
	private void initModel() {
		updateModel = new FNUpdateModel();
		waitingForSize = false;
	}
	
	private void updateViewState() {
		viewUpdate.setVersion(downloadItem.version);
		if (fileSize>0) {
			viewUpdate.setSize(UpdateUtil.getStringSize(fileSize));
		}
		
		// A leftover temp file means an earlier download was interrupted, so the view opens in the
		// same mode and "paused" text that pauseDownload sets.
		if (downloadItem.hasTempFile()) {
			viewUpdate.setMode(2);
			viewUpdate.setProgressText("已暂停");
			
			viewUpdate.setHtmlDesc(downloadItem.desc);
			viewUpdate.setDescNormalTitle();
			if (fileSize > 0) {
				refreshProgressFromFile();
			} else {
				// The percentage needs the total size, so drawing is deferred until the size query
				// succeeds.
				waitingForSize = true;
			}
		} else {
			viewUpdate.setMode(1);
			viewUpdate.setHtmlDesc(downloadItem.desc);
			viewUpdate.setDescNormalTitle();
		}
		// The service button falls back to a fixed label unless both the custom text and URL are
		// present. onClickOcs uses the same test to choose its action.
		if (TextUtils.isEmpty(downloadItem.ocsText) || TextUtils.isEmpty(downloadItem.ocsUrl)) {
			viewUpdate.setLeftButtonText("联系客服");
		} else {
			viewUpdate.setLeftButtonText(downloadItem.ocsText);
		}
	}
	
	@Override
	protected void onBackPressed() {
		// 点了返回
		showExitTip();
	}
	
	@Override
	protected void release() {
		// Any running download is cleared before the base class releases the dialog.
		if (updateModel != null) {
			updateModel.clearDownload();
		}
		
		super.release();
	}
	
	// 查询文件大小
	private void fetchFileSize(final Context c) {
		if (downloadItem != null) {
			// -1 stays in place when the field is empty or not an integer (the parse exception is
			// only printed), and that sends the code to the network query.
			int size = -1;
			if (!TextUtils.isEmpty(downloadItem.size)) {
				try {
					size = Integer.valueOf(downloadItem.size);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (size > 0) {
				fileSize = Integer.valueOf(downloadItem.size);
			} else {
				// Asynchronous: the callback may run after the view is built. It writes the size
				// back into the item so later code sees it.
				updateModel.getDownloadSize(c.getApplicationContext(), downloadItem.url, new SsjjFNListener() {
					@Override
					public void onCallback(int status, String msg, SsjjFNParams data) {
						if (status == FNUpdateModel.CODE_GET_SIZE_SUCCESS) {
							Integer size = (Integer) data.getObj("size");
							downloadItem.size = Integer.toString(size);
							fileSize = size;
							if (viewUpdate != null) {
								viewUpdate.setSize(UpdateUtil.getStringSize(fileSize));
								// Only a paused temp file waits on the size; a fresh download gets
								// its total from progress events.
								if (waitingForSize) {
									refreshProgressFromFile();
								}
							}
						}
					}
				});
			}
		}
	}
	
	private void refreshProgressFromFile() {
		if (viewUpdate == null) {
			return;
		}
		
		if (fileSize > 0) {
			File tmp = new File(downloadItem.tempPath);
			// Example: a 5,000,000-byte temp file against a 20,000,000-byte package gives 0.25,
			// shown as 25 percent.
			float c = (float)tmp.length() / fileSize;
			int p = (int)(c * 100);
			viewUpdate.setProgress(p);
		}
	}
	

	
	//==========Action===================================================================
	@Override
	public void onClickOcs() {
		TLog.log(117, "");
		StatManager.getInstance().recordEvent(context, "fn_update", "click", "show_ocs");
		
		// Without a full custom contact, a QQ service contact opens. Otherwise the URL opens in a
		// viewer, and a failure such as no matching app is only printed.
		if (TextUtils.isEmpty(downloadItem.ocsText) || TextUtils.isEmpty(downloadItem.ocsUrl)) {
			UpdateUtil.openOcsQQ((Activity)context);
		} else {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(downloadItem.ocsUrl));
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClickDownload() {
		StatManager.getInstance().recordEvent(context, "fn_update", "click", "download");
		checkNetAndDownload((Activity)context);
	}
	
	@Override
	public void onClickPause() {
		pauseDownload();
	}
	
	@Override
	public void onClickInstall() {
		TLog.log(118, "1");
		StatManager.getInstance().recordEvent(context, "fn_update", "click", "install");
		UpdateUtil.installApk(context, downloadItem.apkPath);
	}
	
	@Override
	public void onClickReDown() {
		StatManager.getInstance().recordEvent(context, "fn_update", "click", "redownload");
		showRedownloadTip();
	}
	
	@Override
	public void onClickToDetail() {
		StatManager.getInstance().recordEvent(context, "fn_update", "click", "show_detail");
		showDetail();
	}
	
	@Override
	public void onClickRetryDown() {
		StatManager.getInstance().recordEvent(context, "fn_update", "click", "retrydownload");
		checkNetAndDownload((Activity)context);
	}
	
	@Override
	public void onLongClickTitle() {
		showDeleteCacheTip();
	}
	
	@Override
	public void onLongClickSize() {
		if (downloadItem != null && !TextUtils.isEmpty(downloadItem.url)) {
			final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(downloadItem.url);
			Toast.makeText(context, "安装包下载链接已复制到粘贴板： " + downloadItem.url, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onClickWebDownload() {
		try {
			Uri uri = Uri.parse(downloadItem.url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//==========下载流程==================================================================
	public void checkNetAndDownload(final Activity a) {
		// Checks run in order: no network shows an error, a non-Wi-Fi link asks for confirmation,
		// and only Wi-Fi starts directly.
		if (!SsjjFNUtility.checkNet2(a.getApplicationContext())) {
			showError("已经断开网络！");
		} else if (!UpdateUtil.isWifi(a.getApplicationContext())) { // 校验wifi
			showMobileDataTip();
		} else {		
			startDownloadChecked();
		}
	}

	/**
	 * 经过wifi校验，开始下载
	 */
	private void startDownloadChecked(){
		// Storage must be available and hold the bytes still to download before the model is
		// started.
		if (!UpdateUtil.checkSD(context)) {
			onSdUnavailable();
			return;
		}
		
		if(!UpdateUtil.isSDStorageEnough(downloadItem.getRemainingSize())) { // sd卡已满
			showSdFullTip();
		} else {
			updateModel.startDownload(context.getApplicationContext(), downloadItem, downloadListener);
			// Resets the view and speed timer after the download is started.
			initDialog();
		}
	}
	
	private void pauseDownload() {
		updateModel.stopDownload();
		
		if (viewUpdate != null) {
			viewUpdate.setMode(2);
			viewUpdate.setProgressText("已暂停");
		}
	}
	
	private void releaseDownload() {
		if (updateModel != null) {
			updateModel.clearDownload();
		}
	}
	
	protected void initDialog() {
		lastSpeedTime = System.currentTimeMillis();
		
		if (viewUpdate != null) {
			viewUpdate.setMode(0);
			viewUpdate.setProgressText("等待下载...");
			viewUpdate.setSpeedText("");
			viewUpdate.setLeftTimeText("");
		}
	}

	protected void initLayout() {}
	
	protected void showError(String msg) {
		if (viewUpdate != null) {
			viewUpdate.setMode(4);
			
			// An empty message, as from a failure status with no text, gets a generic
			// network-interrupted message.
			if (TextUtils.isEmpty(msg)) {
				msg = "下载已中断，请检查您的网络，尝试重新下载。";
			}
			// Two full-width spaces indent the paragraph, as in the tip messages below.
			final String desc = "　　" + msg;
			viewUpdate.setTextDesc(desc);
			viewUpdate.setDescRemindTitle();
		}
	}
	
	/**
	 * Receives all download events from the model. Success, failure and cancel are terminal, and
	 * each one clears the model's download afterwards.
	 */
	private SsjjFNListener downloadListener = new SsjjFNListener() {
		@Override
		public void onCallback(int status, String msg, SsjjFNParams data) {
			if (status == FNUpdateModel.CODE_DOWNLOADING) { // 下载进度
				handleProgress(data);
			} else if (status == FNUpdateModel.CODE_DOWNLOAD_SUCCESS) { // 下载成功
				handleDownloadComplete(data);
				releaseDownload();
			} else if (status == FNUpdateModel.CODE_DOWNLOAD_FAILURE) { // 下载失败，错误提示
				showError(msg);
				releaseDownload();
			} else if (status == FNUpdateModel.CODE_DOWNLOAD_CANCEL) { // 取消下载
				initLayout();
				releaseDownload();
			}
		}
	};
	
	private void handleProgress(SsjjFNParams data) {
		if (viewUpdate != null) {
			viewUpdate.setMode(0);
			
			int progress = (Integer)data.getObj("progress");
			int cursize = (Integer)data.getObj("cursize");
			int totalsize = (Integer)data.getObj("totalsize");
			
			// A download that began with an unknown size takes its total from the first progress
			// report and stores it in the item.
			if (fileSize == 0) {
				fileSize = totalsize;
				downloadItem.size = Integer.toString(totalsize);
				if (viewUpdate != null) {
					viewUpdate.setSize(UpdateUtil.getStringSize(fileSize));
				}
			}
			
			viewUpdate.setProgress(progress);
			
			String curstr = UpdateUtil.getStringSize(cursize);
			String totalstr = UpdateUtil.getStringSize(totalsize);
			// Compares the formatted strings, so "processing" appears once both sizes format the
			// same, which can be slightly before the last byte arrives.
			if (TextUtils.equals(curstr, totalstr)) {
				viewUpdate.setProgressText("下载完成，处理中...");
				viewUpdate.setSpeedText("");
				viewUpdate.setLeftTimeText("");
			} else {
				viewUpdate.setProgressText(new StringBuilder().append("下载中 (").append(curstr).append("/").append(totalstr).append(")").toString());
				updateSpeed(cursize, totalsize);
			}
			
			LogUtil.i("progess is " + progress + " curSize is " + cursize + " totalsize is " + totalsize);
		}
	}
	
	private void updateSpeed(int cursize, int totalsize) {
		long nowTime = System.currentTimeMillis();
		int speed = 0;

		// A new sample is taken only when bytes have grown and time has passed, which also avoids
		// dividing by zero. The result is in bytes per millisecond, truncated.
		if (lastCurSize != cursize && nowTime != lastSpeedTime) {
			speed = (int) ((cursize - lastCurSize) / (nowTime - lastSpeedTime));

			lastCurSize = cursize;
			lastSpeedTime = nowTime;
		}

		// Cover the first call when no sample has been stored yet, so the next call has a
		// baseline.
		if (lastSpeedTime == 0) {
			lastSpeedTime = nowTime;
		}

		if (lastCurSize == 0) {
			lastCurSize = cursize;
		}

		// Example: 200,000 new bytes over 1000 ms gives speed 200, shown as 200,000 bytes per
		// second. With 700,000 bytes left, timeLeft is 3500 milliseconds.
		if (speed > 0) {
			int timeLeft = (totalsize - cursize) / speed;
			if (viewUpdate != null) {
				viewUpdate.setSpeedText("下载速度：" + UpdateUtil.getStringSize(speed * 1000) + "/s");
				viewUpdate.setLeftTimeText("剩余时间：" +UpdateUtil.getTimeLeftStr(timeLeft));
			}
		}
	}
	
	private void handleDownloadComplete(SsjjFNParams data) {
		String tempfile = (String)data.getObj("tempfile");
		File tFile = new File(tempfile);
		// The model reports the temp file path; if it is gone there is nothing to check or
		// install.
		if (!tFile.exists()) {
			showError("下载文件不存在！");
			return ;
		}
		
		// The checksum is checked only when the item carries one longer than 10 characters;
		// otherwise the file goes straight to rename.
		if (downloadItem.md5 != null && downloadItem.md5.length() > 10) {
			String fileMd5 = SsjjFNUtility.md5(tFile);
			// A null, blank or different digest (case ignored) counts as a failure. The cache is
			// then deleted so a retry starts from zero.
			if (fileMd5 == null || fileMd5.trim().length() == 0 || !downloadItem.md5.equalsIgnoreCase(fileMd5)) {
				Toast.makeText(context, "下载成功，但校验失败，请重新下载", Toast.LENGTH_LONG).show();	
				String m = "下载成功，但md5校验失败, size = " + tFile.length() + "B, url = " + data.get("downurl");
				StatManager.getInstance().sendEvent(context, "fn_update", "error", "download_error#" + m);
				
				downloadItem.clearDownloadCache();
				
				if (viewUpdate != null) {
					showError("下载文件校验失败，为了您的下载安全，请您重新下载。");
					viewUpdate.setProgress(0);
				}
				return ;
			}
		}
		
		// Moving the temp file to the package path marks it as downloaded for later checks such as
		// isDownloaded, then installation starts at once.
		boolean b = tFile.renameTo(new File(downloadItem.apkPath));
		LogUtil.i("rename to: " + downloadItem.apkPath + " -> " + b);
		
		if (b) {
			if (viewUpdate != null) {
				viewUpdate.setMode(3);
				viewUpdate.setProgress(100);
				viewUpdate.setProgressText("下载完成");
				// Lets the progress area start installation again if the first install screen was
				// left.
				viewUpdate.setProgressClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UpdateUtil.installApk(context, downloadItem.apkPath);
					}
				});
			}
			
			StatManager.getInstance().recordEvent(context, "fn_update", "show", "activity_install");
			UpdateUtil.installApk(context, downloadItem.apkPath);
		} else {
			String m = "下载成功，但重命名失败 url = " + data.get("downurl");
			StatManager.getInstance().sendEvent(context, "fn_update", "error", "download_error#" + m);
			
			if (viewUpdate != null) {
				showError("下载文件重命名失败，请重试下载。");
			}
		}
	}
	
	//==========更新回调==================================================================
	protected void onExitGame() {};
	protected void onUpdateCancelled() {}; // 更新取消
	protected void onSdUnavailable() {}; // sd 不可用
	
	private void showDetail() {
		// The detail dialog's dismiss shows this dialog again, so leaving the details returns
		// here.
		hide();
		
		FNDialogUpdateDetail dialog = new FNDialogUpdateDetail(context) {
			@Override
			public void dismiss() {
				super.dismiss();
				FNDialogUpdate.this.show();
			}
		};
		dialog.setDesc(downloadItem.desc);
		dialog.show();
	}
	
	//========================Tip=========================================================
	/**
	 * 点了返回，出提示
	 */
	private void showExitTip(){
		// Records whether a download was running before stopping it, so returning from the prompt
		// can resume it.
		final boolean downloading = updateModel.isDownloading();
		updateModel.stopDownload();
		hide();
		String exitC;
		// The first button reads "install now" if the package is already downloaded, otherwise
		// "continue download".
		String u = downloadItem.isDownloaded() ? "立即安装" : "继续下载";
		// A force value of "1" labels the exit button "exit game"; any other value labels it "exit
		// update".
		final boolean exit = "1".equals(downloadItem.force);
		if (exit){
			exitC = "退出游戏";
		}else{
			exitC = "退出更新";
		}
		FNDialogTip tip = new FNDialogTip(context, 1) {
			
			@Override
			protected void onBackPressed() {
				dismiss();
				FNDialogUpdate.this.show();
				// Resuming goes back through the network checks because the connection may have
				// changed while the prompt was open.
				if (downloading) {
					checkNetAndDownload((Activity)context);
				}
			}
			
			@Override
			protected void initDialog() {
				if (downloadItem.isDownloaded()) {
					UpdateUtil.installApk(context, downloadItem.apkPath);
				} else {
					dismiss();
					FNDialogUpdate.this.show();
					if (downloading) {
						checkNetAndDownload((Activity)context);
					}
				}
			}
			
			@Override
			protected void initLayout() {
				dismiss();
				FNDialogUpdate.this.dismiss();
				// With force set, the exit path calls onUpdateCancelled; otherwise it calls
				// onExitGame. Both hooks do nothing here and are meant for subclasses.
				if (exit) {
					onUpdateCancelled();
				} else {
					onExitGame();
				}
			}
		};
		tip.setTitle("提示")
		.setMsg("　　" + "终止更新将直接" + exitC + "，是否" + exitC + "？")
		.setLeftButtonText(u)
		.setRightButtonText(exitC);
		tip.show();
	}
	
	private void showRedownloadTip(){
		hide();
		FNDialogTip tip = new FNDialogTip(context, 1) {
			
			@Override
			protected void onBackPressed() {
				dismiss();
				FNDialogUpdate.this.show();
			}
			
			@Override
			protected void initLayout() {
				// The cache is cleared before the view is reset and the download restarts from
				// zero through the network checks.
				downloadItem.clearDownloadCache();
				dismiss();
				FNDialogUpdate.this.show();
				viewUpdate.setProgress(0);
				
				viewUpdate.setMode(1);
				if (TextUtils.isEmpty(downloadItem.ocsText) || TextUtils.isEmpty(downloadItem.ocsUrl)) {
					viewUpdate.setLeftButtonText("联系客服");
				} else {
					viewUpdate.setLeftButtonText(downloadItem.ocsText);
				}
				
				checkNetAndDownload((Activity)context);
			}
			
			@Override
			protected void initDialog() {
				dismiss();
				FNDialogUpdate.this.show();
			}
		};
		tip.setTitle("提示")
		.setMsg("　　" +"您确定要删除缓存包并且重新下载吗？")
		.setLeftButtonText("返回")
		.setRightButtonText("确定");
		tip.show();
	}
	
	private void showMobileDataTip() {
		hide();
		
		FNDialogTip tip = new FNDialogTip(context, 1) {
			@Override
			protected void onBackPressed() {
				StatManager.getInstance().recordEvent(context, "fn_update", "click", "mobile_exit");
				
				dismiss();
				FNDialogUpdate.this.show();
			}
			
			@Override
			protected void initDialog() {
				StatManager.getInstance().recordEvent(context, "fn_update", "click", "mobile_exit");
				
				dismiss();
				FNDialogUpdate.this.show();
			}
			
			@Override
			protected void initLayout() {
				StatManager.getInstance().recordEvent(context, "fn_update", "click", "mobile_download");
				
				dismiss();
				FNDialogUpdate.this.show();
				// Calls startDownloadChecked directly, skipping the Wi-Fi test the user just
				// confirmed past.
				startDownloadChecked();
			}
		};
		
		// Falls back to a fixed "50M" text when the size is still unknown.
		String sTip = "50M";
		if (fileSize <= 0) {
			sTip = "50M";
		} else {
			sTip = UpdateUtil.getStringSize(fileSize);
		}
		sTip = "您目前正在使用流量下载，更新包大小为"+sTip+"，是否继续下载？";
		
		tip.setTitle("提示")
		.setMsg("　　" +sTip)
		.setLeftButtonText("取消")
		.setRightButtonText("继续下载");
		tip.show();
	}
	
	private void showDeleteCacheTip() {
		// Stops the download before asking; both non-delete paths resume it only if it was
		// running.
		final boolean downloading = updateModel.isDownloading();
		updateModel.stopDownload();
		
		hide();
		
		FNDialogTip tip = new FNDialogTip(context, 1) {
			@Override
			protected void onBackPressed() {
				dismiss();
				FNDialogUpdate.this.show();
				if (downloading) {
					startDownloadChecked();
				}
			}
			
			@Override
			protected void initDialog() {
				dismiss();
				FNDialogUpdate.this.show();
				if (downloading) {
					startDownloadChecked();
				}
			}
			
			@Override
			protected void initLayout() {
				dismiss();
				FNDialogUpdate.this.show();
				// After clearing, the view returns to its start mode but no new download begins.
				downloadItem.clearDownloadCache();
				
				viewUpdate.setMode(1);
				viewUpdate.setHtmlDesc(downloadItem.desc);
				viewUpdate.setDescNormalTitle();
				
				if (TextUtils.isEmpty(downloadItem.ocsText) || TextUtils.isEmpty(downloadItem.ocsUrl)) {
					viewUpdate.setLeftButtonText("联系客服");
				} else {
					viewUpdate.setLeftButtonText(downloadItem.ocsText);
				}
			}
		};
		
		tip.setTitle("提示")
		.setMsg("　　" +"长按标题可以触发该删除提示。您确定要删除下载缓存包，重新下载吗？")
		.setLeftButtonText("取消")
		.setRightButtonText("确定");
		tip.show();
	}
	
	private void showSdFullTip() {
		hide();
		FNDialogTip tip = new FNDialogTip(context, 1) {
			
			@Override
			protected void onBackPressed() {
				dismiss();
				FNDialogUpdate.this.show();
			}
			
			@Override
			protected void initLayout() {
				dismiss();
				FNDialogUpdate.this.show();
			}
			
			@Override
			protected void initDialog() {
				dismiss();
				FNDialogUpdate.this.show();
			}
		};
		
		// Same size text fallback as the mobile-data prompt.
		String sTip = "50M";
		if (fileSize <= 0) {
			sTip = "50M";
		} else {
			sTip = UpdateUtil.getStringSize(fileSize);
		}
		sTip = "您手机的SD卡容量不足。当前更新包的大小是" + sTip + "，请您预留出足够的SD卡容量。";
		
		tip.setTitle("提示")
		.setMsg("　　" + sTip)
		.setLeftButtonText("返回")
		.setRightButtonText("确定");
		tip.show();
	}
}

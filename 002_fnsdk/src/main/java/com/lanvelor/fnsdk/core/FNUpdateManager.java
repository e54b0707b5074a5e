/*
 * Checks a remote endpoint for a newer app package, then runs a dialog-driven flow that downloads,
 * verifies and installs it. getUpdateInfo runs a CheckTask in the background and parses its
 * response into an UpdateInfo. That object travels inside the callback params under the "item"
 * key, and showUpdateDialog and install read it back, so callers must pass those params back as
 * received. ApkDownloadTask resumes into a ".temp" file and reports to the progress dialog; a
 * finished file is size-checked, md5-checked against sign, renamed to ".apk" and installed. The
 * singleton holds the dialogs, tasks and flags, and a SharedPreferences file keeps paths, expected
 * size and sign across runs.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FNUpdateManager {
	/**
	 * Result codes handed to the listener: 0 to 2 answer getUpdateInfo, and 10 to 13 report the
	 * download and install flow.
	 */
	public static int CODE_CHECK_HAS_UPDATE = 0;
	public static int CODE_CHECK_NO_UPDATE = 1;
	public static int CODE_CHECK_UPDATE_FAILED = 2;
	
	public static int CODE_UPDATE_START = 10;
	public static int CODE_UPDATE_FINISH = 11;
	public static int CODE_UPDATE_CANCEL = 12;
	public static int CODE_UPDATE_FAILED = 13;
	
	/**
	 * install and showUpdateDialog read the UpdateInfo back with getObj under this key; params
	 * lacking it are rejected with the "pass data back unchanged" message.
	 */
	private static String itemKey = "item";
	/**
	 * Created eagerly; every dialog, task and flag field below is shared by all callers of
	 * getInstance.
	 */
	private static FNUpdateManager instance = new FNUpdateManager();
	
	private CheckTask checkTask = null;
	
	public String versionName;
	
	private FNUpdateManager() {
		
	}
	
	public static FNUpdateManager getInstance() {
		return instance;
	}
	
	/**
	 * Clearing downloadStarted lets the next download report CODE_UPDATE_START again. A check
	 * still running is replaced, and its cancelled flag makes its handleResponse return without
	 * calling the old listener. The application context is passed so the background task holds no
	 * Activity.
	 */
	public void getUpdateInfo(Activity activity, SsjjFNListener listener) {
		downloadStarted = false;
		
		if (checkTask != null) {
			checkTask.cancelled = true;
			checkTask.cancel(true);
			checkTask = null;
		}
		checkTask = new CheckTask(activity.getApplicationContext(), listener);
		checkTask.execute();
	}

	/**
	 * When sign has more than 10 non-blank characters, the apk's md5 must match it ignoring case,
	 * or both apk and temp files are deleted. A shorter or empty sign skips the check. The failure
	 * paths only log and toast; no listener is called here.
	 */
	public void install(Activity activity, SsjjFNParams data) {
		if (data == null) {
			LogUtil.e("update install err: data参数为空");
			return;
		}
		
		UpdateInfo item = (UpdateInfo) data.getObj(itemKey);
		if (item == null) {
			String msg = "请原样回传data参数";
			LogUtil.e("update install err: " + msg);
			Toast.makeText(activity, "安装取消：" + msg, Toast.LENGTH_SHORT).show();
			return;
		}
		if (item.apkPath != null && new File(item.apkPath).exists()) {
			if (item.sign != null && item.sign.trim().length() > 10
					&& !item.sign.equalsIgnoreCase(SsjjFNUtility.md5(new File(item.apkPath)))) {
				LogUtil.e("update install err: apk校验失败");
				Toast.makeText(activity, "安装取消：apk校验失败，请重新下载", Toast.LENGTH_SHORT).show();
				item.deleteFiles();
				return;
			}
			UpdateUtil.installApk(activity, item.apkPath);
			
		} else {
			String msg = "找不到apk文件：" + item.apkPath;
			LogUtil.e("update install err: " + msg);
			Toast.makeText(activity, "安装取消：" + msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	//-------------------------------------------------------------
	private static int modeNormal = 0;
	private static int modeVerifyFailed = 1;
	private static int modeNetError = 2;
	private static int modeRenameFailed = 3;
	
	/**
	 * updateDialog and progressDialog are the one update prompt and the one progress prompt on
	 * screen; each dismiss helper sets its field to null.
	 */
	private AlertDialog updateDialog = null;
	/**
	 * Becomes true once CODE_UPDATE_START is sent, so retries after the same check do not send it
	 * again.
	 */
	private boolean downloadStarted = false;
	private AlertDialog progressDialog = null;
	private ProgressBar progressBar = null;
	/**
	 * Reset to 0 whenever a dialog is shown or a download starts, and incremented by the progress
	 * dialog's button.
	 */
	private int retryCount = 0;
	
	public void showUpdateDialog(Activity activity, SsjjFNParams data, SsjjFNListener listener) {
		showUpdateDialog(activity, modeNormal, data, listener);
	}
	
	/**
	 * A null data or a missing item reports CODE_UPDATE_FAILED and shows no dialog.
	 */
	public void showUpdateDialog(Activity activity, int mode, SsjjFNParams data, SsjjFNListener listener) {
		retryCount = 0;
		
		String msg = "";
		if (data == null) {
			msg = "接口data参数为空";
			listener.onCallback(CODE_UPDATE_FAILED, msg, data);
			return;
		}
		UpdateInfo item = (UpdateInfo) data.getObj(itemKey);
		if (item == null) {
			msg = "请原样回传data参数";
			listener.onCallback(CODE_UPDATE_FAILED, msg, data);
			return;
		}
		
		showDialogForState(activity, mode, item, listener);
	}

	/**
	 * Drops the reference even when the dialog was already hidden, so later null checks stay
	 * accurate.
	 */
	private void dismissDialog() {
		if (updateDialog != null) {
			if (updateDialog.isShowing()) {
				updateDialog.dismiss();
			}
			updateDialog = null;
		}
	}
	
	/**
	 * Texts are picked in layers. A forced update turns cancel into quit. A complete apk gives
	 * install and redownload, and an existing temp file gives continue. A non-normal mode then
	 * overrides the title and positive text. Example: modeNetError with a temp file and no network
	 * shows the interrupted-network title with the retry button.
	 */
	private void showDialogForState(final Activity activity, final int mode, final UpdateInfo item, final SsjjFNListener listener) {
		dismissDialog();
		dismissProgressDialog();

		updateDialog = UpdateUtil.getAlertDialogBuilder(activity).create();
		
		String title = "更新提示";
		String positiveText = "立即下载";
		String negativeText = "取消";
		if (item.isForceUpdate()) {
			negativeText = "退出游戏";
		}
		if (item.isApkDownloaded()) {
			positiveText = "点击安装";
			negativeText = "重新下载";
			title = "更新下载完成";
			
			updateDialog.setTitle("下载完成 (" + UpdateUtil.getStringSize(new File(item.apkPath).length()) + ")");
		} else if (item.isTempDownloaded()) {
			positiveText = "继续下载";
		}
		
		if (mode == modeVerifyFailed) {
			title = "校验失败，请重试下载";
			positiveText = "重试下载";
			
		} else if (mode == modeRenameFailed) {
			title = "重命名失败";
			positiveText = "重试下载";
			
		} else if (mode == modeNetError) {
			if (SsjjFNUtility.checkNet(activity) == false) {
				title = "网络不稳定或已中断，请重试";
			} else {
				title = "网络不稳定，请重试";
			}
			positiveText = "重试下载";
		}
		updateDialog.setTitle(title);
		
		updateDialog.setMessage(item.description + "");
		// Both buttons get null listeners here and are re-bound through getButton after show().
		// AlertDialog's built-in button handling dismisses the dialog after a click, while View
		// listeners let it stay open, e.g. on a failed network check. getButton only returns the
		// button once the dialog is shown.
		updateDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, (DialogInterface.OnClickListener) null);
		updateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, (DialogInterface.OnClickListener) null);
		updateDialog.show();
		
		updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a complete apk the dialog stays up after starting install and reporting
				// finish; a non-forced update becomes cancelable so the user can back out.
				if (item.isApkDownloaded()) {
					install(activity, item.params);
					LogUtil.log("已下载完成，不用重新下载");

					if (listener != null) {
						listener.onCallback(CODE_UPDATE_FINISH, "下载完成", item.params);
					}
					if (!item.isForceUpdate()) {
						updateDialog.setCancelable(true);
					}
					
				} else {
					if (SsjjFNUtility.checkNet2(activity)) {
						dismissDialog();
						startDownload(activity, item, listener);
					} else {
						Toast.makeText(activity, "网络已中断，请检查您的网络", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a complete apk this button means redownload and asks for confirmation
				// first; otherwise it closes the prompt and reports cancel.
				if (item.isApkDownloaded()) {
					showRedownloadConfirm(activity, item, listener);
				} else {
					dismissDialog();
					if (listener != null) {
						listener.onCallback(CODE_UPDATE_CANCEL, "", item.params);
					}
				}
			}
		});
		
		// Called when the user backs out. setCancelable(false) below blocks that until the install
		// branch makes a non-forced dialog cancelable.
		updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				String msg = "取消更新";
				if (item.isApkDownloaded()) {
					msg = "下载完成，但取消安装";
				}
				if (listener != null) {
					listener.onCallback(CODE_UPDATE_CANCEL, msg, item.params);
				}
			}
		});
		
		// The auto-link mask only applies when text is set, which is why the message is set again
		// right after it.
		ViewGroup decorView = (ViewGroup) updateDialog.getWindow().getDecorView();
		TextView txtMsg = (TextView) decorView.findViewById(android.R.id.message);
		if (txtMsg != null) {
			// 超链接全部可点击
			txtMsg.setAutoLinkMask(Linkify.ALL);
		}
		updateDialog.setMessage(item.description + "");
		updateDialog.setCancelable(false);
	}

	/**
	 * The positive choice deletes both apk and temp so the download restarts from byte 0; the
	 * negative one only closes this dialog, leaving the update prompt beneath it.
	 */
	private void showRedownloadConfirm(final Activity activity, final UpdateInfo item, final SsjjFNListener listener) {
		AlertDialog builder = UpdateUtil.getAlertDialogBuilder(activity).create();

		builder.setTitle("下载提示");
		builder.setMessage("您确定要删除缓存包重新下载吗?");
		builder.setButton(DialogInterface.BUTTON_POSITIVE, "删除并下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				item.deleteFiles();
				startDownload(activity, item, listener);
			}
		});
		builder.setButton(DialogInterface.BUTTON_NEGATIVE, "返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	/**
	 * Hiding the progress dialog also stops any running download, so each path that leaves the
	 * progress view ends the task.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		cancelDownloadTask();
	}
	
	/**
	 * Files are saved under external storage, so an unmounted card ends here with
	 * CODE_UPDATE_FAILED. The progress bar is horizontal with its default maximum of 100, matching
	 * the percent values the task publishes.
	 */
	private void startDownload(final Activity activity, final UpdateInfo item, final SsjjFNListener listener) {
		dismissDialog();
		dismissProgressDialog();
		retryCount = 0;
		
		if (item == null) {
			listener.onCallback(CODE_UPDATE_FAILED, "item为空", null);
			return;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String msg = SsjjFNLang.MSG_NOT_FOUND_SDCARD + "";
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			if (listener != null) {
				listener.onCallback(CODE_UPDATE_FAILED, msg, item.params);
			}
			return;
		}
		
		AlertDialog.Builder builder = UpdateUtil.getAlertDialogBuilder(activity);
		builder.setTitle("连接中，整稍候...");
		FrameLayout box = new FrameLayout(activity);
		box.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		int m = SsjjFNUtility.dp2px(activity, 10);
		int m2 = SsjjFNUtility.dp2px(activity, 20);
		box.setPadding(m, m2, m, m2);
		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		box.addView(progressBar);
		builder.setView(box);
		
		// Re-bound below through getButton, like the update dialog's buttons, so a click does not
		// auto-dismiss.
		builder.setNegativeButton(SsjjFNLang.MSG_CANCEL + "", null);
		builder.setCancelable(false);
		progressDialog = builder.create();
		progressDialog.show();
		
		progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onDownloaded relabels this button to install once the apk exists. retryCount was
				// set to 0 when the download started, so after the increment it is at least 1 and
				// the first branch runs: back to the update prompt, then install.
				if (item.isApkDownloaded()) {
					// 允许安装出错后，有一次重下载的机会
					if (!item.isForceUpdate()) {
						progressDialog.setCancelable(true);
					}
					
					retryCount++;
					if (retryCount >= 1) {
						// 重下载
						dismissProgressDialog();
						showUpdateDialog(activity, item.params, listener);
						
						// 安装
						install(activity, item.params);
					} else {
						// 安装
						install(activity, item.params);
					}
					
				} else {
					// 取消下载
					dismissProgressDialog();
					// The temp file stays on disk, so the reopened prompt offers to continue the
					// download.
					showUpdateDialog(activity, item.params, listener);
				}
			}
		});
		
		// START is sent after the task is launched and only once per check.
		beginDownload(activity, item, listener);
		
		if (!downloadStarted) {
			listener.onCallback(CODE_UPDATE_START, "开始下载", item.params);
			downloadStarted = true;
		}
	}

	/**
	 * The running download; set to null by cancelDownloadTask, onCancelled and onDownloaded.
	 */
	private ApkDownloadTask downloadTask = null;
	/**
	 * This preferences file keeps the last apk and temp paths for stale-file cleanup, plus the
	 * total size and sign of the file being resumed.
	 */
	private String prefsName = "download_for_update";
	private String prefApkName = "name_apk";
	private String prefTempName = "name_tempapk";
	private String prefFileSize = "file_size";
	private String prefFileSign = "file_sign";
	
	/**
	 * Our cancelled flag is set before cancel(true) so the worker loop and callbacks already
	 * queued on the main thread stop acting.
	 */
	private void cancelDownloadTask() {
		if (downloadTask != null) {
			downloadTask.cancelled = true;
			if (!downloadTask.isCancelled()) {
				downloadTask.cancel(true);
			}
			downloadTask = null;
		}
	}
	
	/**
	 * Builds the " (done/total)" suffix shown after the progress titles.
	 */
	private String formatProgress(long progress, long total) {
		return " (" + UpdateUtil.getStringSizeKBNoUnit(progress)
				+ "/" + UpdateUtil.getStringSize(total) + ")";
	}
	
	/**
	 * Order matters: stop the old task, record the new paths (deleting files of a different url),
	 * show saved progress for the same sign, store the current sign, then start.
	 */
	private void beginDownload(final Activity activity, final UpdateInfo item, final SsjjFNListener listener) {
		cancelDownloadTask();
		
		savePrefsAndCleanup(activity, item.apkPath, item.tempPath);
		
		// 同一文件续传时，先显示上次的下载进度
		if (progressBar != null) {
			// Example: stored sign equals item.sign, stored size 10,000,000 and temp length
			// 2,500,000 give a bar at 2,500,000*100/10,000,000 = 25. The multiplication is done in
			// long, so large files do not overflow int.
			if ((getStringPref(activity, prefFileSign, "") + "").equalsIgnoreCase(item.sign)) {
				long totalSize = getLongPref(activity, prefFileSize, 0);
				if (totalSize > 0) {
					long progress = new File(item.tempPath).length();
					if (progress > 0 && progress != totalSize) {
						String sizeText = formatProgress(progress, totalSize);
						String title = SsjjFNLang.MSG_UPDATING + "" + sizeText;
						progressDialog.setTitle(title);
	
						progressBar.setProgress((int) (progress * 100 / totalSize));
					}
				}
			}
		}
		// Saved after the comparison, so the next run compares against this file's sign.
		putStringPref(activity, prefFileSign, item.sign);
		
		downloadTask = new ApkDownloadTask(activity, item.downloadUrl, item.tempPath, progressBar) {
			@Override
			protected void onProgress(Integer... values) {
				if (cancelled) {
					return;
				}
				
				if (progressBar != null) {
					progressBar.setProgress(values[0]);
				}
				if (progressDialog != null) {
					String sizeText = formatProgress(values[1], values[2]);
					String title = SsjjFNLang.MSG_UPDATING + "" + sizeText;
					if (values[0] == 100) {
						title = "正在处理" + sizeText;
					}
					progressDialog.setTitle(title);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				downloadTask = null;
			}

			@Override
			protected void onDownloaded(Boolean result) {
				downloadTask = null;
				if (cancelled) {
					return;
				}
				if (progressDialog == null) {
					return;
				}
				
				// 检查完整性
				boolean isFinished = false;
				File downFile = new File(savePath);
				// A totalSize of 0 or a shorter file falls through to the network-error prompt.
				if (totalSize > 0 && downFile.length() == totalSize) {
					isFinished = true;
				}
				
				if (isFinished) {
					// 校验
					if (item.sign != null && item.sign.trim().length() > 10) {
						String sign = SsjjFNUtility.md5(downFile);
						// If md5 yields null or blank, the file is accepted unchecked.
						if (sign != null && sign.trim().length() > 0) {
							if (!item.sign.equalsIgnoreCase(sign)) {
								// 校验失败
								Toast.makeText(activity, "下载成功，但校验失败，请重新下载", Toast.LENGTH_LONG).show();
								item.deleteFiles();
								
								showUpdateDialog(activity, modeVerifyFailed, item.params, listener);
								return;
							}
						}
					}
					
					// 重命名
					File apkFile = new File(item.apkPath);
					// After the rename, isApkDownloaded turns true, so later prompts offer install
					// instead of download.
					boolean reRes = downFile.renameTo(apkFile);
					LogUtil.i("rename to: " + item.apkPath + " -> " + reRes);
					if (reRes) {
						// 显示
						String title = SsjjFNLang.MSG_DOWNLOAD_FINISH + " (" + UpdateUtil.getStringSize(apkFile.length()) + ")";
						progressDialog.setTitle(title);
						// Relabeling makes the former cancel button the install button; its
						// handler in startDownload tests isApkDownloaded.
						progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(SsjjFNLang.MSG_CLICK_TO_INSTALL);

						// 安装 (the md5 was checked just above)
						UpdateUtil.installApk(activity, item.apkPath);
						
						if (listener != null) {
							listener.onCallback(CODE_UPDATE_FINISH, "", item.params);
						}
						
					} else {
						LogUtil.e(downFile.getName() + " 重命名为 " + apkFile.getName() + " 失败");
						showUpdateDialog(activity, modeRenameFailed, item.params, listener);
					}
					
				} else {
					if (cancelled) {
						// 手动取消，使用回调
						if (listener != null) {
							listener.onCallback(CODE_UPDATE_CANCEL, errorMessage + "", item.params);
						}
					} else {
						// 网络异常，提示再次下载
						showUpdateDialog(activity, modeNetError, item.params, listener);
					}
				}
			}
		};
		downloadTask.execute();
	}
	
	//-------------------------------------------------------------
	
	private static boolean isBlank(String str) {
		// True for null, empty or whitespace-only strings.
		return str == null || str.trim().length() == 0;
	}
	
	/**
	 * When the path changes, i.e. the url changed, the previous apk and temp files are deleted.
	 * The same path keeps them for resuming. commit writes synchronously.
	 */
	private void savePrefsAndCleanup(Context ctx, String nameApk, String nameTemp) {
		SharedPreferences sp = ctx.getSharedPreferences(prefsName, 0);

		String lastNameApk = sp.getString(prefApkName, "");
		String lastNameTemp = sp.getString(prefTempName, "");
		
		if (lastNameApk != null && !lastNameApk.equalsIgnoreCase(nameApk)) {
			File f = new File(lastNameApk);
			if (f.exists()) {
				f.delete();
				LogUtil.i("del last: " + lastNameApk);
			}
		}
		if (lastNameTemp != null && !lastNameTemp.equalsIgnoreCase(nameTemp)) {
			File f = new File(lastNameTemp);
			if (f.exists()) {
				f.delete();
				LogUtil.i("del last: " + lastNameTemp);
			}
		}
		
		sp.edit().putString(prefApkName, nameApk).commit();
		sp.edit().putString(prefTempName, nameTemp).commit();
	}
	
	private void putStringPref(Context ctx, String key, String value) {
		ctx.getSharedPreferences(prefsName, 0).edit().putString(key, value).commit();
	}
	
	private String getStringPref(Context ctx, String key, String defValue) {
		return ctx.getSharedPreferences(prefsName, 0).getString(key, defValue);
	}
	
	private void putLongPref(Context ctx, String key, long value) {
		ctx.getSharedPreferences(prefsName, 0).edit().putLong(key, value).commit();
	}
	
	private long getLongPref(Context ctx, String key, long defValue) {
		return ctx.getSharedPreferences(prefsName, 0).getLong(key, defValue);
	}
	
	//-------------------------------------------------------------
	private static class UpdateInfo {
		/**
		 * Defaults hold when a key is absent or parsing fails: version "0", which hasNewVersion
		 * treats as no update, forced update "1", and an empty url that leaves both paths blank.
		 */
		String downloadUrl = "";
		String description = "";
		String sign = "";
		String forceUpdate = "1";
		String versionName = "0";
		
		/**
		 * Filled only for a valid url; while empty, isApkDownloaded and isTempDownloaded return
		 * false.
		 */
		String apkPath = "";
		String tempPath = "";
		
		@Override
		public String toString() {
			return versionName;
		}
		
		SsjjFNParams params;
		
		/**
		 * A JSONException keeps fields read before it and defaults for the rest. "<br />" and
		 * "<br/>" are removed, not turned into newlines, and a blank description gets default
		 * text. Building the object also creates the save directory and deletes week-old files.
		 */
		UpdateInfo(String json) {
			try {
				JSONObject obj = new JSONObject(json);
				versionName = obj.has("versionName")? obj.getString("versionName") : "0";
				downloadUrl = obj.has("downloadUrl")? obj.getString("downloadUrl") : "";
				forceUpdate = obj.has("forceUpdate")? obj.getString("forceUpdate") : "1";
				description = obj.has("updateDesc")? obj.getString("updateDesc") : "";
				sign = obj.has("sign")? obj.getString("sign") : "";
				
			} catch (JSONException e) {
				LogUtil.e("getUpdateInfo err: " + e.getMessage());
				LogUtil.e(json + "");
			}
			
			if (isBlank(description)) {
				description = "发现新版本";
			} else {
				description = description.replace("<br />", "");
				description = description.replace("<br/>", "");
			}
			
			params = new SsjjFNParams();
			params.add("version", versionName);
			params.add("url", downloadUrl);
			params.add("force", forceUpdate);
			params.add("desc", description);
			params.addObj(itemKey, this);

			if (isUrlValid()) {
				String saveDir = Environment.getExternalStorageDirectory() + "/Download_Game";
				File dirFile = new File(saveDir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				
				cleanExpiredFiles(dirFile);
				
				// Package name plus md5 of the url, so the same url maps to the same temp file for
				// resuming.
				apkPath = saveDir + "/" + buildFileName(downloadUrl) + ".apk";
				tempPath = apkPath + ".temp";
			}
		}
		
		/**
		 * Removes both files if present; used after a failed md5 check and before a redownload.
		 */
		void deleteFiles() {
			File apk = new File(apkPath);
			if (apk.exists()) {
				apk.delete();
			}
			File temp = new File(tempPath);
			if (temp.exists()) {
				temp.delete();
			}
		}
		
		String buildFileName(String url) {
			String pkg = SsjjFNLogManager.getInstance().getPkgName();
			String md5 = SsjjFNUtility.md5(url);
			return pkg + "_" + md5;
		}
		
		/**
		 * Matches ".apk" and ".temp" case-insensitively and deletes any older than one week,
		 * whichever package they belong to. 7*24*60*60*1000 = 604,800,000 ms still fits in int.
		 */
		void cleanExpiredFiles(File dirFile) {
			File[] fileList = dirFile.listFiles(new FilenameFilter() {
				
				public boolean accept(File dir, String filename) {
					if (filename != null
							&& (filename.toLowerCase().endsWith(".apk") || filename.toLowerCase().endsWith(".temp"))
							) {
						return true;
					}
					return false;
				}
			});
			if (fileList != null) {
				long now = System.currentTimeMillis();
				long oneWeek = 7 * 24 * 60 * 60 * 1000;
				for (File f : fileList) {
					if (now - f.lastModified() > oneWeek) {
						f.delete();
					}
				}
			}
		}
		
		/**
		 * Decided by file existence alone; size and sign are checked elsewhere, md5 in install and
		 * onDownloaded.
		 */
		boolean isApkDownloaded() {
			if (apkPath == null || apkPath.trim().length() <= 0) {
				return false;
			}
			if (new File(apkPath).exists()) {
				return true;
			}
			return false;
		}
		
		boolean isTempDownloaded() {
			if (tempPath == null || tempPath.trim().length() <= 0) {
				return false;
			}
			if (new File(tempPath).exists()) {
				return true;
			}
			return false;
		}
		
		/**
		 * Needs a "http" prefix, which also covers https, and ".apk" anywhere in the url, ignoring
		 * case.
		 */
		boolean isUrlValid() {
			if (downloadUrl == null || downloadUrl.trim().length() <= 0) {
				return false;
			}
			if (downloadUrl.toLowerCase().startsWith("http") 
					&& downloadUrl.toLowerCase().contains(".apk")) {
				return true;
			}
			return false;
		}
		
		/**
		 * Blank or all-zero versions mean no update; otherwise the server version must compare
		 * greater than the running app's version.
		 */
		boolean hasNewVersion() {
			if (versionName == null || versionName.trim().length() == 0) {
				return false;
			}
			if ("0".equalsIgnoreCase(versionName)
					|| "0.0".equalsIgnoreCase(versionName)
					|| "0.0.0".equalsIgnoreCase(versionName)
					|| "0.0.0.0".equalsIgnoreCase(versionName)
					|| "0.0.0.0.0".equalsIgnoreCase(versionName)
					) {
				return false;
			}
			String appVersion = SsjjFNLogManager.getInstance().getAppVersion();
			if (UpdateUtil.cmpVersion(versionName, appVersion) > 0) {
				return true;
			}
			return false;
		}
	
		/**
		 * Only "1", the default when the key is missing, forces the update.
		 */
		boolean isForceUpdate() {
			return "1".equalsIgnoreCase(forceUpdate);
		}
	}

	/**
	 * The main thread sets cancelled and the worker thread reads it; totalSize is written by the
	 * worker and read in onDownloaded.
	 */
	private class ApkDownloadTask extends AsyncTask<String, Integer, Boolean> {
		String url = "";
		String savePath = "";
		boolean cancelled = false;
		String errorMessage = "";
		long totalSize = 0;
		Activity activity;
		
		public ApkDownloadTask(Activity activity, String url, String savePath, ProgressBar progressBar) {
			this.url = url + "";
			this.savePath = savePath + "";
			this.activity = activity;
		}

		/**
		 * Up to three attempts: each exception increments errCount and sleeps 2.5 s before the
		 * next. A pass that reaches the end breaks out whether or not the sizes match, so only
		 * exceptions retry.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			int errCount = 0;
			boolean res = false;
			
			do {
				try {
					LogUtil.i("save to: " + savePath);
					URL downloadUrl = new URL(url);
					int len = 0;
					
					File file = new File(savePath);
					if (!file.exists()) {
						file.createNewFile();
					}
					
					HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
					conn.setRequestMethod("HEAD");
					conn.setRequestProperty("Connection", "close");
					conn.setReadTimeout(5 * 1000);
					conn.setConnectTimeout(5 * 1000);
					// getContentLength returns -1 when the server sends no length, which selects
					// the len <= 0 paths below.
					len = conn.getContentLength();
					conn.disconnect();

					totalSize = len;
					if (cancelled) {
						break;
					}
					if (len > 0) {
						putLongPref(activity, prefFileSize, len);
					}
					long filePointer = file.length();
					
					LogUtil.i("exist len: " + filePointer);
					LogUtil.i("total len: " + len);
					// A temp file that already holds every byte counts as finished without
					// downloading.
					if (len > 0 && filePointer == len) {
						publishProgress(100, len, len);
						return true;
					}
					if (cancelled) {
						break;
					}
					// A temp file longer than the server size cannot be resumed, so it is
					// recreated empty.
					if (len > 0 && filePointer > len) {
						// 图省事，重来吧
						LogUtil.i("len err, start > total");
						new File(file.toString()).delete();
						new File(file.toString()).createNewFile();
						filePointer = 0;
					}

					conn = (HttpURLConnection) downloadUrl.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setRequestProperty("Referer", downloadUrl.toString());
					// Example: 3,000 bytes on disk and len 10,000 give "bytes=3000-10000"; an
					// unknown length gives the open range "bytes=3000-".
					conn.setRequestProperty("RANGE", "bytes=" + filePointer + "-" + (len > 0 ? len : ""));

					InputStream stream = conn.getInputStream();

					// Held in an int, so positions and percent are exact only for files under 2
					// GB.
					int downLoadFilePosition = (int) (filePointer);
					byte[] buffer = new byte[1024 * 4];
					long prevTime = System.currentTimeMillis();
					
					if (cancelled) {
						break;
					}
					RandomAccessFile outFile = new RandomAccessFile(file, "rw");
					outFile.seek(filePointer);
					while (true) {
						int offset = stream.read(buffer);
						downLoadFilePosition += offset;
						// Example: 4,096 of 8,192 bytes gives 50.
						int percent = (int) ((float) downLoadFilePosition / len * 100);
						if (!cancelled) {
							// read returns -1 at end of stream, which sends 100 and leaves the
							// loop; otherwise progress is published at most once per second.
							if (offset <= 0) {
								publishProgress(100, downLoadFilePosition, len);
								break;
							}
							if (System.currentTimeMillis() - prevTime >= 1000) {
								prevTime = System.currentTimeMillis();
								publishProgress(percent, downLoadFilePosition, len);
							}
							outFile.write(buffer, 0, offset);
						}
						if (cancelled) {
							break;
						}
					}
					
					if (outFile != null) {
						outFile.close();
					}
					if (stream != null) {
						stream.close();
					}

					// Without a server length, the written length becomes the expected size, so
					// the check below passes.
					if (len <= 0 && !cancelled) {
						// 服务器没有给出大小时，以下载完的大小为准
						len = (int) outFile.length();
						totalSize = len;
					}
					// res is true only when the file length equals len; otherwise errorMessage
					// records the size mismatch.
					if (outFile.length() == len) {
						res = true;
					}
					if (res == false) {
						errorMessage = "下载校验大小失败";
					}
					break;

				} catch (MalformedURLException ex) {
					errorMessage = ex.getMessage();
					errCount++;
					if (errCount < 3) {
						try {
							Thread.sleep(2500);
						} catch (InterruptedException e) {
						}
					}
				} catch (IOException ex) {
					errorMessage = ex.getMessage();
					errCount++;
					if (errCount < 3) {
						try {
							Thread.sleep(2500);
						} catch (InterruptedException e) {
						}
					}
				} catch (Exception ex) {
					errorMessage = ex.getMessage();
					errCount++;
					if (errCount < 3) {
						try {
							Thread.sleep(2500);
						} catch (InterruptedException e) {
						}
					}
				}
			} while (errCount < 3 && !cancelled);

			return res;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onProgress(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDownloaded(result);
		}

		/**
		 * Empty hooks that beginDownload's subclass overrides; both run on the main thread through
		 * onProgressUpdate and onPostExecute.
		 */
		protected void onProgress(Integer... progress) {
		}

		protected void onDownloaded(Boolean result) {
		}
	}

	/**
	 * Query parameters are built in the constructor on the calling thread, the request runs in the
	 * background, and handleResponse runs on the main thread.
	 */
	private class CheckTask extends AsyncTask<String, String, String> {
		Context context;
		SsjjFNListener listener;
		SsjjFNParameters params;
		
		boolean cancelled = false;
		
		private CheckTask(Context context, SsjjFNListener listener) {
			this.context = context;
			this.listener = listener;
			
			params = new SsjjFNParameters();
			
			params.add("client_id", SsjjFNLogManager.fnGameId);
			params.add("fnpid", SsjjFNLogManager.fnPlatId);
			params.add("pkg_name", context.getPackageName());
			params.add("app_version", SsjjFNLogManager.getInstance().getAppVersion());
			params.add("channel", SsjjFNLogManager.getInstance().getChannel());
			params.add("channelSy", SsjjFNLogManager.getInstance().getSyChannel());
			params.add("did", SsjjFNLogManager.getInstance().getmDid());
			
			// The custom key and value are sent only when both are non-empty.
			String ukey = SsjjFNLogManager.getInstance().getCustomUpdateKey();
			String uValue = SsjjFNLogManager.getInstance().getCustomUpdateValue();
			if (ukey != null && ukey.length() > 0
					&& uValue != null && uValue.length() > 0) {
				params.add(ukey, uValue);
			}
			
			SsjjFNLogManager.getInstance().fillParam(params);
		}
		
		/**
		 * A failed openUrl returns null, which handleResponse reports as CODE_CHECK_UPDATE_FAILED.
		 */
		protected String request(String... params) {
			String resData = null;
			try {
			String url = SsjjFNLang.URL_UPDATE;
			resData = SsjjFNUtility.openUrl(context, url, "GET", this.params);
			} catch (SsjjFNException e) {
				resData = null;
				e.printStackTrace();
			}
			return resData;
		}
		
		/**
		 * Any non-null response reports NO_UPDATE unless hasNewVersion holds. Both outcomes carry
		 * the item under itemKey, and only HAS_UPDATE adds savePath.
		 */
		protected void handleResponse(String result) {
			if (cancelled) {
				return;
			}
			// 0表示有更新，1表示无更新，2表示请求update出错
			int errCode = CODE_CHECK_NO_UPDATE;
			String errMsg = "";
			
			if (result == null) {
				if (listener != null) {
					listener.onCallback(CODE_CHECK_UPDATE_FAILED, "请求update出错", new SsjjFNParams());
				}
				return;
			}
			
			UpdateInfo item = new UpdateInfo(result);

			SsjjFNParams params = new SsjjFNParams(item.params);
			if (item.hasNewVersion()) {
				errCode = CODE_CHECK_HAS_UPDATE;
				params.add("savePath", item.apkPath);
			}
			params.addObj(itemKey, item);
			
			if (listener != null) {
				listener.onCallback(errCode, errMsg, params);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return request(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResponse(result);
		}
	}
}

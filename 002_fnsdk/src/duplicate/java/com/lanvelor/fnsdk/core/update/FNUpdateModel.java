/*
 * Checks an update server for a newer package and downloads it in the background with resume
 * support, reporting each stage to a caller-supplied SsjjFNListener by integer code. The usual
 * flow is getUpdateInfo, whose callback carries an FNDownloadItem under
 * FNDownloadItem.PARAM_KEY_ITEM, and then startDownload with that item; getDownloadSize is a
 * separate HEAD query. Each operation keeps its AsyncTask in one field and flags or cancels the
 * previous task when it is restarted, so a superseded task's late result does not reach the
 * caller. SharedPreferences named download_for_update remember the last package and temp file
 * paths, so stale files are deleted when a download to different paths starts.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.StatManager;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FNUpdateModel {

	/** 向服务器请求更新，服务器有新版本 */
	public static int CODE_CHECK_HAS_UPDATE = 0;
	/** 向服务器请求更新，服务器没有新版本 */
	public static int CODE_CHECK_NO_UPDATE = 1;
	/** 向服务器请求更新，服务器请求失败 */
	public static int CODE_CHECK_UPDATE_FAILED = 2;
	/** 向服务器请求更新，返回内容异常 */
	public static int CODE_CHECK_UPDATE_EXCEPTION = 11;

	private boolean updating = false;

	/** 更新检测异步任务 */
	private CheckUpdateTask checkTask = null;
	/** 获取下载文件的总大小异步任务 */
	private SizeTask sizeTask = null;
	/** 文件下载异步任务 */
	private DownloadTask2 downloadTask = null;

	/** 获取下载文件的大小，回调参数中的大小 */
	public static final String PARAM_KEY_SIZE = "size";
	/** 获取下载文件的大小，获取成功 */
	public static int CODE_GET_SIZE_SUCCESS = 0;
	/** 获取下载文件的大小，获取失败 */
	public static int CODE_GET_SIZE_FAILURE = 1;

	/** 下载记录 */
	private String prefsName = "download_for_update";
	/**
	 * Keys in the download_for_update preferences: replaceDownloadRecord reads and replaces the
	 * apk and temp paths, and startDownload writes the sign.
	 */
	private String prefKeyApkName = "name_apk";
	private String prefKeyTempApkName = "name_tempapk";
	private String prefKeyFileSize = "file_size";
	private String prefKeyFileSign = "file_sign";

	private static int codeIdle = 0;
	private static int codeReady = 1;
	private static int codeBusy = 2;
	private static int codeError = 3;

	/** 更新下载中 */
	public static int CODE_DOWNLOADING = 4;
	/** 更新下载取消 */
	public static int CODE_DOWNLOAD_CANCEL = 5;
	/** 更新下载成功 */
	public static int CODE_DOWNLOAD_SUCCESS = 6;
	/** 更新下载失败 */
	public static int CODE_DOWNLOAD_FAILURE = 7;

	/**
	 * Keys in download callback params: progress, cursize and totalsize come with
	 * CODE_DOWNLOADING, tempfile only with CODE_DOWNLOAD_SUCCESS, and downurl with every download
	 * code except cancel.
	 */
	public static final String PARAM_KEY_PROGRESS = "progress";
	public static final String PARAM_KEY_CURSIZE = "cursize";
	public static final String PARAM_KEY_TOTALSIZE = "totalsize";
	public static final String PARAM_KEY_DWONLOAD_FILE = "tempfile";
	public static final String PARAM_KEY_DWONLOAD_URL = "downurl";

	public FNUpdateModel() {
	}

	/**
	 * 请求服务器，是否存在更新
	 * 
	 * @param context
	 * @param listener
	 */
	public void getUpdateInfo(Context context, SsjjFNListener listener) {
		updating = false;

		// Setting cancelled as well as calling cancel makes the old task's onPostExecute return
		// early, even if its request has already finished, so the old listener hears nothing.
		if (checkTask != null) {
			checkTask.cancelled = true;
			checkTask.cancel(true);
			checkTask = null;
		}

		checkTask = new CheckUpdateTask(context, listener);

		SsjjFNLogManager.execAsyncTask(checkTask);
	}

	/**
	 * 异步任务：在线更新的检查异步任务
	 */
	private class CheckUpdateTask extends AsyncTask<String, String, String> {

		SsjjFNParameters params;

		SsjjFNListener listener;
		String url = SsjjFNLang.URL_UPDATE;
		boolean cancelled = false;
		String errorMessage = null;

		Context context;

		private CheckUpdateTask(Context context, SsjjFNListener listener) {
			this.context = context;
			this.listener = listener;

			// The request parameters are built once, on the caller's thread, and sent as a GET
			// query. The custom key/value pair is added only when both parts are non-empty.
			params = new SsjjFNParameters();
			params.add("client_id", SsjjFNLogManager.fnGameId);
			params.add("fnpid", SsjjFNLogManager.fnPlatId);

			params.add("pkg_name", context.getPackageName());
			params.add("app_version",
					SsjjFNLogManager.getInstance().getAppVersion());
			params.add("channel", SsjjFNLogManager.getInstance().getChannel());
			params.add("channelSy", SsjjFNLogManager.getInstance()
					.getSyChannel());
            params.add("did", SsjjFNLogManager.getInstance().getmDid());

			String key = SsjjFNLogManager.getInstance().getCustomUpdateKey();
			String value = SsjjFNLogManager.getInstance().getCustomUpdateValue();
			if (key != null && key.length() > 0 && value != null && value.length() > 0) {
				params.add(key, value);
			}

			SsjjFNLogManager.getInstance().fillParam(params);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {

				// errorMessage is set only when an exception is thrown; a null result without an
				// exception goes on to the empty-response branch below.
				result = SsjjFNUtility.openUrl(context, url, "GET", params);
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e == null ? "exception" : "exception:"
						+ e.getMessage();
			}

			return result;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String res) {
			if (cancelled) {
				return;
			}
			if (errorMessage != null) {
				if (listener != null) {
					int code = CODE_CHECK_UPDATE_FAILED;
					listener.onCallback(code, errorMessage, null);
				}
				return;
			}

			try {
				// This URL is rebuilt only so it can be quoted in the error messages.
				String url = SsjjFNUtility.toUrl(res, params);
				if (res == null || res.trim().length() == 0) {
					String errMsg = "更新接口错误，返回空#" + SsjjFNUtility.getNM(context) + "#：" + url;
					LogUtil.e(errMsg);

					StatManager.getInstance().sendEvent(context, "fn_update", "error", "check_update_error#" + errMsg);

					if (listener != null) {
						listener.onCallback(CODE_CHECK_UPDATE_EXCEPTION, errMsg, null);
					}
					return;
				} else if (res != null && (res.trim().startsWith("<!DOCTYPE") || !res.trim().startsWith("{"))) {
					String errMsg = "更新接口错误，返回html页面#" + SsjjFNUtility.getNM(context) + "#：" + url + "\n\n" + res;
					LogUtil.e(errMsg);

					StatManager.getInstance().sendEvent(context, "fn_update", "error", "check_update_error#" + errMsg);

					if (listener != null) {
						listener.onCallback(CODE_CHECK_UPDATE_EXCEPTION, errMsg, null);
					}
					return;
				}
			} catch (Exception e) {
				// If the validation itself throws, the exception is only printed and parsing still
				// goes ahead.
				e.printStackTrace();
			}

			int code = CODE_CHECK_NO_UPDATE;
			String message = "";

			// FNDownloadItem parses the body. The item is attached for both outcomes, but savePath
			// is added only when it reports a newer version.
			FNDownloadItem downloadItem = new FNDownloadItem(res);
			SsjjFNParams callbackParams = new SsjjFNParams(downloadItem.params);
			if (downloadItem.hasNewVersion()) {
				code = CODE_CHECK_HAS_UPDATE;
				callbackParams.add("savePath", downloadItem.apkPath);
			}

			callbackParams.addObj(FNDownloadItem.PARAM_KEY_ITEM, downloadItem);

			if (listener != null) {
				listener.onCallback(code, message, callbackParams);
			}
		}
	}

	/**
	 * 获取下载文件的总大小
	 * 
	 * @param url
	 * @param listener
	 */
	public void getDownloadSize(Context context, String url, SsjjFNListener listener) {

		// Setting failed on the replaced task stops its onPostExecute from calling back with a
		// stale size.
		if (sizeTask != null) {
			sizeTask.failed = true;
			sizeTask.cancel(true);
			sizeTask = null;
		}

		sizeTask = new SizeTask(listener);
		sizeTask.execute(url);
	}

	/**
	 * 异步任务：获取下载文件的总大小
	 */
	private class SizeTask extends AsyncTask<String, Void, Integer> {

		SsjjFNListener listener;
		boolean failed;

		public SizeTask(SsjjFNListener listener) {
			this.listener = listener;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// With no URL, failed is set and -1 returned, so onPostExecute sends no callback at
			// all.
			if (params == null || params.length == 0
					|| TextUtils.isEmpty(params[0])) {
				failed = true;
				return -1;
			}

			String url = params[0];

			int result = 0;
			HttpURLConnection conn = null;
			try {

				URL urlObj = new URL(url);
				conn = (HttpURLConnection) urlObj.openConnection();
				// A HEAD request fetches only the headers. getContentLength gives -1 when the
				// length is unknown, and any exception leaves result at 0; both report
				// CODE_GET_SIZE_FAILURE.
				conn.setRequestMethod("HEAD");
				conn.setRequestProperty("Connection", "close");
				conn.setReadTimeout(6000);
				conn.setConnectTimeout(10000);

				result = conn.getContentLength();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (failed) {
				return;
			}

			SsjjFNParams callbackParams = new SsjjFNParams();
			callbackParams.addObj(PARAM_KEY_SIZE, result);

			// The size is put in the params even on failure, so the caller can see the -1 or 0.
			if (result <= 0) {
				if (listener != null) {
					listener.onCallback(CODE_GET_SIZE_FAILURE, "文件大小获取失败，小于0", callbackParams);
				}
			} else {
				if (listener != null) {
					listener.onCallback(CODE_GET_SIZE_SUCCESS, "", callbackParams);
				}
			}
		}
	}

	/**
	 * 取消下载
	 */
	public void clearDownload() {
		// Setting cancelled first makes the worker loop stop at its next check. Nulling the
		// listener silences both onCancelled and reportResult, so the caller gets no further
		// callback from this task.
		if (downloadTask != null) {
			downloadTask.cancelled = true;

			if (!downloadTask.isCancelled()) {
				downloadTask.cancel(true);
			}

			downloadTask.listener = null;
			downloadTask = null;
		}
	}

	/**
	 * 异步任务：下载游戏文件，后台运行
	 */
	private class DownloadTask2 extends AsyncTask<String, Integer, Boolean> {

		/**
		 * totalLength is written on the background thread, from the HEAD length or the final file
		 * length, and read by reportResult on the main thread.
		 */
		SsjjFNListener listener;
		String url = "";
		String tempPath = "";
		Context context;
		boolean cancelled = false;
		String errorMessage = "";
		long totalLength = 0;

		public DownloadTask2(Context context, String url, String srcPath, SsjjFNListener listener) {
			// Prefixing with "" keeps these fields non-null strings even for null arguments.
			this.url = "" + url;
			this.tempPath = "" + srcPath;
			this.context = context;
			this.listener = listener;
		}

		/**
		 * 进度回调
		 * 
		 * @param values
		 */
		protected void reportProgress(Integer... values) {
			if (cancelled) {
				return;
			}

			// The value order is progress percent, bytes so far, total bytes, matching every
			// publishProgress call in downloadFile.
			int progress = values[0];
			int curSize = values[1];
			int totalSize = values[2];

			if (listener != null) {
				SsjjFNParams params = new SsjjFNParams();
				params.addObj(PARAM_KEY_PROGRESS, progress);
				params.addObj(PARAM_KEY_CURSIZE, curSize);
				params.addObj(PARAM_KEY_TOTALSIZE, totalSize);
				params.add(PARAM_KEY_DWONLOAD_URL, url);

				listener.onCallback(CODE_DOWNLOADING, "", params);

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (listener != null) {
				listener.onCallback(CODE_DOWNLOAD_CANCEL, "", new SsjjFNParams());
			}
		}

		/**
		 * 结果回调
		 * 
		 * @param result
		 */
		protected void reportResult(Boolean result) {
			if (listener == null) {
				return;
			}

			if (cancelled) {
				listener.onCallback(CODE_DOWNLOAD_CANCEL, "", new SsjjFNParams());
				return;
			}

			File tempFile = new File(tempPath);
			// Success is judged from the file on disk, not from the boolean result. For example,
			// totalLength 10000 and a 10000-byte temp file succeed; a 9000-byte file, or a length
			// that stayed 0, fails with errorMessage.
			boolean exist = totalLength > 0 && tempFile.length() == totalLength;

			if (exist) {
				SsjjFNParams params = new SsjjFNParams();
				params.addObj(PARAM_KEY_DWONLOAD_FILE, tempPath);
				params.add(PARAM_KEY_DWONLOAD_URL, url);

				listener.onCallback(CODE_DOWNLOAD_SUCCESS, "", params);
			} else {
				SsjjFNParams params = new SsjjFNParams();
				params.add(PARAM_KEY_DWONLOAD_URL, url);

				listener.onCallback(CODE_DOWNLOAD_FAILURE, "" + errorMessage,
						params);
			}
		}

		/**
		 * 后台实际下载的函数
		 * 
		 * @param arg0
		 * @return
		 */
		protected Boolean downloadFile(String... arg0) {

			// The loop makes up to six attempts. An attempt that throws increments count and
			// sleeps 2.5 s unless it was the sixth. An attempt that completes without throwing
			// always ends the loop, whether or not the sizes matched.
			boolean result = false;
			int count = 0;

			do {
				try {

					LogUtil.i("save to: " + tempPath);

					URL urlLink = new URL(url);
					File tempFile = new File(tempPath);
					if (!tempFile.exists()) {
						tempFile.createNewFile();
					}

					int fileSize = 0;

					HttpURLConnection conn = (HttpURLConnection) urlLink
							.openConnection();
					// Each attempt first asks for the full size with HEAD; getContentLength gives
					// -1 when the server sends no length.
					conn.setRequestMethod("HEAD");
					conn.setRequestProperty("Connection", "close");
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					fileSize = conn.getContentLength();
					conn.disconnect();

					totalLength = fileSize;

					// -------------------------------------------------------------
					if (cancelled) {
						break;
					}

					// start is the number of bytes already on disk from an earlier attempt or
					// session; downloading resumes from there.
					long start = tempFile.length();
					LogUtil.i("exist len: " + start);
					LogUtil.i("total len: " + fileSize);

					if (fileSize > 0) {
						// A temp file that already has the full length is reported as complete
						// without any transfer.
						if (start == fileSize) {
							// 已经存在并且文件大小一致
							publishProgress(100, fileSize, fileSize);

							result = true;
							break;
						}
					}

					if (cancelled) {
						break;
					}

					// A temp file longer than the server's file cannot be resumed, so it is
					// recreated empty and downloading starts from 0.
					if (fileSize > 0 && start > fileSize) {
						LogUtil.i("len err, start > total");
						new File(tempFile.toString()).delete();
						new File(tempFile.toString()).createNewFile();
						start = 0;
					}

					conn = (HttpURLConnection) urlLink.openConnection();

					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Referer", urlLink.toString());
					// Example: with 3000 bytes on disk and a size of 10000 the header is
					// "bytes=3000-10000". With an unknown size it is "bytes=3000-".
					conn.setRequestProperty("RANGE", "bytes=" + start + "-"
							+ (fileSize > 0 ? fileSize : ""));

					InputStream inputStream = conn.getInputStream();
					int totalSize = (int) start;
					byte[] buffer = new byte[1024 * 4];
					int percent = 0;

					long time = System.currentTimeMillis();

					// -------------------------------------------------------------
					if (cancelled) {
						break;
					}
					RandomAccessFile outputStream = new RandomAccessFile(
							tempFile, "rw");

					// Writing begins at the resume offset, so existing bytes are kept and new ones
					// are appended.
					outputStream.seek(start);

					while (true) {

						start = inputStream.read(buffer);
						totalSize += start;
						// Example: 2500 bytes of 10000 gives (int)(2500 / 10000 * 100) = 25.
						percent = (int) (((float) totalSize) / fileSize * 100);
						if (cancelled) {
							break;
						}

						// read returns -1 at the end of the stream, which ends the transfer with a
						// final 100 percent report.
						if (start <= 0) {
							// 下载完成
							publishProgress(100, totalSize, fileSize);

							break;
						}

						// Progress is published at most once per second so the main thread is not
						// flooded with callbacks.
						if (System.currentTimeMillis() - time >= 1000) {
							time = System.currentTimeMillis();
							// 间隔1000毫秒更新进度条
							publishProgress(percent, totalSize, fileSize);
						}

						outputStream.write(buffer, 0, (int) start);

						if (cancelled) {
							break;
						}
					}

					if (outputStream != null) {
						outputStream.close();
					}

					if (inputStream != null) {
						inputStream.close();
					}

					// -------------------------------------------------------------

					// 校验长度判断，服务器没有给出大小时，以下载完的大小为准
					if (fileSize <= 0 && !cancelled) {
						fileSize = (int) tempFile.length();
						totalLength = fileSize;
					}
					// With a known size, a cancelled or cut-short transfer leaves the file
					// shorter, so result is false; the do-while then stops on the cancelled test
					// or on the break above.
					result = tempFile.length() == fileSize;
					if (!result) {
						errorMessage = "下载校验大小失败";
					}

					break;
				} catch (MalformedURLException e) {
					errorMessage = "下载失败，错误码3001";
					count++;

					if (count < 6) {
						try {
							Thread.sleep(2500);
						} catch (InterruptedException e1) {
						}
					}
				} catch (IOException e) {
					String message = e.getMessage();
                    errorMessage = "下载失败，错误码3002";
					if (!TextUtils.isEmpty(message)) {
						message = message.toLowerCase();
						// A message containing both "permission" and "denied" replaces the generic
						// 3002 text with a storage-permission hint naming the app label from
						// getAppName.
						boolean permissionException = message.indexOf("permission") >= 0 && message.indexOf("denied") >= 0;
						if(permissionException) {
							String appName = getAppName(context);
							errorMessage = "下载失败，没有开启{存储}权限。权限设置路径：设置->应用->" + appName + "->权限->存储";
						}
					}

					count++;

					if (count < 6) {
						try {
							Thread.sleep(2500);
						} catch (InterruptedException e1) {
						}
					}
				} catch (Exception e) {
					errorMessage = "下载失败，错误码3003";
					count++;

					if (count < 6) {
						try {
							Thread.sleep(2500);
						} catch (InterruptedException e1) {
						}
					}
				}
			} while (false == result && count < 6 && !cancelled);

			return result;
		}

		/**
		 * 后台运行
		 * 
		 * @param params
		 * @return
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			return downloadFile(params);
		}

		/**
		 * 更新进度
		 * 
		 * @param values
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}

		/**
		 * 下载结果回调
		 * 
		 * @param result
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// The field is cleared only if it still points to this task, so a newer task started
			// meanwhile by startDownload stays tracked.
			if(downloadTask == this)
				downloadTask = null;
			reportResult(result);
		}
	}

	/**
	 * Files from the previous record are deleted only when their paths differ, compared ignoring
	 * case. For example, an earlier a.apk is deleted when b.apk starts, but the same temp path is
	 * kept so the download can resume. The new paths are then recorded.
	 */
	private void replaceDownloadRecord(Context context, String apkPath, String tempPath) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
		String lastApk = prefs.getString(prefKeyApkName, "");
		String lastTemp = prefs.getString(prefKeyTempApkName, "");

		if (lastApk != null && !lastApk.equalsIgnoreCase(apkPath)) {
			File last = new File(lastApk);
			if (last.exists()) {
				last.delete();
				LogUtil.i("del last: " + lastApk);
			}
		}

		if (lastTemp != null && !lastTemp.equalsIgnoreCase(tempPath)) {
			File last = new File(lastTemp);
			if (last.exists()) {
				last.delete();
				LogUtil.i("del last: " + lastTemp);
			}
		}

		prefs.edit().putString(prefKeyApkName, apkPath).commit();
		prefs.edit().putString(prefKeyTempApkName, tempPath).commit();
	}

	/**
	 * 是否正在下载
	 * 
	 * @return
	 */
	public boolean isDownloading() {
		// True from startDownload until onPostExecute or clearDownload clears the field.
		// stopDownload makes it false at once, even though the task may still be finishing.
		return downloadTask != null && !downloadTask.cancelled;
	}

	/**
	 * 开始下载
	 * 
	 * @param context
	 * @param item
	 * @param listener
	 */
	public void startDownload(Context context, FNDownloadItem item, SsjjFNListener listener) {
		// clearDownload silences any previous task before the record is replaced, so the old task
		// cannot report against the new item.
		clearDownload();

		replaceDownloadRecord(context, item.apkPath, item.tempPath);

		SharedPreferences prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
		prefs.edit().putString(prefKeyFileSign, item.sign).commit();

		downloadTask = new DownloadTask2(context, item.downloadUrl, item.tempPath, listener);
		downloadTask.execute();
	}

	/**
	 * 停止下载，不清除资源
	 */
	public void stopDownload() {
		// Only the flag is set: the AsyncTask and its listener stay in place. The listener
		// therefore receives CODE_DOWNLOAD_CANCEL from reportResult, and the temp file remains for
		// a later resume.
		if (downloadTask != null) {
			downloadTask.cancelled = true;
		}
	}

	private static String getAppName(Context context) {
		// This fallback label is used when the package lookup fails.
		String name = "游戏名";

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			name = pi.applicationInfo.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return name;
	}
}

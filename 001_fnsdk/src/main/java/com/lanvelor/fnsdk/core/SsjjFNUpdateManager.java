/*
 * Checks a remote endpoint for a newer app version, asks the user to update, downloads the new APK
 * to external storage and installs it after an optional MD5 check. checkUpdateInfo hands the whole
 * job to FNUpdateManager and only maps its callback states onto the listener. checkUpdateInfo000
 * runs the in-class path: requestVersionInfo fetches version JSON on a worker thread, and numeric
 * message codes posted to the handler drive every later step on the handler's thread, including
 * dialogs, the download thread, progress updates, install and listener events. The download thread
 * and the handler share the size, progress and cancelled fields, while the paths, version and
 * signature are static and shared by every instance. checkUpdateInfo000 must run first, because it
 * sets the context, listener, paths and download URL that the dialogs and the download rely on.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.core.update.FNUpdateManager;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SsjjFNUpdateManager {

	/**
	 * Gets the parsed reply of requestVersionInfo; each request calls exactly one of the two
	 * methods, and that call happens on the worker thread, not the UI thread.
	 */
	interface VersionCallback {
		void onVersionInfo(Bundle bundle);
		void onVersionFailed();
	}

	/**
	 * Base address; requestVersionInfo appends the query parameters to it.
	 */
	private String updateUrl = SsjjFNLang.URL_UPDATE;
	private Context context;
	private SsjjFNUpdateListener listener;
	private AlertDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * Set by the cancel button of either progress dialog and read by the download loop, which
	 * stops after its current chunk; startDownloadThread clears it.
	 */
	private boolean cancelled = false;
	/**
	 * Preference file and keys that record the last APK and temp paths, so a later download for a
	 * different URL can delete the stale files first.
	 */
	private String prefsName = "download_for_update";
	private String apkNameKey = "name_apk";
	private String tempApkNameKey = "name_tempapk";
	/**
	 * Static, so every instance shares them; checkUpdateInfo000 fills them before posting a dialog
	 * message, and the dialogs, download and install steps read them.
	 */
	private static String tempApkPath = "";
	private static String apkPath = "";
	private static String versionName = "";
	private static String apkSign = "";
	/**
	 * Written by the download thread and read by the handler when it redraws the progress title
	 * and bar (message 1).
	 */
	private long downloadedSize;
	private long totalSize;
	private int progress;
	private String sourceDir = "";
	private ProgressBar progressBar;
	private String updateMessage = SsjjFNLang.MSG_NEW_UPDATE;
	private String forceUpdateMessage = SsjjFNLang.MSG_FORCE_UPDATE;
	/**
	 * Set only when an update is offered; the download runnable opens this URL.
	 */
	private String downloadUrl = "";
	private Thread downloadThread;
	
	private String formatSize(long paramLong)
	{
		// Converts bytes to whole KiB first, for example 3,500,000 bytes gives 3417 KiB, which is
		// above 1024 and so prints "3.34M"; 500,000 bytes gives "488k", and exactly 1024 KiB still
		// prints "1024k".
		int mm = (int)(paramLong / 1024);
		if (mm > 1024) {
			return String.format("%.2fM", mm/1024.0f);
		}
		return mm+"k";
	}

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * this manager; that must be the UI thread, since the cases below show and change dialogs.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message paramMessage)
		{
			switch (paramMessage.what)
			{
				default:
					break;
				// Redraws the progress dialog; the download thread posts this after every read.
				case 1:
					progressDialog.setTitle(SsjjFNLang.MSG_UPDATING+" ("+formatSize(downloadedSize)+" / "+formatSize(totalSize)+")");
					progressBar.setProgress(progress);
					break;
				// Download finished or the file is already complete: closes the progress dialog,
				// then renames, checks and installs.
				case 2:
					if (progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					installDownloadedApk();
					break;
				case 3:
					showNormalUpdateDialog(listener);
					break;
				case 4:
					showForceUpdateDialog(listener);
					break;
				// Ends the whole process; the forced-install flow posts it 10 ms after message 2,
				// so the install step is handled first.
				case 19:
					Process.killProcess(Process.myPid());
					System.exit(0);
					break;
				// Codes 10 to 16 only forward to the matching listener method and are skipped when
				// no listener is set.
				case 11:
					if(listener!=null) listener.onNotSDCard();
					break;
				case 10:
					if(listener!=null) listener.onNotNewVersion();
					break;
				case 13:
					if(listener!=null) listener.onCancelNormalUpdate();
					break;
				case 12:
					if(listener!=null) listener.onCancelForceUpdate();
					break;
				case 14:
					if(listener!=null) listener.onCheckVersionFailure();
					break;
				case 15:
					if(listener!=null) listener.onForceUpdateLoading();
					break;
				case 16:
					if(listener!=null) listener.onNormalUpdateLoading();
					break;
				// Network failure: retitles the open progress dialog and renames its button, then
				// tells the listener.
				case 17:
					if(progressDialog!=null){
						progressDialog.setTitle(SsjjFNLang.MSG_NET_BREAK);
						if(progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)!=null)
							progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(SsjjFNLang.MSG_I_KNOW);
					}
					if(listener!=null) listener.onNetWorkError();
					break;
			}
		}
	};

	private String cancelText = SsjjFNLang.MSG_CANCEL;

	public SsjjFNUpdateManager()
	{
		
	}
	
	/**
	 * Delegates entirely to FNUpdateManager and never sets this instance's context, listener or
	 * paths, so the dialogs and download in this class play no part in this path.
	 */
	public void checkUpdateInfo(Context context, String client_id, String resp, SsjjFNUpdateListener listener)
	{
		try{
		SsjjFNUpdateListener finalListener = listener;
		// Casting the context to Activity throws for any other Context; the catch below reports
		// that through onException.
		FNUpdateManager.getInstance().checkUpdate((Activity)context, false, new SsjjFNListener() {
			@Override
			public void onCallback(int state, String msg, SsjjFNParams params) {
				// For a failure state the sub-code picks the event: "-3" leads to onException,
				// "-4" to onCheckVersionFailure and "-2" to onNetWorkError; any other code, or a
				// missing one, is ignored.
				if(state == -1){
					String code = params.get("param_code");
					if(!TextUtils.isEmpty(code)){
						if(TextUtils.equals(String.valueOf(-3), code)){
							if(finalListener!=null) finalListener.onException(msg);
						}else if(TextUtils.equals(String.valueOf(-4), code)){
							if(finalListener!=null) finalListener.onCheckVersionFailure();
						}else if(TextUtils.equals(String.valueOf(-2), code)){
							if(finalListener!=null) finalListener.onNetWorkError();
						}
					}
				}else if(state == 1){
					if(finalListener!=null) finalListener.onNotNewVersion();
				}else if(state == 5){
					if(finalListener!=null) finalListener.onNormalUpdateLoading();

				}else if(state == 6){
					if(finalListener!=null) finalListener.onForceUpdateLoading();
				}else if(state == 7){
					if(finalListener!=null) finalListener.onCancelNormalUpdate();
				}else if(state == 8){
					if(finalListener!=null) finalListener.onCancelForceUpdate();
				}else if(state == 11){
					if(finalListener!=null) finalListener.onNotSDCard();
				}
			}
		});
		}catch (Exception e){
			e.printStackTrace();
			// The empty-string concatenation turns a null message into the text "null".
			if(listener!=null) listener.onException(""+e.getMessage());
		}

	}
	
	/**
	 * Stores the context and listener that later handler messages and dialogs use, then queries
	 * the server only if a network is available.
	 */
	public void checkUpdateInfo000(Context context, String client_id, String resp, SsjjFNUpdateListener listener)
	{
		this.context = context;
		this.listener = listener;
		try {
			ApplicationInfo localApplicationInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), 0);
			sourceDir = localApplicationInfo.sourceDir;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// With no network, message 17 reports the error; no progress dialog exists yet, so only
		// the listener is told.
		if(!SsjjFNUtility.checkNet(this.context)){
			handler.sendEmptyMessage(17);
		}else{
			try
			{
				PackageManager localPackageManager = context.getPackageManager();
				PackageInfo localPackageInfo = localPackageManager.getPackageInfo(context.getPackageName(), 0);
				String currentVersionName = localPackageInfo.versionName.trim();

				requestVersionInfo(client_id, resp, new VersionCallback() {

					@Override
					public void onVersionInfo(Bundle mVersionInfo) {
						// Runs on the worker thread, so each outcome is posted to the handler as a
						// message rather than acting on the UI directly.
						if ((mVersionInfo != null) && (mVersionInfo.size() > 0)){

							String newVersionName = mVersionInfo.getString("versionName");
							String apkUrl = mVersionInfo.getString("downloadUrl");
							String isForceUpdate = mVersionInfo.getString("forceUpdate");
							String updateDesc = mVersionInfo.getString("updateDesc");

							// Missing fields become empty strings, so the later null checks never
							// match and the empty and "null" checks decide.
							newVersionName = newVersionName == null ? "" : newVersionName.trim();
							apkUrl = apkUrl == null ? "" : apkUrl.trim();
							isForceUpdate = isForceUpdate == null ? "" : isForceUpdate.trim();
							updateDesc = updateDesc == null ? "" : updateDesc.trim();

							Log.i("fnsdk", "fnsdk: Update Msg：\nver: " +newVersionName + "\n" + "url: "+ apkUrl + "\n" + "desc: " + updateDesc+"\n"+"force: " + isForceUpdate );

							// A real description replaces the default text of both the normal and
							// the forced dialog.
							if (updateDesc != null && updateDesc.length() > 0 && !"null".equalsIgnoreCase(updateDesc)){
								updateMessage = updateDesc;
								forceUpdateMessage = updateDesc;
							}

							// Placeholder versions such as "0.0" or "null" mean no update, which
							// is reported as onNotNewVersion through message 10.
							if (newVersionName == null || "0.0.0.0".equals(newVersionName) || "0.0.0".equals(newVersionName) || "0.0".equals(newVersionName) || "0".equals(newVersionName) || "".equals(newVersionName) || "null".equalsIgnoreCase(newVersionName)){
								handler.sendEmptyMessage(10);
							}else if (apkUrl == null || apkUrl.trim().length() == 0 || "null".equalsIgnoreCase(apkUrl)){
								handler.sendEmptyMessage(10);
							}else{
								// File names come from the MD5 of client_id, an underscore and the
								// URL, so the same URL always maps to the same temp and final
								// paths; this lets a partial download resume and lets the dialogs
								// find an APK that is already complete.
								String str4 = SsjjFNUtility.md5(client_id+"_"+apkUrl);
								String str5 = Environment.getExternalStorageDirectory().getAbsolutePath();
								tempApkPath = str5 + "/"+str4+".apk.temp";
								apkPath = str5 + "/"+str4+".apk";
								versionName = newVersionName;
								apkSign = mVersionInfo.getString("sign");
								// Only the exact value "0" means an optional update (message 3);
								// any other value, including an empty one, gives the forced dialog
								// (message 4). Both paths require the server version to be higher
								// than the installed one.
								if ("0".equals(isForceUpdate)){
									if (newVersionName != null && isVersionOlder(currentVersionName, newVersionName)){
										downloadUrl = apkUrl;
										handler.sendEmptyMessage(3);
										return;
									}
									handler.sendEmptyMessage(10);
									return;
								}else{
									if (newVersionName != null && isVersionOlder(currentVersionName, newVersionName)){
										downloadUrl = apkUrl;
										handler.sendEmptyMessage(4);
										return;
									}
									handler.sendEmptyMessage(10);
									return;
								}
							}
						}else{
							// An empty reply bundle counts as a failed check, the same as
							// onVersionFailed.
							handler.sendEmptyMessage(14);
						}
					}

					@Override
					public void onVersionFailed() {
						handler.sendEmptyMessage(14);
					}
				});
			}catch (NameNotFoundException e){
				e.printStackTrace();
				LogUtil.e("update err: " + e.getMessage());
				handler.sendEmptyMessage(14);
			}
		}
	}
	
	/** Returns true when newVersion is higher than curVersion, comparing dot-separated numbers. */
	private boolean isVersionOlder(String curVersion, String newVersion)
	{
		// Compares parts as integers, so "1.2.3" against "1.2.10" is true because 3 < 10. Any part
		// that is not a number, such as "1.2b", makes the result false.
		try{
		String[] curStrs = curVersion.split("\\.");
		String[] newStrs = newVersion.split("\\.");
		int curLength = curStrs.length;
		int newLength = newStrs.length;
		
		if(curLength==newLength){
			for(int i=0;i<curLength;i++){
				if(Integer.valueOf(curStrs[i])<Integer.valueOf(newStrs[i]))
					return true;
				else if(Integer.valueOf(curStrs[i])>Integer.valueOf(newStrs[i]))
					return false;
				else{
					if(i==curLength-1)
						return false;
				}
			}
		}else{
			// With different lengths only the shared prefix is compared; if it is equal, the
			// shorter version is the older one, so "1.2" against "1.2.1" is true and "1.2.0"
			// against "1.2" is false.
			int size = curLength > newLength ? newLength : curLength ;
			for(int i=0;i<size;i++){
				if(Integer.valueOf(curStrs[i])<Integer.valueOf(newStrs[i]))
					return true;
				else if(Integer.valueOf(curStrs[i])>Integer.valueOf(newStrs[i]))
					return false;
				else{
					if(i==size-1){
						return curLength > newLength ? false : true;
					}
				}
			}
		}
		// Reached only when a split gives no parts, for example a version made only of dots.
		return false;
		}catch (NumberFormatException e){
			return false;
		}
	}
	
	private void requestVersionInfo(final String client_id, final String resp, final VersionCallback callback)
	{
		// The network call runs on its own thread; if the installed version can't be read, the
		// query sends an empty app_version.
		new Thread(){
			public void run()
			{
				String curVersionName = "";
				try {
					curVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.trim();
				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
				}

				Bundle mVersionInfo = new Bundle();
				String url = "";
				String json = null;

				// The client, platform, package, installed version, channels and device id are
				// appended as they are.
				url = updateUrl + "?client_id="+client_id+"&fnpid="+SsjjFNLogManager.fnPlatId+"&pkg_name="+context.getPackageName()+"&app_version="+curVersionName+"&channel="+SsjjFNLogManager.getInstance().getChannel()+"&channelSy="+SsjjFNLogManager.getInstance().getSyChannel()+"&did="+SsjjFNLogManager.getInstance().getmDid();
				try
				{
					LogUtil.i("update start: "+ url);
					json = SsjjFNUtility.getStringFromUrl(url);
					LogUtil.i("update end: "+ json);
				}catch (Exception e){
					LogUtil.e("update err: " + e.getMessage());
					callback.onVersionFailed();
					return;
				}

				// A reply without the text "versionName" is rejected before parsing.
				if ((json == null) || (!json.contains("versionName"))){
					callback.onVersionFailed();
					return;
				}
				
				JSONObject jsObj = null;
				try
				{
					jsObj = new JSONObject(json);
					// getString throws when a key is missing, so all five keys are required; any
					// one missing fails the whole check.
					mVersionInfo.putString("versionName", jsObj.getString("versionName"));
					mVersionInfo.putString("downloadUrl", jsObj.getString("downloadUrl"));
					mVersionInfo.putString("forceUpdate", jsObj.getString("forceUpdate"));
					mVersionInfo.putString("updateDesc", jsObj.getString("updateDesc"));
					mVersionInfo.putString("sign", jsObj.getString("sign"));
				}catch (JSONException e){
					LogUtil.i("update err: " + e.getMessage());
					callback.onVersionFailed();
					return;
				}

				callback.onVersionInfo(mVersionInfo);
			}
		}.start();
	}
	
	private void showForceUpdateDialog(SsjjFNUpdateListener listener)
	{
		// A finished APK already at the target path turns the dialog into an install prompt, so
		// nothing is downloaded again.
		final boolean flag = (new File(apkPath)).exists();
		AlertDialog.Builder localBuilder = getAlertDialogBuilder(context);
		if (!flag){
			localBuilder.setTitle(SsjjFNLang.MSG_FOUND_NEW_VERSION+": "+versionName);
			localBuilder.setMessage(forceUpdateMessage+"");
		}else{
			localBuilder.setTitle(SsjjFNLang.MSG_DOWNLOAD_FINISH);
			localBuilder.setMessage(SsjjFNLang.MSG_PLEASE_INSTALL);
		}

		String Confirm = SsjjFNLang.MSG_UPDATE;
		if(flag){
			Confirm = SsjjFNLang.MSG_INSTALL;
		}
		localBuilder.setPositiveButton(Confirm, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int paramAnonymousInt)
			{
				dialog.dismiss();
				// The install runs first, then message 19 kills the process, so a forced update
				// never returns to the old build.
				if (flag){
					handler.sendEmptyMessage(2);
					Message localMessage = new Message();
					localMessage.what = 19;
					handler.sendMessageDelayed(localMessage, 10);
					return;
				}
				showForceDownloadDialog(listener);
			}
		});
		// Exit only dismisses the dialog and notifies the listener; what happens next is left to
		// the caller.
		localBuilder.setNegativeButton(SsjjFNLang.MSG_EXIT, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int paramAnonymousInt)
			{
				dialog.dismiss();
				if(listener!=null) listener.onCancelForceUpdate();
			}
		});
		localBuilder.setCancelable(false);
		alertDialog = localBuilder.create();
		alertDialog.show();
	}
	
	private void showNormalUpdateDialog(SsjjFNUpdateListener listener)
	{
		final boolean flag = (new File(apkPath)).exists();
		AlertDialog.Builder localBuilder = getAlertDialogBuilder(context);
		if (!flag){
			localBuilder.setTitle(SsjjFNLang.MSG_FOUND_NEW_VERSION+": " + versionName);
			localBuilder.setMessage(updateMessage);
		}else{
			localBuilder.setTitle(SsjjFNLang.MSG_DOWNLOAD_FINISH);
			localBuilder.setMessage(SsjjFNLang.MSG_PLEASE_INSTALL);
		}

		String Confirm = SsjjFNLang.MSG_UPDATE;
		if(flag){
			Confirm = SsjjFNLang.MSG_INSTALL;
		}
		localBuilder.setPositiveButton(Confirm, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int paramAnonymousInt)
			{
				dialog.dismiss();
				// For an optional update the install runs without ending the process.
				if (flag){
					handler.sendEmptyMessage(2);
			        return;
				}
				showNormalDownloadDialog(listener);
			}
		});
		localBuilder.setNegativeButton(SsjjFNLang.MSG_NEXT_TIME, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int paramAnonymousInt)
			{
				dialog.dismiss();
				if(listener!= null) listener.onCancelNormalUpdate();
			}
		});
		localBuilder.setCancelable(false);
		alertDialog = localBuilder.create();
		alertDialog.show();
	}
	
	private void showNormalDownloadDialog(SsjjFNUpdateListener listener)
	{
		// Without mounted external storage the download can't be written; the user sees a toast
		// and the listener gets onNotSDCard.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(context, SsjjFNLang.MSG_NOT_FOUND_SDCARD, 0).show();
			if(listener!=null) listener.onNotSDCard();
			return;
		}

		AlertDialog.Builder localBuilder = getAlertDialogBuilder(context);
		localBuilder.setTitle(SsjjFNLang.MSG_VERSION_UPDATE);
		FrameLayout localFrameLayout = new FrameLayout(context);
		localFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
		int left = SsjjFNUtility.dp2px(context, 10.0f);
		int top = SsjjFNUtility.dp2px(context, 20.0f);
		localFrameLayout.setPadding(left, top, left, top);
		// Stored in a field because the handler updates it on each progress message.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
		localFrameLayout.addView(progressBar);
		localBuilder.setView(localFrameLayout);
		localBuilder.setNegativeButton(SsjjFNLang.MSG_CANCEL, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int paramAnonymousInt)
			{
				dialog.dismiss();
				// The download thread sees this flag after its current chunk, stops and keeps the
				// partial temp file for a later resume.
				cancelled = true;
				if(listener!=null)listener.onCancelNormalUpdate();
			}
		});
		localBuilder.setCancelable(false);
		progressDialog = localBuilder.create();
		progressDialog.show();
		// The listener hears about the download before the worker thread starts.
		if(listener!=null) listener.onNormalUpdateLoading();
		startDownloadThread();
	}
	
	/**
	 * Same as the normal download dialog except for the cancel label and the listener event sent
	 * on cancel.
	 */
	private void showForceDownloadDialog(SsjjFNUpdateListener listener)
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(context, SsjjFNLang.MSG_NOT_FOUND_SDCARD, 0).show();
			if(listener!=null) listener.onNotSDCard();
			return;
		}

		AlertDialog.Builder localBuilder = getAlertDialogBuilder(context);
		localBuilder.setTitle(SsjjFNLang.MSG_VERSION_UPDATE);
		FrameLayout localFrameLayout = new FrameLayout(context);
		localFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
		int left = SsjjFNUtility.dp2px(context, 10.0f);
		int top = SsjjFNUtility.dp2px(context, 20.0f);
		localFrameLayout.setPadding(left, top, left, top);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
		localFrameLayout.addView(progressBar);
		localBuilder.setView(localFrameLayout);
		localBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int paramAnonymousInt)
			{
				dialog.dismiss();
				cancelled = true;
				if(listener!=null)listener.onCancelForceUpdate();
			}
		});
		localBuilder.setCancelable(false);
		progressDialog = localBuilder.create();
		progressDialog.show();
		if(listener!=null) listener.onForceUpdateLoading();
		startDownloadThread();
	}
	
	private void startDownloadThread()
	{
		// Cleared before each start so that an earlier cancel does not stop the new download at
		// once.
		cancelled = false;
		downloadThread = new Thread(downloadRunnable);
		downloadThread.start();
	}
	
	private Runnable downloadRunnable = new Runnable(){

		@Override
		public void run() {
			int retryCount = 0;
			// Makes up to three attempts in total, waiting one second after a failed attempt while
			// attempts remain; a finished, already complete or cancelled download returns
			// directly.
			do{
				try
				{
					URL localURL = new URL(downloadUrl);
					SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
					String savedApkPath = preferences.getString(apkNameKey, "");
					String savedTmpApkPath = preferences.getString(tempApkNameKey, "");
					// Removes files left by a download for a different URL, then records the
					// current paths for the next run.
					if ((savedApkPath != "") && !savedApkPath.equalsIgnoreCase(apkPath)){
						File apkFile = new File(savedApkPath);
						if (apkFile.exists()) apkFile.delete();
					}
					if ((savedTmpApkPath != "") && !savedTmpApkPath.equalsIgnoreCase(tempApkPath)){
						File apkTmpFile = new File(savedTmpApkPath);
						if (apkTmpFile.exists()) apkTmpFile.delete();
					}
					preferences.edit().putString(apkNameKey, apkPath).commit();
					preferences.edit().putString(tempApkNameKey, tempApkPath).commit();

					File localFile = new File(tempApkPath);
					localFile.createNewFile();
					localFile = new File(tempApkPath);

					// The total length comes from its own connection, separate from the one that
					// fetches the data.
					int fileLen = ((HttpURLConnection) localURL.openConnection()).getContentLength();
					HttpURLConnection conn = (HttpURLConnection)localURL.openConnection();
					downloadedSize = 0;
					totalSize = fileLen;

					RandomAccessFile accessFile = new RandomAccessFile(localFile, "rw");
					long downloadedLen = accessFile.length();
					// A temp file already as long as the content counts as complete and goes
					// straight to install.
					if (downloadedLen == fileLen){
						handler.sendEmptyMessage(2);
						return;
					}

					// resume from the bytes already written to the temp file
					accessFile.seek(downloadedLen);

					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Referer", localURL.toString());	
					// Asks only for the bytes still missing, from the current temp length up to
					// the total.
					conn.setRequestProperty("RANGE", "bytes=" + downloadedLen + "-" + fileLen);
					InputStream inputStream = conn.getInputStream();
					// If a resume was asked for but the server did not answer 206 Partial Content,
					// the body is the whole file, so the temp file is emptied and writing restarts
					// at zero.
					if (downloadedLen > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL){
						downloadedLen = 0;
						accessFile.setLength(0);
						accessFile.seek(0);
					}
					long downloadLen = downloadedLen;
					byte[] arrayOfByte = new byte[8192];

					do{
						int readLen = inputStream.read(arrayOfByte);
						downloadLen += readLen;
						downloadedSize = downloadLen;
						// Percent of the total, for example 4,096,000 of 8,192,000 bytes gives 50.
						progress = (int)((float)downloadLen / fileLen * 100.0f);
						handler.sendEmptyMessage(1);

						// End of stream is the only way this loop finishes a download; it posts
						// message 2, which closes the dialog and installs.
						if (readLen <= 0) {
							handler.sendEmptyMessage(2);
							break;
						}
						accessFile.write(arrayOfByte, 0, readLen);

					}while (!cancelled);

					if (accessFile != null) accessFile.close();
					if (inputStream != null) inputStream.close();
					return;
				}
				catch (MalformedURLException e)
				{
					retryCount++;
					if(retryCount < 3){
						try {
							Thread.sleep(1000l);
						} catch (InterruptedException e1) {}
					}
				}catch (IOException e2){
					retryCount++;
					if(retryCount < 3){
						try {
							Thread.sleep(1000l);
						} catch (InterruptedException e1) {}
					}
				}catch (Exception exception){
					retryCount++;
					if(retryCount < 3){
						try {
							Thread.sleep(1000l);
						} catch (InterruptedException e1) {}
					}
				}
			}while(retryCount < 3);
			// After the last failed attempt the network error message is posted, unless the user
			// had already cancelled.
			if (!cancelled) handler.sendEmptyMessage(17);
		}
	};
	
	private void installDownloadedApk()
	{
		// Renames the temp file to the final name; if no file exists at the final path afterwards,
		// nothing more happens.
		File localFile = new File(tempApkPath);
		File apkFile = new File(apkPath);
		localFile.renameTo(apkFile);
		if (!apkFile.exists()) return;
		// The MD5 check runs only when the server sent a sign longer than ten characters after
		// trimming; on a mismatch the user sees a toast, the APK is deleted and nothing is
		// installed.
		if (apkSign != null && apkSign.trim().length() > 10 && !apkSign.equalsIgnoreCase(SsjjFNUtility.md5(apkFile))) {
			Toast.makeText(context, "安装取消：apk校验失败，请重新下载", Toast.LENGTH_SHORT).show();
			apkFile.delete();
			return;
		}
		UpdateUtil.installApk(context, apkFile.getAbsolutePath());
	}

	/**
	 * On SDK 11 and above, finds the first nested class of AlertDialog whose name ends in
	 * "Builder" and calls its (Context, int) constructor with a theme id. If the lookup or call
	 * throws, or on older SDKs, it falls back to the plain builder, so it never returns null.
	 */
	public static AlertDialog.Builder getAlertDialogBuilder(Context context)
	{
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				Class builderClass = null;
				Class[] classes = AlertDialog.class.getDeclaredClasses();
				for (Class cls : classes) {
					if (cls.getName().endsWith("Builder")) {
						builderClass = cls;
						
						Constructor constructor = builderClass.getConstructor(
								Context.class, Integer.TYPE);
						builder = (AlertDialog.Builder) constructor
								.newInstance(context, 5); // THEME_DEVICE_DEFAULT_LIGHT
						break;
					}
				}
			} catch (Exception e) {
				builder = null;
			}
		}
		if (builder == null) {
			builder = new AlertDialog.Builder(context);
		}
		return builder;
	}
}

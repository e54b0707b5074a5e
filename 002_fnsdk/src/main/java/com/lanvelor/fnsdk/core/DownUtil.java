/*
 * Downloads files over HTTP on a shared thread pool, writing into a temporary file next to the
 * target and renaming it to the target path only when the download succeeds. A single-URL request
 * picks a default path from an MD5 hash of the URL. It reports success at once when the target
 * already exists, and refuses a URL that is still in flight. In-flight URLs are tracked in a
 * static map, keyed by that hash, from the moment the task starts until it finishes. A batch
 * request starts one single-URL download per entry, then a waiter task blocks on a latch until
 * every callback has fired and reports one combined result. A static progress dialog can be shown
 * and hidden on its own.
 */
package com.lanvelor.fnsdk.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownUtil
{
	/**
	 * Pool of five threads used by executeTask on API levels above 10. Both file downloads and the
	 * batch waiter run here, so a waiting batch holds one of the five threads until its latch
	 * opens.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Maps the MD5 hex of a URL to its save path. An entry lives from putCache until
	 * finishDownload, and isDownloading checks it to refuse a second request for the same URL.
	 */
	private static Map<String, String> downloadingPaths = new LinkedHashMap<String, String>();
	/**
	 * Created on the first showProgress call and reused until hideProgress sets it back to null.
	 */
	private static ProgressDialog progressDialog;
	
	/**
	 * Returns without calling the listener when urls is null or empty. Slot i of paths and
	 * successes belongs to urls.get(i), so results keep input order. A URL listed twice usually
	 * fails the second time: for [A, A] the second call finds A's hash in flight and gets code 1,
	 * unless A's file already exists.
	 */
	public static void download(List<String> urls, final SsjjFNListener listener)
	{
		if(urls == null)
		{
			LogUtil.e("urls is null!");
			return;
		}
		
		final int count = urls.size();
		if(count == 0)
		{
			LogUtil.e("urls is empty!");
			return;
		}
		
		final String[] paths = new String[count];
		final int[] successes = new int[count];
		// Counts one per URL, so the waiter wakes only after every per-URL callback has called
		// countDown exactly once.
		final CountDownLatch latch = new CountDownLatch(count);
		final List<String> downUrls = urls;
		
		for(int i=0; i<count; i++)
		{
			final int index = i;
			download(downUrls.get(i), new SsjjFNListener() 
			{
				
				@Override
				public void onCallback(int code, String message, SsjjFNParams data)
				{
					// On success the path comes from the "savePath" entry of the single download's
					// result; on failure the slot gets "" and a 0 flag.
					if(code == 0)
					{
						String savePath = data.get("savePath");
						paths[index] = savePath;
						successes[index] = 1;
					}
					else
					{
						paths[index] = "";
						successes[index] = 0;
					}
					// Counted down for both outcomes, so a failure cannot leave the waiter
					// blocked.
					latch.countDown();
				}
			});
		}

		// 等待所有下载回调完成后再统一回调
		AsyncTask<Void, Void, Void> al = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// If interrupted, onPostExecute still runs; slots not yet filled keep their
					// default 0 flag and are reported as failures.
					latch.await();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				if(listener != null)
				{
					boolean hasFail = false;
					StringBuilder builder = new StringBuilder();
					// For urls [u1, u2] where only u2 failed, the message becomes "download
					// fail:[u2 ]", with each failed URL followed by a space.
					builder.append("download fail:[");
					for(int i=0; i<count; i++)
					{
						if(successes[i] == 0)
						{
							hasFail = true;
							builder.append(downUrls.get(i) + " ");
						}
					}
					builder.append("]");
					
					SsjjFNParams data = new SsjjFNParams();
					// On full success data maps each URL to its saved path with code 0. If any
					// download fails, data stays empty and code 1 carries the list of failed URLs.
					if(!hasFail)
					{
						for(int i=0; i<count; i++)
						{
							data.add(downUrls.get(i), paths[i]);
						}
						listener.onCallback(0, "", data);
					}
					else
					{
						listener.onCallback(1, builder.toString(), data);
					}
				}
			}
		};
		
		executeTask(al);
	}
	
	public static void download(String url)
	{
		download(url, null, null);
	}
	
	public static void download(String url, SsjjFNListener  listener)
	{
		download(url, null, listener);
	}
	
	public static void download(String url, String savePath)
	{
		download(url, savePath, null);
	}
	
	/**
	 * Checks run in this order: empty url gives code 1; a missing savePath is derived from the
	 * URL; an existing file gives code 0 without any network use; a URL already in flight gives
	 * code 1. The in-flight check is keyed by URL only, so the same URL with a different savePath
	 * is also refused.
	 */
	public static void download(final String url, String savePath, final SsjjFNListener  listener)
	{
		final SsjjFNParams data = new SsjjFNParams();
		if(isEmpty(url))
		{
			if(listener != null)
			{
				listener.onCallback(1, "url为空", data);
			}
			return ;
		}
		
		
		//检查savePath
		if(isEmpty(savePath))
		{
			savePath = getSavePath(url);
		}
		
		final String filePath = savePath;
		LogUtil.i("download savePath: " + filePath);
		
		// The task creates savePath only by renaming a finished temp file, so a partial download
		// never makes this check pass.
		if (fileExists(filePath))
		{
			log("已下载, 取消下载: " + url);
			if(listener != null)
			{
				data.add("savePath", filePath);
				listener.onCallback(0, "下载成功", data);
			}
			
			return;
		}		
		
		if (isDownloading(url))
		{
			log("正在下载, 取消重复请求: " + url);
			if(listener != null)
			{
				listener.onCallback(1, "正在下载: " + url, data);
			}
			return;
		}		
		
		// Registered before the task starts, so a call made right after this one already sees the
		// URL as in flight; finishDownload removes the entry.
		putCache(url, filePath);
		
		FileDownloadTask task = new FileDownloadTask(url, filePath) {
			

			@Override
			public void onSuccess(String filePath) {
				if(listener != null)
				{
					data.add("savePath", filePath);
					listener.onCallback(0, "下载成功", data);
				}
			}

			@Override
			public void onProgress(int progress, int down, int all) {
			}

			@Override
			public void onFailure(String err) {
				if(listener != null)
				{
					listener.onCallback(1, err, data);
				}
			}
		};
		
		executeTask(task);
		
	}
	
	
	/**
	 * Builds <root>/game_cache/p<FNInfo.getFNGid()>_<md5(url)>.0. The root is external storage
	 * when it is mounted, otherwise the context's files directory, or the data directory when
	 * there is no context. The same URL always maps to the same file, which lets fileExists act as
	 * a cache hit.
	 */
	private static String getSavePath(String url)
	{
		String cachePath = null;
		if(isEmpty(url))
		{
			return null;
		}
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			cachePath = Environment.getExternalStorageDirectory() + "/game_cache/" + "p" + FNInfo.getFNGid() + "_" + md5(url) + ".0";
		}
		else
		{
			Context context = FNSDK.getContext();
			cachePath = (context == null ? Environment.getDataDirectory() : context.getFilesDir()) + "/game_cache/" + "p" + FNInfo.getFNGid() + "_" + md5(url) + ".0";
		}
		
		return cachePath;
	}
	
	/**
	 * Above API 10 the task runs on the shared pool; if executeOnExecutor throws, it falls back to
	 * execute(). At API 10 and below only execute() is used.
	 */
	private static <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params ... params)
	{
		if (Build.VERSION.SDK_INT > 10)
		{
			try
			{
				task.executeOnExecutor(executor, params);
			}
			catch (Throwable e)
			{
				task.execute(params);
			}
		}
		else
		{
			task.execute(params);
		}
	}
	
	/**
	 * Subclasses supply the three callbacks. doInBackground fills a temp file on a worker thread,
	 * and onPostExecute renames it to savePath and reports on the main thread.
	 */
	private static abstract class FileDownloadTask extends AsyncTask<String, Integer, Boolean>
	{
		String url = "";
		String savePath = ""; // 文件保存路径
		String tempPath = "";
		boolean cancelled = false;
		String errorMessage = "";
		long cachedSize = 0;
		/**
		 * Set to 0 by the constructor; while it is 0, getContentLength asks the server each time.
		 */
		int knownLength = 0;
		
		public FileDownloadTask(String uri, String path)
		{
			// String concatenation turns a null argument into the text "null", so these fields are
			// never null.
			url = "" + uri;
			savePath = "" + path;
			knownLength = 0;
		}
		
		abstract public void onSuccess(String filePath);
		
		abstract public void onFailure(String err);
		
		abstract public void onProgress(int progress, int down, int all);
		
		/**
		 * 取得下载文件大小
		 */
		private int getContentLength(String path, int length)
		{
			// A positive known length is returned as-is. Otherwise a separate connection with a 5
			// second connect timeout reads Content-Length. That value is -1 when the server sends
			// no length and 0 after any exception; downloadFile treats both as unknown.
			if (length > 0)
				return length;
			
			HttpURLConnection conn = null;
			int len = 0;
			try
			{
				URL url = new URL(path);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestProperty("Referer", url.toString());
				conn.connect();
				len = conn.getContentLength();
				conn.disconnect();
			}
			catch (Exception e)
			{
				DownUtil.log("getLength err: " + e.getClass() + ": " + e.getMessage());
			}
			finally {
				try
				{
					if (conn != null)
					{
						conn.disconnect();
					}
				}
				catch (Exception e)
				{
				}
			}
			return len;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			reportProgress(values);
		}
		
		/**
		 * 报告进度
		 * 
		 * @param values 进度、已下载大小、总大小
		 */
		protected void reportProgress(Integer ... values)
		{
			int len = 3;
			// Calls with fewer than three values are dropped.
			if (values != null && values.length >= len)
			{
				int progress = values[0];
				int downloadSize = values[1];
				int totalSize = values[2];
				
				onProgress(progress, downloadSize, totalSize);
			}
		}
		
		/*
		 * 取得下载个连接和文件
		 */
		@Override
		protected Boolean doInBackground(String... params)
		{
			return downloadFile(params);
		}
		
		/**
		 * 下载文件到临时文件，失败时重试
		 */
		protected Boolean downloadFile(String... params)
		{
			// Makes up to five attempts. Only an exception leads to a one-second sleep and a
			// retry. An attempt that reaches the end of the try block (complete, size mismatch, or
			// cancelled) breaks out with no retry.
			HttpURLConnection conn = null;
			InputStream inStream = null;
			RandomAccessFile oSavedFile = null;
			File saveFile = null;
			boolean ret = false;
			int count = 0;
			int retryTimes = 5;
			for (count = 0; count < retryTimes; ++count)
			{
				try
				{
					log("start download, url: " + url);
					
					URL myURL = new URL(url);
					saveFile = new File(savePath);
					if (saveFile.exists())
					{
						// Any existing target is removed so the rename in finishDownload can
						// create it.
						saveFile.delete();
					}
					
					File tempFile = null;
					File parentDir = saveFile.getParentFile();
					if(parentDir != null)
					{
						if(!parentDir.exists())
						{
							parentDir.mkdirs();
						}
						String tempName = ".down.temp";
						// The temp name comes from the URL hash and sits in the target's
						// directory, so a later attempt for the same URL finds the partial file
						// and resumes from it.
						tempPath = parentDir.getAbsolutePath() + "/" + md5(url) + tempName;
						tempFile = new File(tempPath);
						
						log("save temp to: " + tempPath);
						File[] files = parentDir.listFiles();
						if(files != null)
						{
							// 1000 * 3600 * 24 * 7 = 604,800,000 ms, one week, which still fits in
							// an int.
							long MAX_DEL_TIME = 1000 * 3600 * 24 * 7;
							for(File file : files)
							{
								//删除老的temp文件
								if(file.getName().endsWith(tempName))
								{
									// The current URL's temp file is kept. Other temp files are
									// deleted only when their age differs from now by more than a
									// week; Math.abs also catches modification times set in the
									// future.
									if(!file.getName().endsWith(tempFile.getName()))
									{
										if(Math.abs(System.currentTimeMillis() - file.lastModified()) > MAX_DEL_TIME)
										{
											log("del downtemp: " + file);
											file.delete();
										}
									}
								}
							}
						}
					}
					if(tempFile != null)
					{
						if (tempFile.exists() == false)
						{
							tempFile.createNewFile();
						}
					}
					
					long localLength = tempFile.length();
					int remoteLength = getContentLength(url, knownLength);
					conn = (HttpURLConnection) myURL.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setRequestProperty("Referer", myURL.toString());
					// Resumes only when both lengths are known: with 1000 bytes local and 5000
					// remote the header is "bytes=1000-5000".
					if (localLength > 0 && remoteLength > 0){
						conn.setRequestProperty("RANGE", "bytes=" + localLength + "-" + remoteLength);
					}
					conn.connect();
					
					if (cancelled)
						break;
					
					// A temp file already at full length reports 100% and succeeds without reading
					// the body; finishDownload then renames it.
					if (remoteLength > 0 && localLength == remoteLength)
					{
						publishProgress(100, remoteLength, remoteLength);
						return true;
					}
					
					if (cancelled){
						break;
					}else{						
						// A temp file larger than the remote file is recreated empty and the
						// download restarts from byte 0.
						if(remoteLength > 0 && localLength > remoteLength){
							new File(tempFile.toString()).delete();
							(new File(tempFile.toString())).createNewFile();
							localLength = 0;
						}
						inStream = conn.getInputStream();
						// Starts from the bytes already on disk, so progress counts the whole
						// file, not just this session.
						int downloadSize = (int) localLength;
						int bufferLen = 4096;
						byte data[] = new byte[bufferLen];
						int currentSize = 0;
						int progress = 0;
						long lastTick = System.currentTimeMillis();
						if (cancelled)
							break;
						oSavedFile = new RandomAccessFile(tempFile, "rw");
						oSavedFile.seek(localLength);
						
						do
						{
							currentSize = inStream.read(data);
							downloadSize += currentSize;
							// With 2048 of 8192 bytes received, progress is (2048 / 8192) * 100 =
							// 25.
							progress = (int) (((float) downloadSize / remoteLength) * 100);
							if (!cancelled)
							{
								if (currentSize <= 0)
								{
									publishProgress(100, downloadSize, remoteLength);
									break;
								}
								// Publishes progress at most once per second; the final 100%
								// update is published when read reports end of stream.
								if (System.currentTimeMillis() - lastTick >= 1000L)
								{
									lastTick = System.currentTimeMillis();
									publishProgress(progress, downloadSize, remoteLength);
								}
								oSavedFile.write(data, 0, currentSize);
							}
						}
						while (!cancelled);
						
						// The temp file's length must equal the remote length. For an expected
						// 5000 bytes with 4000 on disk, the error reads "expect 5000 but down
						// 4000". An unknown length (0 or less) is accepted as success.
						if(oSavedFile.length() == remoteLength){
							ret = true;
						}
						else if (remoteLength > 0){
							errorMessage = "下载校验大小失败: expect " + remoteLength + " but down " + oSavedFile.length();
						}
						else
						{
							log("down as succ, but getContentLength = " + remoteLength);
							// 如果getContentLength不成功，则直接当作下载成功
							ret = true;
						}
						

						if (inStream != null)
						{
							inStream.close();
							inStream = null;
						}
						
						if (oSavedFile != null)
						{
							oSavedFile.close();
							oSavedFile = null;
						}
						
						conn.disconnect();
					}
					
					break;
				}
				catch (Exception e)
				{
					// Every exception gets this same message; it stays as errorMessage if the last
					// attempt also fails.
					errorMessage = "下载图片失败, 请检查Url: " + url + ", 是否有效";
					LogUtil.e("err: " + errorMessage);
					if (count < (retryTimes - 1))
					{
						try
						{
							Thread.sleep(1 * 1000);
						}
						catch (InterruptedException e1)
						{
						}
					}
				}
				
				// Stops after the attempt with count 4, the fifth, or as soon as the task is
				// cancelled.
				if (count >= (retryTimes - 1) || cancelled)
				{
					break;
				}
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			finishDownload(result);
		}
		
		/**
		 * Removes the in-flight entry before anything else, even when cancelled, so the URL can be
		 * requested again. Then it renames the temp file to savePath and reports the result; a
		 * failure with no recorded message is reported as "fail".
		 */
		protected void finishDownload(Boolean result){
		
			removeCache(url);
			log("release cache: " + url + ", cache size: " + downloadingPaths.size());
			
			if (cancelled)
				return;
			
			if (result && tempPath != null)
			{
				File file = new File(tempPath);
				File file2 = new File(savePath);
				if (file.exists())
				{
					if (file.renameTo(file2))
					{
						onSuccess(savePath);
					}
					else
					{
						onFailure("rename " + tempPath + " to " + savePath + " fail!");
					}
				}
				else
				{
					onFailure("not exists " + tempPath);
				}
			}
			else
			{
				String err = "fail";
				if (!isEmpty(errorMessage))
				{
					err = errorMessage;
				}
				onFailure(err);
			}
		}
	}
	
	public static void showProgress(final Context context)
	{
		showProgress(context, "");
	}
	
	/**
	 * The dialog is built only when none is held, using that call's context; later calls reuse it
	 * and only change its message. The user can cancel it.
	 */
	public static void showProgress(final Context context, String msg)
	{
		if (progressDialog == null)
			progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	public static void hideProgress()
	{
		
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		
		// Clearing the reference makes the next showProgress build a fresh dialog with its own
		// context.
		progressDialog = null;
	}
	
	
	private static void putCache(String url, String path)
	{
		final String fileName = md5(url);
		downloadingPaths.put(fileName, path);
	}
	
	private static void removeCache(String url)
	{
		final String fileName = md5(url);
		downloadingPaths.remove(fileName);
	}
	
	private static boolean fileExists(String path)
	{
		if (!isEmpty(path) && new File(path).exists())
			return true;
		else
			return false;
	}
	
	private static boolean isDownloading(String url)
	{
		final String key = md5(url);
		return downloadingPaths.containsKey(key);
	}
	
	private static void log(String message)
	{
		LogUtil.i(message);
	}
	
	/**
	 * @param v
	 * @return true表示字符串为null或空
	 */
	private static boolean isEmpty(String v)
	{
		if(v == null || v.equals(""))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * 检查是否是url
	 */
	public static boolean isUrl(String v)
	{
		// A plain prefix check: any text starting with "http" passes, which already covers
		// "https".
		if(!isEmpty(v))
		{
			if(v.startsWith("http") || v.startsWith("https"))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 计算str的md5
	 */
	public static String md5(String str)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte b[] = md.digest();
			
			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++)
			{
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			
			return buf.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}

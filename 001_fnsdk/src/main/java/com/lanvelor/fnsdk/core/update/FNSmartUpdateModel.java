/*
 * Downloads each patch of an update in parallel, with at most two at a time on a shared executor,
 * and resumes partial files with HTTP range requests. A ProgressTracker collects byte counts from
 * every DownloadTask and reports progress to the listener. When every patch has downloaded, it
 * sorts them and hands them to FNSmartUpdateMgr to merge into a new apk. Stop and cancel requests
 * work through the stopRequested flag on each task, which the download loop checks between steps.
 * Before a download starts, files in the save folder that belong to none of the current patches
 * are deleted.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.util.ApkUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FNSmartUpdateModel extends AbsUpdateModel {
	/**
	 * Sum of the download times of the patches that finished, not wall-clock time, since downloads
	 * overlap.
	 */
	private long spendTime = 0;
	private long totalSize;
	private List<PatchInfo> finishedPatches = new ArrayList<PatchInfo>();
	private List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	private ProgressTracker progressTracker;
	/**
	 * Static, so all instances share two threads and no more than two patch downloads run at once.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(2);
	
	public FNSmartUpdateModel() {
		super(1);
	}
	
	@Override
	public long getSpendTime(Context context) {
		return spendTime;
	}

	@Override
	public boolean isDownloading() {
		for (DownloadTask task : downloadTasks) {
			if (task != null && !task.stopRequested) return true;
		}
		return false;
	}
	
	@Override
	public void clearDownload() {
		for (DownloadTask task : downloadTasks) {
			if (task != null) {
				task.stopRequested = true;
				if (!task.isCancelled()) {
					task.cancel(true);
				}
				task = null;
			}
		}
		progressTracker = null;
		downloadTasks.clear();
	}
	
	@Override
	public void stopDownload() {
		for (DownloadTask task : downloadTasks) {
			if (task != null) {
				task.stopRequested = true;
			}
		}
	}
	
	@Override
	public void startDownload(Context context, FNDownloadItem item, SsjjFNListener listener) {
		clearDownload();  // 清空之前的状态
		
		List<PatchInfo> patches = item.getPatches();
		// Runs before new tasks create their files, so partial files for the current patches
		// survive and can be resumed.
		deleteStaleFiles(context, patches);
		totalSize = item.getTotalSize();
		progressTracker = new ProgressTracker(context, patches, listener);
		for (PatchInfo patch : patches) {
			DownloadTask task = new DownloadTask(context, patch, progressTracker);
			downloadTasks.add(task);
			try {
				// If submitting to the pool throws, the task falls back to AsyncTask's default
				// executor.
				task.executeOnExecutor(executor);
			} catch (Exception e) {
				// executeOnExecutor失败时改用execute
				task.execute();
			}
		}
	}
	
	private static class DownloadTask extends AsyncTask<String, Integer, Boolean> {
		PatchInfo patchInfo;
		long startTime;
		boolean stopRequested = false;
		Context context;
		ProgressTracker tracker;
		String errorMessage = "";
		
		public DownloadTask(Context context, PatchInfo patchInfo, ProgressTracker progressTracker) {
			this.patchInfo = patchInfo;
			this.context = context;
			this.tracker = progressTracker;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			handleProgress(values);
		}
		protected void handleProgress(Integer... values) {
			if (stopRequested) return;
			
			int len = values[0];
			tracker.addProgress(len);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			tracker.notifyCancelled();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return downloadFile(params);
		}
		protected Boolean downloadFile(String... params) {
			boolean isFinished = false;
			startTime = System.currentTimeMillis();
			// Up to six attempts, with 2.5 s between failed ones; a stop request or a finished
			// transfer leaves the loop at once.
			for (int retry = 0; ; ) {
				try {
					LogUtil.i("save to: " + patchInfo.patchSavePath);
					URL url = new URL(patchInfo.patchUrl);
					
					File outputFile = new File(patchInfo.patchSavePath);
					if (!outputFile.exists()) {
						outputFile.createNewFile();
					}
					
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// A HEAD request learns the full size without downloading; a non-positive
					// value means the size is unknown and the checks below are skipped.
					connection.setRequestMethod("HEAD");
					connection.setRequestProperty("Connection", "close");
					connection.setReadTimeout(5 * 1000);
					connection.setConnectTimeout(5 * 1000);
					int total = connection.getContentLength();
					connection.disconnect();
					
					if (stopRequested) break;
					
					long start = outputFile.length();
					LogUtil.i("exist len: " + start);
					LogUtil.i("total len: " + total);
					// The file is already complete, so progress is published with 0 bytes and the
					// download reports success.
					if (total > 0 && start == total) {
						publishProgress(0);
						return true;
					}
					
					if (stopRequested) break;
					
					// A local file larger than the remote one cannot be resumed, so it is emptied
					// and downloaded again from byte 0.
					if (total > 0 && start > total) { // 已下载的数据有问题
						LogUtil.i("len err, start > total");
				    	File file = new File(outputFile.toString());
				    	file.delete();
				    	file.createNewFile();
				    	start = 0;
					}
					
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(5 * 1000);
					connection.setRequestProperty("Referer", url.toString());
					// For example, with 4096 bytes on disk and a total of 10000 the header is
					// bytes=4096-10000; with an unknown total it is bytes=4096-.
					connection.setRequestProperty("RANGE", "bytes=" + start + "-" + (total > 0 ? total : ""));
					
					InputStream input = connection.getInputStream();
					byte fileBuff[] = new byte[4 * 1024];
					long t = System.currentTimeMillis();
					if (stopRequested) break;
					
					int len = 0;
					int count = 0;
					RandomAccessFile output = new RandomAccessFile(outputFile, "rw");
					// Writing starts where the partial file ended, so the new bytes are appended
					// after the bytes that are already kept.
					output.seek(start);
					do {
						len = input.read(fileBuff);
						count += len;
						if (stopRequested) break;
						
						if (len <= 0) {
							publishProgress(0); // 下载结束时向前端报告实时进度
							break;
						}
						
						// Bytes are batched and published at most once a second; count is reset
						// after each report so the tracker gets deltas.
						if (System.currentTimeMillis() - t >= 1000) { // 1秒钟汇报一次进度
							t = System.currentTimeMillis();
							publishProgress(count);
							count = 0;
						}
						output.write(fileBuff, 0, len);
					} while (!stopRequested);
					
					// With an unknown total of -1 this comparison fails, leaving isFinished false
					// and setting a size error.
					if (output.length() == total) {
						isFinished = true;
					} else {
						errorMessage = "下载校验大小失败";
					}
					output.close();
					input.close();
					
					// Once the stream has been read, the loop ends whether or not the size
					// matched; only exceptions lead to a retry.
					break;
				} catch (MalformedURLException ex) {
					String error = ex.getMessage();
					errorMessage = "下载失败(3001)，下载链接请求异常";
					if (!TextUtils.isEmpty(error)) {
						errorMessage += "， " + error;
					}
				} catch (IOException e) {
					String error = e.getMessage();
					errorMessage = "下载失败(3002)，文件读写异常";
					if (!TextUtils.isEmpty(error)) {
						error = error.toLowerCase();
						if (error.contains("permission") && error.contains("denied")) {
							String appName = ApkUtil.getAppName(context);
							errorMessage = "下载失败，没有开启{存储}权限。权限设置路径：设置->应用->" + appName + "->权限->存储";
						} else {
							errorMessage += "， " + error;
						}
					}
				} catch (Exception ex) {
					String error = ex.getMessage();
					errorMessage = "下载失败(3003)";
					if (!TextUtils.isEmpty(error)) {
						errorMessage += "， " + error;
					}
				}
				
				retry++;
				if (retry < 6) {
					try {
						Thread.sleep(2500);
					} catch (InterruptedException ie) {
						// pass
					}
				} else {
					break;
				}
				if (retry >= 6 || stopRequested) break;
			}
			
			return isFinished;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
			// Set after reporting so isDownloading treats the task as done; handleResult saw the
			// flag before this change.
			stopRequested = true;
		} 
		
		protected void handleResult(Boolean result) {
			if (tracker == null) {
				return;
			}
			
			// A stop requested during the download is reported as a cancellation rather than a
			// success or failure.
			if (stopRequested) {
				tracker.notifyCancelled();
				return;
			}
			
			boolean suc = false;
			File f = new File(patchInfo.patchSavePath);
			// Success is judged by the file length on disk equalling patchSize, not by the
			// background result; a patchSize of zero or less always fails.
			if (patchInfo.patchSize > 0) {
				suc = (f.length() == patchInfo.patchSize);
			} else {
				suc = false;
			}
			
			if (suc) {
				long dt = System.currentTimeMillis() - startTime;
				tracker.onPatchFinished(patchInfo, dt);
			} else {
				tracker.onPatchFailed(patchInfo, errorMessage);
			}
		}
		
	}
	
	private class ProgressTracker {
		private final int patchCount;
		private Context context;
		private long downloadedBytes;
		private SsjjFNListener listener;
		private AtomicInteger finishedCount;
		
		ProgressTracker(Context context, List<PatchInfo> patches, SsjjFNListener listener) {
			this.context = context;
			this.patchCount = patches.size();
			this.finishedCount = new AtomicInteger(0);
			this.listener = listener;
			// Starts from the sum of each patch's getDownloadSize rather than 0, and later deltas
			// are added to that base.
			this.downloadedBytes = totalDownloadSize(patches);
		}
		
		private long totalDownloadSize(List<PatchInfo> patches) {
			long size = 0L;
			for (PatchInfo patch : patches) {
				size = size + patch.getDownloadSize();
			}
			return size;
		}
		
		synchronized void addProgress(long len) {
			downloadedBytes += len;
			reportProgress();
		}
		
		private void reportProgress() {
			// For example, 30,000 bytes of a 120,000-byte total gives 25; the float division
			// avoids the truncation an integer division would cause.
			int progress = (int) ((float) downloadedBytes / totalSize * 100);
			SsjjFNParams params = new SsjjFNParams();
			params.put("updatetype", updateMode + "");
			params.putObj("progress", progress);
			params.putObj("cursize", downloadedBytes);
			params.putObj("totalsize", totalSize);
			listener.onCallback(4, "", params);
		}
		
		/**
		 * Synchronized because tasks finish independently; only the call that brings the count up
		 * to patchCount starts patching.
		 */
		synchronized void onPatchFinished(PatchInfo patchInfo, long downloadTakes) {
			if (!finishedPatches.contains(patchInfo)) {
				finishedPatches.add(patchInfo);
			}
			spendTime += downloadTakes;
			int finished = finishedCount.incrementAndGet();
			if (finished == patchCount) {
				// 保证进度为100
				downloadedBytes = totalSize;
				reportProgress();
				// 排序，方便后面合并apk的排序
				Collections.sort(finishedPatches);
				startPatching();
			}
		}
		
		private void startPatching() {
			FNSmartUpdateMgr.getInstance().startPatchThread(context, finishedPatches, started, new FNSmartUpdateMgr.PatchListener() {

				@Override
				public void onSuccess(String apkPath) {
					SsjjFNParams params = new SsjjFNParams();
					params.put("updatetype", updateMode + "");
					params.put("tempfile", apkPath);
					params.put("downurl", "");
					listener.onCallback(6, "", params);
				}

				@Override
				public void onFailed(String errorMsg) {
					SsjjFNParams params = new SsjjFNParams();
					params.put("updatetype", updateMode + "");
					listener.onCallback(7, errorMsg + "", params);
				}
			
			});
		}
		
		/**
		 * Each failed patch sends its own failure callback with its URL, and the other downloads
		 * keep running.
		 */
		synchronized void onPatchFailed(PatchInfo patchInfo, String errorMessage) {
			SsjjFNParams params = new SsjjFNParams();
			params.put("updatetype", updateMode + "");
			params.put("downurl", patchInfo.patchUrl);
			listener.onCallback(7, errorMessage + "", params);
		}

		synchronized void notifyCancelled() {
			SsjjFNParams params = new SsjjFNParams();
			params.put("updatetype", updateMode + "");
			listener.onCallback(5, "", params);
		}
	}	
	
	// 删除目录中非本次下载的文件
	private void deleteStaleFiles(Context context, List<PatchInfo> patches) {
		final List<String> paths = new ArrayList<String>();
		for (PatchInfo patch : patches) {
			paths.add(patch.patchSavePath);
			paths.add(patch.apkSavePath);
		}
		
		if (paths.size() == 0) return;
		// Only the folder of the first patch's save path is scanned, and files elsewhere are not
		// touched.
		File dir = new File(paths.get(0)).getParentFile();
		File[] staleFiles = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// A .p or .apk file is kept only if some current patch or merged-apk path ends
				// with its name; every other file in the folder is selected for deletion.
				if (filename.endsWith(".p") || filename.endsWith(".apk")) {
					for (String path : paths) {
						if (path.endsWith(filename)) return false;
					}
					return true;
				}
				
				return true;
			}
		});
		
		if (staleFiles != null && staleFiles.length > 0) {
			for (File f : staleFiles) {
				f.delete();
			}
		}
	}
}

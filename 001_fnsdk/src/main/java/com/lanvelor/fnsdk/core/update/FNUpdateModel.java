/*
 * Downloads an update file over HTTP into a temp file that can be resumed, and separately asks a
 * server for a file's size, reporting results through SsjjFNListener callbacks. startDownload
 * clears any running task first. prepareDownload then compares the requested apk and temp paths
 * with those saved in the download_for_update preferences, deleting the old files and resetting
 * the stored spend time when the paths differ. DownloadTask issues a HEAD request for the length,
 * resumes from the temp file's current length with a Range request, and tries up to six times.
 * When it ends, it adds its elapsed seconds to the stored total and reports success, failure or
 * cancel.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.util.ApkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FNUpdateModel extends AbsUpdateModel {
	
	/**
	 * Each field holds at most one task. Starting a new task replaces the reference, and a
	 * finished DownloadTask clears downloadTask itself in onPostExecute.
	 */
	private SizeTask sizeTask = null;
	private DownloadTask downloadTask = null;
	//获取到的下载文件大小key：size
	public static final String PARAM_KEY_SIZE = "size";
	//获取下载文件大小的回调结果code，成功
	public static int CODE_GET_SIZE_SUCCESS = 0;
	//获取下载文件大小的回调结果code，失败
	public static int CODE_GET_SIZE_FAILURE = 1;
	
	/**
	 * These preferences keep the last apk and temp paths, the item md5 and the accumulated
	 * download seconds between runs. A later startDownload with the same paths can therefore
	 * resume.
	 */
	private String prefsName = "download_for_update";
	private String apkNameKey = "name_apk";
	private String tempNameKey = "name_tempapk";
	private String fileSizeKey = "file_size";
	private String fileSignKey = "file_sign";
	private String spendTimeKey = "spend_time";
	
	FNUpdateModel(){
		super(0);
	}
	
	@Override
	public long getSpendTime(Context context){
		SharedPreferences prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		// Returns the whole seconds that onPostExecute has added up for the current download. It
		// is 0 before any run finishes or after prepareDownload resets it.
		return prefs.getLong(spendTimeKey, 0);
	}
	
	/**
	 * 获取文件大小，单位字节
	 * @param context
	 * @param url
	 * @param listener
	 */
	public void getDownloadSize(Context context,String url,SsjjFNListener listener){
		// The old task is marked failed before it is cancelled, so its onPostExecute, if it still
		// runs, sends no callback; only the newest request reports a size.
		if(sizeTask != null){
			sizeTask.failed = true;
			sizeTask.cancel(true);
			sizeTask = null;
		}
		
		sizeTask = new SizeTask(listener);
		sizeTask.execute(url);
	}

	@Override
	public void clearDownload() {
		if(downloadTask != null){
			// The download loop polls cancelled, and cancel(true) also interrupts the worker
			// thread. Nulling the listener stops any later progress or result callback from the
			// old task.
			downloadTask.cancelled = true;
			if(!downloadTask.isCancelled())
				downloadTask.cancel(true);
			downloadTask.listener = null;
			downloadTask = null;
		}
	}

	@Override
	public void stopDownload() {
		// This only sets the flag. The worker stops at its next check, and onPostExecute still
		// reports CODE_DOWNLOAD_CANCEL because the listener is kept. isDownloading turns false at
		// once, even while the thread is still winding down.
		if(downloadTask != null)
			downloadTask.cancelled = true;
	}
	
	@Override
	public boolean isDownloading(){
		return (downloadTask != null && !downloadTask.cancelled);
	}

	@Override
	public void startDownload(Context context, FNDownloadItem item,
			SsjjFNListener listener) {
		// Clearing first means only one DownloadTask writes a temp file here, and the previous
		// listener hears nothing more.
		clearDownload();

		prepareDownload(context,item.getApkPath(), item.getTempPath());
		
		// Saves the item's md5 in the same preferences as the paths that prepareDownload just
		// wrote.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
		.putString(fileSignKey, item.getMd5()).apply();

		// execute() passes no arguments, because the task takes its URL and path from its own
		// fields.
		downloadTask = new DownloadTask(context, item.getDownloadUrl(), item.getTempPath(), listener);
		downloadTask.execute();
	}
	
	private void prepareDownload(Context context,String apkPath,String tempPath){
		SharedPreferences prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		// On first use, the empty default names differ from any real path, so the download counts
		// as a new task.
		String last_apk_name = prefs.getString(apkNameKey, "");
		String last_temp_name = prefs.getString(tempNameKey, "");
		
		boolean isNewTask = false;	//表示有新的下载任务
		
		// The paths are compared without regard to case. A different apk path means a different
		// download, so the old apk file is deleted.
		if(last_apk_name != null && !last_apk_name.equalsIgnoreCase(apkPath)){
			isNewTask = true;
			File file = new File(last_apk_name);
			if(file.exists()){
				file.delete();
				LogUtil.i("del last: "+last_apk_name);
			}
		}
		if(last_temp_name != null && !last_temp_name.equalsIgnoreCase(tempPath)){
			isNewTask = true;
			File file = new File(last_temp_name);
			if(file.exists()){
				file.delete();
				LogUtil.i("del last: "+last_temp_name);
			}
		}
		
		// A new task starts from an empty temp file, so the accumulated spend time goes back to 0.
		if(isNewTask){
			prefs.edit()
			.putLong(spendTimeKey, 0)
			.putString(apkNameKey, apkPath)
			.putString(tempNameKey, tempPath)
			.apply();
		}else{
			// When the paths are unchanged, the stored time is kept only if the temp file has
			// bytes to resume from. A missing or empty temp file means a fresh start, so the time
			// is reset.
			File file = new File(tempPath);
			if(file.exists() && file.length() > 0){
				prefs.edit()
				.putString(apkNameKey, apkPath)
				.putString(tempNameKey, tempPath)
				.apply();
			}else{
				prefs.edit()
				.putLong(spendTimeKey, 0)
				.putString(apkNameKey, apkPath)
				.putString(tempNameKey, tempPath)
				.apply();
			}
		}
	}
	
	/**
	 * Runs the download on a worker thread while progress and result callbacks run on the UI
	 * thread. The two sides share the cancelled, totalSize and errorMsg fields.
	 */
	@SuppressWarnings("rawtypes")
	private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
    	
        String downUrl = "";
        String savePath = "";
        Context context;
        SsjjFNListener listener;
        String errorMsg = "";   //错误信息
        long totalSize = 0;
        long startTime = 0;
        
        public DownloadTask(Context context,String url,String saveto,SsjjFNListener listener){    
            // String.valueOf turns a null argument into the text "null", so downUrl and savePath
            // are never null.
            this.downUrl              = new StringBuilder(String.valueOf(url)).toString();
            this.savePath             = new StringBuilder(String.valueOf(saveto)).toString();
            this.context              = context;
            this.listener             = listener;
        }
        
        /**
         * Set by clearDownload and stopDownload. It is checked between request stages and on every
         * chunk of the read loop.
         */
        boolean cancelled = false;
        
        /**
         * progress
         * cursize
         * totalsize
         * @params progress
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        	// values arrive as percent, bytes so far and total bytes, in that order, matching
        	// every publishProgress call in download().
        	if(cancelled)
        		return;
        	
        	int progress = values[0];
        	int cursize = values[1];
        	int totalsize = values[2];
        	
        	if(listener != null){
        		SsjjFNParams update = new SsjjFNParams();
        		update.put(UpdateConfig.PARAM_KEY_UPDATE_TYPE, ""+updateMode);
        		update.putObj(UpdateConfig.PARAM_KEY_PROGRESS, progress);
        		update.putObj(UpdateConfig.PARAM_KEY_CURSIZE, cursize);
        		update.putObj(UpdateConfig.PARAM_KEY_TOTALSIZE, totalsize);
        		update.put(UpdateConfig.PARAM_KEY_DOWNLOAD_URL, downUrl);
            	listener.onCallback(UpdateConfig.CODE_DOWNLOADING, "", update);        		
        	}
        }
        
        @Override
        protected void onCancelled() {
               // AsyncTask calls this instead of onPostExecute after cancel(true). clearDownload
               // nulls the listener right after cancelling, so a cancel made there reports nothing
               // through this path.
               super.onCancelled();
               
               if(listener != null){
            	   SsjjFNParams update = new SsjjFNParams();
            	   update.put(UpdateConfig.PARAM_KEY_UPDATE_TYPE, ""+updateMode);
            	   listener.onCallback(UpdateConfig.CODE_DOWNLOAD_CANCEL, "", update);
               }
        }
        
        @SuppressWarnings("resource")
		protected Boolean download(String... urls) {
        	// startTime marks the start of this run; onPostExecute adds the elapsed seconds to the
        	// stored total.
        	startTime = System.currentTimeMillis();
        	LogUtil.i("下载前，已经下载的时间： "+getSpendTime(context));
        	
        	boolean downOK = false;
        	int tryCount = 0;
        	
	        // Makes up to six attempts with 2.5 s pauses between them. A full pass breaks out even
	        // when the size check fails, while an exception falls through to the next try.
	        do{
	        	try {
	        		LogUtil.i("save to: "+savePath);
	        		URL url = new URL(downUrl);
					File file = new File(savePath);
					if(!file.exists())
						file.createNewFile();
					
					// This HEAD request only learns the total length. getContentLength gives -1
					// when no length is sent, so totalSize <= 0 means the size is unknown.
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		            conn.setRequestMethod("HEAD");
		            conn.setRequestProperty("Connection", "close");
		            conn.setReadTimeout(5000);
		            conn.setConnectTimeout(5000);
		            totalSize = conn.getContentLength();
	            	conn.disconnect();
	            	
	            	if(cancelled)
	            		return false;
	            	
	            	long start = file.length();
	            	LogUtil.i("exist len: "+start);
	            	LogUtil.i("total len: "+totalSize);
	            	// A temp file already as long as the server's file is treated as complete
	            	// without reading more. Example: total 5,000,000 and a file of 5,000,000
	            	// report 100%.
	            	if(totalSize > 0 && start == totalSize){
	            		//已下载完成
		        		downOK = true;
		        		publishProgress(100,(int)totalSize,(int)totalSize);
		        		break;
	            	}

	            	if(cancelled)
	            		return false;
	            	
	            	// A local file longer than the server's file cannot be part of this download,
	            	// so it is recreated empty and the download starts from 0.
	            	if(totalSize > 0 && start > totalSize){
	            		//已有文件比总大小还大，重新下载
	            		LogUtil.i("len err, start > total");
	            		String filename = file.toString();
						new File(filename).delete();
						new File(filename).createNewFile();
	            		start = 0;
	            	}
	                conn = (HttpURLConnection)url.openConnection();
	                conn.setConnectTimeout(5000);
	                conn.setRequestProperty("Referer", url.toString());
	                // Asks only for the missing bytes. Example: start 1048576 with total 5000000
	                // sends bytes=1048576-5000000, and with an unknown total it sends
	                // bytes=1048576-.
	                conn.setRequestProperty("RANGE", "bytes=" + start + "-" + (totalSize > 0 ? totalSize : ""));
	                
	                InputStream is = conn.getInputStream();     
	                // Counting starts at the resume offset, so progress covers the whole file, not
	                // just this response.
	                int bytesRead = (int)start;
	                
	                byte[] buffer = new byte[1024*4];
	                int length = 0;
	                int percent = 0;
	                long lastTime = System.currentTimeMillis();
	                
	                if(cancelled)
	            		return false;
	                
	                RandomAccessFile oSavedFile = new RandomAccessFile(file, "rw");
	                // New data is written after the bytes already on disk.
	                oSavedFile.seek(start);
	                
	                while((length = is.read(buffer)) > 0){
	                	//length: 本次读了多少
	                	//bytesRead: 累计读了多少
	                	bytesRead += length;
	                	
	                    // Example: 2,500,000 of 5,000,000 bytes gives 50.
	                    percent = (int)((float)bytesRead / totalSize * 100);
	                    if(cancelled){
	                    	break;
	                    }else{
	                    	// At most one progress callback is sent per second, so the last chunks
	                    	// may go unreported. The explicit 100% after the loop covers that gap.
	                    	if(System.currentTimeMillis() - lastTime >= 1000){
	                    		lastTime = System.currentTimeMillis();
	                        	publishProgress(percent,bytesRead,(int)totalSize);
	                    	}
	                    	oSavedFile.write(buffer, 0, length);
	                    }
	                }
	                if(!cancelled){
	                	publishProgress(100,bytesRead,(int)totalSize);	//读取结束，进度置为100%
	                }
	                if(oSavedFile != null)
	                	oSavedFile.close();
	                if(is != null)
	                	is.close();
	                // When the server gave no length, the finished file's size becomes the total,
	                // so the size check below passes.
	                if(totalSize <= 0 && !cancelled)
	                	totalSize = file.length();	//服务器没有给出大小时，以下载完的大小为准
	                // A size mismatch sets errorMsg and then breaks, so it is not retried.
	                if(file.length() == totalSize)
	                	downOK = true;
	                else
	                	errorMsg = "下载校验大小失败";
	                break;
	            } catch (MalformedURLException e1) {
	            	String e1_msg = e1.getMessage();
	            	errorMsg = "下载失败(3001)，下载链接请求异常";
	            	if(!TextUtils.isEmpty(e1_msg)){
	            		errorMsg += "，"+" "+e1_msg;
	            	}
	            } catch (IOException e) {
	            	String e_msg = e.getMessage();
	            	errorMsg = "下载失败(3002)，文件读写异常";
	            	if(!TextUtils.isEmpty(e_msg)){
	            		e_msg = e_msg.toLowerCase();
	            		// An IO message that contains both "permission" and "denied" is reported
	            		// as a missing storage permission, with the app's name in the text.
	            		if(e_msg.indexOf("permission") >=0 && e_msg.indexOf("denied") >= 0){
	            			String appname = ApkUtil.getAppName(context);
	            			errorMsg = "下载失败，没有开启{存储}权限。权限设置路径：设置->应用->"+appname+"->权限->存储";
	            		}else
	            			errorMsg += "，"+" "+e_msg;
	            	}
				} catch (Exception e) {
	                String e_msg = e.getMessage();
	                errorMsg = "下载失败(3003)";
	                if(!TextUtils.isEmpty(e_msg)){
	                	errorMsg += "，"+" "+e_msg;
	                }
				}
	        	tryCount++;
	            if(tryCount < 6){
	            	try {
	            		// An interrupt from cancel(true) ends the pause early; the loop condition
	            		// then sees cancelled and stops.
	            		Thread.sleep(2500);
					} catch (InterruptedException e2) {
					}
	            }
	        }while(tryCount < 6 && !cancelled);

	        return downOK;
        }

		@Override
		protected Boolean doInBackground(String... params) {
			return download(params);
		}

		@Override
    	protected void onPostExecute(Boolean result) {
			// The model's reference is cleared only if it still points at this task, so a stale
			// task cannot drop a newer one.
			if(downloadTask == this)
				downloadTask = null;
			// Elapsed time is cut to whole seconds and added even on failure or cancel. Example:
			// 75,400 ms adds 75.
			long spend_ms = System.currentTimeMillis() - startTime;
			SharedPreferences prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
			long last_sec = prefs.getLong(spendTimeKey, 0);
			LogUtil.i("下载后，已经下载的时间： "+(spend_ms/1000+last_sec));
			prefs.edit().putLong(spendTimeKey, last_sec+spend_ms/1000).apply();
			
			// A task dropped by clearDownload has no listener and stops here, after its time has
			// been saved.
			if(listener == null)
				return;
			
			// stopDownload leaves the listener in place, so its cancel is reported here.
			if(cancelled){
				SsjjFNParams update = new SsjjFNParams();
				update.put(UpdateConfig.PARAM_KEY_UPDATE_TYPE, ""+updateMode);
				listener.onCallback(UpdateConfig.CODE_DOWNLOAD_CANCEL, "", update);
				return;
			}
			// The result flag is ignored; success is decided again from the file on disk, and it
			// needs a positive size. Example: a totalSize of 5,000,000 with a file of 5,000,000
			// succeeds, and any other length fails with errorMsg.
			boolean validSize = false;
			File file = new File(savePath);
			if(totalSize > 0 && file.length() == totalSize)
				validSize = true;
			
			if(validSize){
				SsjjFNParams update = new SsjjFNParams();
				update.put(UpdateConfig.PARAM_KEY_UPDATE_TYPE, ""+updateMode);
				update.put(UpdateConfig.PARAM_KEY_DOWNLOAD_FILE, savePath);
				update.put(UpdateConfig.PARAM_KEY_DOWNLOAD_URL, downUrl);
				listener.onCallback(UpdateConfig.CODE_DOWNLOAD_SUCCESS, "", update);
			}else{
				SsjjFNParams update = new SsjjFNParams();
				update.put(UpdateConfig.PARAM_KEY_UPDATE_TYPE, ""+updateMode);
				update.put(UpdateConfig.PARAM_KEY_DOWNLOAD_URL, downUrl);
				listener.onCallback(UpdateConfig.CODE_DOWNLOAD_FAILURE, ""+errorMsg, update);
			}
        }
    }

	/**
	 * Reads Content-Length with a HEAD request. The failed flag suppresses the callback for a
	 * missing URL and for a task that getDownloadSize has replaced.
	 */
	@SuppressWarnings("rawtypes")
	private class SizeTask extends AsyncTask<String, Void, Integer> {

    	SsjjFNListener listener;
    	boolean failed = false;
    	
    	public SizeTask(SsjjFNListener listener) {
    		this.listener = listener;
		}
    	
    	@Override
    	protected Integer doInBackground(String... params) {
			if(params == null || params.length == 0 || TextUtils.isEmpty(params[0])){
				failed = true;
				return -1;
			}
    		
			// result stays 0 when the request throws, and a missing length header gives -1; both
			// end in the failure callback.
			int result = 0;
    		String downUrl = params[0];
			HttpURLConnection conn = null;
			try {
				URL url = new URL(downUrl);
				conn = (HttpURLConnection)url.openConnection();
	            conn.setRequestMethod("HEAD");  
	            conn.setRequestProperty("Connection", "close"); 
	            conn.setReadTimeout(6000);
	            conn.setConnectTimeout(10000);
	            result = conn.getContentLength();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }finally {
	        	try {
	        		if(conn != null) 
	        			conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
			
			return result;
    	}

		@Override
    	protected void onPostExecute(Integer result) {
			if(failed)
				return;
			SsjjFNParams params = new SsjjFNParams();
			params.putObj(PARAM_KEY_SIZE, result);
			// Any size of 0 or less is reported as a failure, and the size value is still put into
			// params.
			if(result <=0){
    			if(listener != null){
    				listener.onCallback(CODE_GET_SIZE_FAILURE, "文件大小获取失败，小于0", params);
    			}
    		}else{
   				if(listener != null){
   					listener.onCallback(CODE_GET_SIZE_SUCCESS, "", params);
   				}
    		}
    	}
    }
}

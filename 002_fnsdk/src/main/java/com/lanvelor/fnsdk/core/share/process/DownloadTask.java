/*
 * Downloads one URL to a file on an AsyncTask worker thread, retrying on failure, and passes
 * progress and the result to subclass hooks on the main thread. downloadFile receives the execute
 * arguments but reads the URL and path given to the constructor. onProgressUpdate and
 * onPostExecute forward to updateProgress and finishDownload, which do nothing unless overridden.
 * Success means the written file length equals the server's Content-Length, and the cancelled flag
 * is polled between steps to stop early.
 */
package com.lanvelor.fnsdk.core.share.process;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvelor.fnsdk.core.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 从远程下载文件
 * 
 */
public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

	Context context;
	String url = "";
	String savePath = "";
	boolean cancelled = false;
	String errorMessage = "";
	long startTime = 0;

	public DownloadTask(Context con, String url, String path) {
		// Concatenating with an empty string turns a null argument into the text "null" instead of
		// a null reference.
		this.url = "" + url;
		this.savePath = "" + path;
		this.context = con;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finishDownload(result);
	}

	@Override
	protected void onProgressUpdate(Integer... params) {
		updateProgress(params);
	}

	@Override
	protected Boolean doInBackground(String... uris) {
		boolean downOk = false;
		
		downOk = downloadFile(uris);
		
		return downOk;
	}
	
	/**
	 * Subclass hooks: progress arrives as percent, bytes so far and total length; status is the
	 * downloadFile result.
	 */
	protected void updateProgress(Integer... progress){};
	protected void finishDownload(Boolean status){};
	/**
	 * A failed attempt records the exception message, waits 3 s and retries; a completed attempt
	 * exits the loop whether or not the size check passed.
	 */
	protected Boolean downloadFile(String... uris) {
		boolean downloaded = false;
		int tries = 0;
		
		long beginTime = System.currentTimeMillis();
		
		do {
			try {
				LogUtil.i("url: " + url);
				LogUtil.i("save to: " +savePath);
				
				LogUtil.i("start...");
				URL u = new URL(url);
				File file = new File(savePath);
				
				// 如果文件已经存在，先删除
				if (file.exists()) {
					file.delete();
				}
				
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				
				if (!file.exists()) {
					file.createNewFile();
				}
				
				// After a successful delete above this is 0, so the copy starts from the beginning
				// of the file.
				long currentLength = file.length();
				
				// 下载文件
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(5000);
				c.setRequestProperty("Referer", u.toString());
				c.setRequestProperty("User-Agent", "FNSDK3.1.2.0");
				c.connect();
				
				// -1 when the server sends no Content-Length, which skips the two length checks
				// below.
				int total = c.getContentLength();
				if (cancelled){
					break;
				}
				
				LogUtil.i("exist len: " + currentLength);
				LogUtil.i("total len: " + total);
				
				// The local file already matches the server length: report 100% and succeed
				// without reading the body.
				if (total > 0 && currentLength == total) {
					publishProgress(	100,
										(int) total,
										total );
					
					downloaded = true;
					break;
				}else if (cancelled) {
					break;
				} 
				
				// A longer local file is recreated empty and writing restarts at 0.
				if (total > 0 && currentLength > total) {
					LogUtil.i("len err, start > total");
					File f = new File(file.toString());
					f.delete();
					f = new File(file.toString());
					f.createNewFile();
					currentLength = 0;
				}
	
				int len = 0;
				InputStream is = c.getInputStream();
				len = (int) currentLength;
				byte data[] = new byte[1024 * 4];
				int percent = 0;
				int bytesRead = 0;
				long lastTime = System.currentTimeMillis();
				if (cancelled) {
					break;
				}
	
				RandomAccessFile out = new RandomAccessFile(file, "rw");
				out.seek(currentLength);
				
				while (true) {
					bytesRead = is.read(data);
					len += bytesRead;
					// Percent of total, e.g. 2048 of 8192 bytes gives 25.
					percent = (int) ((float) len / total * 100);
					
					if (cancelled) {
						break;
					}
					// read returns -1 at end of stream, ending the loop with a final 100% report.
					if (bytesRead <= 0) {
						publishProgress(	100,
											(int) len,
											total );
						break;
					}
	
					// Progress reports are throttled to about one per second.
					if (System.currentTimeMillis() - lastTime >= 1000) {
						lastTime = System.currentTimeMillis();
						publishProgress(	(int) percent,
											(int) len,
											total );
					}
	
					// 写入文件
					out.write(data, 0, bytesRead);
	
					if (cancelled) {
						break;
					}
				}
	
				// Success needs the file length to equal Content-Length exactly; otherwise
				// errorMessage records the size-check failure.
				if (out.length() == total) {
					downloaded = true;
				}else{
					errorMessage = "下载校验大小失败";
				}
				
				if (is != null) {
					is.close();
				}
				
				if (out != null) {
					out.close();
				}
				
				c.disconnect();
				
				long cost = System.currentTimeMillis() - beginTime;
				LogUtil.i("download " + cost + "ms");
				break;
	
			}catch (MalformedURLException e) {
				errorMessage = e.getMessage();
				// At most 5 attempts, 3 s apart; the fifth failure skips the sleep and the check
				// below ends the loop.
				if (++tries < 5) {
					try {
						Thread.sleep(3 * 1000);
					}catch (InterruptedException ex) {
						
					}
				}
			}catch (IOException e) {
				errorMessage = e.getMessage();
				if (++tries < 5) {
					try {
						Thread.sleep(3 * 1000);
					}catch (InterruptedException ex) {
						
					}
				}
			}catch (Exception e) {
				errorMessage = e.getMessage();
				if (++tries < 5) {
					try {
						Thread.sleep(3 * 1000);
					}catch (InterruptedException ex) {
						
					}
				}
			}
			
			if (tries >= 5 || cancelled) {
				break;
			}
			
		}while (true);
		
		return downloaded;
	}
	
}

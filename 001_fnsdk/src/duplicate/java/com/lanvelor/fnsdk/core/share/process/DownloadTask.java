/*
 * Downloads one URL to a local file on an AsyncTask background thread and retries on failure. The
 * constructor fixes the source URL and the target path. doInBackground deletes any old file, opens
 * an HTTP connection, streams the body into the file in 4 KB chunks and compares the written
 * length with the reported content length. It makes up to five attempts, pausing three seconds
 * after each failed one except the last. Progress is published as percent, bytes done and total
 * bytes, and the progress and completion callbacks do nothing.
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

public class DownloadTask extends AsyncTask<String, Integer,Boolean> {
	/**
	 * Set once by the constructor. doInBackground reads these fields instead of its execute
	 * arguments.
	 */
	String url = "";
	String savePath = "";
	/**
	 * Checked between steps and after each chunk. Once it is true, both the read loop and the
	 * retry loop stop.
	 */
	boolean cancelled = false;
	
	/**
	 * Holds the last exception message or the size-check failure text. It is stored here and not
	 * returned.
	 */
	String errorMessage = "";
	
	long bytesDone = 0;
	
	Context context;
	
	public DownloadTask(Context ctx,String url,String savePath){
		this.url += url;
		this.savePath += savePath;
		context = ctx;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected Boolean doInBackground(String... params) {
		URL Url;
		HttpURLConnection httpConnection = null;
		// count tallies failed attempts. isOk stays false unless the final size check passes.
		int count = 0;
		boolean isOk = false;

		long start = System.currentTimeMillis();
		do {
			try {
				LogUtil.i("url: " + url);
				LogUtil.i("save to: " + savePath);

				LogUtil.i("start...");

				Url = new URL(url);

				// Any previous file is deleted and an empty one created, so existLen below is the
				// length of this fresh file.
				File sf = new File(savePath);
				if(sf.exists()){
					sf.delete();
				}
				File parent = sf.getParentFile();
				if(parent!=null && !parent.exists()){
					parent.mkdirs();
				}
				if(!sf.exists()){
					sf.createNewFile();
				}
				
				RandomAccessFile oSavedFile = null;
				long nPos = 0;

				long existLen = sf.length();
				
				// The request sends the URL itself as the Referer header. getContentLength returns
				// -1 when the server gives no length.
				httpConnection = (HttpURLConnection) Url.openConnection();
				httpConnection.setConnectTimeout(5000);
				httpConnection.setRequestProperty("Referer", Url.toString());
				httpConnection.setRequestProperty("User-Agent", "FNSDK3.1.6.7");
				httpConnection.connect();
				int totalLen = httpConnection.getContentLength();
				
				if(!cancelled) {
					LogUtil.i("exist len: " + existLen);
					LogUtil.i("total len: " + totalLen);
					// A file that already holds exactly the reported length counts as finished and
					// reports 100 percent without reading anything.
					if (totalLen > 0 && existLen == totalLen) {
						publishProgress(new Integer[] { 100, totalLen, totalLen });
						return true;
					}
	
					if (!cancelled) {
						// A local file longer than the remote one is recreated empty, so writing
						// starts at offset 0.
						if (totalLen > 0 && existLen > totalLen) {
							LogUtil.i("len err, start > total");
							new File(sf.toString()).delete();
							new File(sf.toString()).createNewFile();
							existLen = 0;
						}
	
						InputStream is = httpConnection.getInputStream();
						int nRead = 0;
						int done = (int) existLen;
						int per = 0;
	
						byte[] buf = new byte[4096];
						long last = System.currentTimeMillis();
						
						if(cancelled){
							break;
						}
						// Writing starts at existLen, so bytes already in the file are kept and
						// new data follows them.
						oSavedFile = new RandomAccessFile(sf, "rw");
						nPos = existLen;
						oSavedFile.seek(nPos);
						
						while (true) {
							nRead = is.read(buf);
							done += nRead;
							// Percent is done divided by total, times 100, truncated. For example,
							// 123,000 of 400,000 bytes gives 30.
							per = (int) (((float) done / (float) totalLen) * 100);
							
							if (!cancelled) {
								// A read of 0 or -1 marks the end of the stream and publishes a
								// final 100 percent.
								if (nRead <= 0){
									publishProgress(new Integer[] { 100, done,totalLen });
									break;
								}
								// Progress is published at most once per second.
								if( System.currentTimeMillis() - last >= 1000){
									last = System.currentTimeMillis();
									publishProgress(new Integer[] { per, done, totalLen });
								}
								oSavedFile.write(buf, 0, nRead);
							}
							
							if(cancelled){
								break;
							}
						}
						
						// Success requires the file length to equal the content length. With an
						// unknown length of -1 this never holds.
						if (oSavedFile.length() == totalLen) {
							isOk = true;
						}else{
							isOk = false;
							errorMessage = "下载校验大小失败";
						}
	
						if (is != null)
							is.close();
						if (oSavedFile != null)
							oSavedFile.close();
						if (httpConnection != null)
							httpConnection.disconnect();
						
						LogUtil.i("download " + (System.currentTimeMillis() - start) + "ms");
					}
				}
				
				// Reaching here ends the retry loop whether or not the size check passed. Only
				// exceptions cause another attempt.
				break;			
			} catch (MalformedURLException ex) {
				errorMessage = ex.getMessage();
				count += 1;
				if (count < 5) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
			} catch (IOException e) {
				errorMessage = e.getMessage();
				count += 1;
				if (count < 5) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException ie) {
					}
				}
			} catch (Exception e) {
				errorMessage = e.getMessage();
				count += 1;
				if (count < 5) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException ie) {
					}
				}
			}
		} while ((count < 5) && !cancelled);

		return isOk;
	}

	@Override
	protected void onPostExecute(Boolean downloaded) {
		
	}
}

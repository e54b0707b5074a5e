/*
 * Static helpers for an Android SDK. The core is HTTP over Apache HttpClient: openUrl runs a retry
 * loop, and each attempt goes through an openUrlOnce…WithTimeOut method. That method gets a client
 * from getNewHttpClient, builds the URL or body with toUrl, encodeParameters, writeParameters and
 * writeFilePart or writeBytesPart, stamps the shared requestHeaders, and reads the reply with
 * readResponseBody. Around that sit helpers for encoding, MD5 and hex conversion, AES, package and
 * device queries, dialogs, restarting the app, and file I/O. encryptAES and decryptAES choose the
 * platform SHA1PRNG path through AESEncryptor when it exists, and otherwise derive the key with
 * the embedded Sha1Prng.
 */
package com.lanvelor.fnsdk.core;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SsjjFNUtility {

	/**
	 * Process-wide header list applied to every request built by the openUrlOnce methods. Entries
	 * persist across calls until clearRequestHeader empties it, so one caller's headers also reach
	 * later, unrelated requests.
	 */
	private static SsjjFNParameters requestHeaders = new SsjjFNParameters();

	public static void setRequestHeader(String key, String value) {
		requestHeaders.add(key, value);
	}

	public static void setRequestHeader(SsjjFNParameters parameters) {
		requestHeaders.addAll(parameters);
	}

	public static void clearRequestHeader() {
		requestHeaders.clear();
	}

	/**
	 * Uses setHeader, which replaces any header of the same name already on the request. Because
	 * this runs after the Content-Type is set, a shared Content-Type entry overrides the one
	 * chosen for the body, and for a repeated key the later list entry wins.
	 */
	private static void setRequestHeaders(HttpUriRequest request) {
		for (int i = 0; i < requestHeaders.size(); i++) {
			request.setHeader(requestHeaders.getKey(i), requestHeaders.getValue(i));
		}
	}

	public final static String BOUNDARY = "";
	public final static String MP_BOUNDARY = "";
	public final static String END_MP_BOUNDARY = "";
	public final static String MULTIPART_FORM_DATA = "multipart/form-data";

	public static final String HTTPMETHOD_POST = "POST";
	public static final String HTTPMETHOD_GET = "GET";
	public final static String HTTPMETHOD_DELETE = "DELETE";

	/**
	 * Treats null and a zero-size list the same. encodeParameters relies on this to return an
	 * empty body.
	 */
	static public boolean isBundleEmpty(SsjjFNParameters bundle) {
		return bundle == null || bundle.size() == 0;
	}

	/**
	 * Emits each string entry as a form-data part followed by a delimiter line, and silently skips
	 * byte-array entries. The output begins directly with Content-Disposition, so the caller must
	 * write the opening delimiter. Example: {a=1} with boundary X gives Content-Disposition:
	 * form-data; name="a", a blank line, 1, then a line --X.
	 */
	static public String encodePostBody(Bundle parameters, String boundary) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();

		for (String key : parameters.keySet()) {
			if (parameters.getByteArray(key) != null) {
				continue;
			}

			sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + parameters.getString(key));
			sb.append("\r\n" + "--" + boundary + "\r\n");
		}

		return sb.toString();
	}

	/**
	 * Joins pairs with &, trimming values, URL-encoding keys and non-empty values, and turning a
	 * null value into an empty one. The separator is written before the key is checked, so a pair
	 * with a null key still leaves its &. Example: {name=" a b ", id=null} gives name=a+b&id=.
	 */
	static public String encodeUrl(SsjjFNParameters parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (int i = 0; i < parameters.size(); i++) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			String value = parameters.getValue(i);
			if (value == null) {
				value = "";
			}
			value = value.trim();
			if (value.length() > 0) {
				value = encodeUrlWord(value);
			}
			if (parameters.getKey(i) != null) {
				sb.append(encodeUrlWord(parameters.getKey(i)) + "=" + value);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits on & and then on =, using only the first two pieces, so a=b=c maps a to b and a piece
	 * with no = maps its key to "". An empty string yields one entry with an empty key. Null input
	 * yields an empty Bundle. Decoding uses the single-argument URLDecoder, which relies on the
	 * platform default charset.
	 */
	static public Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				if (v.length < 2) {
					params.putString(URLDecoder.decode(v[0]), "");
				} else {
					params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
				}
			}
		}
		return params;
	}

	/**
	 * Form-encodes in UTF-8, so a space becomes + and non-ASCII characters become %XX triples.
	 * Null or empty gives "", and if encoding throws, the input is returned unchanged.
	 */
	public static String encodeUrlWord(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
		}
		
		return s;
	}
	
	/**
	 * Rewrites the custom scheme to http so java.net.URL can parse the string, then merges
	 * parameters from the query and then the fragment. Because the fragment is merged second, its
	 * values overwrite query values with the same key. A malformed URL gives an empty Bundle.
	 */
	static public Bundle parseUrl(String url) {
		// hack to prevent MalformedURLException
		url = url.replace("ssjjsyconnect", "http");
		url = url.replace("", "http");
		try {
			URL u = new URL(url);
			Bundle b = decodeUrl(u.getQuery());
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
		}
		return new Bundle();
	}

	/**
	 * Returns null, not an empty entity, for a null or empty Bundle, so callers must check before
	 * setting it on a request. Values are read with getString, so non-string entries become null
	 * values.
	 */
	static public UrlEncodedFormEntity getPostParamters(Bundle params) throws SsjjFNException {
		if (params != null && !params.isEmpty()) {
			try {
				List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				for (String key : params.keySet()) {
					pairs.add(new BasicNameValuePair(key, params.getString(key)));
				}
				return new UrlEncodedFormEntity(pairs, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new SsjjFNException(e);
			}
		}
		return null;
	}

	public static String openUrl(Context context, String url, String method, SsjjFNParameters params,
			String filePath) throws SsjjFNException {
		return openUrl(context, url, method, params, "", filePath);
	}

	/**
	 * Passing a null file path makes the single attempt send an application/x-www-form-urlencoded
	 * body rather than multipart.
	 */
	public static String openUrl(Context context, String url, String method, SsjjFNParameters params) throws SsjjFNException {
		return openUrl(context, url, method, params, "", null);
	}

	/**
	 * 采用get方式获取指定URL的信息
	 * 
	 * @param url
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String getStringFromUrl(String url) throws ClientProtocolException, IOException {
		// A fresh default client with no shared headers, custom timeouts, proxy or custom TLS
		// factory. The body is returned for any status code, because the status is never checked.
		HttpGet get = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		HttpResponse resp = client.execute(get);

		return EntityUtils.toString(resp.getEntity(), "UTF-8");
	}

	public static String toUrl(String url, SsjjFNParameters params) {
		String enableParams = encodeUrl(params);
		if (enableParams != null && enableParams.trim().length() > 0) {
			if (url.contains("?")) {
				url = url + "&" + enableParams;
			} else {
				url = url + "?" + enableParams;
			}
		}
		
		//转换空格
		if (url.contains(" ")) {
			url = url.replace(" ", encodeUrlWord(" "));
		}
		
		return url;
	}

	/**
	 * @param url
	 *            -指定URL
	 * @return String -URL请求返回的内容
	 */
	public static String openUrl(Context context, String url, String method, SsjjFNParameters params, String fileKey, String filePath)
			throws SsjjFNException {
		// Retries transport failures up to three attempts in total. SsjjFNException, which carries
		// HTTP status errors and body-read failures, is rethrown at once without retry.
		if (url == null) {
			throw new SsjjFNException("url is null");
		}
		
		String ordUrl = url;
		// The fallback URL starts from one fixed replacement, then applies each pair of
		// SsjjFNLang.URL_BGPS in order, with each pair's first element replaced by its second. The
		// result is used only when it differs from the original.
		String bgpUrl = url.replace(dd("")
				, dd(""));
		
		if (SsjjFNLang.URL_BGPS != null && SsjjFNLang.URL_BGPS.length > 0) {
			for (String[] bgps : SsjjFNLang.URL_BGPS) {
				bgpUrl = bgpUrl.replace(bgps[0], bgps[1]);
			}
		}

		String curUrl = ordUrl;
		// 原地址与替换后的地址不同时，重试时改用替换后的地址
		boolean hasBgpUrl = !curUrl.equals(bgpUrl);
		
		int reTry = 3;//重试3次
		Random rd = new Random();
		// The short delay is drawn once per call, in the range 500 to 999 ms, and is reused for
		// every retry. The 2500 ms delay is used instead when no network is detected.
		long retryDelay = 500 + rd.nextInt(500);
		long longDelay = 2500;

		// The first attempts use tight timeouts of 3000 ms to connect and 2000 ms to read. Both
		// exceed the 1000 ms threshold in the single-attempt method, so both are applied.
		int timeOut = 3000;
		int socketTimeOut = 2000;
		int count = 0;
		
		while (true) {
			try {
				return openUrlOnceWithTimeOut(context, curUrl, method, params, fileKey, filePath, timeOut, socketTimeOut);
			} catch (SsjjFNException e) {
				throw e;
			} catch (Throwable e1) {
				try {
					URL info = new URL(ordUrl);
					LogUtil.e("net err: " + e1.getClass().getName() + " -> " + info.getHost() + "/" + info.getPath());
				} catch (Exception e2) {
					
				}

				e1.printStackTrace();
				
				boolean isChkNet2 = checkNet2(context);

				// Trace with a distinct fallback URL: attempt 1 uses the original; after it fails,
				// count becomes 1 and the loop sleeps. Attempt 2 uses the original again; after it
				// fails, curUrl switches to the fallback with 10000 ms timeouts. After attempt 3
				// fails on the fallback, this test is false and the error is thrown. Without a
				// fallback, the same URL is tried three times, the third with 10000 ms timeouts,
				// and the third failure falls through because count reaches 3.
				if (!hasBgpUrl || !curUrl.equals(bgpUrl)) {
					if (count >= 1) {
						// 失败后延长超时并改用替换后的地址
						curUrl = bgpUrl;
						timeOut = 10000;
						socketTimeOut = 10000;
					}

					if (++count < reTry) {
						// 等待时再尝试
						try {
							long retryTime = retryDelay;
							if (!isChkNet2) {
								retryTime = longDelay;
								LogUtil.e("retry delay " + retryTime + "ms，无网络...");
							} else {
								LogUtil.e("retry delay " + retryTime + "ms");
							}
							// Blocks the calling thread for the whole delay, so this method
							// belongs on a worker thread.
							Thread.sleep(retryTime);
						} catch (Exception e2) {
							
						}
					}

					if (count < reTry) {
						continue;
					}
				}

				// 检测网络不可用
				if (!checkNet2(context)) {
					throw new SsjjFNException("网络不可用或无网络");
				}

				throw new SsjjFNException(e1);
			}
		}
	}

	/**
	 * Follows the same three-attempt sequence, delays and fallback switch as the file-path
	 * openUrl, but each attempt sends an in-memory file through openUrlOnceFileBufWithTimeOut.
	 */
	public static String openUrl(Context context, String url, String method, SsjjFNParameters params, String fileKey, byte[] fileBuf, String fileName)
			throws SsjjFNException {
		if (url == null) {
			throw new SsjjFNException("url is null");
		}
		
		String ordUrl = url;
		String bgpUrl = url.replace(dd("")
				, dd(""));
		
		if (SsjjFNLang.URL_BGPS != null && SsjjFNLang.URL_BGPS.length > 0) {
			for (String[] bgps : SsjjFNLang.URL_BGPS) {
				bgpUrl = bgpUrl.replace(bgps[0], bgps[1]);
			}
		}

		String curUrl = ordUrl;
		// 原地址与替换后的地址不同时，重试时改用替换后的地址
		boolean hasBgpUrl = !curUrl.equals(bgpUrl);
		
		int reTry = 3;//重试3次
		Random rd = new Random();
		long retryDelay = 500 + rd.nextInt(500);
		long longDelay = 2500;

		int timeOut = 3000;
		int socketTimeOut = 2000;
		int count = 0;
		
		while (true) {
			try {
				return openUrlOnceFileBufWithTimeOut(context, curUrl, method, params, fileKey, fileBuf, fileName, timeOut, socketTimeOut);
			} catch (SsjjFNException e) {
				throw e;
			} catch (Throwable e1) {
				try {
					URL info = new URL(ordUrl);
					LogUtil.e("net err: " + e1.getClass().getName() + " -> " + info.getHost() + "/" + info.getPath());
				} catch (Exception e2) {
					
				}

				e1.printStackTrace();
				
				boolean isChkNet2 = checkNet2(context);

				if (!hasBgpUrl || !curUrl.equals(bgpUrl)) {
					if (count >= 1) {
						// 失败后延长超时并改用替换后的地址
						curUrl = bgpUrl;
						timeOut = 10000;
						socketTimeOut = 10000;
					}

					if (++count < reTry) {
						// 等待时再尝试
						try {
							long retryTime = retryDelay;
							if (!isChkNet2) {
								retryTime = longDelay;
								LogUtil.e("retry delay " + retryTime + "ms，无网络...");
							} else {
								LogUtil.e("retry delay " + retryTime + "ms");
							}
							Thread.sleep(retryTime);
						} catch (Exception e2) {
							
						}
					}

					if (count < reTry) {
						continue;
					}
				}

				// 检测网络不可用
				if (!checkNet2(context)) {
					throw new SsjjFNException("网络不可用或无网络");
				}

				throw new SsjjFNException(e1);
			}
		}
	}

	public static String openUrlOnce(Context context, String url, String method, SsjjFNParameters params, String fileKey, String filePath)
			throws SsjjFNException, IOException, ClientProtocolException {
		// The -1 timeouts fail the over-1000 tests, so the client keeps the 50000 ms connect and
		// 200000 ms read timeouts that getNewHttpClient sets.
		return openUrlOnceWithTimeOut(context, url, method, params, fileKey, filePath, -1, -1);
	}

	public static String openUrlOnceWithTimeOut(Context context, String url, String method,
			SsjjFNParameters params, String fileKey, String filePath, int connectTimeout, int socketTimeOut)
			throws SsjjFNException, IOException, ClientProtocolException {
		String response = "";
		HttpUriRequest request = null;

		long beginTime = System.currentTimeMillis();
		
		try {
			HttpClient client = SsjjFNUtility.getNewHttpClient(context);
			// Only values above 1000 ms override the client defaults, so 0, negative values and
			// anything up to 1000 leave the 50000/200000 ms settings in place.
			if (connectTimeout > 1000) {
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
			}
			if (socketTimeOut > 1000) {
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeOut);
			}
			
			// GET and POST are matched case-insensitively, but DELETE only in exact upper case.
			// GET carries the parameters in the URL through toUrl.
			if (method.equalsIgnoreCase(HTTPMETHOD_GET)) {
				url = toUrl(url, params);
				if (LogUtil.isLog()) {
					LogUtil.i("get: " + url );
				}
				
				request = new HttpGet(url);
			} else if (method.equalsIgnoreCase(HTTPMETHOD_POST)) {
				if (LogUtil.isLog()) {
					LogUtil.i("post: " + url );
					LogUtil.i(encodeUrl(params) + "" );
				}
				
				HttpPost post = new HttpPost(url);

				ByteArrayEntity entity = null;
				ByteArrayOutputStream baos = null;
				try {
					// The whole body, including any file, is assembled in memory before sending.
					// The 200 KB figure is only the initial capacity, and the buffer grows past
					// it.
					baos = new ByteArrayOutputStream(200 * 1024);// 200k
					// A non-empty file path switches to multipart, with the boundary token named
					// in the Content-Type header. The part delimiters themselves come from
					// MP_BOUNDARY and END_MP_BOUNDARY through writeParameters and writeFilePart.
					if (!TextUtils.isEmpty(filePath)) {
						post.setHeader("Content-Type", "multipart/form-data; boundary=7cd4a6d158c");
						writeParameters(baos, params);
						writeFilePart(baos, fileKey, filePath);
					} else {
						post.setHeader("Content-Type", "application/x-www-form-urlencoded");
						baos.write(encodeParameters(params).getBytes("UTF-8"));
					}
					byte[] bs = baos.toByteArray();
					baos.close();
					entity = new ByteArrayEntity(bs);
					post.setEntity(entity);
				} catch (IOException e) {
					throw e;
				}

				request = post;

			} else if (method.equals(SsjjFNUtility.HTTPMETHOD_DELETE)) {
				request = new HttpDelete(url);
			}

			setRequestHeaders(request);
			HttpResponse httpResp = client.execute(request);

			// 401, 403, 404 and 413 each throw with the code as message and status. Any other
			// status except 200, including other 2xx codes, reads the body as JSON with fields
			// error and error_code. If error parses but error_code is missing, the message is kept
			// and the code stays 0. If nothing parses, the message becomes statusCode = N.
			int code = httpResp.getStatusLine().getStatusCode();
			if (code == 401) {
				LogUtil.e("url err: statusCode = " + code);
				throw new SsjjFNException("401", code);
			} else if (code == 403) {
				LogUtil.e("url err: statusCode = " + code);
				throw new SsjjFNException("403", code);
			} else if (code == HttpStatus.SC_NOT_FOUND) {
				LogUtil.e("url err: statusCode = " + code);
				throw new SsjjFNException("404", code);
			} else if (code == 413) {
				LogUtil.e("url err: statusCode = " + code + " (图片过大)");
				throw new SsjjFNException("413", code);
			} else if (code != HttpStatus.SC_OK) {
				LogUtil.e("url err: statusCode = " + code);
				String json = readResponseBody(httpResp);
				String ss = "";
				int errCode = 0;
				try {
					JSONObject jb = new JSONObject(json);
					ss = jb.getString("error");
					errCode = jb.getInt("error_code");
				} catch (JSONException e) {
					LogUtil.e("" + e.getMessage());
				}
				
				if (ss == null || "".equals(ss)) {
					ss = "statusCode = " + code;
				}
				
				throw new SsjjFNException(""+ss, errCode);
			}

			response = readResponseBody(httpResp);
			
			String shortUrl = "";
			try {
				shortUrl = url.split("\\?")[0];
				shortUrl = shortUrl.substring(shortUrl.lastIndexOf("/")+1, shortUrl.length());
			} catch (Exception e) {
			}
			
			LogUtil.i("ret " + shortUrl +" (" + (System.currentTimeMillis() - beginTime) + "ms):");
			LogUtil.i("" + response);

		} catch (IOException e) {
			throw e;
		}
		return response;
	}

	public static String openUrlOnceFileBuf(Context context, String url, String method, SsjjFNParameters params, String fileKey, byte[] fileBuf, String fileName)
			throws SsjjFNException, IOException, ClientProtocolException {
		return openUrlOnceFileBufWithTimeOut(context, url, method, params, fileKey, fileBuf, fileName, -1, -1);
	}

	/**
	 * Differs from the file-path variant in three ways: GET always appends ? plus the encoded
	 * parameters without checking for an existing query or converting spaces; multipart is chosen
	 * by a non-empty byte array; and request URLs and parameters are logged unconditionally.
	 */
	public static String openUrlOnceFileBufWithTimeOut(Context context, String url, String method, SsjjFNParameters params, String fileKey, byte[] fileBuf, String fileName,
			int connectTimeout, int socketTimeOut) throws SsjjFNException, IOException, ClientProtocolException {
		String response = "";

		HttpUriRequest request = null;
		ByteArrayOutputStream bos = null;

		long beginTime = System.currentTimeMillis();
		
		try {
			HttpClient client = SsjjFNUtility.getNewHttpClient(context);
			if (connectTimeout > 1000) {
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
			}
			if (socketTimeOut > 1000) {
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeOut);
			}
			
			if (method.equalsIgnoreCase(HTTPMETHOD_GET)) {
				url = url + "?" + encodeUrl(params);
				LogUtil.i("get: " + url );
				request = new HttpGet(url);
			} else if (method.equalsIgnoreCase(HTTPMETHOD_POST)) {

				LogUtil.i("post: " + url );
				LogUtil.i(encodeUrl(params) + "" );

				HttpPost post = new HttpPost(url);

				ByteArrayEntity entity = null;
				try {
					bos = new ByteArrayOutputStream(200 * 1024);// 200k
					if (fileBuf != null && fileBuf.length > 0) {
						post.setHeader("Content-Type", "multipart/form-data; boundary=7cd4a6d158c");
						writeParameters(bos, params);
						writeBytesPart(bos, fileKey, fileBuf, fileName);
					} else {
						post.setHeader("Content-Type", "application/x-www-form-urlencoded");
						bos.write(encodeParameters(params).getBytes("UTF-8"));
					}
					byte[] bs = bos.toByteArray();
					bos.close();
					entity = new ByteArrayEntity(bs);
					post.setEntity(entity);
				} catch (IOException e) {
					throw e;
				}

				request = post;

			} else if (method.equals(SsjjFNUtility.HTTPMETHOD_DELETE)) {
				request = new HttpDelete(url);
			}

			setRequestHeaders(request);
			HttpResponse httpResp = client.execute(request);

			int statusCode = httpResp.getStatusLine().getStatusCode();
			if (statusCode == 401) {
				LogUtil.e("url err: statusCode = " + statusCode);
				throw new SsjjFNException("401", statusCode);
			}
			if (statusCode == 403) {
				LogUtil.e("url err: statusCode = " + statusCode);
				throw new SsjjFNException("403", statusCode);
			}
			if (statusCode == HttpStatus.SC_NOT_FOUND) {
				LogUtil.e("url err: statusCode = " + statusCode);
				throw new SsjjFNException("404", statusCode);
			}
			if (statusCode == 413) {
				LogUtil.e("url err: statusCode = " + statusCode + " (图片过大)");
				throw new SsjjFNException("413", statusCode);
			}

			if (statusCode != HttpStatus.SC_OK) {
				LogUtil.e("url err: statusCode = " + statusCode);
				String json = readResponseBody(httpResp);
				String ss = "";
				int errCode = 0;
				try {
					JSONObject jb = new JSONObject(json);
					ss = jb.getString("error");
					errCode = jb.getInt("error_code");
				} catch (JSONException e) {
					LogUtil.e("" + e.getMessage());
				}
				if (ss == null || "".equals(ss)) {
					ss = "statusCode = " + statusCode;
				}
				
				throw new SsjjFNException("" + ss, errCode);
			}

			response = readResponseBody(httpResp);
			
			String shortUrl = "";
			try {
				shortUrl = url.split("\\?")[0];
				shortUrl = shortUrl.substring(shortUrl.lastIndexOf("/")+1, shortUrl.length());
			} catch (Exception e) {
			}
			
			LogUtil.i("ret " + shortUrl +" (" + (System.currentTimeMillis() - beginTime) + "ms):");
			LogUtil.i("" + response);

		} catch (IOException e) {
			throw e;
		}
		return response;
	}

	/**
	 * The empty KeyStore only satisfies the superclass constructor, because certificate checks
	 * happen in MySSLSocketFactory's own TLS context. The 10000 ms timeouts are overwritten with
	 * 50000/200000 on the same params object before the client is built, so those later values are
	 * the ones in effect.
	 */
	public static HttpClient getNewHttpClient(Context context) {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 200000);
			HttpClient client = new DefaultHttpClient(ccm, params);

			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// The test is whether Wi-Fi is switched on, not whether it is the active network. The
			// proxy host comes from the preferred APN's proxy column, and port 80 is always used.
			if (!wifiManager.isWifiEnabled()) {
				// 如果不是wifi上网，,如CMWAP协议，需要使用代理服务器
				// 获取默认代理服务器的地址
				final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
				Cursor c = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					String proxyString = c.getString(c.getColumnIndex("proxy"));

					// 如果不存在代理地址,proxyString为空
					if (proxyString != null && proxyString.trim().length() > 0) {
						HttpHost httpHost = new HttpHost(proxyString, 80);
						client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
					}

					c.close();
				}
			}
			return client;
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Same timeouts and APN proxy rule as getNewHttpClient, but with the default scheme registry.
	 * Exceptions from the APN query propagate instead of being swallowed.
	 */
	public static HttpClient getHttpClient(Context context) {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
		HttpConnectionParams.setSoTimeout(httpParams, 200000);
		HttpClient client = new DefaultHttpClient(httpParams);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			// 如果不是wifi上网，,如CMWAP协议，需要使用代理服务器
			// 获取默认代理服务器的地址
			final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
			Cursor c = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				String proxyString = c.getString(c.getColumnIndex("proxy"));

				// 如果不存在代理地址,proxyString为空
				if (proxyString != null && proxyString.trim().length() > 0) {
					HttpHost httpHost = new HttpHost(proxyString, 80);
					client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
				}

				c.close();
			}
		}
		return client;
	}

	/**
	 * Writes, for each pair: a delimiter line, a Content-Disposition header, a blank line, the
	 * value and a CRLF. The value is looked up by key rather than by index, and text is encoded
	 * with the platform default charset.
	 */
	private static void writeParameters(OutputStream os, SsjjFNParameters params) throws SsjjFNException {
		String mp_boundary = MP_BOUNDARY;

		for (int loc = 0; loc < params.size(); loc++) {
			String key = params.getKey(loc);
			StringBuilder temp = new StringBuilder(10);// 初始化长度，减少空间重新分配
			temp.setLength(0);
			temp.append(mp_boundary).append("\r\n");
			temp.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n");
			temp.append(params.getValue(key)).append("\r\n");
			byte[] res = temp.toString().getBytes();
			try {
				os.write(res);
			} catch (IOException e) {
				throw new SsjjFNException(e);
			}
		}
	}

	/**
	 * The part header names the file by its base name only, not its path. The content is copied in
	 * 8 KB chunks, followed by a CRLF and the closing delimiter, so this must be the last part
	 * written.
	 */
	private static void writeFilePart(OutputStream os, String key, String filepath) throws SsjjFNException {
		String mp_boundary = MP_BOUNDARY;
		String fileName = null;
		StringBuilder temp = new StringBuilder();
		File file = new File(filepath);
		LogUtil.i("up file len: " + file.length());
		temp.append(mp_boundary).append("\r\n");
		temp.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"");
		fileName = file.getName();
		temp.append(fileName).append("\"\r\n");
		temp.append("\r\n");

		byte[] res = temp.toString().getBytes();
		BufferedInputStream bis = null;
		try {
			os.write(res);
			InputStream is = new FileInputStream(filepath);
			byte[] buffer = new byte[8192];
			int size = 0;
			while ((size = is.read(buffer)) != -1) {
				os.write(buffer, 0, size);
			}
			os.write("\r\n".getBytes());
			os.write(END_MP_BOUNDARY.getBytes());
			is.close();
		} catch (IOException e) {
			throw new SsjjFNException(e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					throw new SsjjFNException(e);
				}
			}
		}
	}

	/**
	 * The loop writes full 8 KB blocks while another block starts before the end, then the
	 * remainder. For 20000 bytes it writes 8192, 8192 and then 3616. For exactly 16384 it writes
	 * 8192 in the loop and 8192 as the remainder. An empty array writes only the header and
	 * trailer.
	 */
	private static void writeBytesPart(OutputStream os, String key, byte[] fileBuf, String fileName) throws SsjjFNException {
		String mp_boundary = MP_BOUNDARY;
		StringBuilder temp = new StringBuilder();
		
		temp.append(mp_boundary).append("\r\n");
		temp.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"");
		temp.append(fileName).append("\"\r\n");
		temp.append("\r\n");

		byte[] res = temp.toString().getBytes();
		BufferedInputStream bis = null;
		try {
			os.write(res);
			// 按8K分块写入
			int rd = 0;
			int blockLen = 8192;
			for (int i = blockLen; i < fileBuf.length; i += blockLen) {
				os.write(fileBuf, rd, blockLen);
				rd += blockLen;
			}
			if (fileBuf.length - rd > 0) {
				os.write(fileBuf, rd, fileBuf.length - rd);
			}

			os.write("\r\n".getBytes());
			os.write(END_MP_BOUNDARY.getBytes());
		} catch (IOException e) {
			throw new SsjjFNException(e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					throw new SsjjFNException(e);
				}
			}
		}
	}

	/**
	 * Wraps the stream in GZIP when the Content-Encoding header contains gzip, in any case, and
	 * decodes the bytes with the platform default charset. Read failures, including timeouts while
	 * reading the body, become SsjjFNException, so openUrl does not retry them.
	 */
	private static String readResponseBody(HttpResponse httpResp) throws SsjjFNException {
		String response = "";
		HttpEntity entity = httpResp.getEntity();

		try {
			InputStream is = entity.getContent();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// gzip
			Header header = httpResp.getFirstHeader("Content-Encoding");
			if (header != null) {
				if (header.getValue().toLowerCase().indexOf("gzip") > -1) {
					GZIPInputStream zis = new GZIPInputStream(is);
					is = zis;
				}
			}
			int len = 0;
			byte tmp[] = new byte[512];
			while ((len = is.read(tmp)) != -1) {
				buffer.write(tmp, 0, len);
			}
			response = new String(buffer.toByteArray()); 
		} catch (IllegalStateException e) {
			throw new SsjjFNException(e);
		} catch (IOException e) {
			throw new SsjjFNException(e);
		}
		return response;
	}

	public static void clearCookies(Context context) {
		// Edge case: an illegal state exception is thrown if an instance of
		// CookieSyncManager has not be created.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * AlertDialog needs a Context with a window, such as an Activity, and must be shown on the UI
	 * thread.
	 */
	public static void showAlert(Context context, String title, String text) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(text);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * Unlike encodeUrl, values are not trimmed, and a null key encodes to an empty name instead of
	 * being skipped. The flag becomes true after the first pair, so & goes before every later
	 * pair. Example: {a="x y", b=null} gives a=x+y&b=.
	 */
	public static String encodeParameters(SsjjFNParameters params) {
		if (params == null || isBundleEmpty(params)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = false;
		for (int loc = 0; loc < params.size(); loc++) {
			String key = params.getKey(loc);
			if (first)
				sb.append("&");
			try {
				String value = params.getValue(key);
				if (value == null) {
					value = "";
				}
				sb.append(encodeUrlWord(key) + "=" + encodeUrlWord(value));
			} catch (Exception e) {
			}
			first = true;
		}
		return sb.toString();
	}

	// base 64 编码
	private final static char[] base64EncodeChars = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
			'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e',
			'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/', '=' };

	/**
	 * Packs each 3-byte group into 24 bits and emits four 6-bit indexes. A missing second or third
	 * byte uses index 64, the padding character. Output length is 4 × ceil(n/3), with no line
	 * breaks. Example: bytes 0x4D 0x61 give val 0x4D6100 with only trip set, producing TWE=.
	 */
	public static char[] base64Encode(byte[] data) {
		char[] out = new char[((data.length + 2) / 3) * 4];
		for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
			boolean quad = false;
			boolean trip = false;

			int val = (0xFF & (int) data[i]);
			val <<= 8;
			if ((i + 1) < data.length) {
				val |= (0xFF & (int) data[i + 1]);
				trip = true;
			}
			val <<= 8;
			if ((i + 2) < data.length) {
				val |= (0xFF & (int) data[i + 2]);
				quad = true;
			}
			out[index + 3] = base64EncodeChars[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 2] = base64EncodeChars[(trip ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 1] = base64EncodeChars[val & 0x3F];
			val >>= 6;
			out[index + 0] = base64EncodeChars[val & 0x3F];
		}
		return out;
	}

	/**
	 * Decodes with android Base64 and builds the text with the platform default charset. de
	 * encodes with Base64.DEFAULT, which wraps long output and ends with a newline.
	 */
	public static String dd(String str) {
		return new String(Base64.decode(str, Base64.DEFAULT));
	}

	public static String de(String str) {
		return new String(Base64.encode(str.getBytes(), Base64.DEFAULT));
	}

	/**
	 * Produces 32 lowercase hex digits. Each byte is shifted into 0–255 and zero-padded, so 0x0A
	 * becomes 0a. The text is hashed in the platform default charset, and null is returned only if
	 * MD5 is unavailable.
	 */
	public static String md5(String plainText) {
		StringBuffer buf = new StringBuffer("");

		try {
			MessageDigest md = null;
			md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			int i;
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		return buf.toString();
	}

	/**
	 * Streams the file in 1 KB reads and returns uppercase hex through byte2hex, unlike the
	 * lowercase md5(String). Null is returned for a missing file or any read error.
	 */
	public static String md5(File file) {
		if (!file.exists())
			return null;
		int size = 0;
		byte[] buffer = new byte[1024];
		try {
			InputStream in = new FileInputStream(file);

			MessageDigest md = MessageDigest.getInstance("MD5");
			while ((size = in.read(buffer)) > 0) {
				md.update(buffer, 0, size);
			}
			in.close();

			byte[] bytes = md.digest();

			return byte2hex(bytes);

		} catch (Exception e) {
			System.out.println("md5 file error");
			return null;
		}
	}

	/**
	 * Resolves a class by a name decoded at runtime, builds it with the Context and calls a
	 * no-argument method reflectively, casting the result to String. Any failure, or a blank
	 * result, gives the fixed thirteen-zero placeholder, so the return value is never null.
	 */
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			Class cls = Class.forName(dd(dd("")));

			Class[] argTypes = new Class[] { Context.class };
			Object instance = cls.getConstructor(argTypes).newInstance(context);
			id = (String) cls.getMethod(dd("")).invoke(instance);
		} catch (Exception e) {
		}
		
		if(id == null || id.trim().length() == 0) {
			id = "0000000000000";
		}
		return id;
	}

	// 获取网络类型
	public static String getNM(Context context) {
		if (context != null) {

			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = connectMgr.getActiveNetworkInfo();
			if (info != null) {
				return info.getTypeName();
			}
		}
		return "";
	}

	public static String getMno(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimOperatorName();
	}

	/**
	 * True only when an active network is connected or connecting. Any exception, such as a
	 * missing network-state permission, gives false. openUrl uses this to choose the retry delay
	 * and the final error message.
	 */
	public static boolean checkNet2(Context ctx) {
		boolean isNet = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();

			if (netinfo != null
					&& netinfo.isConnectedOrConnecting()) {
				isNet = true;
			} else {
				isNet = false;
			}
		} catch (Exception e) {
		}
		return isNet;
	}
	
	/**
	 * Same test as checkNet2, but also shows a long toast when offline, which needs a thread with
	 * a Looper.
	 */
	public static boolean checkNet(Context ctx) {
		boolean isNet = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();

			if (netinfo != null
					&& netinfo.isConnectedOrConnecting()) {
				isNet = true;
			} else {
				isNet = false;
				Toast.makeText(ctx, "您的网络连接已中断", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		}
		return isNet;
	}

	public static boolean isConnectedToWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		return false;
	}

	/**
	 * Produces a 22-character id: a 14-digit local timestamp (yyyyMMddHHmmss), then a random
	 * number from 1000 to 9998 (nextInt(8999) gives 0–8998), then the fixed suffix 3008. Ids
	 * created within the same second differ only in the random part.
	 */
	public static String createOrderId(long time) {
		StringBuffer sb = new StringBuffer();
		sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(time));
		sb.append(new Random().nextInt(8999) + 1000);
		sb.append("3008");
		return sb.toString();
	}

	public static String getAppName(Context context) {
		String appName = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			appName = packageManager
					.getApplicationLabel(
							packageManager
									.getPackageInfo(context.getPackageName(),
											PackageManager.GET_ACTIVITIES).applicationInfo).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appName;
	}

	/**
	 * Hashes the installed package's signatures through md5(Signature[]). A null signature array
	 * makes that method catch the failure and return "", so the result is never null.
	 */
	public static String getApkSign(Context context) {
		long b = System.currentTimeMillis();
		String sign = "";
		try {
			sign = md5(SsjjFNUtility.getSignatures(context));
		} catch (Exception e) {
		}
		LogUtil.i("check sign: " + sign + ", " + (System.currentTimeMillis() - b) + "ms");
		return sign;
	}

	/**
	 * Reads signatures from an APK file that need not be installed, and returns "" when the path
	 * is empty or no signatures are found.
	 */
	public static String getApkSign(Context context, String filepath) {
		long b = System.currentTimeMillis();
		Signature[] sig = SsjjFNUtility.getApkSignatures(context, filepath);
		if (sig == null || sig.length == 0) {
			return "";
		}
		String sign = md5(sig);
		LogUtil.i("check sign: " + sign + ", " + (System.currentTimeMillis() - b) + "ms");
		return sign;
	}

	/**
	 * Feeds every signature's bytes into one digest in array order, so both the order and the
	 * count affect the result. The output is lowercase hex, or "" on any failure.
	 */
	public static String md5(Signature[] sig) {
		String curSignature = "";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			for (Signature s : sig) {
				md.update(s.toByteArray());
			}
			curSignature = byte2hex(md.digest());
		} catch (Throwable e) {
		}
		return curSignature.toLowerCase();
	}

	public static Signature[] getSignatures(Context context) {

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);

			if (info == null)
				return null;

			return info.signatures;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;

	}

	public static Signature[] getApkSignatures(Context context, String apk_path) {
		if (apk_path == null || apk_path.length() == 0) {
			return null;
		}
		PackageManager pManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = pManager.getPackageArchiveInfo(apk_path,
					PackageManager.GET_SIGNATURES);

			if (packageInfo == null)
				return null;

			return packageInfo.signatures;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Multiplies by the display density and rounds half up. At density 1.5, a value of 3 gives 4.5
	 * + 0.5, which is 5. At density 2, a value of 10 gives 20.
	 */
	public static int dp2px(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue * scale + 0.5f);
	}

	/**
	 * States are tried in order, so the pressed-and-enabled set picks color2. The second entry,
	 * holding color1, serves states that fail the first set.
	 */
	public static ColorStateList getColorStateList(int color1, int color2) {
		int[][] states = new int[][] { new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
				new int[] { -1 }, };
		int[] colors = new int[] { color2, color1 };
		return new ColorStateList(states, colors);
	}

	/**
	 * Schedules a launch of the app's main activity delay milliseconds from now with AlarmManager,
	 * then kills the current process. The alarm must be set before the kill, because nothing after
	 * it runs.
	 */
	public static void reboot(Context context, int delay) {
		LogUtil.i("reboot, " + delay);

		try {
			PackageManager pm = context.getPackageManager();
			Intent startActivity = pm.getLaunchIntentForPackage(context.getPackageName());
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, startActivity,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + delay, mPendingIntent);

			// kill
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the launch activity in a new task, then kills the process immediately, so the new
	 * activity runs in a fresh process.
	 */
	public static void reboot(Context context) {
		LogUtil.i("reboot");

		try {
			PackageManager pm = context.getPackageManager();
			Intent startActivity = pm.getLaunchIntentForPackage(context.getPackageName());
			startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startActivity);
			// kill
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showMsgDialog(Context context, String title, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The "" + prefix turns a null title or text into the literal word null instead of
		// failing.
		builder.setTitle("" + title);
		builder.setMessage("" + text);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public static AlertDialog.Builder getDialogBuilder(final Context context) {
		// From API 11, reflection finds AlertDialog's nested class whose name ends with Builder
		// and calls its (Context, int) constructor with the device-default light theme. Any
		// failure, or no match, falls back to the plain builder.
		if (Build.VERSION.SDK_INT < 11) {
			return new AlertDialog.Builder(context);
		}

		// api level >= 11
		try {
			Class<?>[] innerClasses = AlertDialog.class.getDeclaredClasses();
			for (Class cls : innerClasses) {
				if (cls.getName().endsWith("Builder")) {
					return (AlertDialog.Builder) cls.getConstructor(Context.class, int.class).newInstance(context,
							android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				}
			}
		} catch (Exception e) {
		}

		return new AlertDialog.Builder(context);
	}

	/**
	 * 去掉拨号中开头的数字
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static String removeStartNum(String phoneNum) {
		if (phoneNum == null) {
			return null;
		} else {
			phoneNum = phoneNum.trim();
		}
		StringBuilder ss = new StringBuilder(100);
		boolean isStart = true;
		for (int index = 0, len = phoneNum.length(); index < len; index++) {
			char c = phoneNum.charAt(index);
			if (isStart && c >= '0' && c <= '9') {
			} else {
				isStart = false;
				ss.append(c);
			}
		}
		return ss.toString();
	}

	/**
	 * 取拨号中开头的数字
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static String pickStartNum(String phoneNum) {
		if (phoneNum == null) {
			return null;
		} else {
			phoneNum = phoneNum.trim();
		}
		StringBuilder ss = new StringBuilder(100);
		for (int index = 0, len = phoneNum.length(); index < len; index++) {
			char c = phoneNum.charAt(index);
			if (c >= '0' && c <= '9') {
				ss.append(c);
			} else {
				// 句首不是号码
				break;
			}
		}
		return ss.toString();
	}

	/**
	 * 判断字串的开头是否为数字号码
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static boolean isStartWithNum(String phoneNum) {
		if (phoneNum == null || phoneNum.length() == 0) {
			return false;
		} else {
			phoneNum = phoneNum.trim();
		}
		if (phoneNum.length() == 0) {
			return false;
		}

		char c = phoneNum.charAt(0);
		if (c >= '0' && c <= '9') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the Wi-Fi MAC with the colons removed, or twelve zeros when there is no WifiManager,
	 * no connection info, an empty address or an exception.
	 */
	public static String getMac(Context context) {
		String res = "000000000000";
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
			if (wi == null) {
				return res;
			}

			if (!TextUtils.isEmpty(wi.getMacAddress())) {
				return wi.getMacAddress().replace(":", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static boolean isAppInstalled(Context context, final String pkg) {
		final PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Returns 0.0.0 when the package is missing. If the package exists but declares no
	 * versionName, null is returned.
	 */
	public static String getAppVersion(Context context, final String pkg) {
		String appVersion = "0.0.0";
		final PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return appVersion;
	}

	/**
	 * Null sorts below any string. Segments are compared numerically, and the numeric difference
	 * itself is returned, so only the sign is meaningful. A non-numeric segment falls back to
	 * string comparison. When all shared segments are equal, the longer version wins. Examples:
	 * 1.10 vs 1.9 gives 1, and 1.2 vs 1.2.0 gives -1.
	 */
	public static int cmpVersion(final String v1, final String v2) {
		if (v1 == null && v2 == null) {
			return 0;
		} else if (v1 != null && v2 == null) {
			return 1;
		} else if (v1 == null && v2 != null) {
			return -1;
		}

		final String vs1[] = v1.split("\\.");
		final String vs2[] = v2.split("\\.");
		final int len1 = vs1.length;
		final int len2 = vs2.length;
		final int minLen = len1 < len2 ? len1 : len2;
		int result = 0;
		for (int i = 0; i < minLen; i++) {

			try {
				result = Integer.valueOf(vs1[i]) - Integer.valueOf(vs2[i]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				result = vs1[i].compareTo(vs2[i]);
			}
			if (result != 0) {
				break;
			}

		}

		if (vs1.length != vs2.length && result == 0) {
			result = vs1.length < vs2.length ? -1 : 1;
		}

		return result;
	}

	/**
	 * Overwrites any file at path with the asset's bytes. True only after the whole copy has
	 * finished. The parent directory must already exist, or the IOException gives false.
	 */
	public static boolean copyApkFromAssets(Context context, String fileName, String path) {
		boolean copyIsFinish = false;
		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open(fileName);

			File file = new File(path);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int i = 0;
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			fos.close();
			is.close();

			copyIsFinish = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return copyIsFinish;

	}

	/**
	 * Reads available() bytes in a single read and decodes them as UTF-8. Null is returned when
	 * the asset cannot be opened or read.
	 */
	public static String readTextFromAssets(Context context, String path) {
		InputStream in = null; 
		String txt = null;
		try {
			in = context.getAssets().open(path);
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			txt = new String(buffer, "utf-8");// 指定编码utf-8
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.e("read err: " + e.getMessage());
				}
			}
		}

		return txt;
	}

	public static void install(Context context, String filepath) {
		UpdateUtil.installApk(context, filepath);
	}

	/**
	 * Acts only when dstPkg is installed. If the bundled dstVersion is newer, the asset is copied
	 * to the external storage root under srcFile's name and a dialog offers the install.
	 * Otherwise, any earlier copy at that path is deleted. An app that is not installed is left
	 * alone.
	 */
	public static void checkVersionAndImplace(final Context context, final String srcFile,
			final String dstPkg, final String dstVersion) {
		if (isAppInstalled(context, dstPkg)) {
			String instVersion = getAppVersion(context, dstPkg);
			final String dstPath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + srcFile;

			if (cmpVersion(dstVersion, instVersion) > 0) {
				if (copyApkFromAssets(context, srcFile, dstPath)) {
					new AlertDialog.Builder(context).setTitle("提示").setMessage("您的支付插件版本太低，更新版本，不需要消耗流量。")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									SsjjFNUtility.install(context, dstPath);
								}
							}).show();
				}
			} else {
				File f = new File(dstPath);
				if (f.exists())
					f.delete();
			}
		}
	}

	/**
	 * Builds a content-less, title-less, full-screen dialog with a transparent, unpadded decor
	 * view that cancels on outside touch. The caller adds content afterwards, which keeps the
	 * requestWindowFeature call ahead of setContentView as Dialog requires.
	 */
	public static Dialog getDialog(Context context) {
		int themeResId = 0;
		int width = WindowManager.LayoutParams.MATCH_PARENT;
		int height = WindowManager.LayoutParams.MATCH_PARENT;
		int gravity = Gravity.CENTER;
		float horizontalMargin = 0;
		float verticalMargin = 0;

		Dialog dialog = new Dialog(context, themeResId);
		Window window = dialog.getWindow();

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (themeResId > 0) {
			dialog.getContext().setTheme(themeResId);
		}

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = width;
		lp.height = height;
		lp.gravity = gravity;
		lp.horizontalMargin = horizontalMargin;
		lp.verticalMargin = verticalMargin;
		lp.horizontalWeight = 0f;
		lp.verticalWeight = 0f;
		lp.alpha = 1.0f;
		window.setAttributes(lp);
		window.setBackgroundDrawable(null);
		dialog.onWindowAttributesChanged(lp);

		dialog.setCanceledOnTouchOutside(true);
		
		final View vhead = window.getDecorView();
		vhead.setBackgroundColor(Color.TRANSPARENT);
		vhead.setPadding(0, 0, 0, 0);

		return dialog;
	}

	/**
	 * Caches the SHA1PRNG probe for the life of the process, so a failed probe sends every later
	 * encryptAES and decryptAES call down the Sha1Prng path.
	 */
	private static int rdinit = 0;// 0未初始化，1 正常，-1出错
	/**
	 * Probes for SHA1PRNG from the provider named Crypto. A missing provider throws, which marks
	 * the probe as failed.
	 */
	private static boolean isSha1PrngAvailable() {
		if (rdinit == 0) {
			try {
				SecureRandom.getInstance("SHA1PRNG", "Crypto");
				
				rdinit = 1;
			} catch (Exception e) {
				rdinit = -1;
			}
		}
		return (rdinit == 1);
	}

	/**
	 * These two letters are joined with E between them at runtime to form the algorithm name
	 * passed to SecretKeySpec and Cipher in the fallback paths.
	 */
	private static String cEs = "A";
	private static String cEe = "S";
	/**
	 * Null or blank input is returned unchanged. Both paths return uppercase hex and use a 16-byte
	 * key derived from seed. If the AESEncryptor path throws, there is no switch to the other
	 * path, and null is returned. The bare algorithm name leaves mode and padding to the
	 * provider's default.
	 */
	public static String encryptAES(String cleartext, String seed) {
		
		if (cleartext == null || cleartext.trim().length() == 0) {
			return cleartext;
		}
		
		if (isSha1PrngAvailable()) {
			try {
				String v = AESEncryptor.encrypt(seed, cleartext);
				return v;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("", "e1: " + e.getMessage());
			}
		} else {
			try {
				
				String eRet = cEs+"E"+cEe;
				
				byte[] key = deriveKey(seed, 128);
				SecretKeySpec skeySpec = new SecretKeySpec(key, eRet);

				Cipher cipher = Cipher.getInstance(eRet);
				byte[] clear = cleartext.getBytes("utf-8");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				byte[] encrypted = cipher.doFinal(clear);
				String enc = byte2hex(encrypted);
				return enc;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("", "e2: " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Mirrors encryptAES, so the text must have been produced by the same key derivation. An
	 * odd-length hex string makes hex2byte throw, which ends in null. The plaintext is decoded
	 * with the platform default charset.
	 */
	public static String decryptAES(String encrypted, String seed) {
		if (encrypted == null || encrypted.trim().length() == 0) {
			return encrypted;
		}
		
		if (isSha1PrngAvailable()) {
			try {
				String v = AESEncryptor.decrypt(seed, encrypted);
				return v;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("", "d1: " + e.getMessage());
			}
		} else {
			try {
				
				String dRet = cEs+"E"+cEe;
				
				byte[] enc = hex2byte(encrypted.getBytes());
				byte[] key = deriveKey(seed, 128);
				SecretKeySpec skeySpec = new SecretKeySpec(key, dRet);

				Cipher cipher = Cipher.getInstance(dRet);
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				byte[] decrypted = cipher.doFinal(enc);
				return new String(decrypted);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("", "d2: " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Encodes the password as ASCII, so non-ASCII characters become ?, before deriving the key.
	 * 128 bits gives 16 key bytes.
	 */
	private static byte[] deriveKey(String password, int keySizeInBits) {
		return Sha1Prng.derive(password.getBytes(Charset.forName("ASCII")), keySizeInBits);
	}

	// SHA1PRNG 算法实现，用于在系统不提供时由种子生成密钥
	private static class Sha1Prng {
		/**
		 * Layout: words 0–15 hold the open 64-byte block, 16–79 the expanded schedule, 81 the
		 * count of bytes in the open block modulo 64, and 82–86 the five running hash words.
		 */
		private transient int[] state = new int[87];

		private transient long byteCount = 0L;

		/**
		 * Slots 0–4 snapshot the hash words after seeding. Slots 5–20 act as a second block when
		 * the padding spills over, with 19–20 as its bit-count words. Slots 21–36 save the first
		 * block while the second is compressed.
		 */
		private transient int[] savedState = new int[37];

		private transient byte[] buffer = new byte[20];

		/**
		 * Starting at buffer.length marks the 20-byte output block as empty, so the first
		 * nextBytes call generates a fresh block.
		 */
		private transient int bufferPos = buffer.length;

		private transient long counter = 0L;

		/**
		 * 0 means no seed, 1 means seeded but not yet used, and 2 means output has been produced.
		 * setSeed and nextBytes move between these states.
		 */
		private transient int seedState = 0;

		private static final int[] PAD_BITS = new int[] { 0x80000000, 0x800000, 0x8000, 0x80 };

		private static final int[] HIGH_SHIFTS = new int[] { 0, 40, 48, 56 };

		private static final int[] MID_SHIFTS = new int[] { 0, 8, 16, 24 };

		private static final int[] LOW_SHIFTS = new int[] { 0, 24, 16, 8 };

		private static final int[] SHIFT_MASKS = new int[] { 0xffffffff, 0x00ffffff, 0x0000ffff, 0x000000ff };

		/**
		 * A new generator per call makes the output depend only on seed, so the same seed always
		 * yields the same key. A 128-bit key takes the first 16 bytes of the first 20-byte block.
		 */
		public static byte[] derive(byte[] seed, int keySizeInBits) {
			int keySizeInBytes = keySizeInBits / 8;
			Sha1Prng prng = new Sha1Prng();
			prng.setSeed(seed);
			byte[] key = new byte[keySizeInBytes];
			prng.nextBytes(key);
			return key;
		}

		/**
		 * Loads the five standard SHA-1 initial hash values into the hash-word slots.
		 */
		private Sha1Prng() {
			this.state[82] = 0x67452301;
			this.state[83] = 0xefcdab89;
			this.state[84] = 0x98badcfe;
			this.state[85] = 0x10325476;
			this.state[86] = 0xc3d2e1f0;
			this.byteCount = 0L;
		}

		/**
		 * Do the update
		 */
		private void update(byte[] bs) {
			// processBytes takes an inclusive end index, hence length − 1. byteCount accumulates
			// the total number of seed bytes for the final length field.
			processBytes(state, bs, 0, bs.length - 1);
			byteCount += bs.length;
		}

		/**
		 * Sets the seed of the pseudo-random number generator.
		 * 
		 * @param seed
		 *            the seed to be used for the pseudo-random number generator
		 */
		private void setSeed(byte[] seed) {
			if (seed == null) {
				throw new NullPointerException("seed == null");
			}

			if (seedState == 2) {// after the PRNG algorithm has been used, the new
				// seed will not take effect immediately, but mixed in the seeds used
				// before.
				System.arraycopy(savedState, 0, state, 82, 5);
			}
			seedState = 1;
			if (seed.length != 0) {
				update(seed);
			}
		}

		/**
		 * Fills the given byte array with random bytes.
		 * 
		 * @param bytes
		 *            the byte array to be filled with random bytes
		 */
		protected synchronized void nextBytes(byte[] bytes) {
			// The first call after seeding snapshots the hash words and clears the block words
			// after the counter slot. It then stores the bit count, seed bytes × 8 + 64, in words
			// 14–15, or in the second block if 48 or more bytes are pending. Leftover buffer bytes
			// are served first. Each loop pass writes counter and padding, compresses, compresses
			// a second time when the data spills past 48 bytes, increments counter, and emits the
			// five hash words big-endian.
			if (bytes == null) {
				throw new NullPointerException("bytes == null");
			}
			int wordNum;
			int endianNum;
			int wordPos = state[81] == 0 ? 0 : (state[81] + 7) >> 2;
			if (seedState == 0) {
				throw new IllegalStateException("No seed supplied!");
			}
			if (seedState == 1) {// fetch the bytes for the new seed and pad the block
				System.arraycopy(state, 82, savedState, 0, 5);
				for (int i = wordPos + 3; i < 18; i++) {
					state[i] = 0;
				}
				long bits = byteCount << 3;
				bits += 64;// the data of the padding block is taken into account.
				// Write the 64-bit bit count in the last two words
				if (state[81] < 48) {
					state[14] = (int) (bits >>> 32);
					state[15] = (int) (bits & 0xffffffff);
				} else {
					savedState[19] = (int) (bits >>> 32);
					savedState[20] = (int) (bits & 0xffffffff);
				}
				bufferPos = 20;
			}

			seedState = 2;
			if (bytes.length == 0) {
				return;
			}

			// Get from the previously generated 160 bit block
			int len = ((20 - bufferPos) < (bytes.length - 0) ? (20 - bufferPos) : (bytes.length - 0));
			if (len > 0) {
				System.arraycopy(buffer, bufferPos, bytes, 0, len);
				bufferPos += len;
			} else {
				len = 0;
			}

			if (len >= bytes.length) {
				return;
			}

			// Fetch new bytes
			wordNum = state[81] & 3;

			do {

				// Turn the counter into a 512 bit block in accordance with the
				// padding rule
				if (wordNum == 0) {
					state[wordPos] = (int) (counter >>> 32);
					state[wordPos + 1] = (int) (counter & 0xffffffff);
					state[wordPos + 2] = PAD_BITS[0];
				} else {
					state[wordPos] |= (int) ((counter >>> HIGH_SHIFTS[wordNum]) & SHIFT_MASKS[wordNum]);
					state[wordPos + 1] = (int) ((counter >>> MID_SHIFTS[wordNum]) & SHIFT_MASKS[0]);
					state[wordPos + 2] = (int) ((counter << LOW_SHIFTS[wordNum]) | PAD_BITS[wordNum]);
				}
				if (state[81] > 48) {
					savedState[5] = state[16];
					savedState[6] = state[17];
				}
				transform(state);
				if (state[81] > 48) {
					System.arraycopy(state, 0, savedState, 21, 16);
					System.arraycopy(savedState, 5, state, 0, 16);
					transform(state);
					System.arraycopy(savedState, 21, state, 0, 16);
				}
				counter++;

				// Write the result to a byte array
				int pos = 0;
				for (int o = 0; o < 5; o++) {
					int i = state[82 + o];
					buffer[pos++] = (byte) (i >>> 24);
					buffer[pos++] = (byte) (i >>> 16);
					buffer[pos++] = (byte) (i >>> 8);
					buffer[pos++] = (byte) (i);
				}

				bufferPos = 0;
				endianNum = 20 < (bytes.length - len) ? 20 : (bytes.length - len);
				if (endianNum > 0) {
					System.arraycopy(buffer, 0, bytes, len, endianNum);
					len += endianNum;
					bufferPos = endianNum;
				}
			} while (len < bytes.length);
		}

		// SHA-1 compression of one 512-bit block
		private static void transform(int[] hs) {
			int a = hs[82];
			int b = hs[83];
			int c = hs[84];
			int d = hs[85];
			int e = hs[86];

			int temp = 0;
			// expand the message schedule
			for (int i = 16; i < 80; ++i) {
				temp = hs[i - 3] ^ hs[i - 8] ^ hs[i - 14] ^ hs[i - 16];

				hs[i] = (temp << 1) | (temp >>> 31);
			}
			// Round 1
			for (int i = 0; i < 20; ++i) {
				temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + hs[i] + 0x5a827999;
				e = d;
				d = c;
				c = (b << 30) | (b >>> 2);
				b = a;
				a = temp;
			}
			// Round 2
			for (int i = 20; i < 40; ++i) {
				temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + hs[i] + 0x6ed9eba1;
				e = d;
				d = c;
				c = (b << 30) | (b >>> 2);
				b = a;
				a = temp;
			}
			// Round 3
			for (int i = 40; i < 60; ++i) {
				temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + hs[i] + 0x8f1bbcdc;
				e = d;
				d = c;
				c = (b << 30) | (b >>> 2);
				b = a;
				a = temp;
			}
			// Round 4
			for (int i = 60; i < 80; ++i) {
				temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + hs[i] + 0xca62c1d6;
				e = d;
				d = c;
				c = (b << 30) | (b >>> 2);
				b = a;
				a = temp;
			}

			hs[82] += a;
			hs[83] += b;
			hs[84] += c;
			hs[85] += d;
			hs[86] += e;
		}

		// packs the bytes into 32-bit words of the 64-byte block and
		// transforms the block each time it is full
		private static void processBytes(int[] hs, byte[] bs, int off, int byteCount) {
			int pos = hs[81];
			int dxi = off;
			int wordNum = pos >> 2;
			int i = pos & 0x3;
			hs[81] = (pos + byteCount - off + 1) & 0x3F;

			if (i != 0) {
				for (; (dxi <= byteCount) && (i < 4); i++, dxi++) {
					hs[wordNum] |= (bs[dxi] & 0xFF) << ((3 - i) << 3);
				}
				if (i == 4) {
					wordNum++;
					if (wordNum == 16) {
						wordNum = 0;
						transform(hs);
					}
				} else {
					return;
				}
			}

			int len = ((byteCount - dxi + 1) >> 2);
			for (int rdx = 0; rdx < len; rdx++) {
				hs[wordNum] = (bs[dxi] & 0xff) << 24 | (bs[dxi + 1] & 0xff) << 16
						| (bs[dxi + 2] & 0xff) << 8 | (bs[dxi + 3] & 0xff);
				dxi += 4;

				wordNum++;
				if (wordNum >= 16) {
					wordNum = 0;
					transform(hs);
				}
			}

			// put the remaining 1 to 3 bytes into one int
			len = byteCount - dxi + 1;
			if (len != 0) {
				int vTemp = 0;
				vTemp |= (bs[dxi]&0xff) << 24;

				if (len != 1) {
					vTemp |= (bs[dxi + 1]&0xff) << 16;

					if (len != 2) {
						vTemp |= (bs[dxi + 2]&0xff) << 8;
					}
				}
				hs[wordNum] = vTemp;
			}
		}
	}

	/**
	 * Key path used when the Crypto SHA1PRNG is available. Keys come from a seeded SecureRandom,
	 * and ciphertext travels as uppercase hex.
	 */
	public static class AESEncryptor {

		public static String encrypt(String seed, String cleartext) throws Exception {
			byte[] rawKey = generateKey(seed.getBytes());
			byte[] result = encrypt(rawKey, cleartext.getBytes());
			return toHex(result);
		}

		public static String decrypt(String seed, String encrypted) throws Exception {
			byte[] rawKey = generateKey(seed.getBytes());
			byte[] enc = toByte(encrypted);
			byte[] result = decrypt(rawKey, enc);
			return new String(result);
		}

		/**
		 * Seeding SHA1PRNG before it produces any output makes its stream, and so the 128-bit key,
		 * depend only on the seed bytes. This is what lets decrypt rebuild the key that encrypt
		 * used.
		 */
		private static byte[] generateKey(byte[] seed) throws Exception {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			sr.setSeed(seed);
			kgen.init(128, sr);
			byte[] raw = kgen.generateKey().getEncoded();
			return raw;
		}

		private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(clear);
			return encrypted;
		}

		private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(encrypted);
			return decrypted;
		}

		public static String toHex(String txt) {
			return toHex(txt.getBytes());
		}

		public static String fromHex(String hex) {
			return new String(toByte(hex));
		}

		/**
		 * Converts pairs of hex digits; a trailing odd digit is ignored. Example: 0aFF gives bytes
		 * 0x0A and 0xFF, the latter stored as −1.
		 */
		public static byte[] toByte(String hexString) {
			int len = hexString.length() / 2;
			byte[] result = new byte[len];
			for (int i = 0; i < len; i++)
				result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
			return result;
		}

		public static String toHex(byte buf[]) {
			if (buf == null)
				return "";
			StringBuffer result = new StringBuffer(2 * buf.length);
			for (int i = 0; i < buf.length; i++) {
				appendHex(result, buf[i]);
			}
			return result.toString();
		}

		/**
		 * Masking after the shift keeps negative bytes in range, so 0xFF gives F then F.
		 */
		private static void appendHex(StringBuffer sb, byte b) {
			String HEX = "0123456789ABCDEF";
			sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
	}

	/**
	 * Two uppercase digits per byte, so 0x0A and 0xFF give 0AFF. A null array gives "".
	 */
	public static String byte2hex(byte[] b) { // 二进制转字符串
		StringBuilder hs = new StringBuilder();
		String stmp = "";
		for (int n = 0; b != null && n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0XFF);
			if (stmp.length() == 1)
				hs.append('0');
			hs.append(stmp);
		}

		return hs.toString().toUpperCase();
	}

	/**
	 * Takes ASCII hex characters as bytes and throws IllegalArgumentException for an odd count.
	 * Either letter case parses, and values 0x80–0xFF wrap to negative bytes.
	 */
	public static byte[] hex2byte(byte[] b) {
		if ((b.length % 2) != 0)
			throw new IllegalArgumentException();
		byte[] b2 = new byte[b.length / 2];
		for (int n = 0; n < b.length; n += 2) {
			String item = new String(b, n, 2);
			b2[n / 2] = (byte) Integer.parseInt(item, 16);
		}
		return b2;
	}

	/**
	 * 读取文件内容
	 * @param name
	 * @return
	 */
	public static String readFile(String name) {
		File file = new File(name);
		if(!file.exists()) {
			return null;
		}
	    String  txt = null;
	    FileInputStream  in = null;
		try {
			in =  new FileInputStream(file);
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			txt = new String(buffer, "utf-8");// 指定编码utf-8
		} catch (Exception e) {
			LogUtil.e("read err: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.e("read err: " + e.getMessage());
				}
			}
		}
		
		return txt;
	}
	
	/**
	 * 保存文件
	 * @param name
	 * @param content
	 */
	public static void saveFile(String name, String content) {
		if (content == null) {
			content = "";
		}
		
		FileOutputStream  out = null;
		try {
			File file = new File(name);
			if(!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			
			out =  new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
			out.flush();
			out.close();
		} catch (Exception e) {
			LogUtil.e("save err: " + e.getMessage());
		}
		
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				LogUtil.e("save err: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Same theme-selecting logic and fallbacks as getDialogBuilder.
	 */
	public static AlertDialog.Builder getAlertDialogBuilder(final Context context) {
		if (Build.VERSION.SDK_INT < 11) {
			return new AlertDialog.Builder(context);
		}
	
		// api level >= 11
		try {
			Class<?>[] innerClasses = AlertDialog.class.getDeclaredClasses();
			for (Class cls : innerClasses) {
				if (cls.getName().endsWith("Builder")) {
					return (AlertDialog.Builder) cls.getConstructor(Context.class, int.class)
							.newInstance(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				}
			}
		} catch (Exception e) {
		}
	
		return new AlertDialog.Builder(context);
	}
	
	/**
	 * Looks the name up in this app's own package; Resources.getIdentifier returns 0 when nothing
	 * matches.
	 */
	public static int getId(final Context context, final String idName, final String typeName) {
		return context.getResources().getIdentifier(idName, typeName, context.getPackageName());
	}
	
	public static int getStringId(final Context context, final String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/**
	 * The server chain is judged by this factory's own TLS context, not by the superclass trust
	 * store. The leaf certificate's validity dates are checked, then the platform default trust
	 * manager. Any failure is reported as one CertificateException.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// 使用系统默认的证书校验
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

			X509TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						chain[0].checkValidity();
						defaultTrustManager.checkServerTrusted(chain, authType);
					} catch (Exception e) {
						throw new CertificateException("Certificate not valid or trusted.");
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			// Layers TLS over an already connected socket, such as one opened through a proxy. It
			// then checks the host name with the verifier set in getNewHttpClient, which throws if
			// the certificate does not match host.
			Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// 校验证书中的主机名
			getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same TLS context, so the trust checks above
			// also apply to direct connections.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}

/*
 * Sends a batch of statistics events to a log server as one signed HTTP POST. Before the request
 * goes out, sendEvent wraps the event text in a JSON object with a timestamp and the device, app,
 * user and channel fields from fillCommonParams. It then signs that object with an MD5 digest.
 * When the response arrives, a body of "1" reports success to the callback and any other body
 * reports failure. One shared instance is created lazily under a class lock.
 */
package com.lanvelor.fnsdk.core.stat;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.http.FNHttp;
import com.lanvelor.fnsdk.core.http.FNHttpAfterRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpBeforeRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpRequest;
import com.lanvelor.fnsdk.core.http.FNHttpResponse;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.platform.FNConfig;

import org.json.JSONException;
import org.json.JSONObject;

class EventReporter {

	private static EventReporter instance = null;

	private EventReporter() {
	}

	/**
	 * Creation is double-checked: the second null check inside the lock keeps two threads from
	 * each building an instance.
	 */
	public static EventReporter getInstance() {
		if (instance == null) {
			synchronized (EventReporter.class) {
				if (instance == null) {
					instance = new EventReporter();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns without sending, and without calling the callback, when eventLog is empty or no log
	 * server URL is configured.
	 */
	public void sendEvent(final Context context, final String eventLog, final StatCallback callback) {

		if (TextUtils.isEmpty(eventLog)) {
			LogUtil.e("Send event error, eventLog can not be empty");
			return;
		}

		if (SsjjFNLang.URL_LOG == null || SsjjFNLang.URL_LOG.trim().length() == 0) {
			LogUtil.i("Cancel send event to hw: " + eventLog);
			return;
		}

		// The endpoint is the configured base URL followed directly by event.php.
		FNHttp.create().url(SsjjFNLang.URL_LOG + "event.php").method("POST").beforeRequestAsync(new FNHttpBeforeRequestListener() {

			@Override
			public void beforeRequest(FNHttpRequest request) {
				// The time is seconds since the epoch as text. For example, 1,234,567,890,123 ms
				// becomes "1234567890".
				String eventTime = String.valueOf((int) (System.currentTimeMillis() / 1000));

				JSONObject eventJson = new JSONObject();
				try {
					eventJson.put("event", eventLog);
					eventJson.put("eventTime", eventTime);
					// A JSONException here is only printed, so the payload may lack fields but is
					// still sent.
					fillCommonParams(context, eventJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String event = eventJson.toString();
				String key = "YOUR_EVENT_SIGN_KEY";
				// The flag is the MD5 of three strings joined in this order: the JSON text, the
				// time string and a fixed key.
				String flag = SsjjFNUtility.md5(new StringBuffer(event).append(eventTime).append(key).toString());

				request.addParam("data", event).addParam("time", eventTime).addParam("flag", flag);
			}
		}).afterRequestAsync(new FNHttpAfterRequestListener() {

			@Override
			public FNHttpResponse afterRequest(FNHttpResponse r) {

				// Without a callback the response passes through unchanged.
				if (callback == null) {
					return r;
				}

				// Only a body equal to "1", ignoring case, counts as success. A null body counts
				// as failure.
				if ("1".equalsIgnoreCase(r.data)) {
					callback.onStatusChanged(true);
				} else {
					callback.onStatusChanged(false);
				}

				return r;
			}
		}).exec(context);
	}

	/**
	 * Adds the fields shared by every event. Several are fixed values, such as ip "0", areaId "1"
	 * and roleLevel "0". The log manager's fillJson is called last with the same object.
	 */
	private void fillCommonParams(Context context, JSONObject eventJson) throws JSONException {
		eventJson.put("eventId", SsjjFNLogManager.fnPlatTag + "");
		eventJson.put("ip", "0");
		eventJson.put("did", SsjjFNLogManager.getInstance().getmDid());
		eventJson.put("appVersion", SsjjFNLogManager.getInstance().getAppVersion());
		eventJson.put("sdkVersion", SsjjFNLogManager.getInstance().getSDKVersion());
		eventJson.put("platformId", SsjjFNLogManager.fnPlatId);
		eventJson.put("uid", SsjjFNLogManager.getInstance().getUid());
		eventJson.put("nickname", "");
		eventJson.put("gameId", SsjjFNLogManager.fnGameId);
		eventJson.put("areaId", "1");
		eventJson.put("serverId", SsjjFNLogManager.getInstance().getServerId() + "");
		eventJson.put("os", "android");
		// Null build strings are replaced with empty text so that the key is still present, since
		// JSONObject.put with null removes a key.
		eventJson.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
		eventJson.put("device", Build.MODEL == null ? "" : Build.MODEL);
		eventJson.put("deviceType", "android");
		eventJson.put("screen", SsjjFNLogManager.getInstance().getScreen());
		eventJson.put("mno", SsjjFNLogManager.getInstance().getMno());
		eventJson.put("nm", SsjjFNLogManager.getInstance().getNm());
		eventJson.put("roleLevel", "0");
		eventJson.put("pkg", context == null ? "" : context.getPackageName());
		eventJson.put("fnpid", FNConfig.fn_platformId);
		eventJson.put("fnpidraw", SsjjFNLogManager.fnPlatId);
		eventJson.put("channelId", SsjjFNLogManager.getInstance().getChannel());
		eventJson.put("channelOld", SsjjFNLogManager.getInstance().getOldChannel());
		eventJson.put("channelSy", SsjjFNLogManager.getInstance().getSyChannel());
		SsjjFNLogManager.getInstance().fillJson(eventJson);
	}
}

/*
 * Collects analytics events and posts them to the log server's event.php as signed JSON.
 * recordEvent adds events to an in-memory list and keeps it in SharedPreferences, and sendAllEvent
 * moves the stored events into a backup slot and uploads them as one batch. The backup slot is
 * cleared only after the server answers "1", so a failed batch is merged again on the next
 * sendAllEvent. sendEvent uploads a single event at once without storing it. init must supply a
 * Context before the uid accessors work, and uploads run as AsyncTasks on a fixed pool of five
 * threads.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatManager {

	private Context context;
	/**
	 * A five-thread pool lets several uploads, each of which may sleep between retries, run side
	 * by side instead of queuing on AsyncTask's serial executor.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(5);

	private static String eventLogFileName = "event_log_file";
	private static String eventFieldKey = "event_field";
	private static String eventField2Key = "event_field2";
	/**
	 * Guards sendAllEvent so only one batch upload is in flight; postEventData clears it when the
	 * batch ends or is cancelled.
	 */
	private volatile boolean sendingAll = false;

	/**
	 * executeOnExecutor exists from API 11; if it throws, the task falls back to the default
	 * execute().
	 */
	public <Params, Progress, Result> void execAsyncTask(
			AsyncTask<Params, Progress, Result> task, Params... params) {
		if (Build.VERSION.SDK_INT > 10) {
			try {
				task.executeOnExecutor(executor, params);
			} catch (Throwable e) {
				task.execute(params);
			}
		} else {
			task.execute(params);
		}
	}

	private static StatManager instance;

	public static StatManager getInstance() {
		if (instance == null) {
			synchronized (StatManager.class) {
				if (instance == null) {
					instance = new StatManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Stores the context used by the uid accessors, and swaps in a fresh pool after shutting down
	 * the old one; already-queued tasks on the old pool still finish.
	 */
	public void init(Context context) {
		this.context = context;
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * The uid is persisted so that batch uploads can report it later; nothing is stored before
	 * init sets a context.
	 */
	public void saveSPUid(String uid) {

		if(context != null){
			context.getSharedPreferences("fncacha03", Context.MODE_PRIVATE)
					.edit().putString("time01", uid).commit();
		}

	}

	/**
	 * Returns "" when no context is set yet or no uid has been saved.
	 */
	public String getSPUid() {
		String uid = "";
		if (context != null) {
			uid = context.getSharedPreferences("fncacha03",
					Context.MODE_PRIVATE).getString("time01", "");
		}

		return uid;
	}

	/**
	 * Appends in array order; malformed JSON stops loading at the bad point and keeps what was
	 * already added.
	 */
	private static void loadEventsFromJson(ArrayList<JSONObject> eventArrayList,
			String json) {

		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					eventArrayList.add((JSONObject) array.get(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * An empty or null list becomes "" rather than "[]", which callers treat as "nothing stored".
	 */
	private static String eventsToJson(ArrayList<JSONObject> list) {
		if (list == null || list.size() == 0) {
			return "";
		}
		JSONArray array = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			array.put(list.get(i));
		}
		return array.toString();
	}

	private ArrayList<JSONObject> eventArrayList = null;

	/**
	 * Appends one event to the stored list, kept under event_field, and rewrites the whole list to
	 * preferences on every call.
	 */
	public void recordEvent(Context context, String pfid, String eventNumber,
			String value) {
		if (context == null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(eventLogFileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// The list is reloaded from preferences after sendAllEvent nulls it, so an event recorded
		// in between is not lost.
		if (eventArrayList == null || eventArrayList.size() == 0) {
			eventArrayList = new ArrayList<JSONObject>();

			String oldField = sp.getString(eventFieldKey, "");
			loadEventsFromJson(eventArrayList, oldField);
		}

		JSONObject object = new JSONObject();

		// With an empty pfid the object stays empty but is still stored and sent.
		if (!TextUtils.isEmpty(pfid)) {
			try {
				object.put("id", pfid);
				object.put("n", eventNumber);
				object.put("v", value);
				object.put("t", (System.currentTimeMillis() / 1000) + "");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 限制2000条
		if (eventArrayList.size() > 2000) {
			eventArrayList.remove(0);
		}

		LogUtil.i("record event:" + pfid + ", " + eventNumber + ", " + value);
		eventArrayList.add(object);

		JSONArray array = new JSONArray();
		for (int i = 0; i < eventArrayList.size(); i++) {
			array.put(eventArrayList.get(i));
		}

		String json = eventsToJson(eventArrayList);
		editor.putString(eventFieldKey, json);
		editor.commit();
	}

	/**
	 * Batch upload: stored events move to the backup key before sending, so a crash or failure
	 * mid-upload keeps them.
	 */
	public void sendAllEvent(Context context) {
		if (context == null || sendingAll) {
			return;
		}
		String eventField = context.getSharedPreferences(eventLogFileName,
				Context.MODE_PRIVATE).getString(eventFieldKey, "");

		String eventField2 = context.getSharedPreferences(eventLogFileName,
				Context.MODE_PRIVATE).getString(eventField2Key, "");

		// 合并备份事件和新事件
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		// The backup is loaded first so that older unsent events stay ahead of newer ones in the
		// merged list.
		loadEventsFromJson(list, eventField2);
		loadEventsFromJson(list, eventField);

		if (list.size() == 0) {// 没事件
			return;
		}
		// 限制3000条
		if (list.size() > 3000) {
			int n = list.size() - 3000;
			while (n > 0) {
				n--;
				list.remove(0);
			}
		}

		String json = eventsToJson(list);

		context.getSharedPreferences(eventLogFileName, Context.MODE_PRIVATE)
				.edit().putString(eventField2Key, json).commit();// 存到备份

		// event_field is cleared and the in-memory list nulled together, so later recordEvent
		// calls start a fresh list instead of resending the merged events.
		context.getSharedPreferences(eventLogFileName, Context.MODE_PRIVATE)
				.edit().putString(eventFieldKey, "").commit(); // field置空
		eventArrayList = null;
		sendingAll = true;
		postEventData(context, json, true);
	}

	/**
	 * Uses the platform tag as the event id.
	 */
	public void sendEvent(Context context, String name, String value) {
		sendEvent(context, SsjjFNLogManager.fnPlatTag, name, value);
	}

	/**
	 * Sends one event right away without saving it; a failed send is only logged and never retried
	 * later.
	 */
	public void sendEvent(Context context, String pfid, String name,
			String value) {
		JSONObject object = new JSONObject();

		if (pfid != null && pfid.trim().length() > 0) {
			try {
				object.put("id", pfid);
				object.put("n", name);
				object.put("v", value);
				object.put("t", (System.currentTimeMillis() / 1000) + "");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONArray array = new JSONArray();
		array.put(object);
		String json = array.toString();
		postEventData(context, json, false);

	}

	/**
	 * readByNextReadActive marks a batch from sendAllEvent: it decides which uid is reported,
	 * whether sendingAll is reset and whether the backup is cleared on success.
	 */
	private void postEventData(final Context context, final String json,
			final boolean readByNextReadActive) {
		if (json == null || json.trim().length() == 0) {
			return;
		}
		// 当前主机判断
		if (SsjjFNLang.URL_LOG == null
				|| SsjjFNLang.URL_LOG.trim().length() == 0) {
			LogUtil.i("sendEvent hw cancel " + json);
			// A batch cancelled here must release sendingAll, or no later sendAllEvent would run;
			// the events stay in the backup key.
			if (readByNextReadActive) sendingAll = false;
			return;
		}

		JSONObject params4server = new JSONObject();// post

		String time = String.valueOf((int) (System.currentTimeMillis() / 1000));
		try {
			params4server.put(
					"eventId",
					new StringBuilder().append(SsjjFNLogManager.fnPlatTag)
							.toString());
			params4server.put("ip", "0");
			params4server.put("did", SsjjFNLogManager.getInstance().getmDid());
			params4server.put("appVersion",
					SsjjFNLogManager.getInstance().getAppVersion());
			params4server.put("sdkVersion",
					SsjjFNLogManager.getInstance().getSDKVersion());
			params4server.put("platformId", SsjjFNLogManager.fnPlatId);

			String uid = "";
			// A batch may hold events from an earlier session, so it reports the persisted uid
			// rather than the current one.
			if (readByNextReadActive) {
				uid = getSPUid();
			} else {
				uid = SsjjFNLogManager.getInstance().getUid() + "";
			}
			params4server.put("uid", uid);
			params4server.put("nickname", "");
			params4server.put("gameId", SsjjFNLogManager.fnGameId);
			params4server.put("areaId", "1");
			params4server.put("serverId", SsjjFNLogManager.getInstance()
					.getServerId() + "");
			params4server.put("os", "android");
			params4server.put("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			params4server.put("device", Build.MODEL == null ? "" : Build.MODEL);
			params4server.put("deviceType", "android");
			params4server.put("screen", SsjjFNLogManager.getInstance()
					.getScreen());
			params4server
					.put("mno", SsjjFNLogManager.getInstance().getMno());
			params4server.put("nm", SsjjFNLogManager.getInstance().getNm());
			params4server.put("eventTime", time);

			params4server.put("roleLevel", "0");
			params4server.put("event", json);
			// Extra fields are filled in by the log manager after the core fields; the fields put
			// after this line are set last.
			SsjjFNLogManager.getInstance().fillJson(params4server);

			params4server.put("pkg", context == null ? "" : context.getPackageName());
			params4server.put("fnpid", FNConfig.fn_platformId);
			params4server.put("fnpidraw", SsjjFNLogManager.fnPlatId);
			params4server.put("channelId", SsjjFNLogManager.getInstance().getChannel());
			params4server.put("channelOld", SsjjFNLogManager.getInstance().getOldChannel());
			params4server.put("channelSy", SsjjFNLogManager.getInstance().getSyChannel());

		} catch (Exception e) {
			e.printStackTrace();
		}

		final String p1 = time;
		String data = params4server.toString();
		// The server receives time, flag and data, where flag is the lowercase MD5 of the data
		// JSON followed by the time and a fixed key.
		final String flag = SsjjFNUtility.md5(new StringBuffer(data)// flag规则：数据+time+密钥
				.append(time).append("YOUR_EVENT_LOG_KEY").toString())
				.toLowerCase();

		final SsjjFNParameters params = new SsjjFNParameters();
		params.add("time", p1);
		params.add("flag", flag);
		params.add("data", data);

		execAsyncTask(new AsyncTask<String, String, String>() {
			int nTry = 3;
			int interval = 10 * 1000;

			@Override
			protected String doInBackground(String... params1) {
				// Guarantees at least one attempt.
				if (nTry < 1) {
					nTry = 1;
				}
				String url = new StringBuilder()
						.append(SsjjFNLang.URL_LOG).append("event.php")
						.toString();
				String rInfo = "";
				for (int i = 0; i < nTry; i++) {
					try {
						rInfo = SsjjFNUtility.openUrl(context, url, "POST", params);
						// Only a response of "1" counts as success and stops the retries.
						if ("1".equalsIgnoreCase(rInfo)) {
							rInfo = "1";
							break;
						}
					} catch (SsjjFNException e) {
						e.printStackTrace();
					}

					// The sleep also runs after the last failed attempt, so three failures take at
					// least 30 seconds before onPostExecute.
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
					}
				}

				return rInfo;
			}

			// Runs on the main thread. sendingAll is released whatever the outcome, and the backup
			// is cleared only when the batch succeeded.
			protected void onPostExecute(String result) {
				if (readByNextReadActive) sendingAll = false;
				if ("1".equalsIgnoreCase(result)) {
					LogUtil.i("event ok: " + json);
					if (readByNextReadActive) {
						context.getSharedPreferences(eventLogFileName,
								Context.MODE_PRIVATE).edit()
								.putString(eventField2Key, "").commit();
					}

				}
			};
		});
	}
}

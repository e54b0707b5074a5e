package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lanvelor.fnsdk.core.entity.FNOauthData;
import com.lanvelor.fnsdk.core.entity.LoginData;
import com.lanvelor.fnsdk.core.entity.NetData;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.http.FNHttp;
import com.lanvelor.fnsdk.core.http.FNHttpAfterRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpBeforeRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpOnResponseListener;
import com.lanvelor.fnsdk.core.http.FNHttpRequest;
import com.lanvelor.fnsdk.core.http.FNHttpResponse;
import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListenerImpl;
import com.lanvelor.fnsdk.core.log2.ChannelGetter;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;
import com.lanvelor.fnsdk.core.stat.FNStat;
import com.lanvelor.fnsdk.core.update.util.FindEmulator;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SsjjFNLogManager {
	/**
	 * Simple class name, used as the tag for SsjjFNDebugUtils.debug output.
	 */
	private final String tag = this.getClass().getSimpleName();

	/**
	 * Created eagerly and returned by getInstance; the constructor is private, so this is the only
	 * instance.
	 */
	private static SsjjFNLogManager instance = new SsjjFNLogManager();

	private Context context;

	/**
	 * Opened in logAppOpen(Context) as the "info_log" file; it holds the last roleLevel and the
	 * "*"-joined onlineData string, and stays null until that call, so the timers and the role and
	 * level logs depend on it having run.
	 */
	private SharedPreferences infoPrefs = null;

	private static String defaultPlatformTag = "platform_5";
	private static String localPlatformIdKey = "ssjjsylocalplatformid";

	private String did = "";
	private String appVersion = "";
	private String sdkVersion = "3.1.6.7";
	private String screen = "";
	private String nm = "";
	private String mno = "";
	/**
	 * Server clock in seconds: set by fetchServerTime, then raised by one each second by
	 * startServerTimer; it stays 0 until the fetch finishes and is sent as eventTime and used as
	 * the order-ID time base.
	 */
	private long serverTime = 0;
	/**
	 * Receives serverTime through callbackServerTime; it can be set before or after the fetch, but
	 * only a fetch that finishes while it is set triggers the callback automatically.
	 */
	private SsjjFNListener serverTimeListener = null;
	/**
	 * One params object reused for every server-time callback, so keys written by fetchServerTime
	 * (result, serverTime) stay alongside serverTimeMS.
	 */
	private SsjjFNParams serverTimeParams = new SsjjFNParams();

	private final int zeroCode = 0;
	/**
	 * Raw server time from the init-info response, copied into serverTime when parsed.
	 */
	private long serverTimeSec = 0;
	private int sendInterval = 5; // 默认 5 分钟
	/**
	 * Replaced by sendOnlyWifiForOnlineLog from the init-info response; any nonzero value makes
	 * the upload timer send only when getNm() reads "wifi".
	 */
	private int onlyWifiForOnlineLog = 0; // 默认 0
	/**
	 * String results of SsjjFNUtility.openUrl compared against these: fetchServerTime skips
	 * parsing on -2 or -1, and logUserOnline clears its buffer only on "1".
	 */
	private final String noNetCode = "-2";
	private final String failCode = "-1";
	private final String successCode = "1";

	/**
	 * Every network exception in the order methods is reported to the listener as this message
	 * with code 1000001, whatever the real cause.
	 */
	private final String timeoutErrorMsg = SsjjFNLang.MSG_NET_ERROR;
	private final int timeoutErrorCode = 1000001;

	private final String infoLogPrefsName = "info_log";
	/**
	 * Public static IDs that start at "demo", "0", "0" and are overwritten from FNConfig in
	 * logAppOpen(Context); requests made before that call carry the defaults.
	 */
	public static String fnPlatTag = "demo";
	public static String fnPlatId = "0";
	public static String fnGameId = "0";
	private String serverId = "";
	/**
	 * Set by logLoginFinish and sent in later logs; loginSuccUid is set separately and postLogData
	 * uses it only when uid is blank.
	 */
	private String uid = "";
	private String loginSuccUid = "";
	private String username = "0";

	private String roleId = "";
	private String roleName = "";

	/**
	 * Static package name refreshed by init2 and logAppOpen(Context) and refilled lazily by
	 * getPkgName.
	 */
	private static String pkgName = "";
	private static String apkSign = "";

	/**
	 * Static daemon timers; release cancels and nulls them, and startOnlineTimers recreates a
	 * timer only while its field is null.
	 */
	private static Timer onlineStateTimer;
	private static Timer onlineUploadTimer;
	private static Timer serverTimeTimer;

	/**
	 * Runs each log post with zero delay off the caller's thread; four threads let several posts
	 * proceed at once, and nothing in this class shuts it down.
	 */
	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(4);
	/**
	 * Default executor for execAsyncTask; init2 shuts the old pool down (queued tasks still
	 * finish) and installs a new five-thread pool.
	 */
	private static ExecutorService asyncExecutor = Executors.newFixedThreadPool(5);

	/**
	 * Reset by init2; callers read it through getInitTime.
	 */
	private long initTime = System.currentTimeMillis();

	protected boolean initialized = false;

	/**
	 * Contents of the device file read by fillSerial; null means not yet read, and an empty string
	 * is cached too, so a failed read is not retried.
	 */
	private String deviceFileCache = null;

	public static final int STATE_FOREGROUND = 1;
	public static final int STATE_BACKGROUND = 2;

	/**
	 * Sent as onlineState in logUserOnline payloads; the two constants above are its values.
	 */
	protected int onlineState = STATE_FOREGROUND;

	private String getLogUrl() {
		return SsjjFNLang.URL_LOG;
	}

	/**
	 * Clears initialized while rebuilding, replaces both executor pools, initialises the stat,
	 * emulator and signature helpers, reads optional tlog string resources, then sets initialized
	 * before FNStat init. An absent resource leaves the earlier tlogTag, tlogKey or enable state
	 * untouched.
	 */
	protected void init2(Context context) {
		this.context = context;

		initialized = false;
		pkgName = context.getPackageName();

		initTime = System.currentTimeMillis();

		// Shutting down first lets tasks already queued on the old pool finish while refusing new
		// ones; new work then goes to the fresh pool.
		if (asyncExecutor != null && !asyncExecutor.isShutdown()) {
			asyncExecutor.shutdown();
		}
		asyncExecutor = Executors.newFixedThreadPool(5);

		if (tlogExecutor != null && !tlogExecutor.isShutdown()) {
			tlogExecutor.shutdown();
		}
		tlogExecutor = Executors.newFixedThreadPool(5);

		StatManager.getInstance().init(context);

		FindEmulator.getInstance().init(context);

		apkSign = SsjjFNUtility.getApkSign(context);

		// tlog
		int tTag = SsjjFNUtility.getStringId(context, "fnsdk_ttag");
		// getStringId returns 0 or less when the resource is absent, so only a positive id is
		// read.
		if (tTag > 0) {
			tlogTag = context.getString(tTag);
		} else {
			LogUtil.i("not found fnsdk_ttag");
		}
		int tKey = SsjjFNUtility.getStringId(context, "fnsdk_tkey");
		if (tKey > 0) {
			tlogKey = context.getString(tKey);
		} else {
			LogUtil.i("not found fnsdk_tkey");
		}
		int tlogEnable = SsjjFNUtility.getStringId(context, "fnsdk_tlog_enable");
		if (tlogEnable > 0) {
			String enable = context.getString(tlogEnable);
			// Only "true" or "1", in any case, enable tlog; any other value in the resource turns
			// it off.
			if ("true".equalsIgnoreCase(enable) || "1".equalsIgnoreCase(enable)) {
				setTLogEnable(true);
			} else {
				setTLogEnable(false);
			}
		} else {
			LogUtil.i("not found fnsdk_tlog_enable");
		}
		initialized = true;

		// Runs after initialized is set, so FNStat init sees the manager as initialised.
		FNStat.getInstance().init(context);
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setGetServerTimeListener(SsjjFNListener listener) {
		this.serverTimeListener = listener;
	}

	/**
	 * Sends serverTime to the listener with code 0 only when both are present. A 10-digit value is
	 * taken as seconds and serverTimeMS gets "000" appended, so 1234567890 gives serverTimeMS
	 * 1234567890000; any other length keeps its first 10 digits as seconds and the whole value as
	 * milliseconds.
	 */
	public void callbackServerTime() {
		LogUtil.i("onCallbackServerTime, eventTime=" + serverTime
				+ ", listener is null ? " + (serverTimeListener == null));
		if (serverTime > 0 && serverTimeListener != null) {
			if (String.valueOf(serverTime).length() == 10) {
				serverTimeParams.put("serverTime", String.valueOf(serverTime));
				serverTimeParams.put("serverTimeMS",
						String.valueOf(serverTime + "" + "000"));
			} else {
				// substring(0, 10) throws on a value shorter than 10 digits, so this branch relies
				// on a millisecond-sized value.
				serverTimeParams.put("serverTime", String.valueOf(serverTime)
						.substring(0, 10));
				serverTimeParams
						.put("serverTimeMS", String.valueOf(serverTime));
			}
			LogUtil.i("onCallbackServerTime, data="
					+ serverTimeParams.toString());
			serverTimeListener.onCallback(zeroCode, "", serverTimeParams);
		}
	}

	public long getInitTime() {
		return initTime;
	}

	public String getAppVersion() {
		return appVersion;
	}

	private void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Refills the static name from the context when blank; with no context it settles on "", and
	 * the next call tries again.
	 */
	public String getPkgName() {
		if (pkgName == null || pkgName.trim().length() == 0) {
			if (context != null) {
				pkgName = context.getPackageName();
			} else {
				pkgName = "";
			}
		}
		return pkgName;
	}

	public String getScreen() {
		return screen;
	}

	private void setScreen(String screen) {
		this.screen = screen;
	}

	public String getNm() {
		return nm;
	}

	private void setNm(String nm) {
		this.nm = nm;
	}

	public String getMno() {
		return mno;
	}

	private void setMno(String mno) {
		this.mno = mno;
	}

	public String getmDid() {
		return did;
	}

	private void setDid(String did) {
		this.did = did;
	}

	public String getSDKVersion() {
		return sdkVersion;
	}

	public String getServerId() {
		return serverId;
	}

	public String getUid() {
		return uid;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	/**
	 * Returns "1" or "0" from FindEmulator, sent as the sim field by fillParam, fillJson and
	 * getIpInfo.
	 */
	public String emulatorStr() {
		return FindEmulator.getInstance().isEmulator() ? "1" : "0";
	}

	private SsjjFNLogManager() {

	}

	/**
	 * Order matters here: the server-time fetch is queued first, FNConfig IDs are copied, prefs
	 * opened, screen, network and device strings stored, APK extra data loaded, then channels
	 * resolved before the open-app log. The screen string is width*height in pixels, for example
	 * 1080*1920.
	 */
	public void logAppOpen(Context context) {
		// Queued on the scheduler, so it returns at once; the queued task reads the context field
		// when it runs, which is assigned a few lines below.
		fetchServerTime();
		fnPlatId = FNConfig.fn_platformId;
		fnPlatTag = FNConfig.fn_platformTag;
		fnGameId = FNConfig.fn_gameId;
		this.context = context;

		pkgName = this.context.getPackageName();

		// Private "info_log" preferences shared by the role, level and online-heartbeat code
		// below.
		infoPrefs = context.getSharedPreferences(infoLogPrefsName,
				Context.MODE_PRIVATE);

		String appVersion = null, screen = null;
		int width = 0, height = 0;

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;

		PackageManager pm = context.getPackageManager();
		try {
			appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			setAppVersion(appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String netName = SsjjFNUtility.getNM(context);
		setNm(netName);

		String MNO = SsjjFNUtility.getMno(context);
		setMno(MNO);

		screen = width + "*" + height;
		setScreen(screen);

		did = SsjjFNUtility.getDeviceId(context);

		setDid(did);
		// Debug output is switched on when a file exists under external storage at the name built
		// by SsjjFNUtility.dd.
		File ddf = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + SsjjFNUtility.dd(""));
		if (ddf.exists()) {
			SsjjFNDebugUtils.openDebug();
		}

		// Must run before initChannel, which reads getApkExtDataStr to let APK extra data override
		// scanned channels.
		loadApkExData();

		// 初始化渠道号
		initChannel(context);

		// Reports the open-app event only after the channel fields are set, because that payload
		// includes channel, channelOld and channelSy.
		logAppOpen();
	}

	public static SsjjFNLogManager getInstance() {
		return instance;
	}

	/**
	 * Stops the three timers and clears shareFetched and initialized; the scheduler and executors
	 * keep running, and a later logSelectServer can start fresh online timers because the fields
	 * are null again.
	 */
	public void release() {
		if (onlineStateTimer != null) {
			onlineStateTimer.cancel();
			onlineStateTimer = null;
		}
		if (onlineUploadTimer != null) {
			onlineUploadTimer.cancel();
			onlineUploadTimer = null;
		}
		if (serverTimeTimer != null) {
			serverTimeTimer.cancel();
			serverTimeTimer = null;
		}

		shareFetched = false;

		SsjjFNDebugUtils.debug(tag, "release now");
		initialized = false;
	}

	/**
	 * Daemon Timer that adds one to serverTime each second after a one-second delay, so serverTime
	 * keeps counting seconds between fetches; each call creates a new timer.
	 */
	private void startServerTimer() {
		serverTimeTimer = new Timer(true);
		serverTimeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				serverTime++;
			}
		}, 1000, 1000);
	}

	/**
	 * GETs the init-info URL with time in seconds and flag set to the lowercase MD5 of that time
	 * string. On the scheduler thread it parses serverTime, the online-log interval in minutes and
	 * the Wi-Fi-only switch, falls back to the device clock in seconds on failure, starts the
	 * ticking timer either way, then fires the server-time callback.
	 */
	private void fetchServerTime() {
		final String url = SsjjFNLang.URL_INIT_INFO;
		final SsjjFNParameters parameters = new SsjjFNParameters();

		String time = String.valueOf(System.currentTimeMillis() / 1000);

		try {

			parameters.add("time", time);
			// Appending "" leaves the string unchanged, so the flag is the MD5 of the time string
			// alone.
			String flag = SsjjFNUtility.md5((new StringBuffer(time).append(""))
					.toString()).toLowerCase();
			parameters.add("flag", flag);

			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					boolean result = false;

					try {
						String info = SsjjFNUtility.openUrl(context, url, "GET",
								parameters);

						// 请求失败
						if (failCode.equals(info) || noNetCode.equals(info)) {

						} else {// 请求成功
							// Any missing key makes getLong or getInt throw, which jumps to the
							// catch branch and the device-clock fallback.
							JSONObject json = new JSONObject(info);
							// 获取服务器时间戳
							serverTimeSec = json.getLong("serverTime");
							// 获取上传游戏在线日志时间间隔,单位分钟
							sendInterval = json
									.getInt("sendIntervalForOnlineLog");
							// 是否开启wifi下上传游戏在线日志
							onlyWifiForOnlineLog = json
									.getInt("sendOnlyWifiForOnlineLog");

							serverTime = serverTimeSec;

						}

						// A -1 or -2 response skips parsing and leaves serverTime as it was, so a
						// positive value here can come from an earlier fetch.
						if (serverTime > 0) {
							LogUtil.i("Get server time success");
							result = true;
							startServerTimer();
						} else {
							LogUtil.i("Get server time fail");
							// Fallback uses the device clock in seconds so eventTime and order-ID
							// times keep the same unit as the server value.
							serverTime = System.currentTimeMillis() / 1000;
							startServerTimer();
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.i("Get server time fail：" + e.getMessage());
						serverTime = System.currentTimeMillis() / 1000;
						startServerTimer();
					}
					// result is "true" whenever serverTime is positive after the branch above, and
					// "false" only on the fallback paths.
					serverTimeParams.put("result", result + "");
					serverTimeParams.put("serverTime", serverTime + "");

                    // Reached on success and failure alike, so a registered listener always gets a
                    // time once the fetch finishes.
                    callbackServerTime();
                }
			}, 0, TimeUnit.SECONDS);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds sim, kts (the APK signature; + "" turns null into "null") and did to a request. On an
	 * oversea platform did is sent as thirteen zeros and the real value goes into dsign after two
	 * passes of SsjjFNUtility.de. Exceptions are swallowed so callers keep building their request.
	 */
	public void fillParam(SsjjFNParameters parameters) {
		try {

			parameters.add("sim", emulatorStr());
			parameters.add("kts", apkSign + "");

			final boolean isOversea = isOverseaPlatform();

			if(!isOversea){
				parameters.add("did", getmDid());
			}
			else{

				// Fixed thirteen-zero value takes the place of the real did; the server receives
				// the real value only in dsign.
				parameters.add("did", "0000000000000");

				String didVal = getmDid();
				String sign = SsjjFNUtility.de(SsjjFNUtility.de(didVal));

				parameters.add("dsign", sign);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same fields as fillParam, written into a JSON payload instead of request parameters, with
	 * the same oversea rule.
	 */
	public void fillJson(JSONObject js) {
		try {
			js.put("sim", emulatorStr());
			js.put("kts", apkSign + "");

			final boolean isOversea = isOverseaPlatform();

			if(!isOversea){
				js.put("did", getmDid());
			}
			else{

				js.put("did", "0000000000000");

				String didVal = getmDid();
				String sign = SsjjFNUtility.de(SsjjFNUtility.de(didVal));

				js.put("dsign", sign);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Select the key names fillSerial writes: FN gives f1/f2, LOG gives sdid/snum.
	 */
	private static final int SERIAL_PARAM_TYPE_FN = 2;
	private static final int SERIAL_PARAM_TYPE_LOG = 1;

	public void fillSS(JSONObject js) {
		fillSerial(js, SERIAL_PARAM_TYPE_FN);
	}

	/**
	 * Writes the cached device-file contents and the trimmed Build.SERIAL into the payload under
	 * the key pair chosen by type. The file is read only on the first call; null contents become
	 * "".
	 */
	private void fillSerial(JSONObject js, int type) {

		if (deviceFileCache == null) {
			String fsv = "";
			try {
				fsv = SsjjFNUtility.readFile(SsjjFNUtility.dd(""));
			} catch (Throwable e) {
				LogUtil.i(e == null ? "" : e.toString());
			}
			deviceFileCache = fsv == null ? "" : fsv.trim();
		}

		// Build.SERIAL can be null, so it is normalised to "" before being written.
		String sv = Build.SERIAL;
		sv = sv == null ? "" : sv.trim();

		try {
			if (type == SERIAL_PARAM_TYPE_LOG) {
				js.put("sdid", deviceFileCache);
				js.put("snum", sv);
			} else {
				js.put("f1", deviceFileCache);
				js.put("f2", sv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the uid reported after login; null becomes "", and postLogData uses this value when
	 * uid is blank.
	 */
	public void setLoginSuccUid(String uid) {
		if (uid == null) {
			uid = "";
		}
		loginSuccUid = uid;
	}

	public String getLoginSuccUid() {
		return loginSuccUid;
	}

	public String getOauthSuccUid(){
		return uid;
	}
	public void setUsername(String username) {
		if (username == null) {
			username = "";
		}
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Stores the uid, forwards it to ReflectInvoker and log2, then sends the login log to
	 * user_login.php. In log2-only mode it flushes FNStat and stops; with a blank log URL it
	 * returns before reaching sendAllLog at the end.
	 */
	public void logLoginFinish(String uid) {
		if (uid == null) {
			uid = "";
		}

		this.uid = uid;

		ReflectInvoker.getInstance().sendStringAlt(uid);

		if (FNLog2Manager.getInstance().isEnableLog2()) {
			FNLog2Manager.getInstance().logLoginFinish(uid);
		}

		// 不需要发送上报1的时候返回，用于上报2
		if (FNLog2Manager.getInstance().isDisableLog1()
				&& FNLog2Manager.getInstance().isEnableLog2()) {
			// Log2-only mode still flushes FNStat here, because the normal path reaches sendAllLog
			// only after queuing the log-1 post.
			FNStat.getInstance().sendAllLog();
			return;
		}

		// A blank log URL disables every log-1 post; the same check guards the other log methods.
		if (isEmpty(getLogUrl())) {
			LogUtil.i("logLoginFinish hw cancel");
			return;
		}

		final String url = getLogUrl() + "user_login.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		final String nUid = uid;
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				JSONObject js = new JSONObject();

				// Time is taken when the task runs, not when the call was made, and goes into both
				// the flag and the time parameter.
				String time = String.valueOf(System.currentTimeMillis() / 1000);

				try {

					js.put("eventId", "0");
					js.put("ip", "0");
					js.put("did", getmDid());
					js.put("appVersion", getAppVersion());
					js.put("sdkVersion", sdkVersion);
					js.put("uid", nUid);
					js.put("nickname", "0");
					js.put("platformId", fnPlatId);
					js.put("gameId", fnGameId);
					js.put("areaId", "0");
					js.put("serverId", "0");
					js.put("os", "android");
					js.put("osVersion", Build.VERSION.RELEASE == null ? ""
							: Build.VERSION.RELEASE);
					js.put("device", Build.MODEL == null ? "" : Build.MODEL);
					js.put("deviceType", "android");
					js.put("screen", getScreen());
					js.put("mno", getMno());
					js.put("nm", getNm());
					js.put("eventTime", String.valueOf(serverTime));
					js.put("roleLevel", "0");
					js.put("channel", channel);
					js.put("channelOld", oldChannel);
					js.put("channelSy", syChannel);
					js.put("pkgName", context == null ? "" : context.getPackageName());
					js.put("username", username);

					fillJson(js);

					fillSerial(js, SERIAL_PARAM_TYPE_LOG);

					// Resets the stored level to "0" at login, so online heartbeats report level 0
					// until a server select, level-up or enter-game writes a new one.
					infoPrefs.edit().putString("roleLevel", "0").commit();

					String data = js.toString();
					parameters.add("time", time);
					// Flag is the lowercase MD5 of the JSON text followed by the time; for time
					// "1234567890" it hashes "{...}1234567890", so the server can check data
					// against time.
					String flag = SsjjFNUtility.md5(
							(new StringBuffer(data).append(time).append(""))
									.toString()).toLowerCase();
					parameters.add("flag", flag);
					parameters.add("data", data);
					SsjjFNDebugUtils
							.debug(tag, "LoginGameLog data: " + data);
					SsjjFNDebugUtils.debug(tag, "md5:" + flag);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even if building the payload threw, sending whatever parameters were added
				// before the exception.
				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);


		FNStat.getInstance().sendAllLog();
	}

	/**
	 * Posts the download-activity log; unlike the event logs it has no log2 gating, no username
	 * and no serial fields.
	 */
	public void downloadActiveLog() {
		if (isEmpty(getLogUrl())) {
			LogUtil.i("downloadActiveLog hw cancel");
			return;
		}

		final String url = getLogUrl() + "download_activity.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				JSONObject js = new JSONObject();

				String time = String.valueOf(System.currentTimeMillis() / 1000);

				try {

					js.put("eventId", "0");
					js.put("ip", "0");
					js.put("did", getmDid());
					js.put("appVersion", getAppVersion());
					js.put("sdkVersion", sdkVersion);
					js.put("platformId", fnPlatId);
					js.put("gameId", fnGameId);
					js.put("areaId", "0");
					js.put("serverId", "0");
					js.put("os", "android");
					js.put("osVersion", Build.VERSION.RELEASE == null ? ""
							: Build.VERSION.RELEASE);
					js.put("device", Build.MODEL == null ? "" : Build.MODEL);
					js.put("deviceType", "android");
					js.put("screen", getScreen());
					js.put("mno", getMno());
					js.put("nm", getNm());
					js.put("eventTime", String.valueOf(serverTime));
					js.put("channel", channel);
					js.put("channelOld", oldChannel);
					js.put("channelSy", syChannel);

					fillJson(js);

					js.put("pkgName", context == null ? "" : context.getPackageName());

					String data = js.toString();

					parameters.add("time", time);
					parameters.add("flag", SsjjFNUtility.md5(
							(new StringBuffer(data).append(time).append(""))
									.toString()).toLowerCase());
					parameters.add("data", data);
				} catch (Exception e) {
				}
				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Fetches remote config through an AsyncTask on the shared executor and hands the raw response
	 * to SsjjFNConfig.parseConfig on the main thread; a failed request passes null.
	 */
	private void fetchConfig(){
		LogUtil.i("start fncfg");
		final long start = System.currentTimeMillis();
		execAsyncTask(new AsyncTask<String, String, String>() {

			private String errMsg = null;

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				String url = SsjjFNLang.URL_CFG;
				SsjjFNParameters parameters = new SsjjFNParameters();
				// Game and platform IDs go raw, while did, nm and both version strings are passed
				// through encodeUrlWord first.
				parameters.add("client_id", fnGameId);
				parameters.add("fnpid", fnPlatId);
				parameters.add("did", SsjjFNUtility.encodeUrlWord(getmDid()));
				parameters.add("nm", SsjjFNUtility.encodeUrlWord(getNm()));
				parameters.add("app_version", SsjjFNUtility.encodeUrlWord(getAppVersion()));
				parameters.add("sdk_version", SsjjFNUtility.encodeUrlWord("3.1.6.7"));
				parameters.add("channel", channel);
				parameters.add("channelSy", syChannel);
				fillParam(parameters);
				parameters.add("pkgName", context == null ? "" : context.getPackageName());
				parameters.add("time", (System.currentTimeMillis() / 1000) + "");
				try{
					result = SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch(Exception e) {
					e.printStackTrace();
					errMsg = e + "";
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// On a failed request the exception text goes to TLog with code 103 before
				// parseConfig receives the null result.
				if(result == null){
					TLog.log(103, errMsg);
				}
				// 保存配置
				SsjjFNConfig.getInstance().parseConfig(result);
				LogUtil.i("fncfg time: " + (System.currentTimeMillis() - start) + "ms\n" + result);

			}

		});
	}

	/**
	 * Uses whatever pool init2 last installed, so tasks started after a re-init go to the new
	 * pool.
	 */
	public static <Params, Progress, Result> void execAsyncTask(
			AsyncTask<Params, Progress, Result> task, Params... params) {
		execAsyncTask(asyncExecutor, task, params);
	}

	/**
	 * Runs an AsyncTask on the given executor where the platform supports executeOnExecutor,
	 * falling back to plain execute() if that call throws.
	 */
	public static <Params, Progress, Result> void execAsyncTask(
			Executor executor, AsyncTask<Params, Progress, Result> task,
			Params... params) {
		// SDK_INT above 10 means executeOnExecutor exists; on older platforms the executor
		// argument is ignored.
		if (Build.VERSION.SDK_INT > 10) {
			try {
				task.executeOnExecutor(executor, params);
			} catch (Throwable t) {
				task.execute(params);
			}
		} else {
			task.execute(params);
		}
	}

	/**
	 * Always fetches config and starts ChannelGetter, ReflectInvoker and FNInfo, even when the
	 * open-app log itself is turned off. Then the force-disable flag, the log2-only mode and a
	 * blank log URL each end the call before the activity_open.php post.
	 */
	public void logAppOpen() {

		// 请求配置
		fetchConfig();

		// 获取渠道
		ChannelGetter.getInstance().init();

		ReflectInvoker.getInstance().invokeNoArgs();
		FNInfo.init();

		// Force-disable returns before the log2 call too, so neither reporting path records the
		// open.
		if (FNLog2Manager.getInstance().isForceDisableOpenAppLog()) {
			LogUtil.i("Force disable open app log.");
			return;
		}

		if (FNLog2Manager.getInstance().isEnableLog2()) {
			FNLog2Manager.getInstance().logAppOpen();
		}

		// 不需要发送上报1的时候返回，用于上报2
		if (FNLog2Manager.getInstance().isDisableLog1()
				&& FNLog2Manager.getInstance().isEnableLog2()) {
			return;
		}

		if (isEmpty(getLogUrl())) {
			LogUtil.i("logAppOpen hw cancel");
			return;
		}

		final String url = getLogUrl() + "activity_open.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				JSONObject js = new JSONObject();

				String time = String.valueOf(System.currentTimeMillis() / 1000);

				try {

					js.put("eventId", "0");
					js.put("ip", "0");
					js.put("did", getmDid());
					js.put("appVersion", getAppVersion());
					js.put("sdkVersion", sdkVersion);
					js.put("platformId", fnPlatId);
					js.put("gameId", fnGameId);
					js.put("areaId", "0");
					js.put("serverId", "0");
					js.put("os", "android");
					js.put("osVersion", Build.VERSION.RELEASE == null ? ""
							: Build.VERSION.RELEASE);
					js.put("device", Build.MODEL == null ? "" : Build.MODEL);
					js.put("deviceType", "android");
					js.put("screen", getScreen());
					js.put("mno", getMno());
					js.put("nm", getNm());
					js.put("eventTime", String.valueOf(serverTime));
					js.put("channel", channel);
					js.put("channelOld", oldChannel);
					js.put("channelSy", syChannel);
					js.put("username", username);

					fillJson(js);

					fillSerial(js, SERIAL_PARAM_TYPE_LOG);

					js.put("pkgName", context == null ? "" : context.getPackageName());

					String data = js.toString();

					LogUtil.i("activityOpenLog data: " + data);

					parameters.add("time", time);
					parameters.add("flag", SsjjFNUtility.md5(
							(new StringBuffer(data).append(time).append(""))
									.toString()).toLowerCase());
					parameters.add("data", data);
				} catch (Exception e) {
				}

				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Writes the marker files under each storage volume, forwards to ReflectInvoker, then posts
	 * activity_before_login.php under the same log2 and URL gates as the other logs.
	 */
	public void logBeforeLogin(){

		// Uses the context field, so before logAppOpen(Context) sets it the marker-file step does
		// nothing.
		createFNPidFiles(context);
		ReflectInvoker.getInstance().invokeNoArgsAlt();
		// The return value is discarded here; the gating check below calls isEnableLog2 again.
		FNLog2Manager.getInstance().isEnableLog2();

		// 不需要发送上报1的时候返回，用于上报2
		if (FNLog2Manager.getInstance().isDisableLog1()
				&& FNLog2Manager.getInstance().isEnableLog2()) {
			return;
		}

		if (isEmpty(getLogUrl())) {
			LogUtil.i("logBeforeLogin hw cancel");
			return;
		}

		final String url = getLogUrl() + "activity_before_login.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				JSONObject js = new JSONObject();

				String time = String.valueOf(System.currentTimeMillis() / 1000);

				try {

					js.put("eventId", "0");
					js.put("ip", "0");
					js.put("did", getmDid());
					js.put("appVersion", getAppVersion());
					js.put("sdkVersion", sdkVersion);
					js.put("platformId", fnPlatId);
					js.put("gameId", fnGameId);
					js.put("areaId", "0");
					js.put("serverId", "0");
					js.put("os", "android");
					js.put("osVersion", Build.VERSION.RELEASE == null ? ""
							: Build.VERSION.RELEASE);
					js.put("device", Build.MODEL == null ? "" : Build.MODEL);
					js.put("deviceType", "android");
					js.put("screen", getScreen());
					js.put("mno", getMno());
					js.put("nm", getNm());
					js.put("eventTime", String.valueOf(serverTime));
					js.put("channel", channel);
					js.put("channelOld", oldChannel);
					js.put("channelSy", syChannel);
					js.put("username", username);

					fillJson(js);

					fillSerial(js, SERIAL_PARAM_TYPE_LOG);

					js.put("pkgName", context == null ? "" : context.getPackageName());

					String data = js.toString();

					LogUtil.i("activityBeforeLoginLog data: " + data);

					parameters.add("time", time);
					parameters.add("flag", SsjjFNUtility.md5(
							(new StringBuffer(data).append(time).append(""))
									.toString()).toLowerCase());
					parameters.add("data", data);
				} catch (Exception e) {
				}

				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);

	}

	/**
	 * Posts the small download-activity log with the same fields as downloadActiveLog and likewise
	 * no log2 gating.
	 */
	public void downloadActiveSmallLog(){
		if (isEmpty(getLogUrl())) {
			LogUtil.i("downloadActiveSmallLog hw cancel");
			return;
		}

		final String url = getLogUrl() + "download_activity_small.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				JSONObject js = new JSONObject();

				String time = String.valueOf(System.currentTimeMillis() / 1000);

				try {

					js.put("eventId", "0");
					js.put("ip", "0");
					js.put("did", getmDid());
					js.put("appVersion", getAppVersion());
					js.put("sdkVersion", sdkVersion);
					js.put("platformId", fnPlatId);
					js.put("gameId", fnGameId);
					js.put("areaId", "0");
					js.put("serverId", "0");
					js.put("os", "android");
					js.put("osVersion", Build.VERSION.RELEASE == null ? ""
							: Build.VERSION.RELEASE);
					js.put("device", Build.MODEL == null ? "" : Build.MODEL);
					js.put("deviceType", "android");
					js.put("screen", getScreen());
					js.put("mno", getMno());
					js.put("nm", getNm());
					js.put("eventTime", String.valueOf(serverTime));
					js.put("channel", channel);
					js.put("channelOld", oldChannel);
					js.put("channelSy", syChannel);

					fillJson(js);

					js.put("pkgName", context == null ? "" : context.getPackageName());

					String data = js.toString();

					parameters.add("time", time);
					parameters.add("flag", SsjjFNUtility.md5(
							(new StringBuffer(data).append(time).append(""))
									.toString()).toLowerCase());
					parameters.add("data", data);
				} catch (Exception e) {
				}
				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Stores serverId for later logs and tlog, forwards to ReflectInvoker and log2, posts
	 * user_server_login.php and starts the online timers. A blank log URL returns before the
	 * timers start, while log2-only mode starts them and skips the post.
	 */
	public void logSelectServer(final String roleLevel, final String uid,
			final String nickname, final String serverId) {
		// Stored before any gating, so logEnterGame, logUserOnline and postLogData see this server
		// even when the post is skipped.
		this.serverId = serverId;
		ReflectInvoker.getInstance().sendFourStrings(roleLevel, uid, nickname,
				serverId);
		if (FNLog2Manager.getInstance().isEnableLog2()) {
			FNLog2Manager.getInstance().logSelectServer(roleLevel, uid,
					nickname, serverId);
		}

		// 不需要发送上报1的时候返回，用于上报2
		if (FNLog2Manager.getInstance().isDisableLog1()
				&& FNLog2Manager.getInstance().isEnableLog2()) {
			// Heartbeats still run in log2-only mode because logUserOnline forwards each batch to
			// ReflectInvoker before its own gating.
			startOnlineTimers();
			return;
		}

		if (isEmpty(getLogUrl())) {
			LogUtil.i("logSelectServer hw cancel");
			return;
		}

		final String url = getLogUrl() + "user_server_login.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				JSONObject js = new JSONObject();

				String time = String.valueOf(System.currentTimeMillis() / 1000);

				try {

					js.put("eventId", "0");
					js.put("ip", "0");
					js.put("did", getmDid());
					js.put("appVersion", getAppVersion());
					js.put("sdkVersion", sdkVersion);
					js.put("uid", uid);
					js.put("nickname", nickname);
					js.put("platformId", fnPlatId);
					js.put("gameId", fnGameId);
					js.put("areaId", "0");
					js.put("serverId", serverId);
					js.put("os", "android");
					js.put("osVersion", Build.VERSION.RELEASE == null ? ""
							: Build.VERSION.RELEASE);
					js.put("device", Build.MODEL == null ? "" : Build.MODEL);
					js.put("deviceType", "android");
					js.put("screen", getScreen());
					js.put("mno", getMno());
					js.put("nm", getNm());
					js.put("eventTime", String.valueOf(serverTime));
					js.put("roleLevel", roleLevel);
					js.put("channel", channel);
					js.put("channelOld", oldChannel);
					js.put("channelSy", syChannel);
					js.put("username", username);

					fillJson(js);

					fillSerial(js, SERIAL_PARAM_TYPE_LOG);

					js.put("pkgName", context == null ? "" : context.getPackageName());

					// The level saved here is the level the heartbeat timer records from now on.
					infoPrefs.edit().putString("roleLevel", roleLevel).commit();

					String data = js.toString();

					LogUtil.i("loginServerLog data: " + data);

					parameters.add("time", time);
					parameters.add("flag", SsjjFNUtility.md5(
							(new StringBuffer(data).append(time).append(""))
									.toString()).toLowerCase());
					parameters.add("data", data);
				} catch (Exception e) {
				}

				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);

		// Called on every server select, but startOnlineTimers only creates timers whose fields
		// are null, so repeated selects do not stack them.
		startOnlineTimers();
	}

	/**
	 * Starts two daemon timers once: one appends a heartbeat entry to onlineData every five
	 * minutes, the other uploads the buffer through logUserOnline. Each timer reads infoPrefs, so
	 * logAppOpen(Context) must have run.
	 */
	private void startOnlineTimers() {
		// State timer fires at once and then every 300000 ms (five minutes).
		if (onlineStateTimer == null) {
			onlineStateTimer = new Timer(true);
			onlineStateTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					String roleLevel = infoPrefs.getString("roleLevel", "");
					// Entry is level_bucket, with the bucket being serverTime rounded down to a
					// multiple of 300 seconds; serverTime 1234567899 at level 12 gives 1234567899
					// % 300 = 99, so the entry is "12_1234567800".
					String info = roleLevel
							+ "_"
							+ ((serverTime) - ((serverTime) % ((long) (5 * 60))));
					String infos = infoPrefs.getString("onlineData", "");
					StringBuffer sb = new StringBuffer(infos);
					SsjjFNDebugUtils.debug(tag, "tempOnlineData:"
							+ sb.equals("") + "  sb：" + sb.length() + " sb:"
							+ sb.toString() + " date:"
							+ new Date(serverTime - serverTime % (5 * 60 * 1000L)));
					// Entries are joined with "*", so the buffer grows until a successful upload
					// clears it.
					if (sb.length() != 0) {
						sb.append("*");
					}
					sb.append(info);
					infoPrefs.edit().putString("onlineData", sb.toString())
							.commit();
				}
			}, 0, 300000);
		}

		// Upload timer waits 2 s, then repeats every sendInterval minutes as read now; the default
		// 5 gives 300000 ms, and Timer rejects a period of zero or less.
		if (onlineUploadTimer == null) {
			onlineUploadTimer = new Timer(true);
			onlineUploadTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					String tempOnlineData = infoPrefs.getString("onlineData", "");
					SsjjFNDebugUtils.debug(tag, "tempOnlineData 2:" + tempOnlineData);
					// Uploads only with a network; with the Wi-Fi-only switch set, getNm() must
					// equal "wifi" in any case, otherwise the buffer keeps growing.
					if (SsjjFNUtility.checkNet(context)) {
						if (onlyWifiForOnlineLog == 0) {
							logUserOnline(tempOnlineData);
						} else {
							if ("wifi".equals(getNm().toLowerCase())) {
								logUserOnline(tempOnlineData);
							}
						}
					}
				}
			}, 2000, sendInterval * 1000 * 60);
		}
	}

	/**
	 * Posts user_create_role.php with the role name, uid and server, plus the roleId left by the
	 * last logEnterGame. The payload is built on the caller's thread and only the request goes to
	 * the scheduler.
	 */
	public void logCreateRole(final String roleName, final String uid,
			final String serverId) {
		ReflectInvoker.getInstance()
				.sendThreeStrings(roleName, uid, serverId);

		if (FNLog2Manager.getInstance().isEnableLog2()) {
			FNLog2Manager.getInstance().logCreateRole(roleName, uid, serverId);
		}

		// 不需要发送上报1的时候返回，用于上报2
		if (FNLog2Manager.getInstance().isDisableLog1()
				&& FNLog2Manager.getInstance().isEnableLog2()) {
			return;
		}

		if (isEmpty(getLogUrl())) {
			LogUtil.i("logCreateRole hw cancel");
			return;
		}

		final String url = getLogUrl() + "user_create_role.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		// Built before scheduling, so eventTime and the flag time are fixed at the call rather
		// than when the post runs.
		JSONObject js = new JSONObject();

		String time = String.valueOf(System.currentTimeMillis() / 1000);

		try {

			js.put("eventId", "0");
			js.put("ip", "0");
			js.put("did", getmDid());
			js.put("appVersion", getAppVersion());
			js.put("sdkVersion", sdkVersion);
			js.put("uid", uid);
			js.put("nickname", "0");
			js.put("platformId", fnPlatId);
			js.put("gameId", fnGameId);
			js.put("areaId", "0");
			js.put("serverId", serverId);
			js.put("os", "android");
			js.put("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			js.put("device", Build.MODEL == null ? "" : Build.MODEL);
			js.put("deviceType", "android");
			js.put("screen", getScreen());
			js.put("mno", getMno());
			js.put("nm", getNm());
			js.put("eventTime", String.valueOf(serverTime));
			js.put("roleName", roleName);
			js.put("channel", channel);
			js.put("channelOld", oldChannel);
			js.put("channelSy", syChannel);
			js.put("username", username);

			fillJson(js);

			fillSerial(js, SERIAL_PARAM_TYPE_LOG);

			js.put("pkgName", context == null ? "" : context.getPackageName());

			// roleId comes from the field set by logEnterGame, not from a parameter; before any
			// enter-game call it is "".
			js.put("roleId", roleId == null ? "" : roleId);

			String data = js.toString();

			LogUtil.i("CreatRoleLog data: " + data);

			parameters.add("time", time);
			parameters.add("flag", SsjjFNUtility.md5(
					(new StringBuffer(data).append(time).append("")).toString())
					.toLowerCase());
			parameters.add("data", data);
		} catch (Exception e) {
		}

		// Sends whatever parameters were added, even if building the payload threw part-way.
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Posts role_level.php and stores the new level for heartbeats; there is no per-event log2
	 * call, only the log2-only gate.
	 */
	public void logRoleLevel(final String roleLevel, final String uid,
			final String serverId) {
		ReflectInvoker.getInstance().sendThreeStringsAlt(roleLevel, uid,
				serverId);
		// The result is discarded; the gating check below calls isEnableLog2 again.
		FNLog2Manager.getInstance().isEnableLog2();

		// 不需要发送上报1的时候返回，用于上报2
		if (FNLog2Manager.getInstance().isDisableLog1()
				&& FNLog2Manager.getInstance().isEnableLog2()) {
			return;
		}

		if (isEmpty(getLogUrl())) {
			LogUtil.i("logRoleLevel hw cancel");
			return;
		}

		final String url = getLogUrl() + "role_level.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		JSONObject js = new JSONObject();

		String time = String.valueOf(System.currentTimeMillis() / 1000);

		try {

			js.put("eventId", "0");
			js.put("ip", "0");
			js.put("did", getmDid());
			js.put("appVersion", getAppVersion());
			js.put("sdkVersion", sdkVersion);
			js.put("uid", uid);
			js.put("nickname", "0");
			js.put("platformId", fnPlatId);
			js.put("gameId", fnGameId);
			js.put("areaId", "0");
			js.put("serverId", serverId);
			js.put("os", "android");
			js.put("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			js.put("device", Build.MODEL == null ? "" : Build.MODEL);
			js.put("deviceType", "android");
			js.put("screen", getScreen());
			js.put("mno", getMno());
			js.put("nm", getNm());
			js.put("eventTime", String.valueOf(serverTime));
			js.put("roleLevel", roleLevel);
			js.put("channel", channel);
			js.put("channelOld", oldChannel);
			js.put("channelSy", syChannel);
			js.put("username", username);

			fillJson(js);

			fillSerial(js, SERIAL_PARAM_TYPE_LOG);

			js.put("pkgName", context == null ? "" : context.getPackageName());

			// Saved inside the try block, so the heartbeat level updates only when the payload was
			// built up to this point.
			infoPrefs.edit().putString("roleLevel", roleLevel).commit();

			String data = js.toString();

			SsjjFNDebugUtils.debug(tag, "RoleLevelLog data: " + data);

			parameters.add("time", time);
			parameters.add("flag", SsjjFNUtility.md5(
					(new StringBuffer(data).append(time).append("")).toString())
					.toLowerCase());
			parameters.add("data", data);
		} catch (Exception e) {
		}

		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Forwards to ReflectInvoker, stores roleId and roleName, keeps an earlier serverId and posts
	 * to the enter-game URL with no log2 or blank-URL gating. It also saves the level for
	 * heartbeats.
	 */
	public void logEnterGame(final String roleId, final String roleName,
			final String roleLv, final String serverId,
			final String serverName) {
		ReflectInvoker.getInstance().sendFiveStrings(roleId, roleName, roleLv,
				serverId, serverName);
		this.roleId = roleId;
		this.roleName = roleName;
		// A serverId already set by logSelectServer wins; this one is kept only when none was
		// stored.
		if (isEmpty(this.serverId)) {
			this.serverId = serverId;
		}

		// Uses its own URL constant rather than getLogUrl(), so a blank log URL does not stop this
		// post.
		String enterGameUrl = SsjjFNLang.URL_ENTER_GAME;
		final String url = enterGameUrl;
		final SsjjFNParameters parameters = new SsjjFNParameters();
		JSONObject js = new JSONObject();

		String time = String.valueOf(System.currentTimeMillis() / 1000);

		try {

			js.put("uid", uid);
			js.put("roleId", roleId);
			js.put("roleName", roleName);
			js.put("roleLevel", roleLv);
			js.put("serverName", serverName);
			js.put("serverId", serverId);

			js.put("fnpid", FNConfig.fn_platformId);
			js.put("", fnPlatId);

			js.put("eventId", "0");
			js.put("ip", "0");
			js.put("nickname", "0");
			js.put("did", getmDid());
			js.put("appVersion", getAppVersion());
			js.put("sdkVersion", sdkVersion);
			js.put("platformId", fnPlatId);
			js.put("gameId", fnGameId);
			js.put("areaId", "0");
			js.put("os", "android");
			js.put("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			js.put("device", Build.MODEL == null ? "" : Build.MODEL);
			js.put("deviceType", "android");
			js.put("screen", getScreen());
			js.put("mno", getMno());
			js.put("nm", getNm());
			js.put("eventTime", String.valueOf(serverTime));
			js.put("channel", channel);
			js.put("channelOld", oldChannel);
			js.put("channelSy", syChannel);
			js.put("username", username);

			fillJson(js);

			fillSerial(js, SERIAL_PARAM_TYPE_LOG);

			js.put("pkgName", context == null ? "" : context.getPackageName());

			// Heartbeat entries will report this level from the next five-minute tick.
			infoPrefs.edit().putString("roleLevel", roleLv).commit();

			String data = js.toString();

			SsjjFNDebugUtils.debug(tag, "RoleLevelLog data: " + data);

			parameters.add("time", time);
			parameters.add("flag", SsjjFNUtility.md5(
					(new StringBuffer(data).append(time).append("")).toString())
					.toLowerCase());
			parameters.add("data", data);
		} catch (Exception e) {
		}

		// The request alone runs on the scheduler; the payload was fixed at call time.
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				try {
					SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Sends the accumulated heartbeat string with the stored uid and serverId, and clears the
	 * buffer only when the server answers exactly "1". Any other answer or an error leaves the
	 * entries to go out with the next upload.
	 */
	public void logUserOnline(final String onlineData) {
		// URL is built before the gates, but the blank-URL check below still returns before any
		// request.
		final String url = getLogUrl() + "user_online.php";
		ReflectInvoker.getInstance().sendThreeStringsB(onlineData, uid,
				serverId);

		FNLog2Manager.getInstance().isEnableLog2();

		// 不需要发送上报1的时候返回，用于上报2
		if (FNLog2Manager.getInstance().isDisableLog1()
				&& FNLog2Manager.getInstance().isEnableLog2()) {
			return;
		}

		if (isEmpty(getLogUrl())) {
			LogUtil.i("logUserOnline hw cancel");
			return;
		}

		final SsjjFNParameters parameters = new SsjjFNParameters();
		JSONObject js = new JSONObject();

		String time = String.valueOf(System.currentTimeMillis() / 1000);

		try {

			js.put("eventId", "0");
			js.put("ip", "0");
			js.put("did", getmDid());
			js.put("appVersion", getAppVersion());
			js.put("sdkVersion", sdkVersion);
			js.put("uid", uid);
			js.put("nickname", "0");
			js.put("platformId", fnPlatId);
			js.put("gameId", fnGameId);
			js.put("areaId", "0");
			js.put("serverId", serverId);
			js.put("os", "android");
			js.put("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			js.put("device", Build.MODEL == null ? "" : Build.MODEL);
			js.put("deviceType", "android");
			js.put("screen", getScreen());
			js.put("mno", getMno());
			js.put("nm", getNm());
			js.put("eventTime", String.valueOf(serverTime));
			js.put("onlineData", onlineData);
			js.put("channel", channel);
			js.put("channelOld", oldChannel);
			js.put("channelSy", syChannel);
			js.put("username", username);

			fillJson(js);

			// onlineState is sent as a number, not a string like the other fields.
			js.put("onlineState", onlineState);

			js.put("pkgName", context == null ? "" : context.getPackageName());

			String data = js.toString();

			LogUtil.i("logUserOnline: " + data);

			parameters.add("time", time);
			parameters.add("flag", SsjjFNUtility.md5(
					(new StringBuffer(data).append(time).append("")).toString())
					.toLowerCase());
			parameters.add("data", data);
		} catch (Exception e) {
		}

		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				try {
					String info = SsjjFNUtility.openUrl(context, url, "GET",
							parameters);
					LogUtil.i("logUserOnline ret: " + info);
					// Only an exact "1" clears the buffer; other answers keep every entry for the
					// next upload.
					if (successCode.equals(info)) {
						infoPrefs.edit().putString("onlineData", "").commit();
					}
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Returns the order ID stored by the most recent getOrderId or getOrderIdSpecial call, or null
	 * before any such call.
	 */
	public String getLastOrderIdAndClearForDJCZ() {
		return this.lastOrderId;
	}

	private String lastOrderId = null;

	/**
	 * Shortcut that passes fixed values: role level "1", vip level "0", goods "1", count "0", pay
	 * way "1", nickname "0", area "1".
	 */
	public void getOrderId(String uid, String serverId, String money,
			String exInfo, SsjjFNOrderListener listener) {
		getOrderId("1", "0", money, "1", "0", "1", uid, "0", "1", serverId,
				exInfo, listener);
	}

	/**
	 * Makes an order ID locally, gives the listener orderId_serverId at once through onCompleted,
	 * then sends the order to the server in the background. The server response is only logged;
	 * only a network exception reaches the listener, as the timeout error, after onCompleted has
	 * already run.
	 */
	public void getOrderId(String roleLv, String vipLv, String moneyCount,
			String props, String propsCount, String payWay, String uid,
			String nickname, String areaId, String severId, String outInfo,
			SsjjFNOrderListener listener) {

		final SsjjFNOrderListener orderListener = new SsjjFNOrderListenerImpl(
				listener);

		String url = SsjjFNLang.URL_ORDER;

		// Time base is serverTime converted to milliseconds when known, else the device clock in
		// milliseconds.
		String gameOrderId = SsjjFNUtility
				.createOrderId(serverTime > 0 ? serverTime * 1000 : System
						.currentTimeMillis());

		// Platform "59" keeps the ID minus its first four and last four characters, so the ID must
		// be longer than eight characters.
		if (fnPlatId.equals("59")) {
			gameOrderId = gameOrderId.substring(4, gameOrderId.length() - 4);
		}
		this.lastOrderId = gameOrderId;

		Bundle b = new Bundle();
		// Listener receives the ID joined to the server with "_", for example "ABC123_7" for
		// server 7.
		String callbackOrderId = gameOrderId + "_" + severId;
		b.putString("orderId", callbackOrderId);

		SsjjFNDebugUtils.debug(tag, "gameOrderId: " + callbackOrderId);

		// Runs on the caller's thread before any request is sent.
		orderListener.onCompleted(b);

		final SsjjFNParameters parameters = new SsjjFNParameters();

		try {
			System.out.println("GAME ID UC" + fnGameId);
			parameters.add("gameId", fnGameId);
			parameters.add("serverId", severId);
			parameters.add("platformId", fnPlatId);
			parameters.add("areaId", areaId);
			parameters.add("uid", uid);
			parameters.add("nickname", nickname);
			parameters.add("did", getmDid());
			parameters.add("appVersion", getAppVersion());
			parameters.add("sdkVersion", sdkVersion);
			parameters.add("os", "android");
			parameters.add("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
			parameters.add("deviceType", "android");
			parameters.add("screen", getScreen());
			parameters.add("mno", getMno());
			parameters.add("nm", getNm());
			parameters.add("roleLevel", roleLv);
			parameters.add("before", vipLv);
			parameters.add("rmbCount", moneyCount);
			parameters.add("goodsId", props);
			parameters.add("goodsCount", propsCount);
			parameters.add("payType", payWay);
			parameters.add("orderId", gameOrderId);
			// extraInfo is orderId_serverId_uid followed by "SSJJ" and the caller's text, for
			// example "ABC123_7_u1SSJJx".
			parameters.add("extraInfo", new StringBuilder(gameOrderId).append(
					"_").append(severId).append("_").append(uid).append("SSJJ")
					.append(outInfo).toString());

			parameters.add("channel", channel);
			parameters.add("channelOld", oldChannel);
			parameters.add("channelSy", syChannel);
			fillParam(parameters);
			parameters.add("pkgName", context == null ? "" : context.getPackageName());

		} catch (Exception e) {
		}

		final String paramUrl = url;

		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					String result = SsjjFNUtility.openUrl(context, paramUrl,
							"GET", parameters);

					SsjjFNDebugUtils.debug(tag, "result: " + result);
				} catch (SsjjFNException e) {
					// Any openUrl exception becomes the fixed timeout error, with its own message
					// dropped.
					SsjjFNException e2 = new SsjjFNException(timeoutErrorMsg,
							timeoutErrorCode);
					orderListener.onException(e2);
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Returns a locally made order ID at once, but the listener waits for the server: a response
	 * with exactly one key yields the server's orderId plus "_" and the product's serverId. Any
	 * other response is read for error_code and error, and parse failures become the timeout
	 * error.
	 */
	public String getOrderId(final SsjjFNProduct product, String outInfo,
			SsjjFNOrderListener listener) {

		final SsjjFNOrderListenerImpl orderListener = new SsjjFNOrderListenerImpl(
				listener);

		String url = SsjjFNLang.URL_ORDER;

		// Same local ID rule as the other overload, including the platform "59" trim below.
		String gameOrderId = SsjjFNUtility
				.createOrderId(serverTime > 0 ? serverTime * 1000 : System
						.currentTimeMillis());

		if (fnPlatId.equals("59")) {
			gameOrderId = gameOrderId.substring(4, gameOrderId.length() - 4);
		}
		this.lastOrderId = gameOrderId;

		final SsjjFNParameters parameters = new SsjjFNParameters();

		try {
			System.out.println("GAME ID UC" + fnGameId);
			parameters.add("gameId", fnGameId);
			parameters.add("serverId", product.serverId);
			parameters.add("platformId", fnPlatId);
			parameters.add("areaId", "1");
			parameters.add("uid", product.uid);
			parameters.add("nickname", "0");
			parameters.add("did", getmDid());
			parameters.add("appVersion", getAppVersion());
			parameters.add("sdkVersion", sdkVersion);
			parameters.add("os", "android");
			parameters.add("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
			parameters.add("deviceType", "android");
			parameters.add("screen", getScreen());
			parameters.add("mno", getMno());
			parameters.add("nm", getNm());
			parameters.add("roleLevel", product.level);
			parameters.add("before", "0");
			parameters.add("rmbCount", product.price);
			parameters.add("goodsId", "0");
			parameters.add("goodsCount", product.productCount);
			parameters.add("payType", "1");
			parameters.add("orderId", gameOrderId);
			parameters.add("extraInformation", outInfo);

			parameters.add("channel", channel);
			parameters.add("channelOld", oldChannel);
			parameters.add("channelSy", syChannel);
			fillParam(parameters);
			parameters.add("pkgName", context == null ? "" : context.getPackageName());

		} catch (Exception e) {
		}

		final String paramUrl = url;

		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					String result = SsjjFNUtility.openUrl(context, paramUrl,
							"GET", parameters);

					SsjjFNDebugUtils.debug(tag, "result: " + result);

					try {
						JSONObject json = new JSONObject(result);
						// Exactly one key counts as success; a response with orderId plus any
						// other key goes to the error branch.
						if (json != null && json.length() == 1) {
							String gameOrderId = json.getString("orderId") + "_"
									+ product.serverId;
							Bundle b2 = new Bundle();
							b2.putString("orderId", gameOrderId);
							orderListener.onCompleted(b2);
						} else {
							// A missing error_code or error throws JSONException, which the catch
							// below turns into the timeout error.
							int errorCode = json.getInt("error_code");
							String errorMsg = json.getString("error");
							SsjjFNException e = new SsjjFNException(errorMsg,
									errorCode);
							orderListener.onException(e);
						}
					} catch (JSONException e) {
						SsjjFNException e2 = new SsjjFNException(
								timeoutErrorMsg, timeoutErrorCode);
						orderListener.onException(e2);
						e.printStackTrace();
					}
				} catch (SsjjFNException e) {
					SsjjFNException e2 = new SsjjFNException(timeoutErrorMsg,
							timeoutErrorCode);
					orderListener.onException(e2);
					e.printStackTrace();
				}
			}
		}, 0, TimeUnit.SECONDS);

		// The ID returned here is the local one, which can differ from the server orderId the
		// listener receives.
		return gameOrderId;
	}

	/**
	 * Shortcut that passes the same fixed defaults as the short getOrderId.
	 */
	public void getOrderIdSpecial(String uid, String serverId,
			String moneyCount, String exInfo, SsjjFNOrderListener listener) {
		getOrderIdSpecial("1", "0", moneyCount, "1", "0", "1", uid, "0", "1",
				serverId, exInfo, listener);
	}

	/**
	 * Sends the order to the special-order URL, including the caller's ext text, and hands the raw
	 * server response to onCompleted under "result" without parsing. Unlike getOrderId, nothing
	 * reaches the listener before the request finishes.
	 */
	public void getOrderIdSpecial(String roleLv, String vipLv,
			String moneyAccount, String props, String propsNum, String payWay,
			String uid, String nickname, String areaId, String serverId,
			String exInfo, SsjjFNOrderListener listener) {

		final SsjjFNOrderListener orderListener = new SsjjFNOrderListenerImpl(
				listener);

		// Same local ID rule and platform "59" trim as getOrderId.
		String url = SsjjFNLang.URL_ORDER_SPECIAL;

		String gameOrderId = SsjjFNUtility
				.createOrderId(serverTime > 0 ? serverTime * 1000 : System
						.currentTimeMillis());

		if (fnPlatId.equals("59")) {
			gameOrderId = gameOrderId.substring(4, gameOrderId.length() - 4);
		}

		this.lastOrderId = gameOrderId;

		final SsjjFNParameters parameters = new SsjjFNParameters();

		try {

			parameters.add("ext", exInfo);
			parameters.add("gameId", fnGameId);
			parameters.add("serverId", serverId);
			parameters.add("platformId", fnPlatId);
			parameters.add("areaId", areaId);
			parameters.add("uid", uid);
			parameters.add("nickname", nickname);
			parameters.add("did", getmDid());
			parameters.add("appVersion", getAppVersion());
			parameters.add("sdkVersion", sdkVersion);
			parameters.add("os", "android");
			parameters.add("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
			parameters.add("deviceType", "android");
			parameters.add("screen", getScreen());
			parameters.add("mno", getMno());
			parameters.add("nm", getNm());
			parameters.add("roleLevel", roleLv);
			parameters.add("before", vipLv);
			parameters.add("rmbCount", moneyAccount);
			parameters.add("goodsId", props);
			parameters.add("goodsCount", propsNum);
			parameters.add("payType", payWay);
			parameters.add("orderId", gameOrderId);

			parameters.add("channel", channel);
			parameters.add("channelOld", oldChannel);
			parameters.add("channelSy", syChannel);
			fillParam(parameters);
			parameters.add("pkgName", context == null ? "" : context.getPackageName());

		} catch (Exception e) {
		}

		final String paramUrl = url;

		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					String result = SsjjFNUtility.openUrl(context, paramUrl,
							"GET", parameters);
					LogUtil.i("getOrderIdSpecial = " + result);
					// Raw response goes to the listener unparsed, so the caller must read any
					// error in it.
					Bundle b2 = new Bundle();
					b2.putString("result", result);
					orderListener.onCompleted(b2);

				} catch (SsjjFNException e) {
					SsjjFNException e2 = new SsjjFNException(timeoutErrorMsg,
							timeoutErrorCode);
					orderListener.onException(e2);
					e.printStackTrace();
				}

			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Adds uid, orderId, callback_info and serverId to the caller's parameters object and polls
	 * the given URL every 20 s, starting now, for up to six tries.
	 */
	public void checkOrderSpecial(String uid, String orderId,
			String callbackInfo, String serverId, SsjjFNParameters parameters,
			String url, final CheckOrderListener listener) {

		// Writes into the caller's object, so reusing it for another check would add these keys a
		// second time.
		parameters.add("uid", uid);
		parameters.add("orderId", orderId);
		parameters.add("callback_info", callbackInfo);
		parameters.add("serverId", serverId);
		Log.i("fnsdk", "fnsdk: checkOrderSpecial");

		// Non-daemon timer, cancelled by the task on success or after the last try.
		Timer t = new Timer();
		final TimerTask tt = new OrderCheckTask(context, url, "GET", parameters, t, listener);
		// 每 20 秒查询一次，最多 6 次
		t.schedule(tt, 0, 20 * 1000);
	}

	/**
	 * One poll per timer tick: a response whose ret is "0" cancels the timer and posts onSuccess
	 * to the UI thread. The context passed in is cast to Activity for runOnUiThread, so the
	 * manager's context must be an Activity or construction throws ClassCastException.
	 */
	private static class OrderCheckTask extends TimerTask {
		Activity activity;
		String url;
		String method;
		SsjjFNParameters parameters;
		Timer timer;
		CheckOrderListener listener;
		/**
		 * Counted down before each request, so the ticks leave 5, 4, 3, 2, 1, 0 and the sixth try
		 * is the last.
		 */
		int remainingTries = 6;

		OrderCheckTask(Context activity, String url, String method,
					   SsjjFNParameters parameters, Timer t, CheckOrderListener l) {
			this.activity = ((Activity) activity);
			this.url = url;
			this.method = method;
			this.parameters = parameters;
			timer = t;
			listener = l;
		}

		@Override
		public void run() {
			remainingTries--;
			try {
				Log.i("fnsdk", "fnsdk: checkOrderSpecial start...");
				String response = SsjjFNUtility.openUrl(this.activity, this.url,
						this.method, this.parameters);
				try {
					JSONObject obj = new JSONObject(response);
					// ret must be present and equal the string "0"; a numeric 0 also matches,
					// since getString turns it into "0".
					if ((obj.has("ret")) && ("0".equals(obj.getString("ret"))))
					{
						Log.i("fnsdk", "fnsdk: checkOrderSpecial ok...");
						timer.cancel();
						(this.activity).runOnUiThread(new Thread() {

							@Override
							public void run() {
								listener.onSuccess();
							}

						});
					} else {
						Log.i("fnsdk", "fnsdk: checkOrderSpecial ret: " + response);
						// onFail is posted only when the last try gets a parseable response that
						// is not success; a network or parse error on the last try ends polling
						// with no callback.
						if (remainingTries <= 0)
						{
							(this.activity).runOnUiThread(new Thread() {

								@Override
								public void run() {
									listener.onFail();
								}

							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (SsjjFNException e1) {
				e1.printStackTrace();
			}
			// Cancels after the sixth try whatever that try returned.
			if (remainingTries <= 0) {
				timer.cancel();
			}

		}
	}

	/**
	 * Outcome of invokePayNotifyUrl, delivered on the main thread through onPostExecute.
	 */
	public static interface PayNotifyUrlListener {
		void onSucceed();

		void onFailed(int code, String msg);
	}

	/**
	 * Calls the URL up to retry times (at least once) on the shared executor, stopping at the
	 * first response whose JSON ret is 0, then reports on the main thread. With retry 3 and
	 * retryInterval 1000 ms, three failures mean three requests and about 3 s of sleep.
	 */
	public static void invokePayNotifyUrl(final Context context, final int retry,
			final int retryInterval, final String url,
			final SsjjFNParameters parameters, final PayNotifyUrlListener listener) {
		execAsyncTask(new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				String rs = "";
				int rq = 0;
				// A retry of 0 or less still makes one attempt.
				int maxAttempt = retry < 1 ? 1 : retry;
				while (rq < maxAttempt) {
					rq++;
					try {
						rs = SsjjFNUtility.openUrl(context, url, "GET", parameters);
						JSONObject json = new JSONObject(rs);
						int ret = -99;
						if (json.has("ret")) {
							ret = json.getInt("ret");
						}
						if (ret == 0) {
							return rs;
						}
					} catch (Exception e) {
						rs = e.getMessage();
						e.printStackTrace();
					}
					// The sleep also follows the final failed attempt, delaying the result by one
					// more interval.
					if (retryInterval > 0) {
						try {
							Thread.sleep(retryInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// After all attempts fail this is the last response body or the last exception
				// message, which onPostExecute reads again.
				return rs;
			}

			@Override
			protected void onPostExecute(String result) {
				// 结果处理
				int ret = -99;
				String msg = "";
				try {
					// Parses again to pick the outcome; a missing ret stays -99 and counts as
					// failure.
					JSONObject json = new JSONObject(result);
					if (json.has("ret")) {
						ret = json.getInt("ret");
					}
					if (json.has("msg")) {
						msg = json.getString("msg");
					}
				} catch (JSONException e) {
					// Non-JSON text, such as an exception message, becomes the failure message
					// with code -99.
					msg = result;
				}
				// 结果
				if (ret == 0) {
					listener.onSucceed();
				} else {
					listener.onFailed(ret, msg + "");
				}

			}

		});
	}

	/**
	 * Result of checkOrderSpecial polling, posted on the UI thread.
	 */
	public static interface CheckOrderListener {
		void onSuccess();

		void onFail();
	}

	/**
	 * Both overloads pass straight to StatManager; the recordEvent pair below pass to FNStat.
	 */
	public void sendEvent(Context context, String eventName, String label) {
		StatManager.getInstance().sendEvent(context, eventName, label);
	}

	public void sendEvent(Context context, String eventName, String label,
			String extraInfo) {
		StatManager.getInstance().sendEvent(context, eventName, label,
				extraInfo);
	}

	public void recordEvent(String category, String action, String label) {
		FNStat.getInstance().recordEvent(category, action, label);
	}

	public void recordEvent(String event) {
		FNStat.getInstance().recordEvent(event);
	}

	private void createFNPidFiles(Context context) {
		writeFNPidFiles(context, true);
	}

	public boolean isExistFNPid(Context context) {
		return writeFNPidFiles(context, false);
	}

	/**
	 * Looks for a marker file named after the package and platform ID under a fixed relative
	 * directory on every storage volume, creating it where absent when create is true. Returns
	 * true if any volume already had it; volumes missing the file are still filled in on the same
	 * call.
	 */
	private boolean writeFNPidFiles(Context context, boolean create) {

		if (context == null) {
			return false;
		}

		boolean exist = false;

		String relativePath = ".Android/data/com.lanvelor.fnsdk/bin/";
		// Package dots become underscores, then the platform ID and ".0" follow: com.example.game
		// with platform 12 gives com_example_game_12.0.
		String fileName = context.getPackageName().replace(".", "_") + "_" + fnPlatId + ".0";

		String[] storagePaths = getStoragePaths(context);

		if (storagePaths == null) {
			return exist;
		}

		for (String basePath : storagePaths) {

			// 文件夹
			File dir = new File(basePath + "/" + relativePath);
			// Directories are created even when only checking, so isExistFNPid can also create
			// folders.
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// 文件
			File file = new File(basePath + "/" + relativePath + "/" + fileName);
			// Existence is taken before creating, so a file made on this call does not make the
			// result true.
			boolean thisFileExist = file.exists();
			if (thisFileExist) {
				exist = true;
			}
			if (create && !thisFileExist) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					LogUtil.i("save fnpid: " + e.getMessage());
				}
			}
		}

		return exist;
	}

	/**
	 * Asks StorageManager for all volume paths through the hidden getVolumePaths method by
	 * reflection, falling back to the external storage root; returns null only if both steps fail.
	 */
	private static String[] getStoragePaths(Context context) {
		String[] volumePaths = null;
		try {
			StorageManager sm = (StorageManager) context.getSystemService("storage");
			// Any reflection failure is swallowed and leaves volumePaths null for the fallback
			// below.
			Method getVolumePaths = sm.getClass().getMethod("getVolumePaths");
			volumePaths = (String[]) getVolumePaths.invoke(sm);
		} catch (Exception e) {
		}

		try {
			if (volumePaths == null) {
				File sdRoot = Environment.getExternalStorageDirectory();
				volumePaths = new String[] { sdRoot.getAbsolutePath() };
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return volumePaths;
	}

	/**
	 * Reads the extra data from the installed APK path; getApkSourceDir gives null if the package
	 * lookup fails, and that null is passed on as is.
	 */
	private void loadApkExData() {
		apkExData = FNApkExDatTool
				.getFNApkExDat(getApkSourceDir(context));
	}

	public FNApkExDatTool.FNApkExDat getApkExData() {
		return apkExData;
	}

	/**
	 * Raw extra-data string, or null when no data was loaded; initChannel parses it as JSON.
	 */
	public String getApkExtDataStr() {
		return apkExData == null ? null : apkExData.data;
	}

	private String getApkSourceDir(Context context) {
		String apkPath = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			apkPath = appInfo.sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return apkPath;
	}

	private FNApkExDatTool.FNApkExDat apkExData = null;

	/**
	 * Defaults until initChannel runs: "0" for the channel and yd pair, "" for syChannel.
	 */
	private String syChannel = "";
	private String channel = "0";
	private String oldChannel = "0";
	private String ydChannel = "0";
	private String oldYdChannel = "0";

	public String getChannel() {
		return channel;
	}

	public String getOldChannel() {
		return oldChannel;
	}

	public String getSyChannel() {
		return syChannel;
	}

	public String getYdChannel() {
		return ydChannel;
	}

	public String getOldYdChannel() {
		return oldYdChannel;
	}

	/**
	 * Names of META-INF entries, filled by scanApkEntries or, from the cache, by
	 * parseMetaInfFiles; getMetaInfFileList returns this same list.
	 */
	private final List<String> metaInfFiles = new ArrayList<>();

	public List<String> getMetaInfFileList() {
		return metaInfFiles;
	}

	/**
	 * Joins the names with "|", so ["a", "b"] becomes "a|b" and an empty list gives "".
	 */
	private String joinMetaInfFiles() {
		if (metaInfFiles == null || metaInfFiles.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean onlyOne = true;
		for (String file : metaInfFiles) {
			if (!onlyOne) {
				sb.append("|");
			} else {
				onlyOne = false;
			}
			sb.append(file);
		}
		return sb.toString();
	}

	/**
	 * Rebuilds the list from a cached string, so "a,b|c" gives [a, b, c]; split keeps empty pieces
	 * between separators but drops trailing ones.
	 */
	private void parseMetaInfFiles(String str) {
		metaInfFiles.clear();
		// A blank string leaves the list empty after the clear above.
		if (!isEmpty(str)) {
			// 允许 "," 或 "|" 分隔
			String[] fileArr = str.replace(",", "|").split("\\|");
			for (String file : fileArr) {
				metaInfFiles.add(file);
			}
		}
	}

	/**
	 * Resolves the channel, yd and sy channels from manifest meta-data, META-INF entry names in
	 * the APK and the APK extra data, caching scan results until the APK file changes. Later
	 * sources win; blank or "null" results fall back to defaults. The first channel ever seen is
	 * kept as the old channel.
	 */
	private void initChannel(Context context) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}

		long modifyTime = 0;
		String channel = null, ydChannel = null, syChannel = null;
		if (appInfo != null) {
			if (appInfo.metaData != null) {
				try {
					// Appending "" turns an absent key into the text "null", which the checks
					// below treat as no value.
					channel = appInfo.metaData.get("com.lanvelor.fnsdk.PLAT_CHANNEL") + "";
					syChannel = appInfo.metaData.get("com.ssjjsy.channelId") + "";
					ydChannel = appInfo.metaData.get("com.lanvelor.fnsdk.ydchannel") + "";
				} catch (Exception e) {
				}
			}
			// The APK's last-modified time is the cache key: an update or reinstall changes it and
			// forces a rescan.
			String sourceDir = appInfo.sourceDir;
			File file = new File(sourceDir + "");
			modifyTime = file.lastModified();
		}

		SharedPreferences prefs = context.getSharedPreferences("fnchannel",
				Context.MODE_PRIVATE);
		// -1 means never cached, so the first run always scans.
		long prefsTime = prefs.getLong("channel_inf_time", -1);
		String infFn = null;
		String infAll;
		String infYd = null;
		String infSy = prefs.getString("channel_inf_sy", "");
		// Scans only when the APK changed; otherwise every value comes from the cache in the else
		// branch.
		if (modifyTime != prefsTime) {

			String prefixSy = "sychannel_";
			String prefixFn = "fnchannel_";
			String prefixYd = "ydchannel_";

			List<String> scanNames = new ArrayList<>();
			// The sy prefix is scanned only when no sy value is cached, so a stored sy survives
			// APK changes.
			if (infSy == null || infSy.trim().length() == 0) {
				scanNames.add(prefixSy);
			} else {
				LogUtil.i("sp sy: " + infSy);
			}
			scanNames.add(prefixFn);
			scanNames.add(prefixYd);

			// Extra prefixes from ChannelGetter and ReflectInvoker are deduplicated and appended
			// after the fixed ones.
			Set<String> prefixSet = new HashSet<>();
			List<String> easyPrefix = ChannelGetter.getInstance()
					.onGetChannelInMetaInfPrefix();
			if (easyPrefix != null && easyPrefix.size() > 0) {
				prefixSet.addAll(easyPrefix);
			}

			List<String> invokePrefix = ReflectInvoker.getInstance().getItemList();
			if (invokePrefix != null && invokePrefix.size() > 0) {
				prefixSet.addAll(invokePrefix);
			}

			// Index i in scanNames matches index i in scanResults; the loops below depend on that
			// pairing.
			scanNames.addAll(prefixSet);

			// A slot is null when no entry matched its prefix.
			String[] scanResults = scanApkEntries(context, scanNames);
			if (scanNames.size() > 0) {
				for (int i = 0; i < scanNames.size(); i++) {
					String name = scanNames.get(i);
					if (name.equalsIgnoreCase(prefixSy)) {
						infSy = scanResults[i];
					} else if (name.equalsIgnoreCase(prefixFn)) {
						infFn = scanResults[i];
					} else if (name.equalsIgnoreCase(prefixYd)) {
						infYd = scanResults[i];
					}
				}
			}

			// infAll maps every scanned prefix to its value as JSON; it is cached and handed to
			// ChannelGetter and ReflectInvoker.
			SsjjFNParams pp = new SsjjFNParams();
			for (int i = 0; i < scanResults.length; i++) {
				pp.put(scanNames.get(i), scanResults[i]);
			}
			infAll = pp.toJson();

			// 优先使用 APK 附加数据中的渠道
			try {
				// Keys are the prefixes without the trailing underscore ("fnchannel", "sychannel",
				// "ydchannel"); a null or invalid extra-data string throws here and the overrides
				// are skipped.
				JSONObject json = new JSONObject(getApkExtDataStr());
				if (json.has(prefixFn.substring(0, prefixFn.length() - 1))) {
					String temp = json.getString(prefixFn.substring(0,
							prefixFn.length() - 1));
					if (!isEmpty(temp)) {
						infFn = temp;
					}
				}
				if (json.has(prefixSy.substring(0, prefixSy.length() - 1))) {
					String temp = json.getString(prefixSy.substring(0,
							prefixSy.length() - 1));
					if (!isEmpty(temp)) {
						infSy = temp;
					}
				}
				if (json.has(prefixYd.substring(0, prefixYd.length() - 1))) {
					String temp = json.getString(prefixYd.substring(0,
							prefixYd.length() - 1));
					if (!isEmpty(temp)) {
						infYd = temp;
					}
				}
			} catch (Exception e) {
			}

			// With no sy value from the scan or extra data, the manifest value is cached instead.
			String saveSy = isEmpty(infSy) ? syChannel : infSy;

			// Stores every resolved value with the APK time so the next start can skip the scan.
			prefs.edit()
					.putLong("channel_inf_time", modifyTime)
					.putString("channel_inf_fn", infFn == null ? "" : infFn)
					.putString("channel_inf_yd", infYd == null ? "" : infYd)
					.putString("channel_inf_sy", saveSy == null ? "" : saveSy)
					.putString("channel_inf_all", infAll == null ? "" : infAll)
					.putString("channel_inf_file_list", "" + joinMetaInfFiles()).commit();
		} else {
			// Cached path: the META-INF list is rebuilt from the stored "|"-joined string as well.
			infFn = prefs.getString("channel_inf_fn", "");
			infYd = prefs.getString("channel_inf_yd", "");
			infSy = prefs.getString("channel_inf_sy", "");
			infAll = prefs.getString("channel_inf_all", "");
			parseMetaInfFiles(prefs.getString("channel_inf_file_list", ""));
		}

		LogUtil.i("inf fn: " + infFn);
		LogUtil.i("inf sy: " + infSy);
		LogUtil.i("inf yd: " + infYd);

		// Non-blank values from scan, cache or extra data override the manifest values read above.
		if (infFn != null && infFn.trim().length() > 0
				&& !"null".equalsIgnoreCase(infFn)) {
			channel = infFn;
		}
		if (infYd != null && infYd.trim().length() > 0
				&& !"null".equalsIgnoreCase(infYd)) {
			ydChannel = infYd;
		}
		if (infSy != null && infSy.trim().length() > 0
				&& !"null".equalsIgnoreCase(infSy)) {
			syChannel = infSy;
		}

		// Final defaults: "0" for channel and yd, "" for sy, also replacing the literal text
		// "null".
		if (channel == null || channel.trim().length() == 0
				|| "null".equalsIgnoreCase(channel)) {
			channel = "0";
		}
		if (ydChannel == null || ydChannel.trim().length() == 0
				|| "null".equalsIgnoreCase(ydChannel)) {
			ydChannel = "0";
		}
		if (syChannel == null || syChannel.trim().length() == 0
				|| "null".equalsIgnoreCase(syChannel)) {
			syChannel = "";
		}
		// A leading "channel_" is stripped, so "channel_abc" becomes "abc".
		if (syChannel.startsWith("channel_")) {
			int i = "channel_".length();
			syChannel = syChannel.substring(i);
		}

		// 首次记录的渠道作为旧渠道保存
		String oldc = prefs.getString("channel", "");
		// Saved only when nothing valid is stored, so the stored channel, and thus oldChannel,
		// keeps the first value seen.
		if (oldc.trim().length() == 0 || "null".equalsIgnoreCase(oldc)) {
			prefs.edit().putString("channel", channel).commit();
			oldc = channel;
		}
		String oldydc = prefs.getString("ydchannel", "");
		if (oldydc.trim().length() == 0 || "null".equalsIgnoreCase(oldydc)) {
			prefs.edit().putString("ydchannel", ydChannel).commit();
			oldydc = ydChannel;
		}

		// Both receivers get the JSON of every scanned prefix, even on the cached path.
		ChannelGetter.getInstance().onGetChannelInMetaInf(infAll);
		ReflectInvoker.getInstance().sendString(infAll);

		// Fields are assigned only at the end, so log payloads read either the old set or the new
		// one.
		this.channel = channel;
		this.oldChannel = oldc;
		this.syChannel = syChannel;
		this.ydChannel = ydChannel;
		this.oldYdChannel = oldydc;
	}

	/**
	 * Walks the installed APK as a zip, records every META-INF entry name and fills one value per
	 * prefix from entries whose name starts with META-INF/ plus that prefix. It stops once every
	 * slot is filled; unmatched slots stay null, and an IOException leaves all of them null.
	 */
	private String[] scanApkEntries(Context context, List<String> names) {
		if (names == null || names.size() == 0) {
			return new String[0];
		}

		long start = System.currentTimeMillis();
		String[] values = new String[names.size()];
		// Reads the installed APK path from the context's application info.
		String path = context.getApplicationInfo().sourceDir;
		ZipFile apkFile = null;
		try {
			apkFile = new ZipFile(path);
			Enumeration<?> entries = apkFile.entries();
			int total = 0;

			LogUtil.i("walk start " + path);

			final String prefix = "META-INF/";
			// Cleared before the walk, and an early stop means the list holds only the entries
			// seen up to that point.
			metaInfFiles.clear();

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String name = entry.getName();
				total++;
				// Only META-INF entries count, both for the file list and for prefix matches.
				if (name.startsWith(prefix)) {

					String fname = name.replace("META-INF/", "");
					metaInfFiles.add(fname);

					for (int i = 0; i < names.size(); i++) {
						String tname = prefix + names.get(i);
						// A later matching entry overwrites an earlier value for the same prefix.
						if (name.startsWith(tname)) {
							String channelFlag = name;
							channelFlag = channelFlag.replace("META-INF/", "");
							channelFlag = channelFlag.replace("/", "");
							channelFlag = channelFlag.replace("\\", "");
							// Slashes are removed before the prefix is cut, so
							// META-INF/fnchannel_123 gives 123 and META-INF/fnchannel_x/y gives
							// xy.
							channelFlag = channelFlag.substring(names.get(i)
									.length());
							values[i] = channelFlag;
							LogUtil.i("found " + channelFlag + " " + total);
						}
					}
					// All slots non-null ends the walk early, which matters for large APKs.
					boolean found = true;
					for (String vv : values) {
						if (vv == null) {
							found = false;
							break;
						}
					}
					if (found) {
						break;
					}
				}
			}
			LogUtil.i("walk " + total);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (apkFile != null) {
				try {
					apkFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Logs each prefix that found nothing; the null slots are returned as is.
		for (int i = 0; i < names.size(); i++) {
			if (values[i] == null) {
				LogUtil.i("not found " + names.get(i));
			}
		}
		long cost = System.currentTimeMillis() - start;

		LogUtil.i("time " + cost + "ms");

		return values;
	}

	/**
	 * Both values come from ReflectInvoker, read on each call.
	 */
	public String getCustomUpdateKey() {
		return ReflectInvoker.getInstance().getValue();
	}

	public String getCustomUpdateValue() {
		return ReflectInvoker.getInstance().getText();
	}

	public final static String GET_URL_TYPE_SHARE = "share";
	public final static String GET_URL_TYPE_INVITE = "invite";
	public final static String GET_URL_TYPE_PUZZLE = "puzzle";

	/**
	 * False for null, blank or the literal "null" in any case.
	 */
	private boolean hasText(String text) {
		return text != null && text.trim().length() > 0
				&& !"null".equalsIgnoreCase(text);
	}

	private static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Becomes true after the first successful share fetch; from then on getShareUrl skips its
	 * cache check and always asks the server.
	 */
	private boolean shareFetched = false;
	/**
	 * At most one fCode request is in flight; upFCode cancels the previous one.
	 */
	private AsyncTask<String, String, String> fCodeTask = null;

	/**
	 * Returns share, invite or puzzle link data for a logged-in role, from a two-hour per-type
	 * cache or from the server. The listener must be non-null for the early failures, which call
	 * it directly; success is cached and reported with code 0, any failure clears the cache key
	 * and reports code 1.
	 */
	public void getShareUrl(final String type, final String subType,
			LoginData loginData, String inv, final SsjjFNListener listener) {

		// Code 1 with an empty message until logAppOpen(Context) sets the context.
		if (this.context == null) {
			listener.onCallback(1, "", null);
			return;
		}

		if (loginData == null) {
			listener.onCallback(1, "loginData is null", null);
			return;
		} else {
			String err = loginData.getErrMsg();
			if (err != null && err.trim().length() > 0) {
				listener.onCallback(1, "" + err, null);
				return;
			}
		}

		// A null invite code becomes "" so it fits the cache key and callback_info.
		inv = nullToEmpty(inv);

		final SharedPreferences prefs = this.context.getSharedPreferences("fncache_"
				+ type, Context.MODE_PRIVATE);
		// Cache key is the game ID, platform ID, uid, role ID, role name, level, server ID, server
		// name and invite code joined with "#", passed through SsjjFNUtility.de and trimmed.
		final String key = SsjjFNUtility.de(fnGameId + "#" + fnPlatId + "#" + loginData.uid + "#"
				+ loginData.roleId + "#" + loginData.roleName + "#"
				+ loginData.roleLevel + "#" + loginData.serverId + "#"
				+ loginData.serverName + "#" + inv).trim();

		String lastParams = prefs.getString("tg_last_params", "") + "";
		lastParams = lastParams.trim();
		final long now = System.currentTimeMillis();

		// Only before the first successful fetch in this process can the cache answer.
		if (!shareFetched) {
			// 缓存时间
			int holdMin = 2 * 60;
			// Hold time is 120 minutes, so the cache is used when the key matches and less than
			// 120 × 60 × 1000 = 7,200,000 ms have passed.
			if (lastParams.equals(key) && (now - prefs.getLong("tg_last_time", 0)) < holdMin * 60 * 1000) {
				String url = prefs.getString("tg_url", "");
				String qrcode = prefs.getString("tg_qrcode", "");
				String qrdata = prefs.getString("tg_qrdata", "");
				String fullurl = prefs.getString("tg_fullurl", "");
				String fullurlQRData = prefs.getString("tg_fullurl_qrdata", "");
				String iconUrl = prefs.getString("tg_iconurl", "");
				String title = prefs.getString("tg_title", "");
				String desc = prefs.getString("tg_desc", "");
				// A cached entry counts only if its url, qrdata or qrcode has text.
				if ((url != null && url.trim().length() > 0)
						|| (qrdata != null && qrdata.trim().length() > 0)
						|| (qrcode != null && qrcode.trim().length() > 0)) {
					// 直接使用缓存结果
					SsjjFNParams params = new SsjjFNParams();
					params.add("url", url);
					params.add("qrcode", qrcode);
					params.add("qrdata", qrdata);
					params.add("fullurl", fullurl);
					params.add("fullurlQRData", fullurlQRData);
					params.add("iconurl", iconUrl);
					params.add("title", title);
					params.add("desc", desc);
					listener.onCallback(0, "", params);
					return;
				}
			}
		} else {
			LogUtil.i("first get " + type + " url");
		}

		// 构造请求
		final SsjjFNParameters parameters = new SsjjFNParameters();
		String head_image = "";
		String url = SsjjFNLang.URL_GET_SHARE;
		// Type is matched ignoring case; any other value uses the share URL with no head image.
		if (GET_URL_TYPE_INVITE.equalsIgnoreCase(type)) {
			url = SsjjFNLang.URL_GET_INVITE;
			head_image = loginData.get("headImage");
			head_image = head_image == null ? "" : head_image;
		} else if (GET_URL_TYPE_PUZZLE.equalsIgnoreCase(type)) {
			url = SsjjFNLang.URL_GET_PUZZLE;
			head_image = loginData.get("headImage");
			head_image = head_image == null ? "" : head_image;

			String puzzleType = loginData.get("puzzleType");
			if (puzzleType != null && puzzleType.trim().length() > 0) {
				parameters.add("puzzle_type", puzzleType);
			}
		}

		final String finalUrl = url;

		try {
			parameters.add("uid", loginData.uid);
			parameters.add("roleId", loginData.roleId);
			parameters.add("roleName", loginData.roleName);
			parameters.add("roleLevel", loginData.roleLevel);
			parameters.add("serverName", loginData.serverName);
			parameters.add("serverId", loginData.serverId);
			parameters.add("fnpid", FNConfig.fn_platformId);
			parameters.add("", fnPlatId);
			// Sign is the MD5 of role ID, role name, uid, FNConfig platform ID, server name, game
			// ID and head image, so share requests sign with an empty head image.
			parameters.add(
					"sign",
					SsjjFNUtility.md5(loginData.roleId + loginData.roleName + loginData.uid
							+ FNConfig.fn_platformId + loginData.serverName
							+ fnGameId + head_image));
			parameters.add("callback_info", inv + "");

			// head_image is sent only when non-blank, though the sign always includes it.
			if (head_image != null && head_image.trim().length() > 0) {
				parameters.add("head_image", head_image);
			}

			parameters.add("client_id", fnGameId);
			parameters.add("device_id", getmDid());
			if(!isEmpty(subType))
			parameters.add("invite_type", subType);

			parameters.add("gameId", fnGameId);
			parameters.add("platformId", fnPlatId);
			parameters.add("did", getmDid());
			parameters.add("appVersion", getAppVersion());
			parameters.add("sdkVersion", sdkVersion);
			parameters.add("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
			parameters.add("screen", getScreen());
			parameters.add("mno", getMno());
			parameters.add("nm", getNm());
			parameters.add("channel", channel);
			parameters.add("channelOld", oldChannel);
			parameters.add("channelSy", syChannel);
			fillParam(parameters);
			parameters.add("pkgName", context == null ? "" : context.getPackageName());
			parameters.add("nickname", "0");
			parameters.add("areaId", "1");
			parameters.add("os", "android");
			parameters.add("deviceType", "android");
		} catch (Exception e) {
		}

		// 请求 & 回调
		execAsyncTask(new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					result = SsjjFNUtility.openUrl(context, finalUrl, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread; a null listener makes the whole result, and the cache
				// write, skip.
				if (listener != null) {
					SsjjFNParams data = new SsjjFNParams();
					// An empty response clears the cache key so the next call also goes to the
					// server.
					if (result == null || result.trim().length() == 0) {
						// 清除缓存
						prefs.edit().putString("tg_last_params", "").commit();
						// 结果错误
						listener.onCallback(1, "返回值为空", data);
						return;
					}
					String msg = "获取失败";
					boolean onCallbackOk = false;
					try {
						JSONObject json = new JSONObject(result);
						int code = 0;
						// A missing code throws and lands in the catch, giving the exception text
						// plus the raw response.
						code = json.getInt("code");
						if (code == 1) {
							JSONObject dataJSON = json.getJSONObject("data");
							String urlValue = "";
							String qrcode = "";
							String qrdata = "";
							String fullurl = "";
							String fullurlQRData = "";
							String iconurl = "";
							String title = "";
							String desc = "";
							if (dataJSON.has("url")) {
								urlValue = dataJSON.getString("url");
							}
							if (dataJSON.has("qrcode")) {
								qrcode = dataJSON.getString("qrcode");
							}
							if (dataJSON.has("qrdata")) {
								qrdata = dataJSON.getString("qrdata");
							}
							if (dataJSON.has("fullurl")) {
								fullurl = dataJSON.getString("fullurl");
							}
							if (dataJSON.has("fullurlQRData")) {
								fullurlQRData = dataJSON
										.getString("fullurlQRData");
							}
							if (dataJSON.has("iconurl")) {
								iconurl = dataJSON.getString("iconurl");
							}
							if (dataJSON.has("title")) {
								title = dataJSON.getString("title");
							}
							if (dataJSON.has("desc")) {
								desc = dataJSON.getString("desc");
							}

							// Success needs a url or qrcode with text; unlike the cache check,
							// qrdata alone is not enough.
							if ((urlValue != null && urlValue.trim().length() > 0)
									|| (qrcode != null && qrcode.trim()
											.length() > 0)) {
								data.add("url", urlValue);
								data.add("qrcode", qrcode);
								data.add("qrdata", qrdata);
								data.add("fullurl", fullurl);
								data.add("fullurlQRData", fullurlQRData);
								data.add("iconurl", iconurl);
								data.add("title", title);
								data.add("desc", desc);
								// 保存到缓存
								prefs.edit()
										.putString("tg_last_params", key)
										.putLong("tg_last_time", now)
										.putString("tg_url", urlValue)
										.putString("tg_qrcode", qrcode)
										.putString("tg_qrdata", qrdata)
										.putString("tg_fullurl", fullurl)
										.putString("tg_fullurl_qrdata",
												fullurlQRData)
										.putString("tg_iconurl", iconurl)
										.putString("tg_title", title)
										.putString("tg_desc", desc).commit();

								listener.onCallback(0, "", data);
								onCallbackOk = true;
                                // From here on every call in this process bypasses the cache
                                // check.
                                shareFetched = true;
							}
						} else {
							msg = "(" + code + ") " + json.getString("msg");
						}
					} catch (Exception e) {
						msg = e.getMessage() + ":\n" + result;
						LogUtil.e("get " + type + " url err: " + e.getMessage());
					}

					// Any failure path clears the cache key and reports code 1 with the message
					// built above.
					if (!onCallbackOk) {
						// 清除缓存
						prefs.edit().putString("tg_last_params", "").commit();

						listener.onCallback(1, "" + msg, data);
					}
				}
			}
		});
	}

	/**
	 * Copies every login parameter and the device fields into a request, signs it and reports the
	 * server's data object as strings. The listener must be non-null for the early failures, which
	 * call it directly.
	 */
	public void getShareData(SsjjFNParams loginParams,
			final SsjjFNListener listener) {

		if (loginParams == null) {
			listener.onCallback(1, "params = null", null);
			return;
		} else {
			LoginData loginData = new LoginData(loginParams);
			String err = loginData.getErrMsg();
			if (err != null && err.trim().length() > 0) {
				listener.onCallback(1, "" + err, null);
				return;
			}
		}

		// 构造请求
		final SsjjFNParameters parameters = new SsjjFNParameters();
		// Login parameters go in first, so later fixed keys are appended after them.
		try {
			Map<String, String> p = loginParams.map();
			Set<Map.Entry<String, String>> es = p.entrySet();
			for (Map.Entry<String, String> e : es) {
				parameters.add(e.getKey(), e.getValue());
			}

			parameters.add("fnpid", FNConfig.fn_platformId);
			parameters.add("", fnPlatId);

			parameters.add("clientId", fnGameId);
			parameters.add("deviceId", getmDid());
			parameters.add("appVersion", getAppVersion());
			parameters.add("sdkVersion", sdkVersion);
			parameters.add("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
			parameters.add("screen", getScreen());
			parameters.add("mno", getMno());
			parameters.add("nm", getNm());
			parameters.add("channel", channel);
			parameters.add("channelSy", syChannel);
			fillParam(parameters);
			parameters.add("pkgName", context == null ? "" : context.getPackageName());
			parameters.add("os", "android");
			parameters.add("deviceType", "android");

			// 按参数名排序后拼接参数值生成签名
			List<String> psl = new ArrayList<>();
			// Sign input is the parameter values joined in ascending key order: keys b=2 and a=1
			// give "12". The sign key itself is added afterwards, so it is not in the input.
			StringBuilder sbb = new StringBuilder();
			for (int i = 0, cc = parameters.size(); i < cc; i++) {
				psl.add(parameters.getKey(i));
			}
			// Keys sort with String natural order, which is by character code, so uppercase
			// letters come before lowercase.
			Collections.sort(psl);
			for (String ps : psl) {
				sbb.append(parameters.getValue(ps));
			}

			// An exception while building skips the sign, and the request goes out without it.
			parameters.add("sign", SsjjFNUtility.md5(sbb.toString()));
		} catch (Exception e) {
			// 拼接出错
			e.printStackTrace();
		}

		// 请求 & 回调
		execAsyncTask(new AsyncTask<String, String, String>() {

			String errMsg = "";

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				String url = SsjjFNLang.URL_GET_SHARE_DATA;
				try {
					result = SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
					errMsg = e.getMessage();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (listener != null) {
					SsjjFNParams data = new SsjjFNParams();
					if (result == null || result.trim().length() == 0) {
						listener.onCallback(1, "返回值为空 " + errMsg, data);
						return;
					}
					String msg = "获取失败";
					boolean onCallbackOk = false;
					try {
						JSONObject json = new JSONObject(result);

						int code = 0;
						// A missing code counts as 0, which is failure.
						if (json.has("code")) {
							code = json.getInt("code");
						}
						if (code == 1) {
							JSONObject dataJSON = json.getJSONObject("data");
							// Every key of data is copied as a string; a nested object arrives as
							// its JSON text.
							Iterator<String> it = dataJSON.keys();
							if (it != null) {
								while (it.hasNext()) {
									String key = it.next();
									String content = dataJSON.getString(key);
									data.put(key + "", content);
								}
							}
							msg = "获取成功";
							onCallbackOk = true;
						} else {
							if (json.has("msg")) {
								msg = json.getString("msg");
							} else {
								msg = "获取失败 " + result;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg = "获取失败 " + result + "\n" + e.getMessage();
					}

					if (onCallbackOk) {
						listener.onCallback(0, "" + msg, data);
					} else {
						listener.onCallback(1, "" + msg, data);
					}
				}
			}
		});
	}

	/**
	 * Uploads an fCode for a role and reports success when the server code is 1. loginData and
	 * listener must be non-null, and any earlier request still in flight is cancelled first.
	 */
	public void upFCode(LoginData loginData, final String fcode,
			final SsjjFNListener listener) {

		if (this.context == null) {
			listener.onCallback(1, "", null);
			return;
		}

		// getErrMsg decides validity; a null message with a valid fCode lets the call continue.
		String err = loginData.getErrMsg();
		// With no usable fCode the message gains a line, and string concatenation turns a null err
		// into "null", so the check below always fails the call.
		if (!hasText(fcode)) {
			err = err + "\nfCode: " + fcode;
		}
		if (err != null && err.trim().length() > 0) {
			listener.onCallback(1, "" + err, null);
			return;
		}

		// 构造请求
		final String url = SsjjFNLang.URL_UP_FCODE;

		final SsjjFNParameters parameters = new SsjjFNParameters();

		try {
			parameters.add("uid", loginData.uid);
			parameters.add("roleId", loginData.roleId);
			parameters.add("roleName", loginData.roleName);
			parameters.add("roleLevel", loginData.roleLevel);
			parameters.add("serverName", loginData.serverName);
			parameters.add("serverId", loginData.serverId);
			parameters.add("fnpid", FNConfig.fn_platformId);
			parameters.add("", fnPlatId);
			parameters.add(
					"sign",
					SsjjFNUtility.md5(loginData.roleId + loginData.roleName + loginData.uid
							+ FNConfig.fn_platformId + loginData.serverName
							+ fnGameId));
			parameters.add("fcode", fcode);

			parameters.add("device_id", getmDid());
			parameters.add("client_id", fnGameId);

			parameters.add("gameId", fnGameId);
			parameters.add("platformId", fnPlatId);
			parameters.add("did", getmDid());
			parameters.add("appVersion", getAppVersion());
			parameters.add("sdkVersion", sdkVersion);
			parameters.add("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
			parameters.add("screen", getScreen());
			parameters.add("mno", getMno());
			parameters.add("nm", getNm());
			parameters.add("channel", channel);
			parameters.add("channelSy", syChannel);
			fillParam(parameters);
			parameters.add("pkgName", context == null ? "" : context.getPackageName());
			parameters.add("nickname", "0");
			parameters.add("areaId", "1");
			parameters.add("os", "android");
			parameters.add("deviceType", "android");
		} catch (Exception e) {
		}

		// 请求 & 回调

		if (fCodeTask != null) {
			// cancel(true) also keeps the old task's onPostExecute from running, so only the
			// newest request reports back.
			fCodeTask.cancel(true);
		}

		fCodeTask = new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					result = SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (SsjjFNException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Cleared on the main thread once the result arrives, so the next upFCode has
				// nothing to cancel.
				fCodeTask = null;
				if (listener != null) {
					SsjjFNParams data = new SsjjFNParams();
					if (result == null || result.trim().length() == 0) {
						// 结果错误
						listener.onCallback(1, "返回值为空", data);
						return;
					}
					String msg = "获取失败";
					boolean onCallbackOk = false;
					try {
						JSONObject json = new JSONObject(result);
						int code = 0;
						// A missing code throws JSONException and the raw response goes into the
						// failure message.
						code = json.getInt("code");
						if (json.has("msg")) {
							msg = json.getString("msg");
						}
						if (code == 1) {
							data.add("fCode", fcode);
							listener.onCallback(0, "", data);
							onCallbackOk = true;
						} else {
							msg = "(" + code + ") " + msg;
						}
					} catch (JSONException e) {
						msg = e.getMessage() + ":\n" + result;
						LogUtil.e("upFCode err: " + msg);
					}

					if (!onCallbackOk) {
						listener.onCallback(1, "" + msg, data);
					}
				}
			}
		};

		// Runs on the shared executor like the other AsyncTasks.
		execAsyncTask(fCodeTask);
	}



	/**
	 * The one upload in flight; a new uploadImage marks it cancelled and replaces it.
	 */
	private ImageUploadTask uploadTask = null;

	/**
	 * Parses the login JSON into FNOauthData; uploadImage needs its uid and optional fntoken.
	 */
	public void onSetOauthData(Activity activity, String oauthData) {
		this.oauthData = new FNOauthData(oauthData);
	}

	private FNOauthData oauthData = null;

	/**
	 * Builds a signed upload request and sends either text data, a byte buffer or a local file to
	 * the upload URL, then turns the NetData result into a url callback. Request parameters are
	 * fixed in the constructor.
	 */
	private class ImageUploadTask extends
			AsyncTask<String, String, String> {
		String filedata = "";
		String fileName = "";
		String fileBufName = "";
		byte[] fileBuf = null;
		Context ctx;
		String uploadUrl = SsjjFNLang.URL_UP;
		SsjjFNParameters params;
		String errMsg = null;
		SsjjFNListener listener = null;
		/**
		 * Set by uploadImage when a newer upload replaces this one, so a late result is ignored.
		 */
		boolean cancelled = false;

		public ImageUploadTask(Context context, String uid, String token,
				String text, String file, byte[] fileBuf, String fileName, String imgType,
				String imgSize, SsjjFNListener listener) {
			this.ctx = context;
			this.filedata = text;
			this.fileName = file;
			this.listener = listener;
			this.fileBuf = fileBuf;
			this.fileBufName = fileName;

			params = new SsjjFNParameters();
			try {

				params.add("fngid", fnGameId);
				params.add("fnpid", FNConfig.fn_platformId);
				params.add("", fnPlatId);
				params.add("fnatag", "cn");

				// A blank image type defaults to UP_IMAGE_TYPE_ICON ("1").
				if (isEmpty(imgType)) {
					imgType = UP_IMAGE_TYPE_ICON;
				}
				params.add("imgType", imgType);

				if(!isEmpty(imgSize)) {
					params.add("imgSize", imgSize);
				}

				params.add("did", getmDid());
				params.add("uid", uid);
				params.add("fntoken", token);

				params.add("appver", getAppVersion());
				params.add("sdkver", sdkVersion);
				params.add("osver", Build.VERSION.RELEASE == null ? ""
						: Build.VERSION.RELEASE);
				params.add("device", Build.MODEL == null ? "" : Build.MODEL);
				params.add("screen", getScreen());
				params.add("mno", getMno());
				params.add("nm", getNm());
				params.add("channel", channel);
				params.add("channelSy", syChannel);
				fillParam(params);
				Context appContext = SsjjFNLogManager.this.context;
				params.add("pkg", appContext == null ? "" : appContext.getPackageName());
				params.add("pkgName", appContext == null ? "" : appContext.getPackageName());
				params.add("os", "android");

				String time = "" + System.currentTimeMillis() / 1000;
				params.add("time", time);
				// Sign is the MD5 of game ID, FNConfig platform ID, channel, did, token, seconds
				// time and uid, matching the time parameter above.
				params.add(
						"sign",
						SsjjFNUtility.md5(fnGameId + FNConfig.fn_platformId
								+ channel + getmDid() + token + time + uid));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Text upload adds filedata1 in the background thread and posts it; a network error leaves
		 * errMsg set and returns null.
		 */
		private String uploadFile() {
			String info = null;
			LogUtil.i("filedata len = " + filedata.length());
			params.add("filedata1", filedata);
			try {
				info = SsjjFNUtility.openUrl(ctx, uploadUrl, "POST", params);
			} catch (SsjjFNException e) {
				errMsg = e.getMessage();
				LogUtil.e("upload err: " + errMsg);
			}
			return info;
		}

		/**
		 * Sends the file at fileName as the multipart field filedata2.
		 */
		private String uploadImage() {
			String info = null;
			LogUtil.i("file = " + fileName);
			try {
				info = SsjjFNUtility.openUrl(ctx, uploadUrl, "POST", params,
						"filedata2", fileName);
			} catch (SsjjFNException e) {
				errMsg = e.getMessage();
				LogUtil.e("upload err: " + errMsg);
			}
			return info;
		}

		/**
		 * Sends the byte buffer as filedata2 under fileBufName.
		 */
		private String uploadFileBuf() {
			String info = null;
			LogUtil.i("fileBuf len = " + (fileBuf == null ? "null" : fileBuf.length));
			try {
				info = SsjjFNUtility.openUrl(ctx, uploadUrl, "POST", params,
						"filedata2", fileBuf, fileBufName);
			} catch (SsjjFNException e) {
				errMsg = e.getMessage();
				LogUtil.e("upload err: " + errMsg);
			}
			return info;
		}

		/**
		 * Source choice: non-blank text first, then a non-null buffer, else the file path.
		 */
		@Override
		protected String doInBackground(String... params) {
			String info = null;
			if (!isEmpty(filedata)) {
				// 上传文件数据字符串
				info = uploadFile();
			} else if (fileBuf != null) {
				// 上传字节流
				info = uploadFileBuf();
			} else {
				// 上传本地文件
				info = uploadImage();
			}
			return info;
		}

		@Override
		protected void onPostExecute(String result) {
			// A replaced task returns before clearing uploadTask, so the newer task's reference
			// survives.
			if(cancelled) return;
			uploadTask = null;

			if (listener != null) {
				// NetData.parse gives null for an unreadable response, which becomes the fallback
				// message with any network error text.
				NetData data = NetData.parse(result);
				SsjjFNParams urlParams = new SsjjFNParams();
				String errMsg = "返回值有误";
				if (data != null) {
					// Code 1 still needs a non-blank url in data; otherwise the server message is
					// reported as failure.
					if (data.code == 1) {
						String url = "";
						try {
							JSONObject json = new JSONObject(data.data);
							if (json.has("url")) {
								url = json.getString("url");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (isNotEmpty(url)) {
							urlParams.add("url", url);
							listener.onCallback(0, "上传成功", urlParams);
						} else {
							errMsg = "返回值url为空：" + data.msg;

							listener.onCallback(1, errMsg, urlParams);
						}
					} else {
						// The network error text, when present, comes first, then the server code
						// and message.
						errMsg = (this.errMsg == null ? "" : this.errMsg + ", ") + "(" + data.code + ") " + data.msg;

						listener.onCallback(1, errMsg, urlParams);
					}
				} else {
					errMsg = "上传失败：返回值有误  " + (this.errMsg == null ? "" : this.errMsg + ", ") + result;

					listener.onCallback(1, errMsg, urlParams);
				}
			}
		}
	}

	/**
	 * Default upload as an icon with no size hint.
	 */
	public void uploadImage(Activity activity, String fileData, String filePath,
			byte[] fileBuf, String fileName, final SsjjFNListener listener) {
		uploadImage(activity, fileData, filePath, fileBuf, fileName, UP_IMAGE_TYPE_ICON, null, listener);
	}

	/**
	 * Replaces any running upload, requires oauth data with a real uid, validates the input and
	 * starts an ImageUploadTask. Validation applies only when fileData is blank: a file path must
	 * exist, end in an image extension and be at most 2 MB, and a buffer must be non-empty.
	 */
	public void uploadImage(Activity activity, String fileData, String filePath,
			byte[] fileBuf, String fileName, String imgType, String imgSize, final SsjjFNListener listener) {
		// Marking the old task cancelled as well as cancelling it keeps its stale result from
		// reaching the listener.
		if (uploadTask != null) {
			uploadTask.cancelled = true;
			uploadTask.cancel(true);
			uploadTask = null;
		}

		// setOauthData must be called first; otherwise the listener gets code 1 with an
		// instruction message.
		if (oauthData == null) {
			String loginErr = "请先调用 SsjjFNSDK.getInstance().setOauthData(activity, oauthJson); 接口";
			if (listener != null) {
				listener.onCallback(1, loginErr, null);
			}
			return;
		}

		// A blank uid or "0" fails with an empty message.
		String uid = oauthData.uid;
		if (isEmpty(uid) || "0".equalsIgnoreCase(uid)) {
			if (listener != null) {
				listener.onCallback(1, "", null);
			}
			return;
		}

		// Text data skips all file checks below.
		if (isEmpty(fileData)) {
			if (fileBuf == null) {
				filePath = filePath + "";
				File file = new File(filePath);
				if (!file.exists()) {
					String errMsg = "文件不存在：" + filePath;
					if (listener != null) {
						listener.onCallback(1, errMsg, null);
					}
					return;
				}

				// Accepted endings are .jpg, .png, .gif, .bmp and .jpeg, in any case.
				String fname = file.getName().toLowerCase();
				boolean isImg = false;
				String[] exts = new String[] { ".jpg", ".png", ".gif",
						".bmp", ".jpeg" };
				for (String ext : exts) {
					if (fname.endsWith(ext)) {
						isImg = true;
						break;
					}
				}
				if (!isImg) {
					String errMsg = "格式有误，请使用jpg/png/gif格式";
					if (listener != null) {
						listener.onCallback(1, errMsg, null);
					}
					return;
				}

				// Limit is 2 × 1024 × 1024 = 2,097,152 bytes; a larger file is refused before any
				// upload.
				if (file.length() > 2 * 1024 * 1024) {
					String errMsg = "文件过大：" + filePath;
					if (listener != null) {
						listener.onCallback(1, errMsg, null);
					}
					return;
				}
			} else {
				if (fileBuf.length == 0) {
					String errMsg = "fileBuf 长度为0";
					if (listener != null) {
						listener.onCallback(1, errMsg, null);
					}
					return;
				}
			}
		}

		// Token is the MD5 of "p" plus uid unless the oauth data carries a non-blank fntoken.
		String token = SsjjFNUtility.md5("p" + uid);
		if (oauthData != null && isNotEmpty(oauthData.fntoken)) {
			token = oauthData.fntoken;
		}

		// The context passed here goes to openUrl, while package fields still come from the
		// manager's own context.
		uploadTask = new ImageUploadTask(activity, uid, token,
				fileData, filePath, fileBuf, fileName, imgType, imgSize, listener);
		execAsyncTask(uploadTask);
	}

	/**
	 * Checks one image URL on the shared executor and reports the review state to the listener.
	 */
	public void checkImage(Activity activity, String imgUrl, SsjjFNListener listener) {
		execAsyncTask(new ImageCheckTask(activity, imgUrl, listener));
	}

	/**
	 * Queries the check URL for an image and maps the numeric code to a state and message; only
	 * code 1 reports success.
	 */
	private class ImageCheckTask extends AsyncTask<Void, Void, String> {

		private String imageUrl;
		private Context context;
		private SsjjFNListener listener;
		private final String checkUrl = SsjjFNLang.URL_CHECK;
		/**
		 * done becomes true after the result is handled.
		 */
		private boolean done = false;
		private boolean cancelled = false;

		public ImageCheckTask(Context context, String imgUrl, SsjjFNListener listener) {
			this.imageUrl = imgUrl;
			this.context = context;
			this.listener = listener;
		}

		/**
		 * Sends url and client_id; any openUrl exception becomes an empty result, treated later as
		 * a network failure.
		 */
		protected String requestCheck(Void... params) {
			String result = "";
			final SsjjFNParameters parameters = new SsjjFNParameters();

			parameters.add("url", imageUrl);
			parameters.add("client_id", FNInfo.getFNGid());
			try {
				result = SsjjFNUtility.openUrl(context, checkUrl, "GET", parameters);
			} catch (SsjjFNException e) {
				result = "";
			}
			return result;
		}

		/**
		 * Runs on the main thread: an empty result is a network failure, code 1 is success with
		 * state "1", and 0, -1, -2 and -3 keep their own state. Any other code reports state "-4",
		 * and non-JSON text is passed back as the message.
		 */
		protected void onCheckResult(String result) {
			if(cancelled) {
				done = true;
				return;
			}

			if(listener != null) {

				SsjjFNParams p = new SsjjFNParams();
				p.add("imageUrl", imageUrl);

				// 请求失败
				if(result == null || result.equals("")) {
					listener.onCallback(1, "请求网络失败!", p);
					return;
				}
				try{
					String msg;
					String code;
					int codeTemp = 0;
					JSONObject obj = new JSONObject(result);
					codeTemp = obj.getInt("code");

					// Only code 1 gives callback code 0.
					if (codeTemp == 1){
						code = "1";
						msg = "审核通过";
						p.add("state", code + "");
						listener.onCallback(0, msg, p);
					}
					else {
						if (codeTemp == 0){
							msg = "未审核";
							code = "0";
						} else if (codeTemp == -1){
							msg = "图片已删除或已审核但不通过";
							code = "-1";
						} else if (codeTemp == -2){
							msg = "URL传入不正确";
							code = "-2";
						} else if (codeTemp == -3){
							msg = "查询超时，需要再尝试";
							code = "-3";
						} else {
							// Unlisted codes, such as 5, are reported as state "-4".
							msg = "未知错误";
							code = "-4";
						}
						p.add("state", code + "");
						listener.onCallback(1, msg, p);
					}
				} catch (JSONException ex) {
					listener.onCallback(1, result + "", p);
				}
			}
			done = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			return requestCheck(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onCheckResult(result);
		}

	}

	/**
	 * POSTs an image report with a signed request and gives the listener the data string on code
	 * 1. An empty response is logged and reported as a network failure.
	 */
	public void reportIllegalImage(final Activity activity,
			final String uid, final String imgUrl,
			final String type, final String reason, final SsjjFNListener listener) {
	    final String url = SsjjFNLang.URL_REPOET;
	    execAsyncTask(new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String fnpid = FNConfig.fn_platformId;
	            String fngid = fnGameId;
	            // Time here is in milliseconds, unlike the seconds used by the logs and uploads.
	            String time = System.currentTimeMillis()+"";

	            // Sign is the MD5 of game ID, FNConfig platform ID, uid, milliseconds time, image
	            // URL, type and reason, in that order.
	            String sign = SsjjFNUtility.md5("" + fngid + fnpid + uid + time + imgUrl + type + reason);

	            final SsjjFNParameters parameters = new SsjjFNParameters();
	            parameters.add("fnpid", fnpid);
				parameters.add("fngid", fnGameId);
	            parameters.add("uid", uid);
	            parameters.add("img_url", imgUrl);
	            parameters.add("time", time);
	            parameters.add("sign", sign);
	            parameters.add("type", type);
	            parameters.add("reason", reason);

	            String res = "";
	            try {
	                res = SsjjFNUtility.openUrl(activity, url, "POST", parameters);
	            } catch (SsjjFNException e) {
	            }
	            return res;
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            // A network exception leaves res empty, so it lands here.
	            if (isEmpty(result)) {
	                LogUtil.e("举报失败, 请检查网络是否有问题");
					if(listener != null) {
						listener.onCallback(1, "举报图片失败, 请检查网络是否有问题", null);
					}
	                return;
	            }
				if(listener == null){
					return;
				}
				try{
					JSONObject obj = new JSONObject(result);
					// optInt gives 0 when code is missing, which counts as failure.
					int code = obj.optInt("code");
					String msg = obj.optString("msg");

					if(code == 1){
						String data = obj.optString("data");
						SsjjFNParams param = new SsjjFNParams();
						param.put("data",data);
						listener.onCallback(0,msg,param);
					}else{
						listener.onCallback(1,msg,null);
					}
				}catch (JSONException e){
					listener.onCallback(1,result + "", null);
				}

	        }
	    });
	}

	/**
	 * Image type codes sent as imgType; uploads default to the icon type.
	 */
	public static String UP_IMAGE_TYPE_ICON = "1";
	public static String UP_IMAGE_TYPE_PIC = "2";

	/**
	 * Builds a signed temp-login request for a temporary uid and runs it; the result and errMsg
	 * are kept only inside the task.
	 */
	protected class TempLoginTask extends AsyncTask<String, String, String> {

		SsjjFNParameters parameters;
		String url = SsjjFNLang.URL_TEMPLOGIN;
		boolean cancelled = false;
		String errMsg = null;
		Context ctx;

		public TempLoginTask(Context context, String tempuid) {
			this.ctx = context;
			parameters = new SsjjFNParameters();
			try {
				parameters.add("fngid", fnGameId);
				parameters.add("fnpid", FNConfig.fn_platformId);
				parameters.add("", fnPlatId);
				parameters.add("fnatag", "cn");
				parameters.add("did", getmDid());
				parameters.add("appver", getAppVersion());
				parameters.add("sdkver", sdkVersion);
				parameters.add("osver", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
				parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
				parameters.add("screen", getScreen());
				parameters.add("mno", getMno());
				parameters.add("nm", getNm());
				parameters.add("channel",channel);
				parameters.add("channelSy",syChannel);
				fillParam(parameters);
				Context appContext = SsjjFNLogManager.this.context;
				parameters.add("pkg", appContext == null ? "" : appContext.getPackageName());
				parameters.add("pkgName", appContext == null ? "" : appContext.getPackageName());
				parameters.add("os", "android");

				String time = "" + System.currentTimeMillis() / 1000;

				parameters.add("time", time);
				parameters.add("tempuid", tempuid);
				// Sign is the MD5 of game ID, FNConfig platform ID, channel, did, seconds time and
				// tempuid.
				String sign = SsjjFNUtility.md5(fnGameId + FNConfig.fn_platformId + channel + getmDid() + time + tempuid);
				parameters.add("sign", sign);

			} catch (Exception ex) {
			}
		}

		@Override
		protected String doInBackground(String... arg0) {

			String ret = null;
			try {
				ret = SsjjFNUtility.openUrl(ctx, url, "GET", parameters);
			} catch (SsjjFNException ex) {
				ex.printStackTrace();
				errMsg = ex.getMessage();
			}
			return ret;
		}

		/**
		 * Nothing is done with the result here.
		 */
		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Same request shape as TempLoginTask with a bind uid added to both the parameters and the
	 * sign.
	 */
	protected class TempBindTask extends AsyncTask<String, String, String> {

		SsjjFNParameters parameters;
		String url = SsjjFNLang.URL_TEMPBIND;
		boolean cancelled = false;
		String errMsg = null;
		Context ctx;

		public TempBindTask(Context context, String tempuid,  String bindUid) {
			this.ctx = context;
			parameters = new SsjjFNParameters();
			try {
				parameters.add("fngid", fnGameId);
				parameters.add("fnpid", FNConfig.fn_platformId);
				parameters.add("", fnPlatId);
				parameters.add("fnatag", "cn");
				parameters.add("did", getmDid());
				parameters.add("appver", getAppVersion());
				parameters.add("sdkver", sdkVersion);
				parameters.add("osver", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
				parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
				parameters.add("screen", getScreen());
				parameters.add("mno", getMno());
				parameters.add("nm", getNm());
				parameters.add("channel",channel);
				parameters.add("channelSy",syChannel);
				fillParam(parameters);
				Context appContext = SsjjFNLogManager.this.context;
				parameters.add("pkg", appContext == null ? "" : appContext.getPackageName());
				parameters.add("pkgName", appContext == null ? "" : appContext.getPackageName());
				parameters.add("os", "android");

				String time = "" + System.currentTimeMillis() / 1000;

				parameters.add("time", time);
				parameters.add("tempuid", tempuid);
				parameters.add("binduid", bindUid);
				// Sign input is the temp-login input with bindUid appended.
				String sign = SsjjFNUtility.md5(fnGameId + FNConfig.fn_platformId + channel + getmDid() + time + tempuid + bindUid);
				parameters.add("sign", sign);

			} catch (Exception ex) {
			}
		}

		@Override
		protected String doInBackground(String... arg0) {

			String ret = null;
			try {
				ret = SsjjFNUtility.openUrl(ctx, url, "GET", parameters);
			} catch (SsjjFNException ex) {
				ex.printStackTrace();
				errMsg = ex.getMessage();
			}
			return ret;
		}

		/**
		 * Nothing is done with the result here.
		 */
		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Makes tlog status lines go through LogUtil.log instead of LogUtil.i.
	 */
	private boolean tlogDebug;
	private boolean tlogEnabled; // 总开关
	/**
	 * Both must be non-blank, otherwise postLogData returns a message without sending; init2 reads
	 * them from string resources.
	 */
	private String tlogTag = null;
	private String tlogKey = null;
	public void setTLogDebug(boolean debug) {
		this.tlogDebug = debug;
	}
	public void setTLogEnable(boolean enable) {
		this.tlogEnabled = enable;
	}
	/**
	 * Type-1 tlog entry [tid, sid, time]; a time of zero or less becomes the current time in
	 * milliseconds and a null sid becomes "".
	 */
	public void tlog(int tid, String sid, long time) {
		if(!tlogEnabled) {
			return;
		}
		String type = "1";
		// Zero means now, so callers can pass 0 instead of reading the clock.
		if(time <= 0) {
			time = System.currentTimeMillis();
		}
		// log: [id, seq_id, t]
		JSONArray arr = new JSONArray().put(tid).put(sid == null ? "" : sid).put(time);

		// items: [log]
		postTlog(type, new JSONArray().put(arr));
	}
	/**
	 * Type-2 entry; the array order is tag, id, time, seq_id, which differs from the argument
	 * order.
	 */
	public void tlog(String tag, String id, String seq_id, long time) {
		if(!tlogEnabled) {
			return;
		}
		String type = "2";
		if(time <= 0) {
			time = System.currentTimeMillis();
		}
		// Null strings become "" so every entry has four fields.
		JSONArray arr = new JSONArray().put(tag == null ? "" : tag).put(id == null ? "" : id).put(time).put(seq_id == null ? "" : seq_id);
		postTlog(type, new JSONArray().put(arr));
	}
	/**
	 * Type-3 entry [target, id, ts1, ts2, flag]; each timestamp at zero or less becomes now, and
	 * flag is sent as a string.
	 */
	public void tlog(String target, String id, long ts1, long ts2, int flag) {
		if(!tlogEnabled) {
			return;
		}
		String type = "3";
		if(ts1 <= 0) {
			ts1 = System.currentTimeMillis();
		}
		if(ts2 <= 0) {
			ts2 = System.currentTimeMillis();
		}
		// Wrapped in an outer array, so each call sends a batch of one entry.
		JSONArray arr = new JSONArray().put(target == null ? "" : target).put(id == null ? "" : id).put(ts1).put(ts2).put(flag+"");
		postTlog(type, new JSONArray().put(arr));
	}

	/**
	 * Checks the switch again and runs the send on the dedicated tlog pool, so tlog traffic does
	 * not queue behind other tasks.
	 */
	private void postTlog(String type, JSONArray arr) {
		if(!tlogEnabled) {
			return;
		}

		try{
			// A rejected task, for example one submitted to a pool being shut down by init2, is
			// caught and logged.
			execAsyncTask(tlogExecutor, new TlogSendTask(type, arr));
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Static pool replaced by init2; it is declared here but set up when the class loads.
	 */
	private static ExecutorService tlogExecutor = Executors.newFixedThreadPool(5);
	/**
	 * Logs the first entry, posts the batch through postLogData in the background, then logs
	 * success or failure with the elapsed milliseconds.
	 */
	private class TlogSendTask extends AsyncTask<String, String, String> {
		long startTime = 0;
		String type;
		JSONArray arr;
		private TlogSendTask(String type, JSONArray arr) {
			this.type = type;
			this.arr = arr;
		}

		@Override
		protected String doInBackground(String... params) {
			String cancel = null;

			startTime = System.currentTimeMillis();

			String start = "tlog";
			// Only the first entry is logged, with "..." added when the batch holds more.
			if(arr != null && arr.length() > 0){
				try{
					Object items = arr.get(0);
					start += " start " + items;
				}catch(Exception e){
					e.printStackTrace();
				}
				if(arr.length() > 1) {
					start += "...";
				}
				if(tlogDebug) {
					LogUtil.log(start);
				} else {
					LogUtil.i(start);
				}
			} else {
				// An empty batch sends nothing and returns "arr is empty", which onPostExecute
				// logs as a failure.
				cancel = "arr is empty";
				try{
					start += " cancel " + cancel;
				}catch(Exception e){
					e.printStackTrace();
				}
				if(tlogDebug) {
					LogUtil.log(start);
				} else {
					LogUtil.i(start);
				}
				return cancel;
			}

			// Stays null if postLogData throws, which onPostExecute reports as "(-99) null".
			String res = cancel;
			try{
				int count = arr.length();
				// logs: items=[ items, items, ... ]
				String encryptData = arr.toString();
				// The batch goes as plain JSON text in the data parameter.
				res = postLogData(type, encryptData, count);
			}catch(Throwable t){
				t.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			String ms = "tlog succ";
			int code = -99;
			String msg = result + "";
			try {
				// A null or non-JSON result leaves code -99 and the raw text as the message.
				JSONObject json = new JSONObject(result);
				if (json.has("ret")) {
					code = json.getInt("ret");
				}
				if (json.has("msg")) {
					msg = json.getString("msg");
				}
			} catch (Exception e) {
			}
			// Only ret 0 counts as success.
			if (code == 0) {
				// 成功
				ms = "tlog succ";
			} else {
				ms = "tlog fail: (" + code + ") " + msg;
			}
			// Elapsed time counts from the start of doInBackground, so it includes the request.
			ms += (" (" + (System.currentTimeMillis() - startTime) + "ms)");
			if(tlogDebug) {
				LogUtil.log(ms);
			} else {
				LogUtil.i(ms);
			}
		}
	}

	/**
	 * Returns count characters drawn from 0-9a-f with the shared Random; used only to pad the tlog
	 * flag.
	 */
	private String randomHex(int count) {
		StringBuilder sb = new StringBuilder(count);

		String s = "0123456789abcdef";

		for (int i = 0; i < count; i++) {
			sb.append( s.charAt(random.nextInt(s.length())) );
		}

		return sb.toString();
	}

	private Random random = new Random();

	/**
	 * Builds and POSTs one tlog batch with account, device and channel fields and returns the raw
	 * response. It throws SsjjFNException on network failure and returns a message without sending
	 * when tlogTag or tlogKey is blank.
	 */
	private String postLogData(String type, String data, int count) throws SsjjFNException {

		// Blank tag or key skips the request; this text then reaches onPostExecute as a failure.
		if (isEmpty(tlogTag) || isEmpty(tlogKey)) {
			return "ttag or tkey is empty";
		}

		// The endpoint is built from SsjjFNUtility.dd around tlogTag.
		final String url_ = SsjjFNUtility.dd("") + tlogTag + SsjjFNUtility.dd("");

		String gameId = tlogTag;

		String secKey = tlogKey;

		SsjjFNParameters parameters = new SsjjFNParameters();

		parameters.add("logType", type);

		parameters.add("game", gameId);
		parameters.add("platform", FNInfo.getRawFNPid());
		parameters.add("device", "android");
		parameters.add("server", serverId == null ? "0" : serverId);
		parameters.add("role_id", roleId == null ? "" : roleId);

		// A blank uid falls back to the uid recorded by setLoginSuccUid.
		String uid_ = uid;
		if (isEmpty(uid_)) {
			uid_ = loginSuccUid;
		}
		parameters.add("account_name", uid_ == null ? "" : uid_);

		parameters.add("did", getmDid());
		parameters.add("game_version", getAppVersion());
		parameters.add("screen", getScreen());
		parameters.add("device_name", Build.MODEL == null ? "" : Build.MODEL);
		parameters.add("os", "android");
		parameters.add("os_version", Build.VERSION.RELEASE == null ? ""
				: Build.VERSION.RELEASE);
		parameters.add("mno", getMno());
		parameters.add("nm", getNm());
		parameters.add("totalNum", count + "");

		String time = System.currentTimeMillis() / 1000 + "";

		parameters.add("time", time);
		parameters.add("version", "1.1");

		// Flag is three random hex characters, the MD5 of the seconds time plus the key, then
		// three more, so "a1f" + 32 hex + "0c9" makes 38 characters.
		String flag = randomHex(3)
				+ SsjjFNUtility.md5(time + secKey)
				+ randomHex(3);

		parameters.add("flag", flag);

		parameters.add("fngid", fnGameId);
		parameters.add("fnpid", FNConfig.fn_platformId);
		parameters.add("", fnPlatId);

		parameters.add("channel", channel);
		parameters.add("channelSy", syChannel);
		parameters.add("sdk_version", "3.1.6.7");

		fillParam(parameters);

		parameters.add("pkg", context == null ? "" : context.getPackageName());

		parameters.add("desc", "");

		parameters.add("data", data);

		// Exceptions propagate to TlogSendTask, which catches them.
		String logResult = SsjjFNUtility.openUrl(context, url_, "POST",
				parameters);

		return logResult;
	}

	// 请求 cfg2 配置，请求结果放在回调参数的 data 中
	protected void requestCfg2(String dataStr, final SsjjFNListener listener){

		// Requests cfg2 config with a signed query and gives the raw response to the listener
		// under "data". A null dataStr fails at once, which needs a non-null listener.
		if (dataStr == null) {
			listener.onCallback(1, "dataStr = null", null);
			return;
		}

		final SsjjFNParameters parameters = new SsjjFNParameters();

		try {

			String fnpid = SsjjFNLogManager.fnPlatId;
			String fngid = SsjjFNLogManager.fnGameId;

			// Static IDs that are blank or still "0" fall back to FNConfig, so this works before
			// logAppOpen(Context) copies them.
			if (isEmpty(fnpid) || "0".equalsIgnoreCase(fnpid)) {
				fnpid = FNConfig.fn_platformId;
			}
			if (isEmpty(fngid)|| "0".equalsIgnoreCase(fngid)) {
				fngid = FNConfig.fn_gameId;
			}

			String pkgn = context == null ? "" : context.getPackageName();

			// Timestamp in milliseconds, used in both ts and the sign.
			String ts = System.currentTimeMillis() + "";
			String dz = dataStr;

			parameters.add("fnpid", fnpid);
			parameters.add("fngid", fngid);
			parameters.add("data", dz);
			parameters.add("pkg", pkgn);
			parameters.add("fnchannel", channel);
			parameters.add("sychannel", syChannel);
			parameters.add("did", getmDid());
			parameters.add("ts", ts);

			// Sign is the MD5 of game ID, platform ID, package, channel, timestamp, data and the
			// literal "FN".
			String sign = SsjjFNUtility.md5(fngid + fnpid + pkgn + channel + ts + dz + "FN");
			parameters.add("sign", sign);

			parameters.add("appVersion", getAppVersion());
			parameters.add("sdkVersion", sdkVersion);
			parameters.add("osVersion",
					Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			parameters.add("device", Build.MODEL == null ? "" : Build.MODEL);
			parameters.add("screen", getScreen());
			parameters.add("mno", getMno());
			parameters.add("nm", getNm());

			fillParam(parameters);
			parameters.add("os", "android");
			parameters.add("deviceType", "android");


		} catch (Exception e) {
			e.printStackTrace();
		}

		execAsyncTask(new AsyncTask<String, String, String>() {

			String errMsg = "";

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				String url = SsjjFNLang.URL_CFG2;
				try {
					result = SsjjFNUtility.openUrl(context, url, "GET", parameters);
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = e.getMessage();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (listener != null) {
					SsjjFNParams data = new SsjjFNParams();
					// The response is set before the check, so even a failure callback carries the
					// raw result.
					data.put("data", result);
					if (result == null || result.trim().length() == 0) {
						listener.onCallback(1, "返回值为空 " + errMsg, data);
						return;
					}
					String msg = errMsg;

					// Any non-blank response counts as success with no parsing; the message holds
					// any error text, which is usually "".
					listener.onCallback(0, msg, data);
				}
			}
		});
	}

	/**
	 * Posts a gift-code log to gift_code.php and reports to the listener from the scheduler
	 * thread, not the main thread. A blank log URL returns without calling the listener.
	 */
	public void logGiftCodeActive(final String uid, final String roleId, final String roleName, final String serverId,
								  final String serverName, final String roleLevel, final String giftCode,
								  final SsjjFNListener listener) {

		if (isEmpty(getLogUrl())) {
			LogUtil.i("logLoginFinish hw cancel");
			return;
		}

		final String url = getLogUrl() + "gift_code.php";
		final SsjjFNParameters parameters = new SsjjFNParameters();
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				JSONObject js = new JSONObject();

				String time = String.valueOf(System.currentTimeMillis() / 1000);

				try {

					// Blank inputs are sent as "" so every key is present.
					js.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
					js.put("roleId", TextUtils.isEmpty(roleId) ? "" : roleId);
					js.put("roleName", TextUtils.isEmpty(roleName) ? "" : roleName);
					js.put("serverName", TextUtils.isEmpty(serverName) ? "" : serverName);
					js.put("serverId", TextUtils.isEmpty(serverId) ? "" : serverId);
					js.put("roleLevel", TextUtils.isEmpty(roleLevel) ? "" : roleLevel);
					js.put("giftCode", TextUtils.isEmpty(giftCode) ? "" : giftCode);

					js.put("eventId", "0");
					js.put("ip", "0");
					js.put("did", getmDid());
					js.put("appVersion", getAppVersion());
					js.put("sdkVersion", sdkVersion);
					js.put("nickname", "0");
					js.put("platformId", fnPlatId);
					js.put("gameId", fnGameId);
					js.put("areaId", "0");
					js.put("os", "android");
					js.put("osVersion", Build.VERSION.RELEASE == null ? ""
							: Build.VERSION.RELEASE);
					js.put("device", Build.MODEL == null ? "" : Build.MODEL);
					js.put("deviceType", "android");
					js.put("screen", getScreen());
					js.put("mno", getMno());
					js.put("nm", getNm());
					js.put("eventTime", String.valueOf(serverTime));
					js.put("channel", channel);
					js.put("channelOld", oldChannel);
					js.put("channelSy", syChannel);
					js.put("pkgName",
							context == null ? "" : context.getPackageName());

					fillJson(js);

					String data = js.toString();
					parameters.add("time", time);
					String flag = SsjjFNUtility.md5(
							(new StringBuffer(data).append(time).append(""))
									.toString()).toLowerCase();
					parameters.add("flag", flag);
					parameters.add("data", data);
					SsjjFNDebugUtils
							.debug(tag, "LoginGameLog data: " + data);
					SsjjFNDebugUtils.debug(tag, "md5:" + flag);

				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String info = SsjjFNUtility.openUrl(context, url, "GET", parameters);
					LogUtil.i("giftCode ret: " + info);
					// Success only when the server answers exactly "1"; any other text is appended
					// to the failure message.
					if ("1".equals(info)) {
						if (listener != null) {
							listener.onCallback(0, "上传成功", new SsjjFNParams());
						}
					} else {
						if (listener != null) {
							listener.onCallback(1, "上传失败" + info, new SsjjFNParams());
						}
					}
				} catch (SsjjFNException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onCallback(1, "上传失败", new SsjjFNParams());
					}
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Looks up an IP through FNHttp with 5 s connect and read timeouts and signs the request with
	 * the MD5 of the IP string. A code-1 response gives the listener the data object parsed into
	 * params; anything else calls it with code 1 and no data.
	 */
	public void getIpInfo(final Activity activity, final String ip, final SsjjFNListener listener){

		// Parameters are added in the before-request hook, so they are read when the request
		// starts, not when this method is called.
		FNHttp.create()
				.url(SsjjFNLang.URL_GET_IP)
				.method("GET")
				.connTimeout(5000)
				.readTimeout(5000)
				.beforeRequestAsync(new FNHttpBeforeRequestListener() {
					@Override
					public void beforeRequest(FNHttpRequest request) {

						String sign = SsjjFNUtility.md5(
								"" + ip);
						request.addParam("ip", ip)
								.addParam("sign",sign)
								.addParam("did", getmDid())
								.addParam("appVersion", getAppVersion())
								.addParam("sdkVersion", sdkVersion)
								.addParam("nickname", "0")
								.addParam("platformId", fnPlatId)
								.addParam("gameId", fnGameId)
								.addParam("areaId", "0")
								.addParam("os", "android")
								.addParam("osVersion",
										Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
								.addParam("device", Build.MODEL == null ? "" : Build.MODEL)
								.addParam("deviceType", "android")
								.addParam("screen", getScreen())
								.addParam("mno", getMno())
								.addParam("nm", getNm())
								.addParam("eventTime", String.valueOf(serverTime))
								.addParam("channel", channel)
								.addParam("channelOld", oldChannel)
								.addParam("channelSy", syChannel)
								.addParam("pkgName", context == null ? "" : context.getPackageName())
								.addParam("sim", emulatorStr());
					}
				})
				.afterRequestAsync(new FNHttpAfterRequestListener() {
					@Override
					public FNHttpResponse afterRequest(FNHttpResponse fnHttpResponse) {

						// On a successful HTTP result the body is parsed and data is replaced by
						// the inner data string or null; a parse error only changes msg.
						try {
							if(fnHttpResponse.isSucc()) {
								JSONObject json = new JSONObject(fnHttpResponse.data);
								int code = json.getInt("code");
								fnHttpResponse.msg = json.getString("msg");
								// A non-1 code nulls the data, which onResponse reads as failure.
								if(code == 1) {
									fnHttpResponse.data = json.getString("data");
								} else {
									fnHttpResponse.data = null;
								}
							}
						} catch (JSONException e) {
							fnHttpResponse.msg = e.getMessage();
						}

						return fnHttpResponse;
					}
				})
				.onResponse(new FNHttpOnResponseListener() {
					@Override
					public void onResponse(FNHttpResponse fnHttpResponse) {

						if(listener == null) {
							return;
						}

						// Success requires both an HTTP success and data left by the after-request
						// step.
						if(fnHttpResponse.isSucc() && fnHttpResponse.data != null){
							SsjjFNParams data = new SsjjFNParams();
							data.fromJson(fnHttpResponse.data);
							listener.onCallback(0, fnHttpResponse.msg, data);
						}else{
							listener.onCallback(1, fnHttpResponse.msg, null);
						}

					}
				})
				.exec(activity);

	}

	/**
	 * The four config accessors pass straight to SsjjFNCfg2, remote values and cached values
	 * alike.
	 */
	public String getCfgKey(String pluginId, String key) {
		return SsjjFNCfg2.getInstance().getRemoteValue(pluginId, key);
	}

	public String getCfgKeyCache(String pluginId, String key) {
		return SsjjFNCfg2.getInstance().getCachedValue(pluginId, key);
	}

	public boolean isCfgKeyForce(String pluginId) {
		return SsjjFNCfg2.getInstance().isRemoteEnabled(pluginId);
	}

	public boolean isCfgKeyCacheForce(String pluginId) {
		return SsjjFNCfg2.getInstance().isCachedEnabled(pluginId);
	}

	/**
	 * Sets the target object for ReflectInvoker, which the log methods above call before posting.
	 */
	public void setFNLogCustom(Object s) {
		ReflectInvoker.getInstance().setTarget(s);
	}

	private boolean isNotEmpty(String s){
		return !isEmpty(s) ;
	}
	/**
	 * True for null or whitespace-only text; unlike hasText, the literal "null" counts as a value.
	 */
	private boolean isEmpty(String s){
		return s == null || s.trim().length() == 0 ;
	}

	public int getOverseaId(){
		return EnvConfigRes.overseaId;
	}

	/**
	 * Any nonzero EnvConfigRes.overseaId counts as oversea, which makes fillParam and fillJson
	 * send the placeholder did and a dsign.
	 */
	public boolean isOverseaPlatform(){

		final int scode = getOverseaId();

		return scode != 0;
	}



}

/*
 * Records statistics events and triggers uploads through one StatLogManager, running each call on
 * a fixed pool of five worker threads. init must be called with a context before the first
 * recordEvent or sendAllLog. That first call builds the logger lazily from the context's cache
 * directory. Writing, rotation and upload all happen in the manager; this class only queues the
 * work.
 */
package com.lanvelor.fnsdk.core.stat;

import android.content.Context;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FNStat {

	public static final int TYPE_LOG_FILE_0 = 0;
	private static FNStat instance = null;

	private Context appContext;

	private ExecutorService executor;

	private StatLogManager logManager;

	private String logPath;

	private FNStat() {
	}

	public static FNStat getInstance() {
		if (instance == null) {
			synchronized (FNStat.class) {
				if (instance == null) {
					instance = new FNStat();
				}
			}
		}
		return instance;
	}

	public void init(Context appContext) {
		this.appContext = appContext;
	}

	private void initLogger(Context context) {

		// Up to five threads may run queued tasks at once, so the order of recorded events is not
		// guaranteed. The rotator's record method is synchronized.
		executor = Executors.newFixedThreadPool(5);

		logManager = new StatLogManager();

		// Logs are kept under cacheDir/gameId/platformId/fnstat, which separates games and
		// platforms.
		logPath = context.getCacheDir() + File.separator + FNConfig.fn_gameId + File.separator + FNConfig.fn_platformId + File.separator + "fnstat";

		logManager.init(context, logPath, TYPE_LOG_FILE_0);

		LogUtil.i("path: " + logPath);
	}

	private boolean isLoggerReady() {
		if (TextUtils.isEmpty(logPath)) {
			return false;
		}

		if (logManager == null) {
			return false;
		}

		return true;
	}

	/**
	 * 事件日志
	 */
	public void recordEvent(final String id, final String name, final String value) {
		if (!isLoggerReady()) {
			initLogger(appContext);
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				logManager.recordEventLog(id, name, value);
			}
		});
	}

	/**
	 * 事件日志，event内容自行传递
	 */
	public void recordEvent(final String event) {
		if (!isLoggerReady()) {
			initLogger(appContext);
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				logManager.recordRawLog(event);
			}
		});
	}

	public void sendAllLog() {
		if (!isLoggerReady()) {
			initLogger(appContext);
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				logManager.sendAllLog();
			}
		});
	}

}

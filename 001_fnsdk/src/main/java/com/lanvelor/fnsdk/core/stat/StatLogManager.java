/*
 * Connects the recording and upload of statistics logs for one directory and log type. Records go
 * to a LogFileRotator, and a file that becomes full is uploaded at once through EventReporter;
 * sendAllLog uploads every matching file. An upload marks the file as posting in its header so the
 * rotator writes elsewhere. A successful upload deletes the file, and a failed one leaves it for a
 * later send. init must run before any other call, and nothing is sent while no user id is set.
 */
package com.lanvelor.fnsdk.core.stat;

import android.content.Context;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据统计日志管理
 */
class StatLogManager {

	private LogFileRotator logFiles;
	private EventReporter sender;
	private int logType;
	private String logDir;
	private Context context;
	/**
	 * Names of files with an upload in progress. When add returns false, a second concurrent send
	 * of the same file is stopped.
	 */
	private final Set<String> sendingFiles = Collections.synchronizedSet(new HashSet<String>());

	void init(Context context, String dir, int type) {

		this.context = context;
		this.logType = type;
		this.logDir = dir;

		logFiles = new LogFileRotator(logDir, this.logType);
		logFiles.ensureDirectory();

		sender = EventReporter.getInstance();
	}

	/**
	 * 事件日志记录
	 */
	void recordEventLog(String event_id, String event_name, String event_value) {
		// The id and name are required; an empty value is still recorded.
		if (TextUtils.isEmpty(event_id)) {
			return;
		}

		if (TextUtils.isEmpty(event_name)) {
			return;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("id", event_id);
			json.put("n", event_name);
			json.put("v", event_value);
			// Keys are shortened to id, n, v and t, where t is the time in whole seconds.
			json.put("t", System.currentTimeMillis() / 1000 + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String eventLog = json.toString();

		// The listener uploads the file as soon as the record that fills it is written.
		logFiles.record(eventLog, new LogFileRotator.FullFileListener() {

			@Override
			public void onFileFull(LogFile logFile) {
				sendLogFile(logFile);
			}
		});

	}

	/**
	 * 日志直接记录
	 * 
	 * @param event
	 *            日志内容
	 */
	void recordRawLog(final String event) {

		if (TextUtils.isEmpty(event)) {
			return;
		}

		logFiles.record(event, new LogFileRotator.FullFileListener() {

			@Override
			public void onFileFull(LogFile logFile) {
				logMessage("LogFile is full, send log...");
				sendLogFile(logFile);
			}
		});
	}

	void sendAllLog() {
		long start = System.currentTimeMillis();

		// Checked here as well as per file, so an unset user id also skips the directory scan.
		if (TextUtils.isEmpty(SsjjFNLogManager.getInstance().getUid())) {
			logMessage("Not login, cancel send log");
			return;
		}

		File dir = new File(logDir);
		String[] list = dir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith("fnstat_") && filename.endsWith(logType + "")) {
					return true;
				}
				return false;
			}
		});

		if (list == null || list.length == 0) {
			return;
		}

		// 排序
		List<String> files = Arrays.asList(list);
		// Sorting by name orders the files by ascending index, because the indexes are
		// zero-padded.
		Collections.sort(files, new Comparator() {

			private int compareNames(String a, String b) {
				return a.compareTo(b);
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareNames((String) lhs, (String) rhs);
			}

		});

		// Files that are only partly filled are sent too, since readPendingData closes their array
		// for the payload.
		for (String file : files) {
			LogFile logFile = new LogFile(logDir, file);
			sendLogFile(logFile);
		}
		logMessage("Send all log file use tiem: " + (System.currentTimeMillis() - start) + " ms");
	}

	private void sendLogFile(LogFile logFile) {
		if (TextUtils.isEmpty(SsjjFNLogManager.getInstance().getUid())) {
			logMessage("Not login, cancel send log");
			return;
		}

		if (logFile == null) {
			return;
		}

		if (!sendingFiles.add(logFile.getName())) {
			return;
		}

		// posting is written to the header before the data is read. The rotator rereads headers,
		// so it stops appending to this file.
		logFile.posting = true;
		logFile.writeHeader();

		final LogFile tmpLogFile = logFile;
		String events = logFile.readPendingData();
		// Releases the name when there is nothing to send, so later sends of this file aren't
		// blocked.
		if (TextUtils.isEmpty(events)) {
			sendingFiles.remove(logFile.getName());
			return;
		}

		logMessage("Send log file: " + logFile.getName());

		sender.sendEvent(context, events, new StatCallback() {

			@Override
			public void onStatusChanged(boolean success) {

				// The flag is cleared and saved before any delete, so a failed send leaves an
				// ordinary file that can take new records and be sent again.
				tmpLogFile.posting = false;
				tmpLogFile.writeHeader();

				if (success) {
					logMessage("#Send LogFile '" + tmpLogFile.getName() + "' success");
					// Success deletes the file and frees its slot. Failure keeps the file for the
					// next sendAllLog.
					tmpLogFile.delete();
				} else {
					logMessage("#Send LogFile '" + tmpLogFile.getName() + "' fail");
				}
				// The name is removed last so the next send of this file can proceed.
				sendingFiles.remove(tmpLogFile.getName());
			}
		});
	}

	private void logMessage(String s) {
		LogUtil.i(s);
	}
}

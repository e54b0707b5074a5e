/*
 * Spreads the records of one log type across twenty rotating files of at most ten records each,
 * and tracks which file takes the next record. On the first record call it finds the highest
 * existing file index. From there it selects the first slot whose file is missing, or is neither
 * full nor posting. record appends to that file, moves to the next slot when the file is posting
 * or full, and tells a listener when the file becomes full. All records pass through the
 * synchronized record method.
 */
package com.lanvelor.fnsdk.core.stat;

import com.lanvelor.fnsdk.core.LogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 日志文件管理
 */
class LogFileRotator {

	interface FullFileListener {
		void onFileFull(LogFile logFile);
	}

	/**
	 * File slots are indexes 0 to 19, reused in a ring.
	 */
	static final int FILE_NUM = 20;
	/**
	 * append2 closes a file once it holds this many records.
	 */
	static final int FULL_EVENT_COUNT = 10;

	private LogFile current;
	/**
	 * Slot index of the current file, kept in the range 0 to 19 by the modulo in selectFile and
	 * nextFile.
	 */
	private int pointer;

	private int logType;
	private String dir;

	/**
	 * Set on the first record, so the directory is scanned only when the first record arrives.
	 */
	private boolean loaded = false;

	LogFileRotator(String dir, int type) {
		this.logType = type;
		this.dir = dir;
	}

	public void ensureDirectory() {
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/*
	 * 加载，恢复上次运行时候的数据
	 */
	private void loadLastFile() {

		File dir = new File(this.dir);
		String[] list = dir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Matches names that start with the prefix and end with the type digits, the same
				// filter StatLogManager uses.
				if (filename.startsWith("fnstat_") && filename.endsWith(logType + "")) {
					return true;
				}
				return false;
			}
		});

		if (list == null || list.length == 0) {
			pointer = 0;
		} else {

			// 排序
			List<String> files = Arrays.asList(list);
			// Plain string order works because the indexes are zero-padded, so fnstat_09.0 sorts
			// before fnstat_10.0.
			Collections.sort(files, new Comparator() {

				private int compareNames(String a, String b) {
					return a.compareTo(b);
				}

				@Override
				public int compare(Object lhs, Object rhs) {
					return compareNames((String) lhs, (String) rhs);
				}

			});

			String fileName = files.get(files.size() - 1);
			logDebug("last file name: " + fileName);
			// Resumes from the highest existing index. selectFile then searches for a file that is
			// not full and not posting, starting there.
			pointer = LogFile.parseIndex(fileName);
		}

		current = selectFile(pointer, logType);

		logDebug("Load pointer --> pointer: " + pointer + ", fileName: " + current.getName());
		logDebug("Load pointer --> file: " + current.toString());

	}

	/**
	 * 
	 * @param start
	 *            起点编号
	 */
	private LogFile selectFile(int start, int type) {
		LogFile logFile = null;

		// Checks each slot once, wrapping around: start 18 checks 18, 19, 0, ... 17. Returns the
		// first file that is missing, or not full and not posting.
		for (int i = start; i < start + LogFileRotator.FILE_NUM; i++) {
			logDebug("point: " + i);

			int index = i % FILE_NUM;
			String fileName = LogFile.buildFileName(index, type);
			File file = new File(dir + File.separator + fileName);
			if (!file.exists()) {
				logDebug("Create -> " + fileName);
				pointer = index;
				return new LogFile(dir, fileName);
			}

			LogFile next = new LogFile(dir, fileName);
			next.readHeader();
			if (!next.full && !next.posting) {
				logDebug("Get -> " + fileName);
				pointer = index;
				return next;
			} else {
				next.close();
			}
		}

		{
			// All 20 files are full or posting, so the file at start is deleted and reused, and its records
			// are lost.
			int index = start % FILE_NUM;
			String fileName = LogFile.buildFileName(index, type);
			LogFile next = new LogFile(dir, fileName);
			logDebug("Delete -> " + fileName);
			next.delete();
			pointer = index;
			return next;
		}
	}

	/**
	 * The lock serializes all records, so concurrent callers can't interleave appends to the same
	 * file.
	 */
	public synchronized void record(String event, FullFileListener listener) {

		if (!loaded) {
			loadLastFile();
			loaded = true;
		}

		logDebug("Record --> data: " + event);

		// The header is reloaded so that a posting flag, set by the uploader on another LogFile
		// object for this path, is seen here.
		current.readHeader();
		// 当前文件有上传中操作，跳过到下个文件记录
		if (current.posting) {
			logDebug("LogFile '" + current.getName() + "' is posting, record to next file");
			nextFile();
			record(event, listener);
			return;
		}

		int count = current.append2(event);

		// A full file means an earlier record filled it, so the method moves on and retries. Any
		// other write failure drops the event.
		if (count == -1) {
			if (current.full) {
				logDebug("Record log error because file is full");
				nextFile();
				record(event, listener);
			} else {
				logDebug("Record log error, write file error");
			}
		} else {
			logDebug("Record log to LogFile '" + current.getName() + "' success");

			// 通知上层文件已满
			if (current.full) {
				if (listener != null) {
					listener.onFileFull(current);
				} else {
					nextFile();
				}
			}
		}
	}

	// 翻页
	public LogFile nextFile() {
		// For example, pointer 19 becomes 0. selectFile may skip further if that slot is full or
		// posting.
		pointer = (pointer + 1) % FILE_NUM;
		current = selectFile(pointer, logType);
		return current;
	}

	private void logDebug(String s) {
		LogUtil.i(s);
	}
}

/*
 * Stores statistics records in one numbered file, named fnstat_ followed by a two-digit index, a
 * dot and the type. Each file holds a fixed binary header followed by a JSON array that grows one
 * object at a time. The header holds a marker string, a version, the full and posting flags, and
 * the record and sent counts. readHeader and writeHeader move these values between disk and the
 * fields. append2 adds records and closes the array at ten records, readPendingData returns the
 * array text for upload, and the file handle opens lazily through ensureOpen.
 */
package com.lanvelor.fnsdk.core.stat;

import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class LogFile {
	String header = null;
	int version = 0;
	/**
	 * recordCount, sentCount and full mirror the header and are reset by readHeader. They are only
	 * current after the header has been read or written.
	 */
	int recordCount = 0;
	int sentCount = 0;

	boolean full = false;

	/**
	 * Byte position where the JSON array starts, set after each header read or write. With this
	 * layout it is 24: 10 marker bytes, a 4-byte version, two 1-byte flags and two 4-byte counts.
	 */
	long dataOffset = 0;

	// 用于标记是否有异步操作在处理该文件
	boolean posting = false;

	private int fileIndex = -1;
	private int logType = -1;

	private boolean open = false;
	private RandomAccessFile file = null;
	private String dir = null;
	private String fileName = null;

	LogFile(String dir, String name) {
		this.dir = dir;
		this.fileName = name;
		this.fileIndex = parseIndex(name);
		this.logType = parseType(name);
	}

	/**
	 * Zero-pads the index to two digits so that names sort by index as text. For example, index 3
	 * with type 0 gives fnstat_03.0, and index 12 gives fnstat_12.0.
	 */
	static String buildFileName(int index, int type) {
		String indexStr = index + "";
		if (index < 10) {
			indexStr = "0" + indexStr;
		}
		return String.format("fnstat_%s.%d", indexStr, type);
	}

	// 解析文件后缀的编号，如fnstat_01.0解析出来1
	public static int parseIndex(String fileName) {
		if (fileName == null) {
			return -1;
		}

		try {
			// Takes the text after the last underscore and before the next dot. Any parse failure
			// returns -1.
			int index = fileName.lastIndexOf("_");
			String tmpName = fileName.substring(index + 1);

			String nums[] = tmpName.split("\\.");
			return Integer.valueOf(nums[0]);
		} catch (Throwable t) {

		}

		return -1;
	}

	// 解析文件后缀的类型，如fnstat_01.0解析出来0
	public static int parseType(String fileName) {
		if (fileName == null) {
			return -1;
		}

		try {
			// Uses the text between the first and second dot, so a name with no dot returns -1.
			String nums[] = fileName.split("\\.");
			return Integer.valueOf(nums[1]);
		} catch (Throwable t) {

		}

		return -1;
	}

	public String getPath() {
		return dir + "/" + fileName;
	}

	public String getName() {
		return fileName;
	}

	public boolean isOpen() {
		if (file == null || !open) {
			return false;
		}

		return true;
	}

	/**
	 * The open flag is set even if the file can't be created. ensureOpen still reports the failure
	 * through the null file.
	 */
	private void open() {
		open = true;

		if (file != null) {
			return;
		}

		try {
			file = new RandomAccessFile(getPath(), "rw");
		} catch (Throwable t) {
			t.printStackTrace();
			LogUtil.e("Cannot operate file!");
		}
	}

	public void close() {
		open = false;

		if (file == null) {
			return;
		}

		try {
			file.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clearing the handle lets the next ensureOpen reopen the file.
			file = null;
		}
	}

	/**
	 * Closes the file before deleting it, then resets the in-memory counts so the object can be
	 * reused as an empty file.
	 */
	public synchronized boolean delete() {
		boolean succ = true;
		close();

		File f = new File(getPath());
		if (f.exists()) {
			succ = f.delete();
			LogUtil.i("Delele " + getName() + " " + succ);
		} else {
			LogUtil.i("file no exist " + f.getAbsolutePath());
		}

		full = false;
		recordCount = 0;
		sentCount = 0;

		return succ;
	}

	public long getLength() {
		try {
			return file == null ? 0 : file.length();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0l;
	}

	/**
	 * Returns the new record count, or -1 when the file can't be opened, is already full, or a
	 * write fails.
	 */
	public synchronized int append2(String json) {

		if (!ensureOpen()) {
			return -1;
		}

		try {
			long fileLen = file.length();
			// An empty file gets a header and then the opening bracket. The count is incremented
			// before writeHeader, so the stored count already includes this record.
			if (fileLen <= 0) {
				//第一次写文件
				recordCount++;
				writeHeader();
				file.seek(file.length());
				file.write(("[").getBytes());
				file.write(json.getBytes());
				//第一次写文件不判断是否满了
			} else {
				// Reloading the header picks up the full flag and count written by any other
				// LogFile object for the same path.
				readHeader();
				if (full) {
					LogUtil.i("append cancel, full");
					return -1;
				}

				file.seek(fileLen);
				file.write((",").getBytes());
				file.write(json.getBytes());
				recordCount++;
				// The tenth record closes the array and sets full, and writeHeader then stores
				// full as true. Counts 1 to 9 leave the array open.
				if (recordCount >= LogFileRotator.FULL_EVENT_COUNT) {
					closeArray();
				}
				// The header is rewritten in place at offset 0 after the data. Its fixed size
				// means it never reaches into the array.
				writeHeader();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		return recordCount;
	}

	/**
	 * Fields are zeroed first, so an empty file reads as zero records and not full.
	 */
	public synchronized void readHeader() {

		if (!ensureOpen()) {
			return;
		}

		recordCount = 0;
		sentCount = 0;
		full = false;

		try {
			if (file.length() <= 0) {
				return;
			}

			file.seek(0);

			// The marker is read with a buffer sized to its UTF-8 bytes, matching what writeHeader
			// writes.
			byte[] flagStatBuf = ("FNSDK_STAT").getBytes("UTF-8");
			byte[] headerBuf = new byte[flagStatBuf.length];
			file.read(headerBuf);
			header = new String(headerBuf);
			
			version = file.readInt();
			
			full = file.readBoolean();
			
			posting = file.readBoolean();
			
			recordCount = file.readInt();
			
			sentCount = file.readInt();
			
			dataOffset = file.getFilePointer();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Always writes the marker and version 1, then the current in-memory flags and counts. Callers
	 * must set full, posting or the counts before calling.
	 */
	public synchronized void writeHeader() {
		
		if (!ensureOpen()) {
			return;
		}
		
		try {
			String flag = "FNSDK_STAT";
			header = flag;
			
			version = 1;
			
			file.seek(0);
			file.write(header.getBytes("UTF-8"));
			
			file.writeInt(version);
			
			file.writeBoolean(full);
			
			file.writeBoolean(posting);
			
			file.writeInt(recordCount);
			
			file.writeInt(sentCount);
			
			dataOffset = file.getFilePointer();
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Appends a closing bracket unless the last byte already is one, then marks the file full. It
	 * does not write the header itself.
	 */
	private void closeArray() {
		if (full) {
			return;
		}

		byte[] buf = new byte[1];
		try {
			long len = file.length();
			file.seek(len - 1);
			file.read(buf);
			String s = new String(buf);
			if (!s.endsWith("]")) {
				file.seek(len);
				file.write(("]").getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		full = true;
	}

	/**
	 * Returns the array text after the header and adds a closing bracket when the array is still
	 * open; for example, "[a,b" becomes "[a,b]". Any failure or missing data gives "[]".
	 */
	public String readPendingData() {
		if (!ensureOpen()) {
			return "[]";
		}

		readHeader();

		if (!hasData()) {
			LogUtil.i("This log file has not data");
			return "[]";
		}

		try {
			file.seek(dataOffset);
			byte[] buf = new byte[(int) (file.length() - dataOffset)];//只取当前数据
			file.readFully(buf);
			String events = new String(buf, "UTF-8");
			if (TextUtils.isEmpty(events)) {
				return "[]";
			}

			String realEvents = events;
			if (!events.endsWith("]")) {
				realEvents = events + "]";
			}

			return realEvents;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "[]";
	}
	
	private boolean hasData(){
		// Data exists if the header counts records or if the file reaches the data offset.
		return recordCount > 0 || (dataOffset > 0 && getLength() >= dataOffset);
	}

	private boolean ensureOpen() {
		if (!isOpen()) {
			open();
		}

		if (file == null) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("[name=");
		sb.append(fileName);
		sb.append(", full=");
		sb.append(full);
		sb.append(", cnt=");
		sb.append(recordCount);
		sb.append(']');
		return sb.toString();
	}
}

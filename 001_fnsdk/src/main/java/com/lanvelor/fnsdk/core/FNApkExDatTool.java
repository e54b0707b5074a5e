/*
 * Appends and reads a tagged data block inside an APK's ZIP comment. writeFNApkExDat sets the
 * comment length field, then appends a zero flag byte, the UTF-8 data, a 4-byte data length, three
 * header bytes and the "FNDAT" mark at the very end. readFNApkExDat gets the comment length from
 * CommentHandler, scans backwards inside the comment for the mark, and parses the fields back to
 * front. It returns null when nothing valid is found.
 */
package com.lanvelor.fnsdk.core;

import com.lanvelor.fnsdk.core.util.DigitUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;

public class FNApkExDatTool {

	/**
	 * Parsed block fields; noffsetOfComment is the block's offset from the start of the comment,
	 * or -1 when unset.
	 */
	public static class FNApkExDat {

		public static final byte ENCODE_TYPE_NONE = 0;
		public static final byte ENCODE_TYPE_FNSDK = 1;
		public static final byte ENCODE_TYPE_CUSTOMER = 2;

		public static final byte DATA_FORMAT_STRING = 0;
		public static final byte DATA_FORMAT_JSON = 1;
		public static final byte DATA_FORMAT_XML = 2;

		public byte encodeType = ENCODE_TYPE_NONE;
		public byte dataFormat = DATA_FORMAT_STRING;
		public int dataLen = 0;
		public String data = "";
		public long noffsetOfComment = -1L;

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("encodeType: ").append(encodeType).append("\n");
			sb.append("dataFormat: ").append(dataFormat).append("\n");
			sb.append("dataLen: ").append(dataLen).append("\n");
			sb.append("data: ").append(data).append("\n");
			sb.append("offsetOfComment: ").append(noffsetOfComment);
			return sb.toString();
		}
	}

	/**
	 * Returns null when the path does not exist.
	 */
	public static FNApkExDat getFNApkExDat(String path) {

		File apk = new File(path);

		if(!apk.exists()) {
			LogUtil.i("getFNApkExDat cancel: not found " + path);
			return null;
		}

		return readFNApkExDat(apk);
	}

	/**
	 * Returns null for an empty comment, no mark, or any Throwable, which is caught and logged.
	 */
	public static FNApkExDat readFNApkExDat(File apk) {
		FNApkExDat result = null;

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(apk, "r");
			long cl = CommentHandler.getCommentLength(raf.getChannel());

			LogUtil.i("cl=" + cl);

			if(cl == 0) {
				return null;
			}

			// start is the candidate end position of the mark, moving from the file end towards
			// the comment start.
			for (long start = raf.length(); start > raf.length() - cl; start--) {
				long pos = start;
				byte[] markBytes = "FNDAT".getBytes("UTF-8");
				pos -= markBytes.length;
				byte[] content = new byte[markBytes.length];
				readBytesAt(raf, pos, content);
				if(Arrays.equals(content, markBytes)) {
					result = new FNApkExDat();
					
					// Skips the header byte just before the mark. The next two bytes, read
					// backwards, become encodeType and then dataFormat.
					pos--;
					byte[] tmp = new byte[1];
					pos -= tmp.length;
					readBytesAt(raf, pos, tmp);
					result.encodeType = tmp[0];

					tmp = new byte[1];
					pos -= tmp.length;
					readBytesAt(raf, pos, tmp);
					result.dataFormat = tmp[0];

					byte[] lenBytes = new byte[4];
					pos -= lenBytes.length;
					readBytesAt(raf, pos, lenBytes);

					result.dataLen = DigitUtils.byte2Int(lenBytes);
					// Caps the declared length at 1 MiB so a corrupt length cannot force a huge
					// allocation.
					if(result.dataLen > 1024 * 1024) {
						LogUtil.i("dataLen too big, cut " + result.dataLen + " -> " + 1024 * 1024);
						result.dataLen = 1024 * 1024;
					}
					
					byte[] dataBytes = new byte[result.dataLen];
					pos -= dataBytes.length;
					readBytesAt(raf, pos, dataBytes);
	
					result.data = new String(dataBytes, "UTF-8");
					// The length field holds a UTF-8 byte count. A block whose decoded data does
					// not encode back to that many bytes is skipped, and the scan continues further back.
					if(result.data.getBytes("UTF-8").length != result.dataLen) {
						result = null;
						continue;
					}
					byte[] commentFlagByte = new byte[1];
					pos--;
					readBytesAt(raf, pos, commentFlagByte);

					// A block must begin with a zero flag byte, or the match is treated as a false
					// hit.
					if(commentFlagByte[0] != 0) {
						result = null;
						continue;
					}
					
					// realLength is the distance from the flag byte to the file end, which must
					// fit inside the comment.
					long realLength = raf.length() - pos;
					if(realLength > cl) {
						result = null;
						throw new IOException("Out size of range: " + realLength + ", cl=" + cl);
					}

					// For data "ab" at the very end with cl 15 in a 1000-byte file: 1000 - 15 -
					// (1000 - 15) = 0, so the block starts the comment.
					result.noffsetOfComment = start - getFnExDatLen(result.data) - (raf.length() - cl);
					
					break;
				}
			}
			if(result == null) {
				LogUtil.i("no FNApkExDat");
			} else {
				LogUtil.i(result + "");
			}

		} catch (Throwable e) {
			LogUtil.i("getFNApkExDat exception: " + e);
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(raf);
		}

		return result;
	}

	private static void readBytesAt(RandomAccessFile raf, long offset, byte[] bytes) throws IOException {
		raf.seek(offset);
		raf.readFully(bytes);
	}
	
	/**
	 * Length of the block appended by writeFNApkExDat.
	 * */
	public static int getFnExDatLen(String str) {
		if(str == null || str.length() < 0) {
			return 0;
		} else {
			// The fixed part is flag 1, length 4, header 3 and mark 5, so "ab" gives 1 + 2 + 4 + 3
			// + 5 = 15.
			return 1 + str.getBytes(Charset.forName("UTF-8")).length + 4 + 1 + 1 + 1 + 5;
		}
	}
	
	/**
	 * Writes the block length into the last two bytes of the file. Those bytes are the comment
	 * length field only when the archive has no comment yet; otherwise they are overwritten inside
	 * the existing comment.
	 */
	public static void writeFNApkExDat(File apk, String data) {
		if(apk == null || !apk.exists()) {
			LogUtil.i("Write extra data cancel: not found apk");
			return;
		}
		if(data == null) {
			return;
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(apk, "rw");
			long offset = apk.length() - 2;
			
			long len = getFnExDatLen(data);
			raf.seek(offset);
			raf.write(DigitUtils.short2Byte((short) len));
			
			// The two-byte write landed inside the file, so its length is unchanged and appending
			// starts at the old end.
			raf.seek(apk.length());
			// 用于标识是否为comment
			raf.write(0);
			// 客户自定义数据
			byte[] dataBytes = data.getBytes("utf-8");
			raf.write(dataBytes);
			// Stores the UTF-8 byte count, not the character count, which the reader checks
			// against.
			byte[] dataLen = DigitUtils.int2Byte(dataBytes.length);
			raf.write(dataLen);
			
			// three header bytes before the mark
			raf.write(0);
			raf.write(0);
			raf.write(1);
			
			raf.write("FNDAT".getBytes("utf-8"));
			
			LogUtil.i("Write fn data success");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(raf);
		}
	}
	
}

/*
 * int2Byte and byte2Int are inverses: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01} and back;
 * byte2Int reads only indexes 0 to 3.
 */
package com.lanvelor.fnsdk.core.util;

/**
 * 数字与字节的转换，低位在前（与 ZIP 注释长度一致）
 */
public class DigitUtils {

	public static byte[] short2Byte(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static byte[] int2Byte(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static int byte2Int(byte[] bytes) {
		// Masking with 0xFF stops negative bytes from sign-extending over the higher bits.
		return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
	}

	public static String byte2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Two lowercase hex digits per byte, so an empty array gives an empty string.
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}

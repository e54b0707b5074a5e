/*
 * Both sides use android.util.Base64 DEFAULT flags, so encoded text is line-wrapped.
 */
package com.lanvelor.fnsdk.core.cz;

import android.util.Base64;

/**
 * Base64 编解码
 */
public class Base64Utils {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}

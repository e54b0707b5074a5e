/*
 * close skips null and passes any IOException on; closeQuietly prints that exception's stack trace
 * and returns normally.
 */
package com.lanvelor.fnsdk.core;

import java.io.Closeable;
import java.io.IOException;

/**
 * 流的关闭
 */
public class IOUtils {

	public static void close(Closeable c) throws IOException {
		if (c != null)
			c.close();
	}

	public static void closeQuietly(Closeable c) {
		try {
			close(c);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

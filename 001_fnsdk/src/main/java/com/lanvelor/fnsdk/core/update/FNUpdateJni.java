package com.lanvelor.fnsdk.core.update;

public class FNUpdateJni {
	public static native boolean init();
	
	static {
		System.loadLibrary("fnupdate");
	}

	/**
	 * 增量更新合成apk
	 * @param currApk 当前apk的绝对路径
	 * @param newApk 增量更新合成后的apk
	 * @param patchFile patch增量文件
	 * @param commentLength  apk的comment长度
	 * @return 返回0表示更新apk成功
	 */
	public static native int patchApk(String currApk, String newApk, String patchFile, int commentLength);
}

/*
 * Holds shared constants for the update flow. CODE values 4 to 7 are the result codes that
 * FNUpdateModel's download task passes to onCallback, and they do not overlap the TYPE values 0 to
 * 3. The PARAM_KEY strings name the fields of the SsjjFNParams sent with those codes.
 */
package com.lanvelor.fnsdk.core.update;

public class UpdateConfig {

	/** 普通更新 **/
	public static final int TYPE_NORMAL = 0;
	/** MD5校验失败 **/
	public static final int TYPE_CHECK_MD5_ERR = 1;
	/** 网络错误 **/
	public static final int TYPE_NET_ERR = 2;
	/** 改名失败 **/
	public static final int TYPE_RENAME_ERR = 3;
	
	/** 下载中 **/
	public static final int CODE_DOWNLOADING = 4;
	/** 下载被取消 **/
	public static final int CODE_DOWNLOAD_CANCEL = 5;
	/** 下载成功 **/
	public static final int CODE_DOWNLOAD_SUCCESS = 6;
	/** 下载失败 **/
	public static final int CODE_DOWNLOAD_FAILURE = 7;
	
	/**
	 * progress, cursize and totalsize are sent only with CODE_DOWNLOADING. The file key, whose
	 * value is tempfile, is sent only with CODE_DOWNLOAD_SUCCESS.
	 */
	public static final String PARAM_KEY_PROGRESS = "progress";
	public static final String PARAM_KEY_CURSIZE = "cursize";
	public static final String PARAM_KEY_TOTALSIZE = "totalsize";
	public static final String PARAM_KEY_DOWNLOAD_FILE = "tempfile";
	public static final String PARAM_KEY_DOWNLOAD_URL = "downurl";
	/**
	 * updatetype goes with every download callback, whatever its code.
	 */
	public static final String PARAM_KEY_UPDATE_TYPE = "updatetype";
}

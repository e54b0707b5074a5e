/*
 * Data holder for one polled configuration entry: key, type string with text and image constants,
 * force-show flag, CfgData payload and default value.
 */
package com.lanvelor.fnsdk.core.share.process;

/**
 * 轮训配置
 *
 */
public class CfgItem {

	public static final String TYPE_TEXT = "text";
	public static final String TYPE_IMAGE = "image";
	
	public String key;
	public String type;
	public boolean forceShow;
	public CfgData data;
	public String defval;

	public String toString() {
		return "key:" + key 
				+ ", type:" + type 
				+ ", forceshow: " + ", " + data + ", defval:" + defval;
	}

}

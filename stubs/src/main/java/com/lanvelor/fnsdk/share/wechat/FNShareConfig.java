// Stand-in for the settings class of the WeChat share plugin (a separate plugin, not shipped with fnsdk).
// FNShare reads fn_pluginId from it by reflection when it loads the plugin.
package com.lanvelor.fnsdk.share.wechat;

public class FNShareConfig {

	public static String fn_pluginId = "wechat";
}

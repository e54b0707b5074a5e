/*
 * Collects SDK, device and channel values into a static, case-insensitive map and serves them by
 * key or as one JSON object. init() reads each value through the getters and files it under one or
 * more lowercase alias keys via registerAliases. The fn* getters throw unless SsjjFNLogManager
 * reports itself initialized. getValue() and toJson() only read that shared map, and before init()
 * they return an empty string or "{}". Values are snapshots taken when init() runs, so they change
 * only when init() runs again.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * SDK使用者获取相关信息的工具类.
 */
public class FNInfo {

	// 封装信息
	private static class InfoEntry {
		boolean exported = false;		/** 是否是同一个值的key中唯一导出到json的那个 */		
		String value;
		
		public InfoEntry(String value) {
			this.value = value;
		}
	}
	
	/**
	 * Maps a lowercased alias key to its entry. Several keys may share one value, but only the
	 * first key of each group has exported=true. Stays null until init() runs.
	 */
	private static Map<String, InfoEntry> entries;

	/**
	 * When the log manager's initialized flag is false, this logs the message and then throws a
	 * RuntimeException. Every getter that calls it therefore fails before SDK init.
	 */
	private static void checkInitialized() {
		if (!SsjjFNLogManager.getInstance().initialized) {
			String msg = "获取失败！您未调用蜂鸟初始化接口 SsjjFNSDK.getInstance().init(...)，请先初始化。";
			LogUtil.e(msg);
			throw new RuntimeException("请先调用蜂鸟初始化接口 SsjjFNSDK.getInstance().init(...)");
		}
	}

	/**
	 * 获取蜂鸟分配的游戏平台id.
	 */
	public static String getFNPid() {
		checkInitialized();
		return FNConfig.fn_platformId;
	}
	
	/**
	 * 获取蜂鸟分配的游戏平台id,这是原始的fnpid.
	 */
	public static String getRawFNPid() {
		checkInitialized();
		return SsjjFNLogManager.fnPlatId;
	}

	/**
	 * 获取蜂鸟分配的游戏平台tag.
	 */
	public static String getFNPTag() {
		checkInitialized();
		return FNConfig.fn_platformTag;
	}
	
	/**
	 * 获取蜂鸟分配的游戏平台tag, 这是原始的fnptag.
	 */
	public static String getRawFNPTag() {
		checkInitialized();
		return SsjjFNLogManager.fnPlatTag;
	}
    
	/**
	 * 获取蜂鸟分配的游戏Id.
	 */
	public static String getFNGid() {
		checkInitialized();
		return SsjjFNLogManager.fnGameId;
	}
	
	/**
	 * 获取蜂鸟分配的渠道号.
	 */
	public static String getFNChannel() {
		checkInitialized();
		return SsjjFNLogManager.getInstance().getChannel();
	}
	
	/**
	 * 获取SY渠道号.
	 */
	public static String getSYChannel() {
		checkInitialized();
		return SsjjFNLogManager.getInstance().getSyChannel();
	}
	
	/**
	 * 获取设备类型
	 */
	public static String getDeviceType() {
		// The device getters skip checkInitialized, so unlike the fn* getters they can be called
		// before SDK init.
		return "android";
	}
		
	/**
	 * 获取设备名
	 */
	public static String getDeviceName() {
		// The null check means callers always get a String, empty when Build.MODEL is missing.
		return Build.MODEL == null ? "" : Build.MODEL;
	}
		
	/**
	 * 获取设备id
	 */
	public static String getDeviceId(Context context) {
		return SsjjFNUtility.getDeviceId(context);
	}	

	/**
	 * 获取网络名称
	 */
	public static String getNetworkName(Context context) {
		return SsjjFNUtility.getNM(context);
	}

	
	/**
	 * 初始化info信息，为每个值注册一个或多个key（不区分大小写），
	 * 每组中的第一个key会在toJson中导出.
	 */
	public static void init() {
		// The map is created once and reused. A repeated init() replaces every entry by key
		// instead of clearing the map.
		if (entries == null) {
			entries = new HashMap<String, InfoEntry>();
		}
		
		// Each fn* getter calls checkInitialized, so init() throws unless SDK init has finished.
		registerAliases(getFNPid(),											"fnpid");
		registerAliases(getRawFNPid(),										"rawfnpid", "fnpidraw");
		registerAliases(getFNPTag(),										"fnptag");
		registerAliases(getRawFNPTag(),										"rawfnptag", "fnptagraw");
		registerAliases(getFNGid(),											"fngid", "gameid", "clientid", "client_id");
		registerAliases(getFNChannel(),										"fnchannel", "channelfn");
		registerAliases(getSYChannel(),										"sychannel", "channelsy");
		registerAliases(getDeviceType(),									"deviceType");
		registerAliases(getDeviceName(),									"deviceName");
		
		// 渠道相关的信息
		registerAliases(ChannelEnv.cid,							"cid");
		// ChannelEnv fields are read as they stand at this moment and may be null. getValue then
		// returns null for them, while toJson writes an empty string.
		registerAliases(ChannelEnv.oid,							"oid");
		registerAliases(ChannelEnv.aid,							"aid");
		registerAliases(ChannelEnv.ssrc,							"ssrc");
		registerAliases(ChannelEnv.skwid,						"skwid");
		registerAliases(ChannelEnv.projectId,					"projectId");
		registerAliases(ChannelEnv.loginType,					"loginType");
		registerAliases(ChannelEnv.fngtag,							"fngtag");
		registerAliases(ChannelEnv.os,								"os");
		registerAliases(ChannelEnv.deviceId,						"deviceId", "did");
		registerAliases(ChannelEnv.screen,						"screen");
		registerAliases(ChannelEnv.operatorName,			"operatorName", "mno");
		registerAliases(ChannelEnv.networkName,				"networkName", "nm");
		registerAliases(ChannelEnv.sdkVer,						"sdkVer", "sdkVersion");
		registerAliases(ChannelEnv.osVer,							"osVer", "osVersion", "androidVersion");
		registerAliases(ChannelEnv.appVer,						"appVer", "appVersion");
		registerAliases(ChannelEnv.pkg,								"pkg", "package", "packageName");
	}
	
	/**
	 * Gives every key its own InfoEntry holding the same value. The first key gets exported=true
	 * and the rest false, so toJson emits each value once. Keys are lowercased with Locale.ROOT so
	 * the device locale cannot change letters such as 'I'. Example: (v, "osVer", "osVersion",
	 * "androidVersion") stores "osver" as exported, and "osversion" and "androidversion" as not
	 * exported.
	 */
	private static void registerAliases(String value, String ... keys) {
		boolean first = true;
		for (String key : keys) {
			InfoEntry entry = new InfoEntry(value);
			if (first) {
				entry.exported = true;
				first = false;
			} else {
				entry.exported = false;
			}
			entries.put(key.toLowerCase(Locale.ROOT), entry);
		}
	}

	/**
	 * 根据key获取对应的值.
	 * 所有key都不区分大小写.
	 * <br>1、“all”-> 所有字段，json格式
	 * <br>2、"fnpid"-> FNInfo.getFNPid()、"rawfnpid"-> FNInfo.getRawFNPid()
	 * <br>3、"fnptag"-> FNInfo.getFNPTag()、"rawfnptag"-> FNInfo.getRawFNPTag()
	 * <br>4、"fngid"-> FNInfo.getFNGid()、"gameid"-> FNInfo.getFNGid()、"clientid"-> FNInfo.getFNGid()
	 * <br>5、"fnchannel"-> FNInfo.getFNChannel()、"channelfn"-> FNInfo.getFNChannel()
	 * <br>6、"sychannel"-> FNInfo.getSYChannel()、"channelsy"-> FNInfo.getSYChannel()
	 * <br>7、"deviceType"-> FNInfo.getDeviceType()
	 * <br>8、"deviceName"-> FNInfo.getDeviceName()
	 * <br>9、"cid"-> ChannelEnv.cid
	 * <br>10、"oid"-> ChannelEnv.oid
	 * <br>11、"aid"-> ChannelEnv.aid
	 * <br>12、"ssrc"-> ChannelEnv.ssrc
	 * <br>13、"skwid"-> ChannelEnv.skwid
	 * <br>14、"projectId"-> ChannelEnv.projectId
	 * <br>15、"loginType"-> ChannelEnv.loginType
	 * <br>16、"fngtag"-> ChannelEnv.fngtag
	 * <br>17、"os"-> ChannelEnv.os
	 * <br>18、"did"-> ChannelEnv.deviceId、"deviceId"-> ChannelEnv.deviceId
	 * <br>19、"screen"-> ChannelEnv.screen
	 * <br>20、"mno"-> ChannelEnv.operatorName、"operatorName"-> ChannelEnv.operatorName
	 * <br>21、"nm"-> ChannelEnv.networkName、"networkName"-> ChannelEnv.networkName
	 * <br>22、"sdkVer"-> ChannelEnv.sdkVer、"sdkVersion"-> ChannelEnv.sdkVer
	 * <br>23、"osVer"-> ChannelEnv.osVer、"osVersion"-> ChannelEnv.osVer、"androidVersion"-> ChannelEnv.osVer
	 * <br>24、"appVer"-> ChannelEnv.appVer、"appVersion"-> ChannelEnv.appVer
	 * <br>25、"pkg"-> ChannelEnv.pkg、"package"-> ChannelEnv.pkg、"packageName"-> ChannelEnv.pkg
	 */
	public static String getValue(String key) {
		if (TextUtils.isEmpty(key)) {
			return "";
		}
		
		// Lowercases the same way registerAliases does, so "AndroidVersion" finds
		// "androidversion". "all" is tested before the map, so it always means the JSON dump and
		// never a stored key.
		key = key.toLowerCase(Locale.ROOT);
		if ("all".equals(key)) {
			return toJson();
		}
		
		// An empty key, a call before init() and an unknown key all yield "". A known key whose
		// source value was null yields null.
		if (entries == null) {
			return "";
		}
		
		InfoEntry entry = entries.get(key);
		if (entry == null) {
			return "";
		}
		
		return entry.value;
	}
	
	/**
	 * 获取信息的json形式.
	 */
	public static String toJson() {
		if (entries == null) {
			return "{}";
		}
		
		JSONObject json = new JSONObject();
		Set<String> keyset = entries.keySet();
		for (String key : keyset) {
			try {
				InfoEntry entry = entries.get(key);
				if (entry == null) {
					continue;
				}
				// Only exported entries are written, under their lowercased key, so there is one
				// field per registered group; for example "deviceType" appears as "devicetype".
				// Null values are written as empty strings.
				if (entry.exported) {
					json.put(key, (entry.value == null? "" : entry.value));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}
}

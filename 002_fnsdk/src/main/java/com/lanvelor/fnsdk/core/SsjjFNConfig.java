/*
 * Holds the parsed server switches for login, payment, the exit dialog and each plugin, plus a
 * server clock offset and settings for temporary users. parseConfig replaces all of these from one
 * JSON string and then tells every registered result listener whether parsing succeeded.
 * isDisabled reads the switches afterwards, comparing start times against an estimate of the
 * server's current time. One lazily created instance is shared.
 */
package com.lanvelor.fnsdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SsjjFNConfig {
	
	protected CfgItem exitDlgItem = null;
	protected CfgItem payItem = null;
	protected CfgItem loginItem = null;
	protected TempUserConfig tempUserConfig = null;

	/**
	 * Keyed by the plugin's "id". parseConfig empties this map before each parse.
	 */
	protected Map<String, CfgItem> pluginItems = new HashMap<String, CfgItem>();
	
	/**
	 * Server time in milliseconds at the last sync, with the local clock reading taken at the same
	 * moment. Their difference converts local time to server time.
	 */
	protected long serverTimeOffset = 0L;
	protected long localTimeAtSync = 0L;

	private static SsjjFNConfig instance = null;
	
	public static final int TYPE_EXIT_DIALOG = 3;
	
	public static final int CODE_LOAD_FAIL = 0;
	public static final int CODE_LOAD_SUCC = 1;
	
	private List<SsjjFNListener> resultListeners = new ArrayList<SsjjFNListener>();

	/**
	 * Default values apply to any key absent from the JSON. An empty enable means the feature is
	 * not disabled.
	 */
	public class CfgItem {
		public String enable = "";
		public String msg = "";
		public long startTime = 0L;
		public String servers = null;
	}

	/**
	 * Defaults to disabled, with a bindDelay of 3600 when the JSON gives none.
	 */
	class TempUserConfig {
		String enable = "0";
		int bindDelay = 3600;
	}

	private SsjjFNConfig() {

	}

	public static SsjjFNConfig getInstance() {
		if (instance == null) {
			instance = new SsjjFNConfig();
		}
		return instance;
	}
	
	/**
	 * Type 1 is login, 2 is payment and TYPE_EXIT_DIALOG is the exit dialog. Any other type, a
	 * missing item or an enable value other than "0" means the feature is not disabled.
	 */
	public boolean isDisabled(int type) {
		CfgItem item = null;
		switch (type) {
			case 1:
				item = loginItem;
				break;
			case 2:
				item = payItem;
				break;
			case TYPE_EXIT_DIALOG:
				item = exitDlgItem;
				break;
		}
		if (item == null || item.enable == null || !item.enable.equals("0")) return false;
		
		if (type == TYPE_EXIT_DIALOG) {
			return true;
		}
		// Disabled once startTime is before the estimated server time now. For example, with a
		// serverTime of 1000 s and a local sync time of 900000 ms, the offset is 100000 ms. At
		// local time 950000 the estimated server time is 1050000, so a startTime of 1020000 is
		// already disabled. A startTime of 0 never disables.
		return (item.startTime > 0) && (item.startTime - System.currentTimeMillis() - (serverTimeOffset - localTimeAtSync) < 0);
	}
	
	public Map<String, CfgItem> getPluginItems() {
		return pluginItems;
	}
	
	/**
	 * Listeners are kept across parses and are notified on every parse until resetState clears
	 * them.
	 */
	public void addConfigResultListener(SsjjFNListener listener) {
		resultListeners.add(listener);
	}
	
	protected void resetState() {
		pluginItems.clear();
		resultListeners.clear();
	}
	
	/**
	 * An exception from one listener ends the loop, so the listeners after it are not called for
	 * that parse.
	 */
	private void notifyListeners(int code) {
		try {
			for (SsjjFNListener listener : resultListeners) {
				if (listener != null) listener.onCallback(code, "", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void parseConfig(String config) {
		this.exitDlgItem = null;
		this.payItem = null;
		this.loginItem = null;
		this.serverTimeOffset = 0L;
		this.localTimeAtSync = 0L;
		this.pluginItems.clear();
		
		int loadCode = CODE_LOAD_FAIL;
		
		if (config != null && config.trim().length() != 0) {
			// Every "[]" in the text becomes "{}", so an empty list given for an item still parses
			// as an object.
			String jsonConfig = config.replace("[]", "{}");
			
			JSONObject json;
			try {
				json = new JSONObject(jsonConfig);
				this.exitDlgItem = parseItem(json, "exitDlg");
				this.payItem = parseItem(json, "pay");
				this.loginItem = parseItem(json, "login");
				// tempUserConfig is not cleared at the top of parseConfig. On blank or malformed
				// input it keeps its previous value, and it becomes null when the key is absent.
				this.tempUserConfig = parseTempUser(json, "tempUser");
				
				if (json.has("serverTime")) {
					// serverTime arrives in seconds and is stored in milliseconds. A non-numeric
					// value counts as 0 through getLongValue.
					this.serverTimeOffset = 1000L * getLongValue(json, "serverTime");
					this.localTimeAtSync = System.currentTimeMillis();
				}
				// Success is recorded before plugins are read, so a malformed plugins array still
				// reports CODE_LOAD_SUCC.
				loadCode = CODE_LOAD_SUCC;
				
				if (json.has("plugins")) {
					JSONArray plugins = json.getJSONArray("plugins");
					for (int i = 0; i < plugins.length(); ++i) {
						JSONObject pluginJson = plugins.getJSONObject(i);
						if (pluginJson.has("id")) {
							String platformId = "" + pluginJson.getString("id");
							CfgItem item = parseCfgItem(pluginJson);
							if (item != null) pluginItems.put(platformId, item);
						} else {
							LogUtil.i("err: " + plugins);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		notifyListeners(loadCode);
	}

	private CfgItem parseItem(JSONObject json, String key) {
		CfgItem item = null;
		try {
			if (json.has(key)) {
				JSONObject itemJson = json.getJSONObject(key);
				item = parseCfgItem(itemJson);
			}
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}

	private CfgItem parseCfgItem(JSONObject itemJson) {
		CfgItem item = null;
		try {
			item = new CfgItem();
			if (itemJson.has("enable")) {
				item.enable = itemJson.getString("enable");
			}
			if (itemJson.has("msg")) {
				item.msg = itemJson.getString("msg");
			}
			if (itemJson.has("startTime")) {
				// Like serverTime, startTime is given in seconds and stored in milliseconds.
				item.startTime = 1000L * getLongValue(itemJson, "startTime");
			}
			if (itemJson.has("servers")) {
				item.servers = itemJson.getString("servers");
			}
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}

	private TempUserConfig parseTempUser(JSONObject json, String key) {
		TempUserConfig config = null;
		if (json.has(key)) {
			try {
				JSONObject tempUserJson = json.getJSONObject(key);
				config = new TempUserConfig();
				if (tempUserJson.has("enable")) {
					config.enable = tempUserJson.getString("enable");
				}
				if (tempUserJson.has("bindDelay")) {
					config.bindDelay = tempUserJson.getInt("bindDelay");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return config;
	}

	/**
	 * Missing or non-numeric values give 0 instead of throwing.
	 */
	private long getLongValue(JSONObject json, String key) {
		long v = 0;
		try {
			v = json.getLong(key);
		} catch (JSONException e) {
			v = 0;
		}
		return v;
	}

}

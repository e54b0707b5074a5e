/*
 * Collects configuration keys from plugins, sends them to the server, and keeps the signed plugin
 * settings it receives. A remote reply fills remotePlugins and, once verified, is also written to
 * SharedPreferences. cachedPlugins is filled lazily from that stored copy on the first cached
 * lookup. Every reply, remote or cached, must pass a signature check before any of its plugins are
 * accepted. init must be called before any cache access, because both reading and writing the
 * cache need a Context.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsjjFNCfg2 {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static SsjjFNCfg2 instance = new SsjjFNCfg2();

    /**
     * Maps plugin class name to the config-key string that the plugin reported. A second add for
     * the same class overwrites the earlier value.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    /**
     * Plugin settings keyed by plugin id, filled from server replies. Entries accumulate across
     * replies until release.
     */
    private final Map<String, Plugin> remotePlugins = new LinkedHashMap<String, Plugin>();
    /**
     * The same kind of settings, rebuilt from the stored reply.
     */
    private final Map<String, Plugin> cachedPlugins = new LinkedHashMap<String, Plugin>();
    private Context context = null;
    /**
     * Set after the first cache load, so the stored reply is parsed once per release cycle.
     */
    private boolean loaded = false;

    private final String prefsName = "_fn_cfg2_";
    private final String prefsKey = "val";

    private SsjjFNCfg2() {

    }

    public static SsjjFNCfg2 getInstance() {
        return instance;
    }

    /**
     * release runs after the context is stored, so any state from an earlier session is dropped.
     */
    public void init(Context context) {
        this.context = context;
        release();
    }

    /**
     * Keeps the context, and clears loaded so that the next cached lookup reads SharedPreferences
     * again.
     */
    public void release() {
        values.clear();
        remotePlugins.clear();
        cachedPlugins.clear();
        loaded = false;
    }

    /**
     * Asks the plugin for its config keys through reflection. Plugins without an onGetCfgKeys
     * method, or that return a blank string, are not registered.
     */
    public void add(String pluginClassName, Object plugin) {
        String cfgKeys = (String) RefUtil.invoke2(plugin, "onGetCfgKeys", null, null);
        if (isBlank(cfgKeys)) {
            return;
        }

        if (isBlank(pluginClassName)) {
            return;
        }
        if (LogUtil.isLog()) LogUtil.i("onGetCfgKeys " + pluginClassName + " -> " + cfgKeys);

        values.put(pluginClassName, cfgKeys);
    }

    /**
     * Does nothing until at least one plugin has registered keys. Otherwise it sends a JSON object
     * mapping class name to keys.
     */
    public void getCfg() {

        if (values.size() == 0) {
            return;
        }

        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the "data" entry of params is used, and code and msg are ignored. That data is the
        // full signed reply that parseConfig checks.
        SsjjFNLogManager.getInstance().requestCfg2(json.toString(), new SsjjFNListener() {
            @Override
            public void onCallback(int code, String msg, SsjjFNParams params) {
                if (params != null) {
                    try {
                        String s = params.get("data");
                        SsjjFNCfg2.this.parseConfig(remotePlugins, s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sets loaded even when the cache is empty or fails verification, so a bad cache is not
     * re-read on every lookup.
     */
    private void loadCache() {
        String s = readCache();
        parseConfig(cachedPlugins, s);
        loaded = true;
    }

    private void saveCache(String s) {
        if (isBlank(s)) {
            return;
        }

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // commit writes synchronously, so the stored reply is on disk before parsing
            // continues.
            prefs.edit().putString(prefsKey, s).commit();
        }
    }

    private String readCache() {
        String s = null;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // With no context, s stays null, and parseConfig rejects it as blank.
            s = prefs.getString(prefsKey, "");
        }

        return s;
    }

    /**
     * Returns true only when the reply is correctly signed, its code is 1, its data is not "[]" or
     * "{}", and parsePlugins succeeds. Plugins parsed before a later failure stay in the map.
     */
    private boolean parseConfig(Map<String, Plugin> parsedPlugins, String resp) {
        if (isBlank(resp)) {
            return false;
        }

        boolean success = false;
        int code = -1;
        String msg = "";
        String data = "";

        try {
            JSONObject respJson = new JSONObject(resp);
            // "sign" and "code" are required. If either is missing, a JSONException is thrown and
            // the reply is rejected.
            String sign = respJson.getString("sign");
            code = respJson.getInt("code");
            if (respJson.has("msg")) {
                msg = respJson.getString("msg");
            }
            if (respJson.has("data")) {
                data = respJson.getString("data");
            }

            // the signed text is the response with the "sign" entry and one adjoining comma cut out
            String sp = "\"sign\":\"";
            int head = resp.indexOf(sp);
            int nlen = sp.length();
            int tail = -1;
            // The key must have at least two characters before it. Otherwise tail stays -1 and the
            // reply is treated as unsigned.
            if (head > 1) {
                int from = nlen + head;
                boolean header = false;
                char c = resp.charAt(head - 1);
                // When a comma precedes the sign entry, that comma is removed and the trailing one
                // is kept. Otherwise the comma after the closing quote is removed, so the
                // remaining JSON stays well formed.
                if (c == ',') {
                    head -= 1;
                    from += 1;
                    header = true;
                }

                tail = resp.indexOf("\"", from);
                if (tail < (resp.length() - 1) && header == false) {
                    c = resp.charAt(tail + 1);
                    if (c == ',') {
                        tail += 1;
                    }
                }
            }

            // For example, {"code":1,"sign":"abc","data":"x"} becomes {"code":1,"data":"x"}. The
            // MD5 of that text must equal, ignoring case, the sign value decrypted with the public
            // key below.
            if (head > 1 && tail > head) {
                String s1 = resp.substring(0, head);
                String s2 = resp.substring(tail + 1, resp.length());
                String s = s1 + s2;
                String s8 = SsjjFNUtility.md5(s);
                String s9 = RsaUtil.decryptByPublicKey(sign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC3APanDqlskE1nH7BpB75m8DE/qPtsQQ2kMN0mgQXvvzQBvW28JBnLQ2hc7syk7nsWr4cQKjYwI2guQuB6BjmJ6AiTewsnuOPAmXbF0BcQB4FmuxLCWhLEa7iDGib6yE1Wk2WB9YHX2I51pFj+z1KvCf1H6Q7Kw7IxfZIXkE60ZQIDAQAB");
                if (s9 != null) {
                    success = s9.equalsIgnoreCase(s8);
                }
            } else {
                LogUtil.i("cfg2 sign not found");
                success = false;
            }
        } catch (JSONException e) {
            LogUtil.i("cfg2 json err: " + resp + "\n" + e);
            success = false;
        }

        boolean ret = false;
        if (success) {
            // The verified reply is cached before its data is checked. This means a reply with
            // empty data still replaces the stored copy.
            if (code == 1 && data != null) {
                saveCache(resp);
                if (data.equalsIgnoreCase("[]") || data.equalsIgnoreCase("{}")) {
                    LogUtil.i("cfg2 data empty");
                    ret = false;
                } else {
                    ret = parsePlugins(parsedPlugins, data);
                }
            } else {
                LogUtil.i("cfg2 code = " + code);
            }
        } else {
            LogUtil.i("cfg2 sign fail");
        }

        return ret;
    }

    /**
     * data is a JSON string holding a "plugins" array. Each entry needs an id and may carry
     * "force" and a "params" string that itself holds a JSON object.
     */
    private boolean parsePlugins(Map<String, Plugin> parsedPlugins, String s) {
        if (isBlank(s)) {
            return false;
        }

        boolean success = false;
        StringBuilder sb = new StringBuilder(1024);

        try {
            JSONObject dataJson = new JSONObject(s);
            JSONArray plugins = dataJson.getJSONArray("plugins");
            if (plugins != null && plugins.length() > 0) {
                for (int i = 0; i < plugins.length(); ++i) {
                    JSONObject pluginJson = plugins.getJSONObject(i);
                    Plugin plugin = new Plugin();
                    try {
                        plugin.id = pluginJson.getString("id");
                        if (pluginJson.has("force")) {
                            plugin.force = pluginJson.getString("force");
                        }
                        sb.append(plugin.id);
                        sb.append(" -> ");
                        if (pluginJson.has("params")) {
                            String ps = pluginJson.getString("params");
                            // A params string of two characters or fewer, such as "{}", is logged
                            // as empty and adds no parameters.
                            if (ps != null && ps.length() > 2) {
                                JSONObject pj = new JSONObject(ps);
                                Iterator itr = pj.keys();
                                if (itr != null) {
                                    while (itr.hasNext()) {
                                        String k = (String) itr.next();
                                        String v = pj.getString(k);
                                        sb.append("\n");
                                        sb.append(k);
                                        sb.append(": ");
                                        sb.append(v);
                                        plugin.putParam(k, v);
                                    }
                                }
                            } else {
                                sb.append(" empty");
                            }
                        }
                        // Entries with a missing or empty id are skipped. A repeated id overwrites
                        // the earlier entry.
                        if (plugin.isValid()) {
                            parsedPlugins.put(plugin.id, plugin);
                            // success is set per entry, so the final value reflects the last entry
                            // that was either stored or threw. An empty plugins array counts as
                            // success.
                            success = true;
                        }
                    } catch (Exception e) {
                        sb.append(e + "");
                        success = false;
                    }
                    sb.append("\n");
                }
            } else {
                success = true;
                LogUtil.i("cfg2 plugins empty");
            }
        } catch (JSONException e) {
            success = false;
            LogUtil.i("cfg2 json err: " + s + "\n" + e);
        }

        if (LogUtil.isLog()) {
            LogUtil.i("cfg2 " + (success ? "ok" : "fail"));
            LogUtil.i(sb.toString());
        }
        return success;
    }

    protected String getRemoteValue(String pluginId, String key) {
        return getPluginValue(remotePlugins, pluginId, key);
    }

    /**
     * The first cached lookup loads and verifies the stored reply.
     */
    protected String getCachedValue(String pluginId, String key) {
        if (loaded == false) {
            loadCache();
        }

        return getPluginValue(cachedPlugins, pluginId, key);
    }

    private String getPluginValue(Map<String, Plugin> plugins, String pluginId, String key) {
        if (isBlank(pluginId)) {
            return null;
        }

        if (isBlank(key)) {
            return null;
        }

        Plugin p = plugins.get(pluginId);
        if (p == null) {
            return null;
        }

        String v = p.getParam(key);
        return v;
    }

    /**
     * "Enabled" here means the plugin's force flag is set, not merely that the plugin is present.
     */
    protected boolean isRemoteEnabled(String pluginId) {
        return isPluginEnabled(remotePlugins, pluginId);
    }

    protected boolean isCachedEnabled(String pluginId) {
        if (loaded == false) {
            loadCache();
        }

        return isPluginEnabled(cachedPlugins, pluginId);
    }

    private boolean isPluginEnabled(Map<String, Plugin> plugins, String pluginId) {
        if (isBlank(pluginId)) {
            return false;
        }

        Plugin p = plugins.get(pluginId);
        if (p == null) {
            return false;
        }

        boolean ok = p.isForced();

        return ok;
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private class Plugin {
        private String id;
        private String force;
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        /**
         * Accepts "1" or "true" in any letter case. A missing flag counts as not forced.
         */
        private boolean isForced() {
            boolean ok = force != null && ("1".equalsIgnoreCase(force) || "true".equalsIgnoreCase(force));
            return ok;
        }

        private boolean isValid() {
            boolean ok = id != null && id.length() > 0;
            return ok;
        }

        private void putParam(String k, String v) {
            if (k == null) {
                return;
            }

            params.put(k, v);
        }

        private String getParam(String k) {
            if (k == null) {
                return null;
            }

            return params.get(k);
        }
    }
}

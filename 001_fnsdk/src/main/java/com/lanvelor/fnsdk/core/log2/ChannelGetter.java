/*
 * Collects device details and channel attribution ids into the static ChannelEnv fields. initStart
 * keeps the Activity and reads fngtag from a string resource. init must follow: it copies device
 * and SDK values, then restoreChannelEnv merges the attribution ids from APK extra data, saved
 * preferences and manifest meta-data, and writes the usable ones back to preferences. A separate
 * entry, onGetChannelInMetaInf, parses a JSON string keyed by the prefixes that
 * onGetChannelInMetaInfPrefix hands out, and it overwrites the matching fields without saving
 * them.
 */
package com.lanvelor.fnsdk.core.log2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.util.DensityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelGetter {

    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static ChannelGetter instance = new ChannelGetter();
    /**
     * Name of the private preferences file that keeps the seven attribution ids between launches.
     */
    private final String prefsName = "_fnlog2_chl_";

    public static ChannelGetter getInstance() {
        return instance;
    }

    private ChannelGetter() {
    }

    /**
     * Set by initStart and used by init and restoreChannelEnv for device queries, the package name
     * and preferences, so initStart must run before them.
     */
    Activity activity = null;

    public void initStart(Context context) {
        // Precondition: context must be an Activity, because the cast sits outside the try below.
        activity = (Activity) context;

        try {
            // Any failure to find or read the resource is swallowed, leaving fngtag as it was.
            ChannelEnv.fngtag = context.getString(DensityUtil.getId(context, "fngtag", "string"));
        } catch (Throwable th) {
        }
    }

    public void initEnd(Context context) {

    }

    /**
     * Fills the device and aggregation fields first, then the attribution ids. osVer and pkg fall
     * back to an empty string when the release string or the Activity is null.
     */
    public void init() {
        ChannelEnv.deviceId = FNInfo.getDeviceId(activity);
        ChannelEnv.deviceName = FNInfo.getDeviceName();
        ChannelEnv.networkName = FNInfo.getNetworkName(activity);
        ChannelEnv.operatorName = SsjjFNLogManager.getInstance().getMno();
        ChannelEnv.appVer = SsjjFNLogManager.getInstance().getAppVersion();
        ChannelEnv.sdkVer = "3.1.6.7";
        ChannelEnv.osVer = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        ChannelEnv.pkg = activity == null ? "" : activity.getPackageName();
        ChannelEnv.screen = SsjjFNLogManager.getInstance().getScreen();
        ChannelEnv.fngid = FNInfo.getFNGid();
        ChannelEnv.fnpid = FNInfo.getFNPid();
        ChannelEnv.fnptag = FNInfo.getFNPTag();
        ChannelEnv.fnchannel = FNInfo.getFNChannel();

        restoreChannelEnv();
    }

    /**
     * Precedence from lowest to highest is APK extra data, then any saved preference, then
     * manifest meta-data. getString keeps the current value only when the key is absent, and
     * meta-data is consulted only for a field still null or empty. Example: extra data gives aid
     * "7" and preferences hold aid "12", so aid becomes "12" and meta-data is not read for it.
     */
    private void restoreChannelEnv() {
        loadApkExtData();

        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        ChannelEnv.aid = prefs.getString("aid", ChannelEnv.aid);
        ChannelEnv.oid = prefs.getString("oid", ChannelEnv.oid);
        ChannelEnv.cid = prefs.getString("cid", ChannelEnv.cid);
        ChannelEnv.ssrc = prefs.getString("ssrc", ChannelEnv.ssrc);
        ChannelEnv.skwid = prefs.getString("skwid", ChannelEnv.skwid);
        ChannelEnv.loginType = prefs.getString("loginType", ChannelEnv.loginType);
        ChannelEnv.projectId = prefs.getString("projectid", ChannelEnv.projectId);

        // Stays null if the package lookup fails, and readMetaData then returns "0" for every key.
        ApplicationInfo ai = null;
        try {
            ai = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
        }

        // After these seven checks every field is non-empty, since readMetaData yields "0" rather
        // than null or empty when nothing is found.
        if(isBlank(ChannelEnv.aid)) {
            ChannelEnv.aid = readMetaData(ai, "fnweb_aid");
        }
        if(isBlank(ChannelEnv.oid)) {
            ChannelEnv.oid = readMetaData(ai, "fnweb_oid");
        }
        if(isBlank(ChannelEnv.cid)) {
            ChannelEnv.cid = readMetaData(ai, "fnweb_cid");
        }
        if(isBlank(ChannelEnv.ssrc)) {
            ChannelEnv.ssrc = readMetaData(ai, "fnweb_ssrc");
        }
        if(isBlank(ChannelEnv.skwid)) {
            ChannelEnv.skwid = readMetaData(ai, "fnweb_skwid");
        }
        if(isBlank(ChannelEnv.loginType)) {
            ChannelEnv.loginType = readMetaData(ai, "fnweb_logintype");
        }
        if(isBlank(ChannelEnv.projectId)) {
            ChannelEnv.projectId = readMetaData(ai, "fnweb_projectid");
        }

        // Only values other than empty and "0" are saved, so a placeholder "0" never overwrites a
        // stored id. commit writes synchronously before returning.
        SharedPreferences.Editor editor = prefs.edit();
        if(isValidValue(ChannelEnv.aid)) {
            editor.putString("aid", ChannelEnv.aid);
        }
        if(isValidValue(ChannelEnv.oid)) {
            editor.putString("oid", ChannelEnv.oid);
        }
        if(isValidValue(ChannelEnv.cid)) {
            editor.putString("cid", ChannelEnv.cid);
        }
        if(isValidValue(ChannelEnv.ssrc)) {
            editor.putString("ssrc", ChannelEnv.ssrc);
        }
        if(isValidValue(ChannelEnv.skwid)) {
            editor.putString("skwid", ChannelEnv.skwid);
        }
        if(isValidValue(ChannelEnv.loginType)) {
            editor.putString("loginType", ChannelEnv.loginType);
        }
        if(isValidValue(ChannelEnv.projectId)) {
            editor.putString("projectid", ChannelEnv.projectId);
        }
        editor.commit();
    }

    /**
     * Built lazily on the first request and reused afterwards.
     */
    private List<String> metaInfPrefixes = null;

    /**
     * Returns the same cached list on every call, so a caller that changes it changes what later
     * callers see.
     */
    public List<String> onGetChannelInMetaInfPrefix() {
        LogUtil.i("onGetChannelInMetaInfPrefix");
        if(metaInfPrefixes == null) {
            metaInfPrefixes = new ArrayList<String>();
            metaInfPrefixes.add("fnweb_aid_");
            metaInfPrefixes.add("fnweb_cid_");
            metaInfPrefixes.add("fnweb_oid_");
            metaInfPrefixes.add("fnweb_ssrc_");
            metaInfPrefixes.add("fnweb_skwid_");
            metaInfPrefixes.add("fnweb_logintype_");
            metaInfPrefixes.add("fnweb_projectid_");
        }
        return metaInfPrefixes;
    }

    /**
     * Overwrites matching fields in memory only. Unlike restoreChannelEnv it saves nothing to
     * preferences; the second log line shows the resulting aid, cid and oid.
     */
    public void onGetChannelInMetaInf(String jsonStr) {
        if(LogUtil.isLog())
                LogUtil.i("onGetChannelInMetaInf " + jsonStr);
        parseMetaInfJson(jsonStr);
        if(LogUtil.isLog())
            LogUtil.i("onGetChannelInMetaInf end " + ChannelEnv.aid + " " + ChannelEnv.cid + " " + ChannelEnv.oid);
    }

    /**
     * A key matches a field when it starts with that field's prefix. The field then takes the
     * key's value with the prefix text stripped from the value, not from the key. If several keys
     * share a prefix, whichever key the iterator yields last wins. Malformed JSON is printed and
     * leaves any fields already assigned in this pass as they are.
     */
    private void parseMetaInfJson(String jsonStr) {
        if(isBlank(jsonStr)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);

            Iterator iter = json.keys();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                if(isBlank(key)) {
                    continue;
                }

                if(key.startsWith("fnweb_aid_")) {
                    ChannelEnv.aid = extractValue(json, "fnweb_aid_", key, ChannelEnv.aid);
                }
                if(key.startsWith("fnweb_cid_")) {
                    ChannelEnv.cid = extractValue(json, "fnweb_cid_", key, ChannelEnv.cid);
                }
                if(key.startsWith("fnweb_oid_")) {
                    ChannelEnv.oid = extractValue(json, "fnweb_oid_", key, ChannelEnv.oid);
                }
                if(key.startsWith("fnweb_ssrc_")) {
                    ChannelEnv.ssrc = extractValue(json, "fnweb_ssrc_", key, ChannelEnv.ssrc);
                }
                if(key.startsWith("fnweb_skwid_")) {
                    ChannelEnv.skwid = extractValue(json, "fnweb_skwid_", key, ChannelEnv.skwid);
                }
                if(key.startsWith("fnweb_logintype_")) {
                    ChannelEnv.loginType = extractValue(json, "fnweb_logintype_", key, ChannelEnv.loginType);
                }
                if(key.startsWith("fnweb_projectid_")) {
                    ChannelEnv.projectId = extractValue(json, "fnweb_projectid_", key, ChannelEnv.projectId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the meta-data value as text. It returns "0" for a blank key, a missing
     * ApplicationInfo or Bundle, a missing key, or an empty value. A numeric meta-data value comes
     * back as its decimal text through toString.
     */
    private String readMetaData(ApplicationInfo ai, String key) {
        String ret = "0";
        try {
            if (isBlank(key)) {
                return ret;
            }

            if (ai == null || ai.metaData == null) {
                return ret;
            }
            Object value = ai.metaData.get(key);
            if (value == null) {
                return ret;
            }
            ret = value.toString();
            if (isBlank(ret)) {
                ret = "0";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses the same prefix matching as parseMetaInfJson, plus bare keys such as aid or logintype
     * matched ignoring case. Example: key "AID" with value "55" sets aid to "55", and key
     * "fnweb_aid_x" with value "fnweb_aid_9" sets aid to "9".
     */
    private void loadApkExtData() {
        String jsonStr = SsjjFNLogManager.getInstance().getApkExtDataStr();
        if(isBlank(jsonStr)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);

            Iterator iter = json.keys();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                if(isBlank(key)) {
                    continue;
                }

                if(key.startsWith("fnweb_aid_") || key.equalsIgnoreCase("aid")) {
                    ChannelEnv.aid = extractValue(json, "fnweb_aid_", key, ChannelEnv.aid);
                }
                if(key.startsWith("fnweb_cid_") || key.equalsIgnoreCase("cid")) {
                    ChannelEnv.cid = extractValue(json, "fnweb_cid_", key, ChannelEnv.cid);
                }
                if(key.startsWith("fnweb_oid_") || key.equalsIgnoreCase("oid")) {
                    ChannelEnv.oid = extractValue(json, "fnweb_oid_", key, ChannelEnv.oid);
                }
                if(key.startsWith("fnweb_ssrc_") || key.equalsIgnoreCase("ssrc")) {
                    ChannelEnv.ssrc = extractValue(json, "fnweb_ssrc_", key, ChannelEnv.ssrc);
                }
                if(key.startsWith("fnweb_skwid_") || key.equalsIgnoreCase("skwid")) {
                    ChannelEnv.skwid = extractValue(json, "fnweb_skwid_", key, ChannelEnv.skwid);
                }
                if(key.startsWith("fnweb_logintype_") || key.equalsIgnoreCase("logintype")) {
                    ChannelEnv.loginType = extractValue(json, "fnweb_logintype_", key, ChannelEnv.loginType);
                }
                if(key.startsWith("fnweb_projectid_") || key.equalsIgnoreCase("projectid")) {
                    ChannelEnv.projectId = extractValue(json, "fnweb_projectid_", key, ChannelEnv.projectId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only null and the empty string count as blank; whitespace does not.
     */
    private static boolean isBlank(String val) {
        return val == null || val.isEmpty();
    }

    /**
     * "0" is the placeholder that readMetaData returns for absent values, so it counts as no
     * value.
     */
    private static boolean isValidValue(String val) {
        return !isBlank(val) && !"0".equals(val);
    }

    /**
     * Removes every occurrence of prefix from the value text. The key always comes from the
     * object's own keys, so the stored value, coerced to text, is what gets stripped.
     */
    private String extractValue(JSONObject json, String prefix, String key, String defValue) {
        return getJsonString(json, key, defValue).replace(prefix, "");
    }

    /**
     * Falls back to defValue when json is null, the key is absent, or the read throws.
     */
    private String getJsonString(JSONObject json, String key, String defValue) {
        String ret = defValue;
        if(json != null && json.has(key)) {
            try {
                ret = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}

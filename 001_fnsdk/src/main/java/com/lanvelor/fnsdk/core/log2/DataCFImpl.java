/*
 * Builds analytics event payloads and sends each one as a signed GET request. Each public log
 * method puts event-specific fields such as uid, username and role data into a JSONObject and
 * hands it to sendLog. The before-request listener then adds device and channel fields from
 * ChannelEnv, lets SsjjFNLogManager add its own fields, and signs the final JSON with a timestamp.
 * userId is shared state: logLoginFinish sets it and logCustomEvent reports it.
 */
package com.lanvelor.fnsdk.core.log2;

import android.content.Context;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.http.FNHttp;
import com.lanvelor.fnsdk.core.http.FNHttpAfterRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpBeforeRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpRequest;
import com.lanvelor.fnsdk.core.http.FNHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCFImpl {

    // 上报url
    private static final String logUrl = SsjjFNUtility.dd("");
    // 签名秘钥
    private static final String signKey = SsjjFNUtility.dd("");

    private Context context;
    /**
     * Last id passed to logLoginFinish and reported by logCustomEvent. Before any login it is
     * null, and put with a null value leaves the uid key out.
     */
    private String userId;

    public DataCFImpl(Context context) {
        super();
        this.context = context;
    }

    /**
     * Sends an event whose body holds only the fields that sendLog adds.
     */
    public void logAppOpen() {
        JSONObject dataJson = new JSONObject();
        sendLog(this.context, "", dataJson);
    }

    public void logBeforeLogin() {}

    public void logLoginFinish(String userId) {
        // Kept for later logCustomEvent calls.
        this.userId = userId;

        String userName = SsjjFNLogManager.getInstance().getUsername();
        // A missing or empty username is reported as "0".
        if (TextUtils.isEmpty(userName)) {
            userName = "0";
        }

        JSONObject dataJson = new JSONObject();
        // If any put throws, the catch skips sendLog and nothing is sent.
        try {
            dataJson.put("uid", userId);
            dataJson.put("username", userName);
            dataJson.put("logintype", ChannelEnv.loginType);
            dataJson.put("utype", "0");
            sendLog(this.context, "", dataJson);
        } catch (JSONException e) {
        }
    }

    /**
     * uid comes from the caller, not from the stored userId, and f3 is passed through unchanged.
     */
    public void logSelectServer(String roleLevel, String uid, String f3, String serverId) {
        try {
            String userName = SsjjFNLogManager.getInstance().getUsername();
            if (TextUtils.isEmpty(userName)) {
                userName = "0";
            }

            JSONObject dataJson = new JSONObject();
            dataJson.put("uid", uid);
            dataJson.put("username", userName);
            dataJson.put("logintype", ChannelEnv.loginType);
            dataJson.put("utype", "0");
            dataJson.put("server", serverId);
            dataJson.put("rolelevel", roleLevel);
            dataJson.put("f3", f3);
            sendLog(this.context, "", dataJson);
        } catch (JSONException e) {
        }
    }


    public void logCreateRole(String roleName, String uid, String serverId) {
        // roleId comes from SsjjFNLogManager rather than from a parameter, and null is sent as an
        // empty string.
        String roleId = SsjjFNLogManager.getInstance().getRoleId();
        if(roleId==null) roleId = "";


        String userName = SsjjFNLogManager.getInstance().getUsername();
        if (TextUtils.isEmpty(userName)) {
            userName = "0";
        }

        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("uid", uid);
            dataJson.put("username", userName);
            dataJson.put("logintype", ChannelEnv.loginType);
            dataJson.put("utype", "0");
            dataJson.put("server", serverId);
            dataJson.put("roleid", roleId);
            dataJson.put("rolename", roleName);
            sendLog(this.context, "", dataJson);
        } catch (JSONException e) {
        }
    }

    public void logRoleLevel(String roleId, String roleName, String serverId) {}

    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String vipLevel) {}

    public void logUserOnline(String onlineTime, String onlineTime_day, String regDate) {}

    /**
     * Role and server details come from SsjjFNLogManager, with null becoming an empty string,
     * while uid is the one kept from logLoginFinish.
     */
    public void logCustomEvent(String eventId, String eventName, String eventVal) {
        String roleId = SsjjFNLogManager.getInstance().getRoleId();
        if (roleId == null)
            roleId = "";

        String roleName = SsjjFNLogManager.getInstance().getRoleName();
        if (roleName == null)
            roleName = "";

        String serverId = SsjjFNLogManager.getInstance().getServerId();
        if (serverId == null)
            serverId = "";

        String userName = SsjjFNLogManager.getInstance().getUsername();
        if (TextUtils.isEmpty(userName))
            userName = "0";

        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("uid", userId);
            dataJson.put("username", userName);
            dataJson.put("logintype", ChannelEnv.loginType);
            dataJson.put("utype", "0");
            dataJson.put("server", serverId);
            dataJson.put("roleid", roleId);
            dataJson.put("rolename", roleName);
            // This key is capitalised, unlike every other key in the payload.
            dataJson.put("Event", eventId);
            dataJson.put("eventname", eventName);
            dataJson.put("eventvalue", eventVal);
            sendLog(this.context, "", dataJson);
        } catch (JSONException e) {
        }
    }

    /**
     * Unlike the other methods, userName is sent as given, with no "0" fallback.
     */
    public void logRegister(String userId, String userName) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("uid", userId);
            dataJson.put("username", userName);
            dataJson.put("logintype", ChannelEnv.loginType);
            dataJson.put("utype", "0");
            sendLog(this.context, "", dataJson);
        } catch (JSONException e) {
        }
    }

    /**
     * The common fields, timestamp and signature are added in the before-request listener, not
     * here. The listener changes the caller's dataJson object in place.
     */
    private void sendLog(Context context, String eventName, JSONObject dataJson) {
        FNHttp.create()
                .url(logUrl)
                .method("GET")
                .beforeRequestAsync(new FNHttpBeforeRequestListener() {
                    @Override
                    public void beforeRequest(FNHttpRequest fnHttpRequest) {
                        try {
                            // t is the timestamp that is signed and sent, and rectime records it
                            // as well unless the server time is unusable. Example: a server time
                            // of 0 or unparsable text sets t to the current system seconds and
                            // rectime to TIMELACK, while a positive server time is used for both.
                            String t = "" + SsjjFNLogManager.getInstance().getServerTime();
                            String rectime = t;
                            try {
                                long st = Long.parseLong(t);
                                if (st <= 0) {
                                    LogUtil.i("Get server time fail, use system time");
                                    t = (System.currentTimeMillis()/1000) + "";
                                    rectime = "TIMELACK";
                                }
                            } catch (Exception e) {
                                LogUtil.i("Get server time fail, use system time");
                                t = (System.currentTimeMillis()/1000) + "";
                                rectime = "TIMELACK";
                            }

                            // Values are read from ChannelEnv when the request is prepared, so
                            // ChannelGetter should have filled them by then.
                            dataJson
                                    .put("rectime", rectime)
                                    .put("did", ChannelEnv.deviceId)
                                    .put("adtype", "0")
                                    .put("regtype", "0")
                                    .put("pt", ChannelEnv.fnpid)
                                    .put("gameid", ChannelEnv.fngid)
                                    .put("os", ChannelEnv.os)
                                    .put("osver", ChannelEnv.osVer)
                                    .put("appver", ChannelEnv.appVer)
                                    .put("sdkver", ChannelEnv.sdkVer)
                                    .put("screen", ChannelEnv.screen)
                                    .put("mno", ChannelEnv.operatorName)
                                    .put("nm", ChannelEnv.networkName)
                                    .put("dev", ChannelEnv.deviceName)
                                    .put("devtype", "android")
                                    .put("ip", "0")
                                    .put("osid", "2")
                                    .put("cid", ChannelEnv.cid)
                                    .put("oid", ChannelEnv.oid)
                                    .put("aid", ChannelEnv.aid)
                                    .put("fnchannel", ChannelEnv.fnchannel);

                            // Runs before serialising so that the signature covers whatever these
                            // calls add.
                            SsjjFNLogManager.getInstance().fillJson(dataJson);
                            SsjjFNLogManager.getInstance().fillSS(dataJson);

                            String data = dataJson.toString();
                            // The signature is the MD5 of signKey, then t, then the exact data
                            // string. Any change to dataJson after this line would not be covered.
                            String sign = SsjjFNUtility.md5(signKey + t + data);

                            String projectId = ChannelEnv.projectId;
                            // An empty id or the placeholder "0" is sent as an empty projectid.
                            if(TextUtils.isEmpty(projectId) || projectId.equalsIgnoreCase("0")) {
                                LogUtil.i("User default projectId");
                                projectId = "";
                            }
                            fnHttpRequest
                                    .addParam("projectid", projectId)
                                    .addParam("tid", eventName)
                                    .addParam("t", t)
                                    .addParam("sign", sign)
                                    .addParam("data", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .afterRequestAsync(new FNHttpAfterRequestListener() {
                    @Override
                    public FNHttpResponse afterRequest(FNHttpResponse fnHttpResponse) {
                        // A successful response must carry meta.code. A code of 0 means accepted,
                        // and any other code is logged with meta.msg. Parse failures and network
                        // errors are only logged; nothing is retried.
                        if (fnHttpResponse.isSucc()) {
                            try {
                                JSONObject json = new JSONObject(fnHttpResponse.data);
                                JSONObject meta = json.getJSONObject("meta");
                                int code = meta.getInt("code");
                                if (code == 0) {
                                    LogUtil.i("Send log succ");
                                } else {
                                    String msg = meta.getString("msg");
                                    LogUtil.i("Send log fail: " + msg);
                                }
                            } catch (Exception e) {
                                LogUtil.e("Process data error: " + e.getMessage());
                            }
                        } else {
                            LogUtil.e("Send log fail: network error");
                        }
                        return null;
                    }
                })
                .exec(context);
    }
}

/*
 * Process-wide entry point for the second analytics log. initStart reads the switches from string
 * resources and creates the DataCFImpl, to which every log method forwards its arguments
 * unchanged. The switches are only stored and returned here, and none of the log methods checks
 * them.
 */
package com.lanvelor.fnsdk.core.log2;

import android.content.Context;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.util.DensityUtil;

public class FNLog2Manager {

    private static FNLog2Manager instance = new FNLog2Manager();

    public static FNLog2Manager getInstance() {
        return instance;
    }

    /**
     * All three default to false until initStart or a setter changes them.
     */
    private boolean enableLog2 = false;
    private boolean disableLog1 = false;
    private boolean forceDisableOpenAppLog = false;

    private DataCFImpl dataImpl;

    private FNLog2Manager() {

    }

    public void initStart(Context context) {
        try {
            // A switch is on for "true" in any case or for "1". If the first lookup throws, the
            // second is skipped and both switches keep their prior values. If only the second
            // lookup throws, enableLog2 has already been set.
            String paramStr = context.getString(DensityUtil.getId(context, "fnlog2_enable", "string"));
            this.enableLog2 = "true".equalsIgnoreCase(paramStr) || "1".equalsIgnoreCase(paramStr);
            String param2Str = context.getString(DensityUtil.getId(context, "fnlog1_disable", "string"));
            this.disableLog1 = "true".equalsIgnoreCase(param2Str) || "1".equalsIgnoreCase(param2Str);
        } catch (Exception ex) {
        }
        LogUtil.i("fnlog2 enable: " + enableLog2);
        LogUtil.i("fnlog1 disable: " + disableLog1);

        // Created even when the resource reads fail. Every log method dereferences dataImpl, so
        // initStart must run first. Calling initStart again replaces the instance and discards its
        // stored userId.
        this.dataImpl = new DataCFImpl(context);
    }

    public boolean isEnableLog2() {
        return this.enableLog2;
    }

    public void setEnableLog2(boolean enable) {
        this.enableLog2 = enable;
    }

    public boolean isDisableLog1() {
        return this.disableLog1;
    }

    public void setDisableLog1(boolean disable) {
        this.disableLog1 = disable;
    }

    public void setForceDisableOpenAppLog(boolean f) {
        this.forceDisableOpenAppLog = f;
    }

    public boolean isForceDisableOpenAppLog() {
        return this.forceDisableOpenAppLog;
    }

    /**
     * Forwards without checking enableLog2 or forceDisableOpenAppLog.
     */
    public void logAppOpen() {
        this.dataImpl.logAppOpen();
    }

    public void logBeforeLogin() {
        this.dataImpl.logBeforeLogin();
    }

    public void logLoginFinish(String userId) {
        this.dataImpl.logLoginFinish(userId);
    }

    public void logSelectServer(String roleLevel, String uid, String f3, String serverId) {
        this.dataImpl.logSelectServer(roleLevel, uid, f3, serverId);
    }

    public void logCreateRole(String roleName, String uid, String serverId) {
        this.dataImpl.logCreateRole(roleName, uid, serverId);
    }

    public void logRoleLevel(String roleId, String roleName, String serverId) {
        this.dataImpl.logRoleLevel(roleId, roleName, serverId);
    }

    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String vipLevel) {
        this.dataImpl.logEnterGame(roleId, roleName, roleLevel, serverId, vipLevel);
    }

    public void logUserOnline(String onlineTime, String onlineTime_day, String regDate) {
        this.dataImpl.logUserOnline(onlineTime, onlineTime_day, regDate);
    }

    public void logCustomEvent(String eventId, String eventName, String eventVal) {
        this.dataImpl.logCustomEvent(eventId, eventName, eventVal);
    }

    public void logRegister(String userId, String userName) {
        this.dataImpl.logRegister(userId, userName);
    }
}

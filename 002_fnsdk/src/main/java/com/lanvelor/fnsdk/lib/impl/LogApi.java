/*
 * Reports login, server selection, role creation, level and game entry events to SsjjFNSDK's
 * logging calls. Most methods rebuild a RoleInfo from param's JSON and check the one field that
 * event cannot go without. On a missing or empty value they log an error, answer back with -1 and
 * skip the report. A successful report answers back with 1, succ and the original param.
 */
package com.lanvelor.fnsdk.lib.impl;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.lib.core.ApiClass;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;

/**
 * 日志相关接口
 */
public class LogApi extends ApiClass {

	/**
	 * 日志：登录配置完成
	 */
	public void logLoginFinish(FNParam param, FNBack back) {
		// uid is read straight from param instead of through RoleInfo, and both null and empty
		// strings cancel the event.
		String uid = param.get("uid");
		if(uid==null || uid.isEmpty()) {
			LogUtil.e("logLoginFinish取消：uid为空");
			if(back!=null)back.onBack(-1,"uid is empty",param);
			return;
		}
		
		SsjjFNSDK.getInstance().logLoginFinish(uid);

        if(back!=null)back.onBack(1,"succ",param);
	}
	
	/**
	 * 日志：确定选择完服务器
	 */
	public void logSelectServer(FNParam param, FNBack back) {
        // The role name for this event comes from the name key, defaulting to an empty string, not
        // from the RoleInfo built below.
        String roleName = param.get("name", "");

		RoleInfo info = new RoleInfo();
		info.fromJson(param.toJson());
		if(info.serverId==null || info.serverId.isEmpty()) {
			LogUtil.e("logSelectServer取消：serverId为空");
            if(back!=null)back.onBack(-1,"serverId is empty",param);
			return;
		}
		
		// Only serverId is checked, and roleLevel is passed on even when absent.
		SsjjFNSDK.getInstance().logSelectServer(info.roleLevel, roleName, info.serverId);

        if(back!=null)back.onBack(1,"succ",param);
	}
	
	/**
	 * 日志：启动创建角色
	 */
	public void logCreateRole(FNParam param, FNBack back) {
		RoleInfo info = new RoleInfo();
		info.fromJson(param.toJson());
		if(info.roleId==null || info.roleId.isEmpty()) {
			LogUtil.e("logCreateRole取消：roleId为空");
            if(back!=null)back.onBack(-1,"roleId is empty",param);
			return;
		}
		
		SsjjFNSDK.getInstance().logCreateRole(info.roleId, info.roleName, info.serverId, info.serverName);

        if(back!=null)back.onBack(1,"succ",param);
	}
	
	/**
	 * 日志：设置当前角色的level
	 */
	public void logRoleLevel(FNParam param, FNBack back) {
		RoleInfo info = new RoleInfo();
		info.fromJson(param.toJson());
		// Here the level is the required field, while serverId is passed on unchecked.
		if(info.roleLevel==null || info.roleLevel.isEmpty()) {
			LogUtil.e("logRoleLevel取消：roleLevel为空");
            if(back!=null)back.onBack(-1,"roleLevel is empty",param);
			return;
		}

		SsjjFNSDK.getInstance().logRoleLevel(info.roleLevel, info.serverId);

        if(back!=null)back.onBack(1,"succ",param);
	}
	
	/**
	 * 日志：进入游戏
	 */
	public void logEnterGame(FNParam param, FNBack back) {
		RoleInfo info = new RoleInfo();
		info.fromJson(param.toJson());
		if(info.roleId==null || info.roleId.isEmpty()) {
			LogUtil.e("logEnterGame取消：roleId为空");
            if(back!=null)back.onBack(-1,"roleId is empty",param);
			return;
		}
		
		SsjjFNSDK.getInstance().logEnterGame(info.roleId, info.roleName, info.roleLevel, info.serverId, info.serverName);

        if(back!=null)back.onBack(1,"succ",param);
	}
}

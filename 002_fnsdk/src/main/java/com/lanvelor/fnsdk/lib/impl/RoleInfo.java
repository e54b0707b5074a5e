package com.lanvelor.fnsdk.lib.impl;

import com.lanvelor.fnsdk.lib.sdk.FNParam;

/** 上报角色信息参数 */
public class RoleInfo extends FNParam {

    /** 角色id */
	public String roleId;

    /** 角色名 */
    public String roleName;

    /** 角色等级 */
    public String roleLevel;

    /** 服务器Id */
    public String serverId;

    /** 服务器名 */
    public String serverName;

}

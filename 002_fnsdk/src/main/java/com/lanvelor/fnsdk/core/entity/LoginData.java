/*
 * Holds the role and server state after login, with every field copied by key from a params
 * object. isAvail only tests uid. getErrMsg joins one "\nfield: value" entry for each invalid
 * field into a single string.
 */
package com.lanvelor.fnsdk.core.entity;

import com.lanvelor.fnsdk.core.SsjjFNParams;

/**
 * 登录之后登录状态数据
 *
 */
public class LoginData extends SsjjFNParams {

	private static final long serialVersionUID = 1637578954003743303L;

	public String uid;
	public String roleId;
	public String roleName;
	public String roleLevel;
	/**
	 * 服务器id
	 */
	public String serverId;
	
	public String serverName;

	public LoginData() {
	}

	/**
	 * 从登录bundle中赋值
	 */
	public LoginData(SsjjFNParams params) {

		this.fromParams(params);

	}
	
	/**
	 * uid是否存在
	 */
	public boolean isAvail() {
		if (uid == null || uid.trim().length() <= 0) {
			return false;
		}
		
		return true;
	}

	/**
	 * 从bundle获取参数
	 */
	public void fromParams(SsjjFNParams params) {

		// params must be non-null. Every field is overwritten, including ones params does not carry.
		this.uid = params.get("uid");

		this.roleId = params.get("roleId");
		this.roleName = params.get("roleName");
		this.roleLevel = params.get("roleLevel");
		this.serverId = params.get("serverId");
		this.serverName = params.get("serverName");

	}

	public String getErrMsg() {
		String detailStr = "";
		// uid and roleId use checkVal2, which also rejects "0"; the other four fields only have to
		// be non-blank.
		if (!checkVal2(this.uid)) {
			detailStr += "\nuid: " + this.uid;
		}

		if (!checkVal2(this.roleId)) {
			detailStr += "\nroleId: " + this.roleId;
		}

		if (!checkVal(this.roleName)) {
			detailStr += "\nroleName: " + this.roleName;
		}

		if (!checkVal(this.roleLevel)) {
			detailStr += "\nroleLevel: " + this.roleLevel;
		}

		if (!checkVal(this.serverId)) {
			detailStr += "\nserverId: " + this.serverId;
		}

		if (!checkVal(this.serverName)) {
			detailStr += "\nserverName: " + this.serverName;
		}

		// An empty result means every field passed; for example, uid "0" and a blank roleName with
		// all else valid gives "\nuid: 0\nroleName: ".
		return detailStr;
	}

	private boolean checkVal(String val) {
		if (val == null || val.trim().length() <= 0 ) {
			return false;
		}

		return true;
	}

	private boolean checkVal2(String val) {
		// The "0" test runs on the untrimmed value, so " 0" passes while "0" fails.
		if (val == null || val.trim().length() <= 0 || "0".equalsIgnoreCase(val)) {
			return false;
		}

		return true;
	}
	
}

/*
 * Public fields with no logic. serverId and roleLevel are ints, while the other ids are strings.
 */
package com.lanvelor.fnsdk.core.entity;

import org.json.JSONObject;

public class SsjjFNSubmitData {

	public String type;
	public int dataType;
	public int serverId;
	public String serverName;
	public String roleName;
	public int roleLevel;
	public int consumption;
	public int balance;
	public String timeStamp;
	public String extend;
	
	public JSONObject jsonObject;
}

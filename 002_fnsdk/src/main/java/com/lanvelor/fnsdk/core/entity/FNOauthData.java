/*
 * Holds the result of an account auth reply, starting from defaults that describe an empty reply
 * (code 0 and a fixed message). from reads code, msg and content.uid and content.name, then the
 * optional rawUid, rawName and fntoken keys under content.ext. hasBind and isUidAvail only test
 * whether rawUid or uid is blank.
 */
package com.lanvelor.fnsdk.core.entity;

import com.lanvelor.fnsdk.core.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FNOauthData {

	public int code = 0;
	public String msg = "数据为空";
	public String uid = "";
	public String name = "";
	public String rawUid = "";
	public String rawName = "";
	public String fntoken = "";
	
	public boolean isTempUser = false;
	
	public boolean isTempUser() {
		return isTempUser;
	}
	
	public FNOauthData() {
		
	}
	
	public FNOauthData(String data) {
		from(data);
	}
	
	/**
	 *  已绑定
	 */
	public boolean hasBind() {
		if (rawUid == null || rawUid.trim().length() <= 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * uid是否有效
	 */
	public boolean isUidAvail() {
		if (uid == null || uid.trim().length() <= 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 根据返回结果设置各字段
	 */
	public void from(String data) {
		// Null or blank input returns early, so every field keeps its current value.
		if (data == null || data.trim().length() == 0) {
			return;
		}
		
		try {
			JSONObject obj = new JSONObject(data);
			code = obj.getInt("code");
			msg = obj.getString("msg");
			
			JSONObject conj = obj.getJSONObject("content");
			uid = conj.getString("uid");
			name = conj.getString("name");
			
			if (conj.has("ext")) {
				JSONObject extj = conj.getJSONObject("ext");
				if (extj.has("rawUid")) {
					// Set as soon as the key exists, even if its value is empty; nothing in from
					// sets it back to false.
					isTempUser = true;
					rawUid = extj.getString("rawUid");
				}
				
				if (extj.has("rawName")) {
					rawName = extj.getString("rawName");
				}
				
				if (extj.has("fntoken")) {
					fntoken = extj.getString("fntoken");
				}
			}
			
		} catch (JSONException e) {
			LogUtil.e("pause oauth data err: " + e.getMessage());
		}
	}
}

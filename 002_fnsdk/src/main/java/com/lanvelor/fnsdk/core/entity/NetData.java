/*
 * Parses a JSON reply into code, msg and data. A null input gives a default object with code -1.
 * Invalid JSON or a missing code gives null, so callers must handle both outcomes.
 */
package com.lanvelor.fnsdk.core.entity;

import com.lanvelor.fnsdk.core.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defaults stand when msg or data is absent.
 */
public class NetData {

	public int code = -1;
	public String msg = "";
	public String data = "";
	
	public static NetData parse(String data) {
		NetData d = new NetData();
		
		if (data != null) {
			try {
				JSONObject obj = new JSONObject(data);
				
				d.code = obj.getInt("code");
				
				if (obj.has("msg")) {
					d.msg = obj.getString("msg");
				}
				
				if (obj.has("data")) {
					d.data = obj.getString("data");
				}
				
			} catch (JSONException e) {
				LogUtil.e("parse err: " + e.getMessage());
				d = null;
			}
		}
		
		return d;
	}
	
}

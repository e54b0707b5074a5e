/*
 * Loads two settings from the app's string resources into static fields; until init runs, the
 * fields keep their defaults. getConfig finds the string resource by name through
 * DensityUtil.getId, converts it to the type of the supplied default, and falls back to that
 * default when lookup or parsing throws.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;

import com.lanvelor.fnsdk.core.util.DensityUtil;

public class EnvConfigRes {
	
	/**
	 * Written only by init and read directly by other code.
	 */
	public static boolean needRequestPermissionForInit = true;
	public static int overseaId = 0;
	
	public static void init(Context context) {
		needRequestPermissionForInit = getConfig(context, "fn_need_req_permission_for_init", true);
		overseaId = getConfig(context, "fn_oversea_id", 0);
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T getConfig(Context context, String key, T def) {
		
		T t = def;
		try {
			String value = context.getString(DensityUtil.getId(context, key, "string"));
			if(def instanceof Integer) {
				t = (T) Integer.valueOf(value);
			} 
			else if(def instanceof Boolean) {
				// Only "true" or "1", in any case, yield true; any other existing value gives
				// false rather than the default.
				t = (T) Boolean.valueOf("true".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value));
			} 
			else if(def instanceof Long) {
				t = (T) Long.valueOf(value);
			}
			else if(def instanceof Float) {
				t = (T) Float.valueOf(value);
			}
			else if(def instanceof Double) {
				t = (T)Double.valueOf(value);
			}
			else if(def instanceof Short) {
				t = (T)Short.valueOf(value);
			}
			else if(def instanceof Byte) {
				t = (T)Byte.valueOf(value);
			}
			else if(def instanceof String) {
				t = (T)value;
			}
			else {
				t = (T)value;
			}
		} catch (Exception e) {
		}
		LogUtil.i("Get fn config [" + key + "] = " + t);
		return t;
	}
}

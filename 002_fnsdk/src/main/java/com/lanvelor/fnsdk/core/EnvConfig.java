/*
 * Holds process-wide settings in two static maps, one for strings and one for objects. Keys are
 * lowercased with Locale.ROOT, so lookups ignore case. A string lookup falls back to the object
 * map when the value stored there is a String, and the generic getter parses the string into the
 * type of the given default. init empties both maps.
 */
package com.lanvelor.fnsdk.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EnvConfig
{
	public static final String app_link_on_post_listener = "app_link_on_post_listener";
	public static final String app_link_on_check_listener = "app_link_on_check_listener";
	public static final String app_link_callback_info = "app_link_callback_info";
	
	private static final Map<String, String> strConfigs = new LinkedHashMap<String, String>();
	private static final Map<String, Object> objConfigs = new LinkedHashMap<String, Object>();
	
	public static void init()
	{
		strConfigs.clear();
		objConfigs.clear();
	}
	
	/**
	 * A null key is ignored after logging; a null value is stored as given.
	 */
	public static void setConfig(String key, String value)
	{
		LogUtil.i("setConfig(" + key + ", " + value + ")");
		if(key == null)
		{
			return;
		}
		strConfigs.put(key.toLowerCase(Locale.ROOT), value);
	}
	
	public static void setConfigObj(String key, Object value)
	{
		LogUtil.i("setConfigObj(" + key + ", " + value + ")");
		if(key == null)
		{
			return;
		}
		objConfigs.put(key.toLowerCase(Locale.ROOT), value);
	}

	/**
	 * A null key returns "", while a key that is missing from both maps returns null.
	 */
	public static String getConfig(String key)
	{
		if(key == null)
		{
			return "";
		}
		
		String value = strConfigs.get(key.toLowerCase(Locale.ROOT));
		if(value == null)
		{
			Object obj = getConfigObj(key);
			if(obj instanceof String)
			{
				value = (String)obj;
			}
		}
		return value;
	}
	
	public static Object getConfigObj(String key)
	{
		if(key == null)
		{
			return null;
		}
		return objConfigs.get(key.toLowerCase(Locale.ROOT));
	}
	
	/**
	 * The target type comes from defValue's runtime class. A blank value or a parse error, such as
	 * "abc" with an Integer default, returns defValue. For Boolean, "true" or "1" in any case
	 * gives true and any other non-blank text gives false. getConfig("k", 5) with "12" stored
	 * returns 12; a null or other-typed default is returned unchanged.
	 */
	public static <T> T getConfig(String key, T defValue)
	{
		String value = getConfig(key);
		Object defaultValue = defValue;
		try{
			if(value != null && value.trim().length() > 0)
			{
				if(defValue instanceof Integer)
				{
					defaultValue = Integer.valueOf(value);
				}
				else if(defValue instanceof Boolean)
				{
					defaultValue = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1");
				}
				else if(defValue instanceof Long)
				{
					defaultValue = Long.valueOf(value);
				}
				else if(defValue instanceof Float)
				{
					defaultValue = Float.valueOf(value);
				}
				else if(defValue instanceof Double)
				{
					defaultValue = Double.valueOf(value);
				}
				else if(defValue instanceof String)
				{
					defaultValue = value;
				}
			}
		}catch(Exception e){
		}
		
		return (T)defaultValue;
	}
}

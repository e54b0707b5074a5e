/*
 * Both methods pass straight through to SsjjFNUtility: resource-id lookup by name and type, and
 * dp-to-pixel conversion.
 */
package com.lanvelor.fnsdk.core.util;

import android.content.Context;

import com.lanvelor.fnsdk.core.SsjjFNUtility;

/**
 * 资源 id 与尺寸换算
 */
public class DensityUtil {

	public static int getId(Context context, String name, String type) {
		return SsjjFNUtility.getId(context, name, type);
	}

	public static int dp2px(Context context, float dpValue) {
		return SsjjFNUtility.dp2px(context, dpValue);
	}
}

/*
 * Caches display metrics in static fields and converts between dp, sp and pixels with them. Until
 * init gets a non-null context the defaults apply, such as density 2.0, so dpiToPx(36) returns 72.
 */
package com.lanvelor.fnsdk.core.update.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;

public class ScreenUtil {
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int densityDpi = 1;
	public static float density = 2.0f;
	public static float scaleDensity = 1.0f;

	public static void init(Context context) {
		if(context == null) return;

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		densityDpi = displayMetrics.densityDpi;
		density = displayMetrics.density;
		scaleDensity = displayMetrics.scaledDensity;
	}

	public static int dpiToPx(float dpi) {
		// Adding 0.5 before the int cast rounds positive results half up: at density 2.625, 4 dp
		// gives 10.5 + 0.5 = 11 px.
		return (int)(dpi * density + 0.5f);
	}

	public static int pxToDpi(float px) {
		return (int)(px / density + 0.5f);
	}

	public static int spToPx(float sp) {
		return (int)(sp * scaleDensity + 0.5f);
	}

	public static int pxToSp(float px) {
		return (int)(px / scaleDensity + 0.5f);
	}

	/**
	 * Before init both sizes are 0, so this returns false.
	 */
	public static boolean isLandscape() {
		if(screenWidth > screenHeight) {
			return true;
		}

		return false;
	}

	public static ColorStateList createColorStateList(int normal, int pressed, int focused) {
		// Colors pair with states by index, and the first matching state set wins. Pressed and
		// enabled gives pressed, enabled and focused gives focused, and enabled alone gives
		// normal. Focused while disabled gives focused, and anything else gives normal.
		int[] colors = new int[] { pressed, focused, normal, focused, normal };
		int[][] states = new int[5][];
		states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
		states[1] = new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused };
		states[2] = new int[] { android.R.attr.state_enabled };
		states[3] = new int[] { android.R.attr.state_focused };
		states[4] = new int[] {};
		ColorStateList colorStateList = new ColorStateList(states, colors);
		return colorStateList;

	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}
}

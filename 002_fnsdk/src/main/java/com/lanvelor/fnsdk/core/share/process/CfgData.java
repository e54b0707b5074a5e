/*
 * Public mutable fields; only color has a default, opaque black, the others start at zero or null.
 */
package com.lanvelor.fnsdk.core.share.process;

import android.graphics.Color;

/**
 * 合成项的位置与样式
 */
public class CfgData {

	public int x;
	public int y;
	public int w;
	public int h;
	public int size;
	public String align;
	public String font;
	public String style;
	public float rotation;
	public String fixType;
	public int color = Color.BLACK;
	public int strokeColor;
	public float strokeWidth;
}

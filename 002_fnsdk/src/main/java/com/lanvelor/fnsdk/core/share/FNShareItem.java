/*
 * Share payload passed from the factory through FNShare to platform plugins and stats; every field
 * starts as an empty string rather than null, and FNShare rejects an item whose shareType is
 * blank.
 */
package com.lanvelor.fnsdk.core.share;

import com.lanvelor.fnsdk.core.SsjjFNParams;

public class FNShareItem extends SsjjFNParams {
	private static final long serialVersionUID = 2546580472107476093L;
	
	public final static String TYPE_TEXT = "text";
	public final static String TYPE_LINK = "link";
	public final static String TYPE_IMAGE = "image";
	public final static String TYPE_IMAGE_WITH_TEXT = "imageWithText";

	public String shareType = "";
	/**
	 * Written by FNShare with the target platform just before dispatch.
	 */
	public String shareTo = "";
	public String shareScene = "";

	public String uid = "";
	public String roleId = "";
	public String roleName = "";
	public String serverId = "";

	public String action = "";
	public String tag = "";

	public String title = "";
	public String desc = "";
	public String link = "";
	public String imagePath = "";
	public String imageUrl = "";
	public String thumbPath = "";

}

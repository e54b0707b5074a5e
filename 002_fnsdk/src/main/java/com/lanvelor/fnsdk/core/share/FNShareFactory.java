/*
 * Static builders for FNShareItem. Each sets shareType to one of the item's TYPE constants and
 * fills only the content fields that type uses, leaving the rest as empty strings, then stamps the
 * current user and role. createImage and createImageByUrl share the image type and differ only in
 * whether imagePath or imageUrl is set.
 */
package com.lanvelor.fnsdk.core.share;

import com.lanvelor.fnsdk.core.SsjjFNLogManager;

public class FNShareFactory {
	
	public static FNShareItem createText(String desc) {
		FNShareItem item = new FNShareItem();

		item.shareType = FNShareItem.TYPE_TEXT;
		item.desc = desc;

		fillUserInfo(item);
		
		return item;
	}

	public static FNShareItem createLink(String title, String desc, String link, String thumbPath) {
		FNShareItem item = new FNShareItem();

		item.shareType = FNShareItem.TYPE_LINK;
		item.title = title;
		item.desc = desc;
		item.link = link;
		item.thumbPath = thumbPath;

		fillUserInfo(item);

		return item;
	}
	
	public static FNShareItem createImage(String imagePath) {
		FNShareItem item = new FNShareItem();

		item.shareType = FNShareItem.TYPE_IMAGE;
		item.imagePath = imagePath;

		fillUserInfo(item);
		
		return item;
	}
	
	public static FNShareItem createImageByUrl(String imageUrl) {
		FNShareItem item = new FNShareItem();
		
		item.shareType = FNShareItem.TYPE_IMAGE;
		item.imageUrl = imageUrl;
		
		fillUserInfo(item);
		
		return item;
	}
	
	public static FNShareItem createImageWithText(String imagePath, String desc) {
		FNShareItem item = new FNShareItem();

		item.shareType = FNShareItem.TYPE_IMAGE_WITH_TEXT;
		item.imagePath = imagePath;
		item.desc = desc;

		fillUserInfo(item);
		
		return item;
	}
	
	/**
	 * Copies uid, role and server from the SsjjFNLogManager singleton at build time, so an item
	 * built before a login or role switch keeps the old values.
	 */
	private static void fillUserInfo(FNShareItem item) {
		item.uid = SsjjFNLogManager.getInstance().getUid();
		item.roleId = SsjjFNLogManager.getInstance().getRoleId();
		item.roleName = SsjjFNLogManager.getInstance().getRoleName();
		item.serverId = SsjjFNLogManager.getInstance().getServerId();
	}
}

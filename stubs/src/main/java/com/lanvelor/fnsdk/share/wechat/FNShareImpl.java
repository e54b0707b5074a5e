// Stand-in for the WeChat share plugin (a separate plugin, not shipped with fnsdk), loaded by FNShare
// by class name. It offers two targets, a chat ("wechat") and the moments feed ("wechat_moments").
// It has no WeChat to post to: it checks that the item carries what its shareType needs (text, a
// link, or an image file that exists or an image url) and reports that outcome to the listener.
package com.lanvelor.fnsdk.share.wechat;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.core.share.ShareUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FNShareImpl implements FNShareApi {

	private static final String PLATFORM = FNShareConfig.fn_pluginId;
	private static final String MOMENTS = PLATFORM + "_moments";

	private final Map<String, Bitmap> icons = new HashMap<String, Bitmap>();

	public FNShareImpl() {
	}

	@Override
	public void init(Activity activity) {
		for (String target : getSurportList()) {
			icons.put(target, ShareUtil.getShareIcon(activity, target));
		}
	}

	@Override
	public void release(Activity activity) {
		icons.clear();
	}

	@Override
	public boolean isSurport(String shareTo) {
		return PLATFORM.equalsIgnoreCase(shareTo) || MOMENTS.equalsIgnoreCase(shareTo);
	}

	@Override
	public List<String> getSurportList() {
		return Arrays.asList(PLATFORM, MOMENTS);
	}

	@Override
	public Bitmap getIcon(String shareTo) {
		return icons.get(shareTo);
	}

	@Override
	public String getName(String shareTo) {
		return MOMENTS.equalsIgnoreCase(shareTo) ? "微信朋友圈" : "微信好友";
	}

	@Override
	public boolean checkShare(String shareTo) {
		return isSurport(shareTo);
	}

	@Override
	public void share(Activity activity, String shareTo, FNShareItem item, FNShareListener listener) {
		String missing = missingContent(item);
		System.out.println("share stand-in " + shareTo + ": " + item.shareType + (missing == null ? " sent" : " failed, " + missing));
		if (listener == null) {
			return;
		}
		if (missing == null) {
			listener.onSucceed(item);
		} else {
			listener.onFail(item, missing);
		}
	}

	/** What the item lacks for its shareType, or null when it can be sent. */
	private String missingContent(FNShareItem item) {
		if (FNShareItem.TYPE_TEXT.equals(item.shareType)) {
			return isBlank(item.desc) ? "desc is empty" : null;
		}
		if (FNShareItem.TYPE_LINK.equals(item.shareType)) {
			return isBlank(item.link) ? "link is empty" : null;
		}
		if (FNShareItem.TYPE_IMAGE.equals(item.shareType) || FNShareItem.TYPE_IMAGE_WITH_TEXT.equals(item.shareType)) {
			if (!isBlank(item.imagePath) && new File(item.imagePath).isFile()) {
				return null;
			}
			return isBlank(item.imageUrl) ? "no image file at " + item.imagePath : null;
		}
		return "unknown shareType " + item.shareType;
	}

	private boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}

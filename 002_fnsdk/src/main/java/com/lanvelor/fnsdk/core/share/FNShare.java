/*
 * Single entry point for sharing: init loads each platform plugin named in
 * SharePlatforms.platforms by reflection and registers it with the inherited ShareImpl and with
 * SsjjFNCfg2. Each public call then moves onto the activity's UI thread. A single-platform share
 * records ShareStat events around the inherited share. A list share goes through ShareDialog and
 * comes back into the single-platform share with the picked platform. Calls made before init only
 * log a warning and still go ahead.
 */
package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.RefUtil;
import com.lanvelor.fnsdk.core.SsjjFNCfg2;

import java.util.List;

public class FNShare extends ShareImpl {
	/**
	 * Set on the caller's thread before the queued load runs, so a second init returns at once
	 * even while the first is pending; release clears it.
	 */
	private boolean initialized = false;
	
	private static FNShare instance = new FNShare();
	
	public static FNShare getInstance() {
		return instance;
	}
	
	private FNShare() {
	}

	@Override
	public void init(final Activity activity) {
		if(initialized)
			return;
		initialized = true;
		
		// The Thread object only serves as a Runnable: runOnUiThread calls its run() on the UI
		// thread and no thread is started.
		activity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				reset();
				
				// 加载分享平台
				String[] platformArr = SharePlatforms.platforms.split("\\|");
				// Each name in SharePlatforms.platforms maps to
				// com.lanvelor.fnsdk.share.<name>.FNShareImpl. A platform whose class, constructor or
				// config field fails is skipped without a log.
				for (String platform : platformArr) {
					try {
						String className = "com.lanvelor.fnsdk.share." + platform + ".FNShareImpl";
						Class<?> cls = Class.forName(className);
						FNShareApi api = (FNShareApi) cls.getConstructor().newInstance();
						
						// The plugin id comes from a static field of the platform's FNShareConfig
						// class and is the key under which the api is added to SsjjFNCfg2.
						String pluginId = (String) RefUtil.getStaticField("com.lanvelor.fnsdk.share." + platform + ".FNShareConfig", "fn_pluginId");
						SsjjFNCfg2.getInstance().add(pluginId, api);
						
						addApi(api);
					} catch (Exception e) {
					}
				}
				
				// Called only after the loop, once every platform that loaded has been added.
				FNShare.super.init(activity);
			}
		});
	}
	
	private void warnIfNotInitialized(String name) {
		if(!initialized) {
			LogUtil.e(name + ": 请先调用分享初始化接口 FNShare.getInstance().init(activity);");
		}
	} 
	
	@Override
	public List<String> getSurportList() {
		warnIfNotInitialized("getSurportList()");
		return super.getSurportList();
	}
	
	@Override
	public void release(final Activity activity) {
		if(!initialized)
			return;
		initialized = false;
		
		activity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				FNShare.super.release(activity);
			}
		});
	}
	
	@Override
	public void share(final Activity activity, final String platform, final FNShareItem item, final FNShareListener listener) {
		warnIfNotInitialized("share()");
		
		activity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				// The checks run on the UI thread, so these failure callbacks arrive there; a null
				// item is passed back to onFail as is.
				if(item == null) {
					String msg = "share fail: item is null";
					LogUtil.i(msg);
					if(listener != null)
						listener.onFail(item, msg);
					return;
				}
				
				if(item.shareType == null || item.shareType.trim().length() == 0) {
					String msg = "share fail: shareType is not set";
					LogUtil.i(msg);
					if(listener != null)
						listener.onFail(item, msg);
					return;
				}
				
				// "all", in any letter case, expands to the supported list and takes the picker
				// path with no dialog listener.
				if("all".equalsIgnoreCase(platform)) {
					LogUtil.i("share -> " + platform);
					share(activity, getSurportList(), item, listener);
					return;
				}
				
				// The caller's item is changed in place, before the share-out stat, so both the
				// stat and the plugin see the target platform.
				item.shareTo = platform;
				ShareStat.getInstance().shareStat(activity, item, ShareStat.STATUS_SHARE_OUT);
				
				// Each outcome is first recorded with its ShareStat status and then forwarded, so
				// stats are kept even when the caller's listener is null.
				FNShare.super.share(activity, platform, item, new FNShareListener() {
					@Override
					public void onSucceed(FNShareItem item) {
						ShareStat.getInstance().shareStat(activity, item, ShareStat.STATUS_SUCC);
						if(listener != null)
							listener.onSucceed(item);
					}
					
					@Override
					public void onFail(FNShareItem item, String msg) {
						ShareStat.getInstance().shareStat(activity, item, ShareStat.STATUS_FAIL, msg);
						if(listener != null)
							listener.onFail(item, msg);
					}
					
					@Override
					public void onCancel(FNShareItem item) {
						ShareStat.getInstance().shareStat(activity, item, ShareStat.STATUS_SHARE_OUT_CANCEL);
						if(listener != null)
							listener.onCancel(item);
					}
				});
			}
		});
	}
	
	public void share(final Activity activity, final List<String> shareToList, final FNShareItem item, final FNShareListener listener) {
		share(activity, shareToList, item, null, listener);
	}
	
	public void share(final Activity activity, final List<String> shareToList, final FNShareItem item, final FNShareDialogListener dialogListener, final FNShareListener listener) {
		warnIfNotInitialized("share()");
		
		activity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				// A null or empty list is reported to dialogListener if one is given, otherwise to
				// listener, and records no stat.
				if(shareToList == null || shareToList.size() == 0) {
					String msg = "传入shareToList " + (shareToList == null ? "为null" : "size 为 0");
					if(dialogListener != null)
						dialogListener.onShowFail(item, msg);
					else if(listener != null)
						listener.onFail(item, msg);
					return;
				}
				
				ShareStat.getInstance().shareStat(activity, item, ShareStat.STATUS_SHARE_LIST);
				
				// Lets ShareDialog record a not-installed stat against this item when a row for a
				// platform that cannot share is tapped.
				ShareDialog.getInstance().setShareItem(item);
				ShareDialog.getInstance().showShareTo(activity, shareToList, new ShareDialog.ShareDialogListener() {
					@Override
					public String onGetName(String shareTo) {
						return getInstance().getName(shareTo);
					}
					
					@Override
					public Bitmap onGetIcon(String shareTo) {
						return getInstance().getIcon(shareTo);
					}

					@Override
					public void onClick(String selectShareTo) {
						// Concatenation turns a null selection into the text "null";
						// dialogListener hears of the tap before the share is started below.
						item.shareTo = selectShareTo + "";
						if (dialogListener != null)
							dialogListener.onClickShareTo("" + selectShareTo, item);

						if(selectShareTo == null) {
							if(listener != null) {
								String msg = "参数shareToList " + (shareToList == null ? "为空" : "size 为 0");
								listener.onFail(item, msg);
							}
						}
						else {
							getInstance().share(activity, selectShareTo, item, listener);
						}
					}

					@Override
					public void onCancel() {
						// As in the empty-list case, only one listener is told, and dialogListener
						// takes precedence.
						ShareStat.getInstance().shareStat(activity, item, ShareStat.STATUS_SHARE_LIST_BACK);

						if(dialogListener != null)
							dialogListener.onCancel(item);
						else if(listener != null)
							listener.onCancel(item);
					}

					@Override
					public boolean checkShare(String shareTo) {
						return getInstance().checkShare(shareTo);
					}
				});
				
				// Runs after showShareTo returns, also for a one-entry list, where no dialog
				// appears and the share has already been queued.
				if(dialogListener != null)
					dialogListener.onShowSucc(item);
			}
		});
	}
	
}

/*
 * Wraps a channel-specific SsjjFNSpecialAdapter and forwards each call to it once one has been
 * installed with setDelegate. Every override checks for a delegate first, so before setDelegate
 * runs the void methods do nothing and isSurportApi returns false. invoke logs the api name before
 * that check. The extension methods log their name only when a delegate is present, and init and
 * isSurportApi do not log at all.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;

import java.io.File;

/**
 * SsjjFNSpecialAdapter的渠道代理类，负责具体代理功能
 *
 */
class SpecialAdapterDelegate extends SsjjFNSpecialAdapter {
	/**
	 * Null until setDelegate runs, and while it is null every method here is a no-op or returns
	 * false.
	 */
	private SsjjFNSpecialAdapter delegate = null;
	
	/**
	 * 设置接入渠道提供的SsjjFNSpecialAdapter的实现类
	 * @param delegate SsjjFNSpecialAdapter的实现类
	 */
	protected void setDelegate(SsjjFNSpecialAdapter delegate) {
		// Can be replaced or reset to null at any time without locking. Later calls follow
		// whichever adapter is current at that moment.
		this.delegate = delegate;
	}
	

	@Override
	public void init(Activity activity, SsjjFNAdapter delegate) {
		// The init parameter named delegate is the caller's SsjjFNAdapter and shadows this field,
		// which is why the field is reached through this.delegate.
		if(this.delegate != null) {
			this.delegate.init(activity, delegate);
		}
	}

	@Override
	public boolean isSurportApi(String apiName) {
		if(this.delegate != null) {
			return this.delegate.isSurportApi(apiName);
		}
		return false;
	}

	@Override
	public void invoke(Activity activity, String api, SsjjFNParams params,
			SsjjFNListener listener) {
		
		// Logged before the null check, so calls made before a delegate is installed still appear
		// in the log.
		LogUtil.i("SsjjFNSpecial.invoke -> "+api);
		if(this.delegate != null) {
			// The listener is passed through unchanged. When no delegate is set, the listener is
			// never called back.
			this.delegate.invoke(activity, api, params, listener);
		}
	}
	
	//---->以下是不同代理商扩展API
	@Override
	public void ucShowVipPage(Activity act, UCShowVipPageListener listener) {
		// Each extension method below follows the same pattern: log the method name, then pass
		// every argument unchanged to the delegate. With no delegate, any listener receives no
		// callback.
		if(this.delegate != null) {
			LogUtil.i("ucShowVipPage");
			this.delegate.ucShowVipPage(act, listener);
		}
	}
	
	@Override
	public void yybShare(Activity act, YybShareInfo shareInfo, YybShareListener listener) {
		if(this.delegate != null) {
			LogUtil.i("yybShare");
			this.delegate.yybShare(act, shareInfo, listener);
		}
	}
	
	@Override
	public void yybShareWithPhoto(Activity act, YybShareInfo shareInfo, YybShareListener listener) {
		if(this.delegate != null) {
			LogUtil.i("yybShareWithPhoto");
			this.delegate.yybShareWithPhoto(act, shareInfo, listener);
		}
	}
	
	@Override
	public void qihooRegRealName(Activity act, QihooRegRealNameListener listener) {
		if(this.delegate != null) {
			LogUtil.i("qihooRegRealName");
			this.delegate.qihooRegRealName(act, listener);
		}
	}
	
	@Override
	public void qihooQueryAntiAddiction(Activity act, QihooQueryAntiAddictionListener listener) {
		if(this.delegate != null) {
			LogUtil.i("qihooQueryAntiAddiction");
			this.delegate.qihooQueryAntiAddiction(act, listener);
		}
	}
	
	@Override
	public void qihooShare(Activity act, QihooShareInfo shareInfo, QihooShareListener listener) {
		if(this.delegate != null) {
			LogUtil.i("qihooShare");
			this.delegate.qihooShare(act, shareInfo, listener);
		}
	}
	
	@Override
	public void momoFeedback(final Activity act) {
		if(this.delegate != null) {
			LogUtil.i("momoFeedback");
			this.delegate.momoFeedback(act);
		}
	}
	
	@Override
	public void momoGetUserInfo(MomoGetUserInfoListener listener) {
		if(this.delegate != null) {
			LogUtil.i("momoGetUserInfo");
			this.delegate.momoGetUserInfo(listener);
		}	
	}
	
	@Override
	public void momoGetUserInfo(String userId, MomoGetUserInfoListener listener) {
		if(this.delegate != null) {
			// Unlike the other extension methods, this overload includes its userId argument in
			// the log line.
			LogUtil.i("momoGetUserInfo, "+userId);
			this.delegate.momoGetUserInfo(userId, listener);
		}	
	}
	
	@Override
	public void momoGetShareWithUiItent(Activity act, int type, String title, String url, String content, MomoShareListener listener) {
		if(this.delegate != null) {
			LogUtil.i("momoGetShareWithUiItent");
			this.delegate.momoGetShareWithUiItent(act, type, title, url, content, listener);
		}	
	}
	
	@Override
	public void momoShareToFeed(Activity act, String text, File file, String title, final MomoShareListener listener) {
		if(this.delegate != null) {
			LogUtil.i("momoShareToFeed");
			// The File is handed over without any existence check, so its validity is left to the
			// delegate.
			this.delegate.momoShareToFeed(act, text, file, title, listener);
		}	
	}
	
	@Override
	public void momoShareToFriend(Activity act, String title, String url, String content, final MomoShareListener listener) {
		if(this.delegate != null) {
			LogUtil.i("momoShareToFriend");
			this.delegate.momoShareToFriend(act, title, url, content, listener);
		}	
	}
	
	@Override
	public void momoGetFriendList(int limit, MomoFriendListListener listener) {
		if(this.delegate != null) {
			LogUtil.i("momoGetFriendList");
			// limit is forwarded without validation, so zero or negative values reach the delegate
			// as given.
			this.delegate.momoGetFriendList(limit, listener);
		}	
	}
	
	@Override
	public void momoShowUserCenterLogo(Activity act, int resId) {
		if(this.delegate != null) {
			LogUtil.i("momoShowUserCenterLogo");
			this.delegate.momoShowUserCenterLogo(act, resId);
		}	
	}
	
	@Override
	public void momoHideUserCenterLogo(Activity act) {
		if(this.delegate != null) {
			LogUtil.i("momoHideUserCenterLogo");
			this.delegate.momoHideUserCenterLogo(act);
		}	
	}
	
	@Override
	public void momoShowUserCenter(Activity act) {
		if(this.delegate != null) {
			LogUtil.i("momoShowUserCenter");
			this.delegate.momoShowUserCenter(act);
		}	
	}
	
	@Override
	public void wxLogin(Activity act) {
		if(this.delegate != null) {
			LogUtil.i("wxLogin");
			this.delegate.wxLogin(act);
		}	
	}
	
	@Override
	public void cwEntryThirdNearbyUser(Activity act) {
		if(this.delegate != null) {
			LogUtil.i("cwEntryThirdNearbyUser");
			this.delegate.cwEntryThirdNearbyUser(act);
		}	
	}
}
